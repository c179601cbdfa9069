/*
 * Checks what MainActivity shows and does at launch: search spinners filled from the catalogue
 * bundled with the app, the drawer header, the drawer opened on first run followed by a two-step
 * back exit, and a too-small catalogue file replaced on start. Each test first sets a preference
 * or plants a file and only then builds the activity, because the activity reads that state while
 * it starts. The app context, main(), waitFor() and the activity helpers come from AppTestBase.
 */
package ua.com.miritor;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    /**
     * Returns the item at the position as text; position 0 holds the prompt entry, such as the
     * manufacturer label, so catalogue values start at 1.
     */
    private static String spinner(MainActivity main, int id, int position) {
        return ((Spinner) main.findViewById(id)).getItemAtPosition(position).toString();
    }

    @Test
    public void launcherShowsTheBundledCatalogueInTheSearchForm() {
        // The signed-out state is stored before main() so the activity already finds it when it
        // starts.
        SharedPreferencesHelper.put(app, "is_logged", false);
        MainActivity main = main();

        Spinner manufacturers = main.findViewById(R.id.spManufacturer);
        // The count of seven is the prompt entry plus six manufacturers from the bundled
        // catalogue.
        assertEquals(7, manufacturers.getCount());
        assertEquals(main.getString(R.string.manufacturer), spinner(main, R.id.spManufacturer, 0));
        assertEquals("LG", spinner(main, R.id.spManufacturer, 1));
        assertEquals(5, ((Spinner) main.findViewById(R.id.spCategory)).getCount());
        Spinner chips = main.findViewById(R.id.spChip);
        assertEquals(5, chips.getCount());
        // No chip entry, the prompt included, may be the "н.д." string.
        for (int i = 0; i < chips.getCount(); i++) {
            assertFalse(chips.getItemAtPosition(i).equals("н.д."));
        }

        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(main.getString(R.string.app_name), ((TextView) header.findViewById(R.id.tvSiteName)).getText().toString());
        assertEquals(Utils.SiteDomain, ((TextView) header.findViewById(R.id.tvUrl)).getText().toString());
    }

    @Test
    public void theFirstRunOpensTheDrawerOnceAndBackTwiceExits() throws Exception {
        SharedPreferencesHelper.put(app, "first_run", true);
        // The controller is only created here, not set up, so the drawer listener is attached
        // before start and resume run and no state change is missed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        MainActivity main = controller.get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        List<Integer> states = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                // Every state change is recorded so the wait below can see the drawer begin
                // settling even before it counts as open.
                states.add(state);
            }
        });
        controller.start().postCreate(null).resume().visible();
        // A slow start lets the timer open the drawer before its first layout, with no animation.
        waitFor(() -> states.contains(DrawerLayout.STATE_SETTLING) || drawer.isDrawerOpen(GravityCompat.START));
        // Reading with a default of true makes this pass only if false was actually stored, not
        // merely if the key is absent.
        assertEquals(false, SharedPreferencesHelper.get(app, "first_run", true));

        // The drawer is shut at once, with no animation, so the back presses below run with it
        // closed.
        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The first back press only shows the toast and leaves the activity running; the second
        // press finishes it.
        assertEquals(main.getString(R.string.action_on_back_pressed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCatalogueFileOfAMegabyteOrLessIsReplacedByTheBundledOne() throws Exception {
        // The file is planted before launch at the database path the app uses for its catalogue.
        File db = app.getDatabasePath("pulthouse.db");
        db.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(db)) {
            // Exactly 1,000,000 zero bytes is within a megabyte by either definition, so launch is
            // expected to swap this file for the bundled copy.
            out.write(new byte[1000000]);
        }

        MainActivity main = main();

        // A larger file shows the planted one was overwritten, and seven spinner entries show the
        // bundled data was read from it.
        assertTrue(db.length() > 1000000);
        assertEquals(7, ((Spinner) main.findViewById(R.id.spManufacturer)).getCount());
    }
}

/*
 * Base for the app's Robolectric tests. Before each test it points the app at one shared ShopSite
 * server and resets the preferences and static fields that tests change, so every test starts from
 * the same state. Its helpers act on a screen and then run the main looper, so work posted by the
 * action has happened before the caller asserts. next reads the intent a screen started and opens
 * that screen, which lets a test walk from one activity to the next.
 */
package ua.com.miritor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import site.ShopSite;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a signed-in user on Wi-Fi, with external storage mounted and the
 * site stand-in at Utils.SiteUrl and Utils.SiteUrlSec.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so the server starts once and is then shared by every test class in the same JVM;
     * nothing here stops it.
     */
    static ShopSite site;
    Application app;

    @Before
    public void setUpApp() throws Exception {
        if (site == null) {
            site = new ShopSite().start();
        }
        // Set again for every test because a test may point SiteUrl at another server; without
        // this the following test would talk to that server.
        Utils.SiteUrl = site.url();
        Utils.SiteUrlSec = site.secureUrl();
        // Orders pile up on the shared server, so they are emptied here; the order test expects
        // exactly one.
        site.orders.clear();
        app = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper.put(app, "is_logged", true);
        SharedPreferencesHelper.put(app, "first_run", false);
        // These static fields last as long as the JVM and would otherwise carry one test's
        // favourites, cart or multiplier into the next.
        MainActivity.favorites.clear();
        MainActivity.JSONObjectCart = new JSONObject();
        // ProductTest expects prices of round(price × 29) followed by "гр" under this value.
        MainActivity.mCurrency = 29;
        network(ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A null type leaves no active network, which tests use to reach the no-internet paths; any
     * other type gives a connected network of that type.
     */
    void network(Integer type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null
                ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads; the looper clock goes on with real time meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds. Each round lets other threads run in
        // real time and moves the main looper clock by the same amount, so delayed posts come due;
        // the final assertion fails the test on a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    MainActivity main() {
        return start(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Checks that the activity started the given screen last, and opens it from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // This call removes the started intent from the queue, so a second call sees the following
        // start; with no start the intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static String snackbar(Activity activity) {
        idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** The text of one view of each row of a list. */
    static List<String> rows(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        // Header and footer positions are skipped. getView with no recycled view builds a new row,
        // so rows that are off screen are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return rows;
    }

    /** The first column of a query on the app's own catalogue file. */
    List<String> catalogue(String sql, String... args) {
        // Opened read-only, so a query cannot change the catalogue the app uses.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("pulthouse.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        db.close();
        return rows;
    }
}

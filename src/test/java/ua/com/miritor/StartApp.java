package ua.com.miritor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import site.ShopSite;
import ua.com.miritor.helper.Utils;

/**
 * The host's part of a start: runs the app in Robolectric with the site stand-in, opens the main
 * screen from the launcher intent, prints what it shows and writes target/start.png.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopSite site = new ShopSite().start();
        // Utils keeps the site addresses in static fields, so overwriting them here affects every
        // later use in this JVM, not just this activity.
        Utils.SiteUrl = site.url();
        Utils.SiteUrlSec = site.secureUrl();
        System.out.println("Site stand-in: " + Utils.SiteUrl + " and " + Utils.SiteUrlSec);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, postCreate, resume and visible in that order, so the views
        // read below are inflated, attached and laid out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        System.out.println("Title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        for (int id : new int[]{R.id.spManufacturer, R.id.spCategory, R.id.spChip}) {
            Spinner spinner = main.findViewById(id);
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                // Entries are joined with " | " and nothing goes before the first, so a spinner
                // holding a, b and c prints as "a | b | c".
                entries.append(i == 0 ? "" : " | ").append(spinner.getItemAtPosition(i));
            }
            System.out.println("Spinner: " + entries);
        }
        // Header view 0 is the NavigationView's first header, the one that holds the site name and
        // URL text views.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        System.out.println("Drawer header: " + ((TextView) header.findViewById(R.id.tvSiteName)).getText()
                + " / " + ((TextView) header.findViewById(R.id.tvUrl)).getText());

        View root = main.getWindow().getDecorView().getRootView();
        // The bitmap takes the decor view's laid-out size; with the qualifiers above, 360x640 dp
        // at xhdpi's double density, that is normally 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class asks for the NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality argument of 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start.png");
        site.stop();
    }
}

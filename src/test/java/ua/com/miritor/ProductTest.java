/*
 * Opens the product screen with an id extra, or through main from a site link. It checks the
 * screen's fields against the app's catalogue, price formatting under MainActivity.mCurrency, the
 * favourite toggle, the add-to-cart quantity dialog on the product and main screens, the share,
 * report and open-on-site intents, and the preview of a saved image. Expected prices are read from
 * the catalogue file instead of being written into the test. Every product screen here is opened
 * after a MainActivity has been created.
 */
package ua.com.miritor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductTest extends AppTestBase {

    private ProductActivity product(int id) {
        // Main is created first, and the product screen then starts on its own with the "id"
        // extra.
        main();
        return start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("id", id));
    }

    private static String text(ProductActivity product, int id) {
        return ((TextView) product.findViewById(id)).getText().toString();
    }

    private String cart() {
        // Defaults to an empty JSON object when no cart has been saved.
        return (String) SharedPreferencesHelper.get(app, "cart", "{}");
    }

    /**
     * Fills the dialog's quantity field and presses its positive button.
     */
    private static void quantity(String value) {
        ((EditText) dialog().findViewById(101)).setText(value);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aProductShowsItsFieldsPriceAndAvailability() {
        ProductActivity product = product(6);
        float price = Float.parseFloat(catalogue("SELECT price FROM Products WHERE _id = ?", "6").get(0));
        assertEquals("BN59-00006", text(product, R.id.tvModel));
        assertEquals("Samsung", text(product, R.id.tvManufacturer));
        assertEquals("S00006", text(product, R.id.tvSku));
        assertEquals("Пульты для телевизоров", text(product, R.id.tvDesc));
        assertEquals("RC6", text(product, R.id.tvCode));
        // Under 29 the price is rounded to a whole number followed by "гр": a price of 1.5 gives
        // 43.5, which rounds to "44гр".
        assertEquals(Math.round(price * 29) + "гр", text(product, R.id.tvPrice));
        assertEquals(product.getString(R.string.in_stock), text(product, R.id.tvAvailability));

        // A value of 3 switches the price to two decimals and "$": a price of 1.5 gives "4.50$".
        MainActivity.mCurrency = 3;
        product = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("id", 7));
        float price7 = Float.parseFloat(catalogue("SELECT price FROM Products WHERE _id = ?", "7").get(0));
        assertEquals("S00007 (HQ)", text(product, R.id.tvSku));
        assertEquals(String.format("%.2f", price7 * 3) + "$", text(product, R.id.tvPrice));
        product = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("id", 4));
        // Product 4 has no stock in the catalogue.
        assertEquals(product.getString(R.string.out_of_stock), text(product, R.id.tvAvailability));
    }

    @Test
    public void aSiteLinkOpensTheProductByItsUrl() {
        // A view intent for a product page makes main start ProductActivity, which finds the model
        // from the link.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/tv/rm-00002/")));
        ProductActivity product = next(main, ProductActivity.class);
        assertEquals("RM-00002", text(product, R.id.tvModel));
        assertEquals("Sony", text(product, R.id.tvManufacturer));
    }

    @Test
    public void theFavouriteItemTogglesTheModelAndMainSavesThemOnStop() {
        // Main is kept as a controller so that it can be stopped later. Both screens share
        // favourites as a static set.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ProductActivity product = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("id", 6));
        menu(product, R.id.action_favorite);
        assertTrue(MainActivity.favorites.contains("BN59-00006"));
        menu(product, R.id.action_favorite);
        assertFalse(MainActivity.favorites.contains("BN59-00006"));
        // Three toggles leave the model among the favourites, and stopping main writes them to
        // their preference.
        menu(product, R.id.action_favorite);

        main.pause().stop();
        assertEquals("BN59-00006", SharedPreferencesHelper.get(app, "favorites", ""));
    }

    @Test
    public void addToCartStoresAPositiveQuantityFromTheProductAndFromTheMainScreen() {
        ProductActivity product = product(6);
        FloatingActionButton fab = product.findViewById(R.id.fab);
        fab.performClick();
        quantity("3");
        assertEquals("{\"BN59-00006\":3}", cart());
        fab.performClick();
        // An empty quantity and then "0" are both ignored, which leaves the first quantity of 3.
        quantity("");
        fab.performClick();
        quantity("0");
        assertEquals("{\"BN59-00006\":3}", cart());

        // With a model typed in, main's cart item asks for a quantity for that model instead of
        // opening the cart. New keys go after existing ones.
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.etModel)).setText("RM-00002");
        menu(main, R.id.action_cart);
        quantity("2");
        assertEquals("{\"BN59-00006\":3,\"RM-00002\":2}", cart());
        ((EditText) main.findViewById(R.id.etModel)).setText("RM-00008");
        // Entering "0" for another model adds nothing.
        menu(main, R.id.action_cart);
        quantity("0");
        assertEquals("{\"BN59-00006\":3,\"RM-00002\":2}", cart());
    }

    @Test
    public void shareReportAndOpenOnSiteStartTheirIntents() {
        ProductActivity product = product(6);
        menu(product, R.id.action_share);
        // Share goes through a chooser, so the intent that carries the content is the chooser's
        // EXTRA_INTENT extra.
        Intent share = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String page = Utils.SiteUrlSec + "tv/bn59-00006/";
        // The expected text is built from the share_txt format with the product's fields and its
        // page at the secure address, with the catalogue's fortech value last.
        assertEquals(product.getString(R.string.share_txt, "BN59-00006", "Samsung", "S00006", page, "Пульты для телевизоров",
                "н.д.", "RC6", catalogue("SELECT fortech FROM Products WHERE _id = ?", "6").get(0)), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(product, R.id.action_error);
        // The report also goes through a chooser, as a mailto intent with the model in the
        // subject.
        Intent mail = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(product.getString(R.string.error_in_desc) + " BN59-00006", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(product, R.id.action_open_site);
        Intent site = shadowOf(product).getNextStartedActivity();
        // Opening on the site is a plain view intent for the same page.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(page, site.getDataString());
    }

    @Test
    public void aTapOnADownloadedImageOpensItsPreview() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "Android/data/ua.com.miritor/rc-1.png");
        image.getParentFile().mkdirs();
        // The image is copied into the app's folder before the product opens, so the screen finds
        // it.
        Files.copy(new File("stubs/site/image/rc-1.png").toPath(), image.toPath());

        ProductActivity product = product(6);
        product.findViewById(R.id.ivProduct).performClick();
        Intent preview = shadowOf(product).peekNextStartedActivity();
        // The preview receives the path below the external storage root.
        assertEquals("/Android/data/ua.com.miritor/rc-1.png", preview.getStringExtra("image"));

        ImageView shown = next(product, ImagePreviewActivity.class).findViewById(R.id.ivPreview);
        waitFor(() -> shown.getDrawable() != null);
        // The decoded preview keeps the file's 64 × 64 size.
        assertArrayEquals(new int[]{64, 64}, new int[]{shown.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicHeight()});
    }
}

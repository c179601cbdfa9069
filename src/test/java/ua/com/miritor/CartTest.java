/*
 * Drives the cart screen, which main opens from its cart item after loading the cart preference, a
 * JSON object that maps each model to its quantity. The tests check that the list and the total
 * follow that preference, that edits and clearing write it back and close the screen, and that an
 * order reaches ShopSite, empties the static cart and returns RESULT_OK to main. The failure paths
 * end without any order being recorded.
 */
package ua.com.miritor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import ua.com.miritor.helper.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartTest extends AppTestBase {

    private MainActivity main;

    /** Opens the cart from the main screen's cart item, with two products in it. */
    private CartActivity cart() {
        // Written before main() so that main loads these two products; the expected rows keep this
        // key order.
        SharedPreferencesHelper.put(app, "cart", "{\"RM-00002\":3,\"BN59-00006\":2}");
        main = main();
        menu(main, R.id.action_cart);
        // Request code 2 shows that the cart was started for a result. Peeking leaves the intent
        // in place for next().
        assertEquals(2, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return next(main, CartActivity.class);
    }

    private static ListView list(CartActivity cart) {
        return cart.findViewById(R.id.lvResult);
    }

    private void contact(String name, String phone, String email) {
        SharedPreferencesHelper.put(app, "name", name);
        SharedPreferencesHelper.put(app, "phone", phone);
        SharedPreferencesHelper.put(app, "email", email);
    }

    /**
     * Positions count the list's header, so position 1 is the first product. Raising it from 3 to
     * 5 turns the total of 3 + 2 = 5 into 7.
     */
    private static void edit(CartActivity cart, int position, String quantity, int button) {
        shadowOf(list(cart)).performItemClick(position);
        ((EditText) dialog().findViewById(102)).setText(quantity);
        answer(button);
    }

    @Test
    public void theCartListsItsProductsAndTotalsTheQuantities() {
        MainActivity empty = main();
        menu(empty, R.id.action_cart);
        assertEquals(empty.getString(R.string.cart_is_empty), snackbar(empty));

        CartActivity cart = cart();
        assertEquals(Arrays.asList("RM-00002", "BN59-00006"), rows(list(cart), R.id.tvModel));
        assertEquals(Arrays.asList("Sony S00002 (ORIG)", "Samsung S00006"), rows(list(cart), R.id.tvTitle));
        // In this list, tvPrice holds each product's quantity.
        assertEquals(Arrays.asList("3", "2"), rows(list(cart), R.id.tvPrice));
        assertEquals("5", ((TextView) cart.findViewById(R.id.tvTotal)).getText().toString());
    }

    @Test
    public void editingAQuantityDeletingAndClearingUpdateTheListAndThePreference() {
        CartActivity cart = cart();
        edit(cart, 1, "5", DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"RM-00002\":5,\"BN59-00006\":2}", SharedPreferencesHelper.get(app, "cart", ""));
        assertEquals("7", ((TextView) cart.findViewById(R.id.tvTotal)).getText().toString());
        // Empty text leaves the quantity as it was, while "0" removes the second product's row.
        edit(cart, 1, "", DialogInterface.BUTTON_POSITIVE);
        edit(cart, 2, "0", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("RM-00002"), rows(list(cart), R.id.tvModel));
        // The neutral button removes the last product; the empty cart is saved as "{}" and the
        // screen closes.
        edit(cart, 1, "1", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("{}", SharedPreferencesHelper.get(app, "cart", ""));
        assertTrue(cart.isFinishing());

        // cart() seeds the preference again and starts a new main, which replaces the field.
        cart = cart();
        menu(cart, R.id.action_clear);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{}", SharedPreferencesHelper.get(app, "cart", ""));
        // Clearing the cart returns RESULT_CANCELED, unlike a sent order.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cart).getResultCode());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void anOrderReachesTheSiteAndMainShowsItsSuccess() throws Exception {
        contact("Іван Петренко", "+38 (050) 111-22-33", "ivan@shop.example");
        CartActivity cart = cart();
        cart.findViewById(R.id.fab).performClick();
        // The order is sent off the main thread, so the test waits for the screen to finish.
        waitFor(cart::isFinishing);

        assertEquals(1, site.orders.size());
        // Parsing the expected text first makes both sides use JSONObject's own serialisation.
        assertEquals(new JSONObject("{\"RM-00002\":3,\"BN59-00006\":2}").toString(), site.orders.get(0).cart.toString());
        assertEquals("ivan@shop.example", site.orders.get(0).params.get("email"));
        // Only the digits of the stored phone are sent.
        assertEquals("380501112233", site.orders.get(0).params.get("phone"));
        assertEquals("Іван Петренко", site.orders.get(0).params.get("name"));
        // use_site_info was never set, so the order sends "0".
        assertEquals("0", site.orders.get(0).params.get("use_site_info"));
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertEquals(0, MainActivity.JSONObjectCart.length());

        // Robolectric does not hand the result back by itself, so it is delivered to main here.
        shadowOf(main).receiveResult(new Intent(main, CartActivity.class), Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.success_order), snackbar(main));
    }

    @Test
    public void noNetworkNoContactOrARefusalKeepTheCartWithAMessage() throws Exception {
        CartActivity cart = cart();
        network(null);
        cart.findViewById(R.id.fab).performClick();
        // Without a network the message appears at once and nothing is sent.
        assertEquals(cart.getString(R.string.no_internet), snackbar(cart));

        network(android.net.ConnectivityManager.TYPE_WIFI);
        cart.findViewById(R.id.fab).performClick();
        // No contact data is stored, so the screen says so and later opens the full preference
        // fragment.
        assertEquals(cart.getString(R.string.no_contact_data), snackbar(cart));
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        assertEquals(PreferenceActivity.FullPreferenceFragment.class.getName(), shadowOf(cart).getNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // An email alone with use_site_info true ends in error_unknown. No order is recorded and
        // the cart stays open.
        contact("", "", "nobody@shop.example");
        SharedPreferencesHelper.put(app, "use_site_info", true);
        cart.findViewById(R.id.fab).performClick();
        waitFor(() -> cart.getString(R.string.error_unknown).equals(snackbar(cart)));
        assertFalse(cart.isFinishing());
        assertTrue(site.orders.isEmpty());
    }
}

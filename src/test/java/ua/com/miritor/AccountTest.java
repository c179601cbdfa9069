/*
 * Robolectric tests of the account paths: the settings screen and the phone it sends with an
 * order, the language preference, signing in and saving the profile through LoginActivity, the
 * results MainActivity turns into messages, and the push-topic preference. Each test writes
 * preferences through SharedPreferencesHelper on app before starting MainActivity, because the
 * screens read them in onCreate. Helpers from AppTestBase start screens, follow started intents
 * and wait for background work.
 */
package ua.com.miritor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Arrays;

import ua.com.miritor.helper.SharedPreferencesHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the account screen from the drawer, for result 1. */
    private static LoginActivity account(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
        // The drawer item must start LoginActivity for a result with request code 1.
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return next(main, LoginActivity.class);
    }

    /**
     * Reads a text from the drawer's header view, where MainActivity shows the stored profile.
     */
    private static String header(MainActivity main, int id) {
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void theSettingsScreenHoldsTheSixPreferencesAndTheOrderSendsItsPhone() throws Exception {
        MainActivity main = main();
        menu(main, R.id.action_settings);
        PreferenceActivity settings = next(main, PreferenceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof PreferenceActivity.FullPreferenceFragment);
        // The six keys R.xml.preferences must define; a missing one fails with the key as the
        // message.
        for (String key : Arrays.asList("name", "phone", "email", "use_site_info", "language", "global")) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ((EditTextPreference) fragment.findPreference("phone")).setText("+38 (067) 765-43-21");

        // A cart of one item, stored as JSON before MainActivity starts so that the cart screen
        // reads it.
        SharedPreferencesHelper.put(app, "cart", "{\"RM-00002\":1}");
        main = main();
        menu(main, R.id.action_cart);
        CartActivity cart = next(main, CartActivity.class);
        cart.findViewById(R.id.fab).performClick();
        // The order runs in the background; the cart screen finishing marks it done.
        waitFor(cart::isFinishing);
        // The site receives only the digits of the stored phone: "+38 (067) 765-43-21" is sent as
        // "380677654321".
        assertEquals("380677654321", site.orders.get(0).params.get("phone"));
    }

    @Test
    public void theLanguagePreferenceChoosesTheTextsOfTheNextStart() {
        // Each main() start reads the language anew, so the spinner's first entry is in the chosen
        // language.
        SharedPreferencesHelper.put(app, "language", "en");
        assertEquals("Manufacturer", ((Spinner) main().findViewById(R.id.spManufacturer)).getItemAtPosition(0));
        SharedPreferencesHelper.put(app, "language", "ru");
        assertEquals("Производитель", ((Spinner) main().findViewById(R.id.spManufacturer)).getItemAtPosition(0));
    }

    @Test
    public void signingInStoresTheProfileAndTheHeaderShowsIt() throws Exception {
        // Signed out, MainActivity opens LoginActivity on its own at start. Taking that intent
        // here leaves the drawer's intent as the next one for account.
        SharedPreferencesHelper.put(app, "is_logged", false);
        MainActivity main = main();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        LoginActivity login = account(main);
        type(login, R.id.etEmail, "anna@shop.example");
        // A wrong password gets a refusal: the error snackbar shows and the screen stays open.
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> login.getString(R.string.error_sign_in).equals(snackbar(login)));
        assertFalse(login.isFinishing());

        // The failed attempt cleared mAuthTask, so a second tap starts a new request.
        type(login, R.id.etPassword, "secret2");
        login.findViewById(R.id.btnSubmit).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(true, SharedPreferencesHelper.get(app, "is_logged", false));
        // The phone from the reply is stored as given, plus sign included.
        assertEquals("+380501112233", SharedPreferencesHelper.get(app, "phone", ""));

        // Delivers the result to MainActivity as the system would after LoginActivity finishes.
        // MainActivity then shows the success message and puts the stored profile in the drawer
        // header.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.success_sign_in), snackbar(main));
        assertEquals("Anna Smith", header(main, R.id.tvSiteName));
        assertEquals("anna@shop.example", header(main, R.id.tvUrl));
    }

    @Test
    public void anEmptyFieldStaysOnTheSignInScreen() {
        SharedPreferencesHelper.put(app, "is_logged", false);
        // The empty-field check happens at the tap with no request, so the message is there
        // without waiting.
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.etEmail, "anna@shop.example");
        login.findViewById(R.id.btnSubmit).performClick();
        assertEquals(login.getString(R.string.error_field_required), snackbar(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signedInTheAccountScreenSavesTheProfile() {
        SharedPreferencesHelper.put(app, "name", "Anna");
        // An account link also opens the screen for result 1. The name field holds the stored
        // name, which LoginActivity fills only in the signed-in mode.
        MainActivity main = start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/account/")));
        assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        LoginActivity login = next(main, LoginActivity.class);
        assertEquals("Anna", ((EditText) login.findViewById(R.id.etName)).getText().toString());
        type(login, R.id.etName, "Anna Smith");
        type(login, R.id.etEmail, "anna@shop.example");
        // A save makes no request, so result 1 and the stored name are checked right after the
        // tap.
        login.findViewById(R.id.btnSubmit).performClick();
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals("Anna Smith", SharedPreferencesHelper.get(app, "name", ""));

        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), 1, null);
        assertEquals(main.getString(R.string.success_save), snackbar(main));
        assertEquals("Anna Smith", header(main, R.id.tvSiteName));
    }

    @Test
    public void theGlobalPreferenceSubscribesToThePushTopic() {
        // Starting MainActivity subscribes to "global" while the preference is on; after turning
        // it off, the next start unsubscribes.
        main();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
        SharedPreferencesHelper.put(app, "global", false);
        main();
        assertFalse(FirebaseMessaging.getInstance().topics.contains("global"));
    }
}

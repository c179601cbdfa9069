package ua.com.miritor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.Arrays;

import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SyncTest extends AppTestBase {

    /**
     * Runs the sync menu item's action as if it were tapped, without opening the drawer.
     */
    private static void sync(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
    }

    private static void synced(MainActivity main) throws InterruptedException {
        // Polls until the snackbar text equals the synchronized message; any other text, an error
        // message included, keeps it waiting.
        waitFor(() -> main.getString(R.string.data_synchronized).equals(snackbar(main)));
    }

    @Test
    public void theDrawersSyncLeavesTheSitesCatalogue() throws Exception {
        MainActivity main = main();
        sync(main);
        synced(main);
        // The last-sync time must have been written, since the default of 0 comes back when the
        // key was never stored.
        assertTrue((Long) SharedPreferencesHelper.get(app, "last_sync_data", 0L) > 0);

        ((EditText) main.findViewById(R.id.etModel)).setText("BN59-9");
        main.findViewById(R.id.fab).performClick();
        ResultActivity result = next(main, ResultActivity.class);
        // The search for the prefix must return only BN59-99999, a model from the site's
        // catalogue, so the search reads the synced data.
        assertEquals(Arrays.asList("BN59-99999"), rows((ListView) result.findViewById(R.id.lvResult), R.id.tvModel));

        ProductActivity product = start(ProductActivity.class, new Intent(app, ProductActivity.class).putExtra("id", 1));
        // Traced: 99.5 × 29 = 2885.5, which Math.round turns into 2886, so the label must read
        // "2886гр".
        assertEquals(Math.round(99.5f * 29) + "гр", ((TextView) product.findViewById(R.id.tvPrice)).getText().toString());
    }

    @Test
    public void withTheSiteDownTheErrorDialogShows() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket when the block ends leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Utils.SiteUrlSec = "https://localhost:" + closed.getLocalPort() + "/";
        }
        MainActivity main = main();
        sync(main);
        waitFor(() -> {
            Dialog d = dialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return message != null && main.getString(R.string.error_database).equals(message.getText().toString());
        });
        // The failed sync leaves the catalogue that was there.
        assertEquals(Arrays.asList("BN59-00006"), catalogue("SELECT model FROM Products WHERE _id = 6"));
    }

    @Test
    public void withoutANetworkSyncSaysSo() {
        MainActivity main = main();
        network(null);
        sync(main);
        // Checked at once, without waitFor, so the message must already be showing when the sync
        // action returns.
        assertEquals(main.getString(R.string.no_internet), snackbar(main));
    }

    @Test
    public void aNeededRefreshIsOfferedAtStartAndRunsTheSync() throws Exception {
        SharedPreferencesHelper.put(app, "need_refresh_data", true);
        MainActivity main = main();
        // Answers the dialog shown at start with its positive button, which is what starts the
        // sync awaited next.
        answer(DialogInterface.BUTTON_POSITIVE);
        synced(main);
        // The default of true makes this pass only if false was stored once the sync finished.
        assertEquals(false, SharedPreferencesHelper.get(app, "need_refresh_data", true));
    }
}

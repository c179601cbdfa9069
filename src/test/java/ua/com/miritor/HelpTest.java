/*
 * Checks that the help item opens the site's help page at the secure address and that the page
 * exists there, and that without a network main only shows a message.
 */
package ua.com.miritor;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends AppTestBase {

    @Test
    public void theHelpItemShowsTheSitesHelpPage() throws Exception {
        MainActivity main = main();
        menu(main, R.id.action_help);
        HelpActivity help = next(main, HelpActivity.class);

        String page = shadowOf((android.webkit.WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(Utils.SiteUrlSec + "help.html", page);
        // Asks ShopSite for the page directly and expects HTTP 200.
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
    }

    @Test
    public void withoutANetworkTheHelpItemSaysSo() {
        MainActivity main = main();
        // The network is turned off after main has started, so the check happens when the item is
        // used.
        network(null);
        menu(main, R.id.action_help);
        assertEquals(main.getString(R.string.no_internet), snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

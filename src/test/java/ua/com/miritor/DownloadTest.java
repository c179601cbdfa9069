/*
 * Exercises the download screen reached from the drawer. The screen lists five images with check
 * boxes. The floating button starts or cancels fetching the checked images into the app's folder
 * on external storage, and menu items change the selection or delete what was saved. Each test
 * begins with plenty of free space, the storage permission granted and main started, so the
 * drawer's space, network and permission checks pass unless the test changes them. One test puts a
 * local socket server in front of a download to hold it while another download starts.
 */
package ua.com.miritor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ua.com.miritor.helper.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {

    /**
     * The file names, in the order the screen lists them.
     */
    private static final List<String> ALL = Arrays.asList("rc-1.png", "rc-2.png", "rc-3.png", "rc-4.png", "rc-5.png");
    private MainActivity main;

    @Before
    public void storage() {
        // Registers 100000 total, free and available blocks for the storage root, which is enough
        // for the drawer's space check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = main();
    }

    /**
     * Fires the drawer's download item straight from its menu, without opening the drawer.
     */
    private void drawer() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_download, 0);
        idle();
    }

    private DownloadActivity screen() throws InterruptedException {
        drawer();
        DownloadActivity download = next(main, DownloadActivity.class);
        // The list gets its adapter only after loading has finished, so the test waits for it.
        waitFor(() -> ((ListView) download.findViewById(R.id.lvDownload)).getAdapter() != null);
        return download;
    }

    private static List<String> selected(DownloadActivity download) {
        ListView list = download.findViewById(R.id.lvDownload);
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built anew from the adapter, and each check box's text is its file name.
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.cbFileDownload);
            if (box.isChecked()) {
                selected.add(box.getText().toString());
            }
        }
        return selected;
    }

    private static File file(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/ua.com.miritor/" + name);
    }

    @Test
    public void selectedImagesDownloadFromTheSiteAndAreDeletedAgain() throws Exception {
        DownloadActivity download = screen();
        assertEquals(ALL, selected(download));
        assertEquals(download.getString(R.string.downloaded) + " 0/5 (0%)", download.getSupportActionBar().getTitle());

        menu(download, R.id.action_deselect_all);
        ListView list = download.findViewById(R.id.lvDownload);
        // After deselecting all, clicking rows 0 and 2 selects rc-1.png and rc-3.png.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        download.findViewById(R.id.fab).performClick();
        waitFor(() -> download.getString(R.string.download_finished).equals(snackbar(download)));
        for (String name : Arrays.asList("rc-1.png", "rc-3.png")) {
            // Each saved file must match the site's image byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("stubs/site/image/" + name).toPath()), Files.readAllBytes(file(name).toPath()));
        }
        assertFalse(file("rc-2.png").exists());
        // The row's image is replaced by the saved bitmap only on a later pass, so the test waits
        // for it.
        waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.ivDownload)).getDrawable() instanceof BitmapDrawable);
        assertEquals(Arrays.asList(), selected(download));
        // A finished download unchecks everything, and the title counts 2 of 5: 2 / 5 = 40%.
        assertEquals(download.getString(R.string.title_activity_download) + " 2/5 (40%)", download.getSupportActionBar().getTitle());

        menu(download, R.id.action_select_missing);
        // "Select missing" checks the three files not on disk, and inverting that selection gives
        // back the two saved ones.
        assertEquals(Arrays.asList("rc-2.png", "rc-4.png", "rc-5.png"), selected(download));
        menu(download, R.id.action_inverse_all);
        assertEquals(Arrays.asList("rc-1.png", "rc-3.png"), selected(download));
        menu(download, R.id.action_select_all);
        assertEquals(ALL, selected(download));

        menu(download, R.id.action_delete_all_images);
        // Deleting asks for confirmation first. The positive answer removes the files but leaves
        // the selection as it was.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> download.getString(R.string.delete_all_images_done).equals(snackbar(download)));
        assertFalse(file("rc-1.png").exists());
        assertEquals(ALL, selected(download));
    }

    @Test
    public void aDownloadStartedAgainAfterACancelRunsWhenTheCancelledOneStops() throws Exception {
        DownloadActivity download = screen();
        menu(download, R.id.action_deselect_all);
        ListView list = download.findViewById(R.id.lvDownload);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // A slow site: it holds the first file's request until it is let go, and then has no files.
        CountDownLatch reached = new CountDownLatch(1), go = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, bound to the loopback address only.
        ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                // Connections are served one at a time. Each request is counted, held until go
                // opens, read up to the blank line that ends its headers, and answered with 404.
                try (Socket s = slow.accept()) {
                    reached.countDown();
                    go.await();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) {
                    }
                    s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception e) {
                    // Any error ends the thread, for example accept failing once the socket is
                    // closed at the end of the test.
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the test fails before it closes the
        // socket.
        thread.setDaemon(true);
        thread.start();
        Utils.SiteUrl = "http://localhost:" + slow.getLocalPort() + "/";

        download.findViewById(R.id.fab).performClick();
        // Waiting until the request has arrived makes sure the second click cancels a download
        // that is under way.
        assertTrue(reached.await(10, TimeUnit.SECONDS));
        download.findViewById(R.id.fab).performClick();
        assertEquals(download.getString(R.string.download_cancelled), snackbar(download));
        // The next start goes to ShopSite while the cancelled request is still held.
        Utils.SiteUrl = site.url();
        download.findViewById(R.id.fab).performClick();
        // Releasing the held request lets the cancelled download stop, and the new download must
        // still fetch both files.
        go.countDown();
        waitFor(() -> download.getString(R.string.download_finished).equals(snackbar(download)));
        assertTrue(file("rc-1.png").exists() && file("rc-2.png").exists());
        slow.close();
    }

    @Test
    public void nothingSelectedOrNothingDownloadedIsSaid() throws Exception {
        DownloadActivity download = screen();
        menu(download, R.id.action_delete_all_images);
        // With nothing saved there is nothing to delete, and with nothing checked nothing is
        // fetched.
        assertEquals(download.getString(R.string.no_images), snackbar(download));
        menu(download, R.id.action_deselect_all);
        download.findViewById(R.id.fab).performClick();
        assertEquals(download.getString(R.string.no_item_selected), snackbar(download));
    }

    @Test
    public void theDrawerChecksSpaceAndNetworkFirst() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        drawer();
        // With only 1000 available blocks the drawer refuses, reports the space left as 3.9 MB and
        // starts no screen.
        assertEquals(main.getString(R.string.not_space_available) + "3.9 MB", snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        network(null);
        drawer();
        assertEquals(main.getString(R.string.no_internet), snackbar(main));

        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the drawer first shows the files_size question and starts nothing yet.
        drawer();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.files_size), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts two screens in this order: the Wi-Fi settings, then the
        // download screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(DownloadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Refused before, so a rationale should be shown: the permission is still asked for.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        DownloadActivity download = start(DownloadActivity.class, new Intent(app, DownloadActivity.class));
        // The screen asks for the permission with request code 1, and a denied answer to that
        // request closes the screen.
        assertEquals(1, shadowOf(download).getLastRequestedPermission().requestCode);
        download.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(download.isFinishing());
    }
}

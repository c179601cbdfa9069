/*
 * Stateless static helpers shared by the screens. The only state is the public site address
 * strings, and the storage queries read sizes through StatFs on the external and data directories.
 */
package ua.com.miritor.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import ua.com.miritor.R;

public class Utils {

    public static String packageName = "ua.com.miritor";
    public static String SiteDomain = "shop.example";
    /**
     * Built once when the class loads, so a later change to SiteDomain changes neither URL.
     */
    public static String SiteUrl = "http://" + SiteDomain + "/";
    public static String SiteUrlSec = "https://" + SiteDomain + "/";

    // The language of the device, not the one LocaleHelper applied to the app.
    public static String getSystemLanguage(Context context) {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still names the window whose
        // keyboard is hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSnackBar(Context context, View view, String text, int duration) {
        Snackbar.make(view, text, duration).show();
    }

    // Kind 1 is a success and 2 a warning; each gets its own background colour.
    public static void showSnackBar(Context context, View view, String text, int duration, int kind) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context,
                kind == 1 ? R.color.Primary : R.color.Attention));
        snackbar.show();
    }

    public static void ShowToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static float convertPixelsToDp(float px, Context context) {
        // densityDpi divided by 160 gives the scale: on a 480 dpi screen, 90 px becomes 30 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String convertToString(ArrayList<String> list) {
        return TextUtils.join(",", list);
    }

    /**
     * Depth first: children go before their directory, because a non-empty directory cannot be
     * deleted. For a plain file, listFiles gives null and only the file itself is deleted.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // Digits only: the result goes into a URL without encoding.
    public static String formatPhone(String phone) {
        // "+38 (067) 765-43-21" becomes "380677654321".
        return phone.replaceAll("[^0-9]", "");
    }

    public static String formatSize(long size) {
        String[] units = {" B", " KB", " MB", " GB", " TB"};
        float value = size;
        int unit = 0;
        // Divides by 1024 until the value is under 1024 or the unit is TB. So 1536 gives "1.5 KB",
        // 0 gives "0.0 B", and anything past 1024 TB stays in TB. Locale.US keeps a dot as decimal
        // mark whatever the app language.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    public static long getAvailableExternalMemorySize() {
        // Returns 0 unless external storage is mounted writable, so read-only media also gives 0.
        return isExternalStorageWritable() ? available(Environment.getExternalStorageDirectory()) : 0;
    }

    public static long getTotalExternalMemorySize() {
        return isExternalStorageWritable() ? total(Environment.getExternalStorageDirectory()) : 0;
    }

    public static long getAvailableInternalMemorySize() {
        return available(Environment.getDataDirectory());
    }

    public static long getTotalInternalMemorySize() {
        return total(Environment.getDataDirectory());
    }

    private static long available(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Blocks free to the app times the block size, in bytes.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    private static long total(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable but not as writable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

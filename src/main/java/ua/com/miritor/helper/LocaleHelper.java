/*
 * Switches the app's language at run time by setting the JVM default locale and updating the
 * context's resource configuration.
 */
package ua.com.miritor.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    // Applies the language to the context's resources; called before each setContentView.
    public static void onCreate(Context context, String language) {
        // Takes a language code such as "en" or "ru". The default locale also shapes String.format
        // calls made without a locale.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

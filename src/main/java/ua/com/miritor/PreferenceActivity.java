/*
 * Hosts the settings fragment, which inflates R.xml.preferences. The stored language is applied
 * before the platform builds the screen.
 */
package ua.com.miritor;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

/**
 * Settings: contact data for orders, the language and push news. They are stored in the default
 * preferences file, which SharedPreferencesHelper reads.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the screen the platform builds already uses the chosen
        // language.
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(getBaseContext())));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only FullPreferenceFragment may be attached by name; any other fragment class name is
        // refused.
        return FullPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class FullPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}

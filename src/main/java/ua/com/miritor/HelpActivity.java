/*
 * Opens the site's help page inside the app, in a WebView under a toolbar whose up arrow leaves
 * the screen.
 */
package ua.com.miritor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

/**
 * Shows the site's help page.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout is inflated in the stored language; with
        // nothing stored, the device language is used.
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(getBaseContext())));
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links on the page open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Always the https address, built from Utils.SiteUrlSec.
        webView.loadUrl(Utils.SiteUrlSec + "help.html");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back, so the user returns to whichever screen opened this one.
        onBackPressed();
        return true;
    }
}

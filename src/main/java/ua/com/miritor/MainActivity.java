/*
 * Main search screen of the app. onCreate applies the stored language, sends start events to the
 * analytics tracker and builds the UI through LoadActivity, then routes an incoming deep-link path
 * to the login, product or result screen. LoadActivity fills three spinners from the local
 * database, restores the availability switch, favorites and cart from shared preferences into
 * static fields, and closes the database again. Menu and drawer actions go through launchActivity,
 * whose numbered cases start the other screens; case 3 turns the search form into an SQL where
 * clause. A sync downloads a whole new database file on a background task, swaps it in and reopens
 * it, and onStop writes favorites and cart back to preferences.
 */
package ua.com.miritor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import ua.com.miritor.helper.Config;
import ua.com.miritor.helper.DataBase;
import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.NotificationUtils;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.SimpleAlertDialog;
import ua.com.miritor.helper.Utils;

/**
 * Registers itself as the drawer's item listener each time RefreshNavHeader runs, so
 * onNavigationItemSelected handles every drawer tap.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Used both as the log tag and as the screen name sent to the analytics tracker.
     */
    private static final String TAG = "MainActivity";

    /**
     * Created in onCreate only when the package name does not end in ".lite". It stays null in
     * lite builds, so onResume and onPause make the same suffix check before they register or
     * unregister it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /*Vars for wildcards*/
    private String url = "";
    public static String PACKAGE_NAME;

    /*Vars for `backpressed` action*/
    private static long back_pressed;

    /**
     * Shared between the download task's onPreExecute, which creates and shows it, and
     * onPostExecute, which dismisses it.
     */
    private ProgressDialog pDialog;

    /**
     * Created in onCreate before LoadActivity, which opens and then closes it. The sync dialog
     * closes it before a download replaces the file, and a successful download reopens it.
     */
    public DataBase DbHelper;

    /**
     * Opened by FirstRunTimerTask on the first start.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Obtained from the application object in onCreate; every analytics event in this class goes
     * through it.
     */
    private Tracker mTracker;
    /**
     * Besides the drawer listener role, it must get syncState in onPostCreate, configuration
     * changes and option item clicks.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /*Search vars*/
    private EditText etModel, etSku, etCode, etTech;
    /**
     * In all three spinners position 0 is a placeholder entry: it is drawn grey and launchActivity
     * adds no filter for it.
     */
    private Spinner spManufacturer, spCategory, spChip;
    /**
     * Its state is saved under the "availability" preference on each click and restored in
     * LoadActivity.
     */
    private Switch swAvailability;

    public static final int ApiVersion = Build.VERSION.SDK_INT;
    private Context mContext;
    /**
     * Quantity shown in the add-to-cart dialog: set to 1, then replaced by the quantity already
     * stored for the model, if any.
     */
    private Integer count;
    /**
     * Static reference to the most recently created instance, assigned at the top of onCreate.
     */
    private static Activity mActivity;
    /**
     * Public and static, so the same list is shared across the process. It holds product keys, is
     * loaded in LoadActivity from the "favorites" preference and is written back in onStop.
     */
    public static ArrayList<String> favorites = new ArrayList<>();
    /**
     * Maps a product model to its quantity. It is filled from the "cart" preference in
     * LoadActivity, updated when the cart dialog is confirmed and saved in onStop; when it is
     * non-empty the cart button opens the cart screen.
     */
    public static JSONObject JSONObjectCart = new JSONObject();
    /**
     * Starting value 29 is used when no "currency" preference exists; LoadActivity replaces it
     * with the stored value, and if that read throws, the previous value stays.
     */
    public static float mCurrency = 29;
    /**
     * Read from preferences in onCreate and sent as custom dimension 2 with the start event.
     */
    public static String email = "";

    /**
     * Returns a Runnable whose run method does nothing.
     */
    public static Runnable MessageRead() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // Example: the input O'Hara becomes O''Hara, which SQL reads back as the single text
        // O'Hara inside '...'.
        return value.replace("'", "''");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the static reference is in place for the rest of start-up.
        mActivity = this;

        // Must be set first: LoadActivity, RefreshNavHeader and the lite checks below all read
        // Utils.packageName.
        Utils.packageName = getPackageName();
        mContext = getBaseContext();
        // Falls back to the system language when the user never chose one; the same lookup is
        // repeated in onPostCreate and onConfigurationChanged.
        final String language = (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(mContext));
        email = (String) SharedPreferencesHelper.get(getBaseContext(), "email", "");

        // The stored locale is applied before LoadActivity inflates the layout.
        LocaleHelper.onCreate(this, language);

        mTracker = ((MiritorApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName(TAG);

        // With the EXIT extra the activity finishes at once and returns, so no database or layout
        // is created.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        // "first_run" is not cleared here but by FirstRunTimerTask, so the FirstRun event is sent
        // on every start until that task has run.
        if ((Boolean) SharedPreferencesHelper.get(this, "first_run", true)) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Global")
                    .setAction("FirstRun")
                    .build());
        }

        // Start event carrying the language as dimension 1 and the stored email as dimension 2
        // (empty when none).
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Global")
                .setAction("Start")
                .setCustomDimension(1,language)
                .setCustomDimension(2,email)
                .build());

        // Must exist before LoadActivity, which creates and opens the database through it.
        DbHelper = new DataBase(this);

        /*Recognize incoming param*/
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();

        // Runs before the deep-link routing below, so the form exists behind any screen the link
        // opens.
        LoadActivity();

        // The path is checked against three shapes in order: "/account/" (any case) opens login,
        // "/x/y/" has two segments, and "/x/" has one. "/account/" would also match the
        // one-segment pattern, which is why it is tested first.
        if (data != null){
            Log.e(TAG, data.getPath());
            if (data.getPath().equalsIgnoreCase("/account/")) {
                launchActivity(2,MainActivity.this);
            } else if (data.getPath().matches("/[^/]+/[^/]+/")){
                // For "/phones/acme/" the split gives ["", "phones", "acme"], so items[1] is
                // "phones" and items[2] is "acme".
                String[] items = data.getPath().split("/");
                // Kept in a field because launchActivity case 6 passes it to the product screen.
                this.url = items[2];

                // If a product has this url, the product screen opens; otherwise results are
                // listed where the category keyword equals items[1] and the manufacturer keyword
                // equals items[2].
                if (DbHelper.getProductExistsByUrl(items[2])){
                    Log.e(TAG, items[2]);
                    launchActivity(6,MainActivity.this);
                } else {
                    Intent i = new Intent(mContext,ResultActivity.class);
                    i.putExtra("where"," c.keyword = '"+escapeSql(items[1])+"' AND m.keyword = '"+escapeSql(items[2])+"'");
                    // The stored list position is reset to 0 before each new result query.
                    SharedPreferencesHelper.put(mContext,"result_first_position",0);
                    startActivity(i);
                }
            } else if (data.getPath().matches("/[^/]+/")){
                String[] items = data.getPath().split("/");
                // For "/phones/" the split gives ["", "phones"]; the escaped keyword is then
                // matched against category keyword, manufacturer keyword, or a product's category
                // list.
                String keyword = escapeSql(items[1]);

                Intent i = new Intent(this,ResultActivity.class);
                // Wrapping p.categories in commas makes the LIKE match whole ids only: with
                // categories "3,12" the text becomes ",3,12,", which matches '%,12,%' but not
                // '%,2,%'.
                i.putExtra("where"," c.keyword = '"+keyword+"' OR m.keyword = '"+keyword+"' OR (',' || p.categories || ',') LIKE '%,' || (SELECT id FROM Categories WHERE keyword = '"+keyword+"') || ',%'");
                SharedPreferencesHelper.put(mContext,"result_first_position",0);
                startActivity(i);
            }
        }

        final ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means there is no active network; it then gates the refresh prompt.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Cleared only by a successful download in onPostExecute.
        Boolean refresh_data = (Boolean) SharedPreferencesHelper.get(this, "need_refresh_data", false);

        // The refresh prompt is offered only when the flag is set and a network is active.
        if (refresh_data && networkInfo != null) {
            SimpleAlertDialog.build(this,getString(R.string.data_refresh),getString(R.string.recommended_refresh_data),new SimpleAlertDialog.SimpleAlertListener() {
                @Override
                public void onPositive() {
                    // Closed first because the download replaces the database file underneath it.
                    DbHelper.closeDataBase();
                    new DownloadFileFromURL().execute(Utils.SiteUrlSec + "create-sqlite.php");
                }

                @Override
                public void onNegative() {

                }
            }).show();
        }

        // Lite builds skip topic handling, the receiver and the reg id logging entirely.
        if(!Utils.packageName.endsWith(".lite")) {
            Log.e(TAG, "Firebase - START");
            // The "global" preference defaults to true; subscribing or unsubscribing on each start
            // makes the topic follow the current setting.
            if ((Boolean) SharedPreferencesHelper.get(mContext, "global", true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(Config.TOPIC_GLOBAL);
            }

            // Registered in onResume for both the registration-complete and push-notification
            // actions and unregistered in onPause.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e(TAG, "Firebase - onReceive");

                    // On registration complete the topic is subscribed again and the id logged; a
                    // push notification action takes no action here.
                    if (intent.getAction().equals(Config.REGISTRATION_COMPLETE)) {
                        // registration complete
                        // now subscribe to `global` topic to receive app wide notifications
                        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
                        displayFirebaseRegId();

                    } else if (intent.getAction().equals(Config.PUSH_NOTIFICATION)) {
                        // new push notification is received
                    }
                }
            };

            // Logs whatever id is stored now, which is empty until registration has stored one.
            displayFirebaseRegId();
        }
    }

    // Fetches reg id from shared preferences
    // and writes it to the log
    private void displayFirebaseRegId() {
        // Empty string when no id has been stored.
        String regId = (String) SharedPreferencesHelper.get(mContext, "regId", "");
        Log.e(TAG, "Firebase reg id: " + regId);

    }

    /**
     * Builds the whole search form and loads saved state; it expects DbHelper to be created
     * already and leaves the database closed when it returns.
     */
    private void LoadActivity(){
        try{
            // If the stored value cannot be read as a float the exception is ignored and the
            // current value stays.
            mCurrency = (float) SharedPreferencesHelper.get(getBaseContext(), "currency", mCurrency);
        } catch (Exception e){

        }

        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_main);

        /*Init main toolbar*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Lite builds show the drawer title as the toolbar title.
        if(Utils.packageName.endsWith(".lite")) {
            toolbar.setTitle(getBaseContext().getString(R.string.navigation_drawer_title));
        }

        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();

        // Shows the home button, which the drawer toggle below turns into the drawer icon.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        etModel = (EditText) findViewById(R.id.etModel);
        spManufacturer = (Spinner) findViewById(R.id.spManufacturer);
        etSku = (EditText) findViewById(R.id.etSku);
        spCategory = (Spinner) findViewById(R.id.spCategory);
        spChip = (Spinner) findViewById(R.id.spChip);
        etCode = (EditText) findViewById(R.id.etCode);
        etTech = (EditText) findViewById(R.id.etTech);
        swAvailability = (Switch) findViewById(R.id.swAvailability);

        // The floating button runs the same search as case 3 of launchActivity.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(3, MainActivity.this.getApplicationContext());
            }
        });

        /*Init navigation drawer*/
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Binds the toolbar's home button to the drawer; both callbacks reset the title and
        // rebuild the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description */
                R.string.navigation_drawer_close  /* "close drawer" description */
        ) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(getTitle());
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                // The keyboard is hidden once the drawer is fully open so it does not cover it.
                Utils.hideKeyboard(MainActivity.this);
                getSupportActionBar().setTitle(getTitle());
                supportInvalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Syncs the icon with the current drawer state; onPostCreate syncs it again after state
        // restore.
        mDrawerToggle.syncState();

        // On first run the drawer opens 2000 ms later through FirstRunTimerTask, which then clears
        // the flag.
        if ((Boolean) SharedPreferencesHelper.get(this, "first_run", true)) {
            Timer timer = new Timer();
            timer.schedule(new FirstRunTimerTask(), 2000);
        }

        // refresh the navigation drawer header
        RefreshNavHeader();

        // An IOException here becomes an Error, which nothing in this method catches, so start-up
        // stops.
        try {
            DbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // Must be open for the three label queries below; it is closed again at the end of the
        // method.
        DbHelper.openDataBase();

        // Position 0 of this list is treated as the "no manufacturer" placeholder.
        List<String> labelsManufacturer = DbHelper.getManufacturers();

        // Colours the shown item grey for the placeholder and dark for a real choice; selectedView
        // can be null, hence the check.
        spManufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (selectedView != null) {
                    if (position == 0) {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.MiddleGrey));
                    } else {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.PrimaryDark));
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ((TextView)parent.getSelectedView()).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.MiddleGrey));
            }
        });

        ArrayAdapter<String> dataAdapterManufacturer = new ArrayAdapter<>(this, R.layout.item_spinner,labelsManufacturer);
        dataAdapterManufacturer.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spManufacturer.setAdapter(dataAdapterManufacturer);
        // Starts on the placeholder, so a fresh form adds no manufacturer filter.
        spManufacturer.setSelection(0, true);

        List<String> labelsCategories = DbHelper.getCategories();

        // Same colouring rule as the manufacturer spinner; here onNothingSelected does nothing.
        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (selectedView != null) {
                    if (position == 0) {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.MiddleGrey));
                    } else {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.PrimaryDark));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> dataAdapterCategory = new ArrayAdapter<>(this, R.layout.item_spinner, labelsCategories);
        dataAdapterCategory.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spCategory.setAdapter(dataAdapterCategory);
        // Starts on the placeholder, so no category filter is applied until the user picks one.
        spCategory.setSelection(0, true);

        List<String> labelsChips = DbHelper.getChips();

        // Same colouring rule as the manufacturer spinner.
        spChip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                if (selectedView != null) {
                    if (position == 0) {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.MiddleGrey));
                    } else {
                        ((TextView)selectedView).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.PrimaryDark));
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ((TextView)parent.getSelectedView()).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.MiddleGrey));
            }
        });

        final ArrayAdapter<String> dataAdapterChip = new ArrayAdapter<>(this, R.layout.item_spinner,labelsChips);
        dataAdapterChip.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spChip.setAdapter(dataAdapterChip);
        // Starts on the placeholder, so no chip filter is applied.
        spChip.setSelection(0, true);

        // Saves the state at once on each click and switches the label colour between accent (on)
        // and grey (off).
        swAvailability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesHelper.put(getBaseContext(), "availability", swAvailability.isChecked());
                if (swAvailability.isChecked()) {
                    swAvailability.setTextColor(ContextCompat.getColor(mContext, R.color.Accent));
                } else {
                    swAvailability.setTextColor(ContextCompat.getColor(mContext, R.color.MiddleGrey));
                }
            }
        });

        // Restores the saved state; setChecked does not trigger the click listener, so the colour
        // is set separately below.
        swAvailability.setChecked((Boolean) SharedPreferencesHelper.get(getBaseContext(), "availability", false));

        if (swAvailability.isChecked()) {
            swAvailability.setTextColor(ContextCompat.getColor(mContext, R.color.Accent));
        } else {
            swAvailability.setTextColor(ContextCompat.getColor(mContext, R.color.MiddleGrey));
        }

        String favoriteArray = (String) SharedPreferencesHelper.get(getBaseContext(), "favorites", "");
        // For the stored text "12,34" the list is ["12","34"]; an empty preference splits into
        // [""].
        favorites = new ArrayList <>(Arrays.asList(favoriteArray.split(",")));
        // Removes the empty entry left by an empty preference, so no favorites means an empty
        // list; only the first "" is removed.
        favorites.remove("");

        JSONObject cart = null;

        try {
            // Defaults to "{}", so a missing preference yields an empty cart.
            cart = new JSONObject((String) SharedPreferencesHelper.get(getBaseContext(), "cart", "{}"));
            Iterator i;
            String key;
            Integer quantity;
            i = cart.keys();

            // Copies each stored model and quantity into the static cart; keys already in memory
            // are overwritten, others kept.
            while (i.hasNext()) {
                key = (String) i.next();
                quantity = cart.getInt(key);
                JSONObjectCart.put(key, quantity);
            }
        } catch (Exception e){
            // A parse error or a non-integer quantity ends the copy; entries copied so far stay.
            e.printStackTrace();
        }

        // Closes the database opened above; later queries reopen it through DbHelper as needed.
        DbHelper.close();
    }

    /**
     * Request 1 is the login screen (case 2), request 2 the cart screen; results from other
     * requests, such as the Wi-Fi settings opened with code 0, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is -1 and differs from 1, so sign-in and a saved profile give different
        // messages.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.success_sign_in),Snackbar.LENGTH_LONG,1);
            }
            if (resultCode == 1) {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.success_save),Snackbar.LENGTH_LONG,1);
            }
            // Runs for any login result, so the header shows the new name and email or the
            // logged-out view.
            RefreshNavHeader();
        } else if (requestCode == 2) {
            // An order sent from the cart screen gives a confirmation and an Order/Sent event.
            if (resultCode == RESULT_OK) {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.success_order),Snackbar.LENGTH_LONG,1);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Order")
                        .setAction("Sent")
                        .build());
            }
        }
    }

    /**
     * Reapplies the stored language and resyncs the drawer icon once the activity has restored its
     * state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        String language = (String) SharedPreferencesHelper.get(getBaseContext(),
                "language", Utils.getSystemLanguage(mContext));
        LocaleHelper.onCreate(this, language);
        mDrawerToggle.syncState();
    }

    /**
     * Forwards the change to the drawer toggle and reapplies the stored language, which may differ
     * from the system one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
        String language = (String) SharedPreferencesHelper.get(getBaseContext(),
                "language", Utils.getSystemLanguage(mContext));
        LocaleHelper.onCreate(this, language);
    }

    /**
     * In non-lite builds a user who is not logged in is sent to the login screen on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!Utils.packageName.endsWith(".lite")) {

            if (!(Boolean) SharedPreferencesHelper.get(this, "is_logged", false)) {
                launchActivity(2, MainActivity.this);
            }

            // register registration complete receiver
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(Config.REGISTRATION_COMPLETE));

            // register new push message receiver
            // by doing this, the activity will be notified each time a new message arrives
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(Config.PUSH_NOTIFICATION));

            // clear the notification area when the app is opened
            NotificationUtils.clearNotifications(getApplicationContext());

        }
        // Runs in all builds so the header follows login changes made on other screens.
        RefreshNavHeader();
    }

    @Override
    protected void onPause() {
        if(!Utils.packageName.endsWith(".lite")) {
            // One unregister call removes the receiver for both filters registered in onResume.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
        super.onPause();
    }

    @Override
    public void onStop(){
        // Saves favorites and cart whenever the activity stops, so LoadActivity can restore them
        // on the next start.
        SharedPreferencesHelper.put(this,"favorites", Utils.convertToString(favorites));
        SharedPreferencesHelper.put(this,"cart", JSONObjectCart.toString());
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it leaves only on a second press within 2000
        // ms.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Utils.ShowToast(getBaseContext(),getResources().getString(R.string.action_on_back_pressed),Toast.LENGTH_SHORT);
            // The field is static, so the time survives recreation of the activity within the same
            // process.
            back_pressed = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        //Handle navigation drawer open
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // Lets the drawer toggle consume the home button before any other item is checked.
            return true;
        }

        if (id == R.id.action_settings) {
            launchActivity(1, MainActivity.this);
            return true;
        }

        // Clears the text fields and resets the three spinners to their placeholders; the
        // availability switch keeps its state.
        if (id == R.id.action_clear) {
            etModel.setText("");
            spManufacturer.setSelection(0,true);
            etSku.setText("");
            spCategory.setSelection(0,true);
            spChip.setSelection(0,true);
            etCode.setText("");
            etTech.setText("");
            return true;
        }

        if (id == R.id.action_clear) {
            launchActivity(3,MainActivity.this);
            return true;
        }

        if (id == R.id.action_favorite) {
            // Drops an empty entry first so a leftover "" does not count as a favorite.
            favorites.remove("");
            if (favorites.size() > 0) {
                // Checks the database file before opening results with the "where" value
                // "favorites"; otherwise the error dialog offers a restart.
                if (DataBase.checkDataBase()) {
                    final Intent i = new Intent(this, ResultActivity.class);
                    i.putExtra("where", "favorites");
                    startActivity(i);
                }else{
                    ShowDataBaseError();
                }
            } else {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.no_favorites),Snackbar.LENGTH_LONG,2);
            }
            return true;
        }

        // Help opens only with an active network; without one a snackbar is shown and the call
        // falls through to the superclass.
        if (id == R.id.action_help) {
            final ConnectivityManager connMgr =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if (networkInfo != null) {
                launchActivity(7, MainActivity.this);
                return true;
            } else {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.no_internet),Snackbar.LENGTH_LONG,2);
            }

        }

        // With a known model typed in, a quantity dialog opens; otherwise a non-empty cart opens
        // the cart screen for a result, and an empty cart shows a snackbar.
        if (id == R.id.action_cart) {
            final String model = etModel.getText().toString();

            if (!etModel.getText().toString().matches("") && DbHelper.getProductExistsByModel(model)) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Cart")
                        .setAction("Add")
                        .build());
                final RelativeLayout relativeLayout = new RelativeLayout(this);
                // Default quantity for a model not yet in the cart.
                count = 1;

                try {
                    // For a model not in the cart getInt throws; the catch keeps the default of 1.
                    count = JSONObjectCart.getInt(model);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RelativeLayout.LayoutParams relativeBoxParams;
                RelativeLayout.LayoutParams relativeParamsHead = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // A fixed 50 by 50 box used for the container and the input field.
                relativeBoxParams = new RelativeLayout.LayoutParams(50, 50);
                relativeParamsHead.addRule(RelativeLayout.CENTER_HORIZONTAL);

                relativeLayout.setLayoutParams(relativeBoxParams);
                final EditText input = new EditText(new ContextThemeWrapper(this, R.style.MainInputTextCustom));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setLayoutParams(relativeBoxParams);
                input.setPadding(10,25,10,30);
                input.setGravity(Gravity.CENTER);
                input.setMaxLines(1);
                input.setWidth(100);
                input.setText(count.toString());
                input.setHint(count.toString());
                input.setTextColor(ContextCompat.getColor(mContext, R.color.Accent));
                // At most three digits, so the largest quantity is 999.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                input.setSelectAllOnFocus(true);
                input.requestFocus();
                input.getBackground().mutate().setColorFilter(ContextCompat.getColor(mContext, R.color.Accent),
                        PorterDuff.Mode.SRC_ATOP);
                input.setId(101);

                relativeLayout.addView(input, relativeParamsHead);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The dialog's view is the container holding the quantity field.
                builder.setTitle(R.string.title_add_to_cart)
                        .setView(relativeLayout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Only a quantity above 0 is stored, and it replaces any
                                    // earlier quantity; 0 or a negative number changes nothing,
                                    // and a non-number throws and is caught.
                                    if(Integer.parseInt(input.getText().toString()) > 0) {
                                        JSONObjectCart.put(model, Integer.parseInt(input.getText().toString()));
                                        // Saved at once rather than waiting for onStop.
                                        SharedPreferencesHelper.put(getBaseContext(), "cart",
                                                JSONObjectCart.toString());
                                        System.out.println(JSONObjectCart.toString());
                                        Utils.hideKeyboard(MainActivity.this);
                                        Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content),
                                                getBaseContext().getString(R.string.product_added_to_cart),
                                                Snackbar.LENGTH_LONG, 2);
                                        // Clears the model field after adding, so the next cart
                                        // tap opens the cart instead.
                                        etModel.setText("");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alertDialog = builder.create();

                // Dialog buttons exist only once it is shown, so they are styled in onShow, which
                // also opens the keyboard on the quantity field.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.Primary));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.PopUpText));

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                alertDialog.show();
            }else if (JSONObjectCart.length() > 0){
                final Intent intent = new Intent(this, CartActivity.class);
                startActivityForResult(intent, 2);
            }else {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.cart_is_empty), Snackbar.LENGTH_LONG, 2);
            }
        }

        // Reached by the cart and help items and unknown ids; the superclass decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The header has three views: logged-in users see avatar, name and email; logged-out lite
     * builds see the remote icon and drawer texts; other logged-out builds see the logo, app name
     * and site domain.
     */
    private void RefreshNavHeader(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Set again on each refresh.
        navigationView.setNavigationItemSelectedListener(this);

        final Boolean logged = (Boolean) SharedPreferencesHelper.get(this, "is_logged", false);

        if (logged) {
            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivLogo))
                    .setImageResource(R.mipmap.ic_avatar);
            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivLogo)).setClickable(true);
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvSiteName))
                    .setText((String) SharedPreferencesHelper.get(getBaseContext(), "name", ""));
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUrl))
                    .setText((String) SharedPreferencesHelper.get(getBaseContext(), "email", ""));
        } else {
            if(Utils.packageName.endsWith(".lite")) {
                ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivLogo))
                        .setImageResource(R.mipmap.ic_remote);
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvSiteName))
                        .setText(getBaseContext().getString(R.string.navigation_drawer_title));
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUrl))
                        .setText(getBaseContext().getString(R.string.navigation_drawer_desc));
            }else{
                ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivLogo))
                        .setImageResource(R.drawable.logo);
                ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivLogo)).setClickable(true);
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvSiteName))
                        .setText(getBaseContext().getString(R.string.app_name));
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUrl))
                        .setText(Utils.SiteDomain);
            }
        }
    }

    /**
     * Network state is read once up front for the sync and download branches; every branch that
     * does not return early closes the drawer and returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        final int id = item.getItemId();
        final ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (id == R.id.nav_account) {
            launchActivity(2,MainActivity.this);
        } else if (id == R.id.nav_sync) {
            if (networkInfo != null) {
                // Starts the same background download as the refresh prompt in onCreate.
                new DownloadFileFromURL().execute(Utils.SiteUrlSec + "create-sqlite.php");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Data")
                        .setAction("Sync")
                        .build());
            } else {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.no_internet),Snackbar.LENGTH_LONG,2);
            }
        } else if (id == R.id.nav_download) {
            // Below 120000000 bytes of free external space the download is refused with the size
            // shown, and false is returned before the drawer is closed.
            final long spaceAvailable = Utils.getAvailableExternalMemorySize();
            if (spaceAvailable < 120000000) {
                Log.e(TAG,"Available Internal Memory Size:" + Utils.getAvailableInternalMemorySize() + " / Total Internal Memory Size:" + Utils.getTotalInternalMemorySize() + "\nAvailable External Memory Size:" + Utils.getAvailableExternalMemorySize() + " / Total External Memory Size:" + Utils.getTotalExternalMemorySize());
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.not_space_available)+Utils.formatSize(spaceAvailable),Snackbar.LENGTH_LONG,2);
                return false;
            }
            if (networkInfo != null) {
                // On mobile data a dialog suggests Wi-Fi; both answers open the download screen,
                // and the positive one also opens Wi-Fi settings.
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                    SimpleAlertDialog.build(this,getString(R.string.wifi_on),getString(R.string.files_size),new SimpleAlertDialog.SimpleAlertListener() {
                        @Override
                        public void onPositive() {
                            launchActivity(4,MainActivity.this);
                            // Request code 0 is not handled in onActivityResult.
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS),0);
                        }

                        @Override
                        public void onNegative() {
                            launchActivity(4,MainActivity.this);
                        }
                    }).show();
                } else {
                    launchActivity(4,MainActivity.this);
                }
            } else {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(),findViewById(android.R.id.content),getBaseContext().getString(R.string.no_internet),Snackbar.LENGTH_LONG,2);
            }
        } else if (id == R.id.nav_settings) {
            launchActivity(1,MainActivity.this);
        }

        // Closes the drawer after any handled item, including those that open another screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Opens the screen chosen by the window number; numbers outside 1 to 7 do nothing.
     */
    protected void launchActivity(int window, Context context) {
        switch(window) {
            case 1:
                // Opens the settings screen straight on the full preference fragment without the
                // header list.
                Intent i = new Intent(context, PreferenceActivity.class);
                i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceActivity.FullPreferenceFragment.class.getName());
                i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(i);
                break;
            case 2:
                final Intent intent = new Intent(context, LoginActivity.class);
                // Request code 1 makes onActivityResult show the login result.
                startActivityForResult(intent, 1);
                break;
            case 3:
                // The clause starts as " 1" (always true) so each filter can be appended with "
                // AND ...". Example: model "ab" with availability on gives " 1 AND model LIKE
                // 'ab%' AND quantity > 0".
                String w = " 1";

                if (!etModel.getText().toString().matches("")){
                    // Model matches as a prefix, while sku, code and tech match anywhere in the
                    // text.
                    w = w+" AND model LIKE '" + escapeSql(etModel.getText().toString())+ "%'";
                }

                // A spinner adds a filter only when its position is above 0 and its text differs
                // from the placeholder string.
                if (!spManufacturer.getSelectedItem().toString().matches(getResources().getString(R.string.manufacturer)) && spManufacturer.getSelectedItemPosition() > 0){
                    w = w+" AND m.name = '" + escapeSql(spManufacturer.getSelectedItem().toString()) + "'";
                }

                if (!etSku.getText().toString().matches("")){
                    w = w+" AND sku LIKE '%" + escapeSql(etSku.getText().toString()) + "%'";
                }

                if (!spCategory.getSelectedItem().toString().matches(getResources().getString(R.string.category)) && spCategory.getSelectedItemPosition() > 0){
                    String category = escapeSql(spCategory.getSelectedItem().toString());
                    // Matches the main category name or the category id inside the product's
                    // comma-wrapped list, using the same whole-id trick as the deep link.
                    w = w+" AND (c.name = '" + category + "' OR (',' || p.categories || ',') LIKE '%,' || (SELECT id FROM Categories WHERE name = '" + category + "') || ',%')";
                }

                if (!spChip.getSelectedItem().toString().matches(getResources().getString(R.string.chip)) && spChip.getSelectedItemPosition() > 0){
                    w = w+" AND chip = '" + escapeSql(spChip.getSelectedItem().toString()) + "'";
                }

                if (!etCode.getText().toString().matches("")){
                    w = w+" AND code LIKE '%" + escapeSql(etCode.getText().toString())+ "%'";
                }

                if (!etTech.getText().toString().matches("")){
                    w = w+" AND fortech LIKE '%" + escapeSql(etTech.getText().toString())+ "%'";
                }

                // With the switch on, only products with a positive quantity are listed.
                if (swAvailability.isChecked()){
                    w = w+" AND quantity > 0";
                }

                Intent iC = new Intent(context, ResultActivity.class);
                iC.putExtra("where", w);
                // Resets the stored list position for the new result query.
                SharedPreferencesHelper.put(mContext, "result_first_position", 0);
                startActivity(iC);

                break;
            case 4:
                Intent intentD = new Intent(context, DownloadActivity.class);
                startActivity(intentD);
                break;
            case 5:
                // Shows a short "wait" snackbar and opens nothing.
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.wait), Snackbar.LENGTH_SHORT);
                break;
            case 6:
                final Intent iP = new Intent(context, ProductActivity.class);
                // Passes the url taken from the deep link in onCreate.
                iP.putExtra("url",this.url);
                startActivity(iP);
                break;
            case 7:
                final Intent iH = new Intent(context, HelpActivity.class);
                startActivity(iH);
                break;
        }
    }

    /**
     * Runs on the Timer's thread, so the drawer is opened through runOnUiThread; the flag is
     * cleared only when this actually runs.
     */
    class FirstRunTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable(){
                public void run() {
                    Utils.hideKeyboard(MainActivity.this);
                    mDrawerLayout.openDrawer(GravityCompat.START);

                    SharedPreferencesHelper.put(MainActivity.this, "first_run", false);
                }
            });
        }
    }

    /**
     * Not cancelable; OK finishes the activity and starts it again with the same intent, which
     * recreates the database through LoadActivity.
     */
    private void ShowDataBaseError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getBaseContext().getString(R.string.error_database))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Downloads the database into a ".part" file next to it and swaps it in only when complete; it
     * returns null on success and "error" on any exception.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting sync data");

            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage(getResources().getString(R.string.downloading_file));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                System.out.println("Downloading");
                // Only the first argument is used.
                URL url = new URL(f_url[0]);

                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // Read and connect each time out after 10000 ms, and the resulting exception leads
                // to "error".
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                int statuscode = urlConnection.getResponseCode();

                // Any status other than 200 becomes an IOException and so "error".
                if (statuscode != HttpsURLConnection.HTTP_OK){
                    String result = "HTTP error code: " + statuscode;
                    throw new IOException(result);
                }

                // download the file, on the connection whose status was checked and whose timeouts
                // were set
                InputStream input = new BufferedInputStream(urlConnection.getInputStream(),
                        8192);

                // Output stream
                File databaseDir = new File(DataBase.DB_PATH);
                // The download goes to pulthouse.db.part. It replaces the database only once it is
                // complete, so a failed download leaves the old database in place.
                File part = new File(databaseDir, DataBase.DB_NAME + ".part");
                OutputStream output = new FileOutputStream(part);
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // The old database file is removed only now, and the download takes its name.
                File file = getDatabasePath(DataBase.DB_NAME);
                // The old database is removed through the Context before the rename.
                if (file.exists()){
                    mContext.deleteDatabase(file.getAbsolutePath());
                }
                // A failed rename is turned into an exception so it reports "error" instead of
                // success.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to replace the database");
                }
            } catch (Exception e) {
                // Every failure, from URL parsing to the rename, maps to the same "error" result.
                return "error";
            }
            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Hide key
            Utils.hideKeyboard(MainActivity.this);
            // dismiss the dialog after the file was downloaded
            pDialog.dismiss();

            // On success the refresh flag is cleared, the sync time recorded and the database
            // reopened; on "error" the database error dialog offers a restart.
            if (file_url == null){
                Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content),
                        getBaseContext().getString(R.string.data_synchronized), Snackbar.LENGTH_LONG,
                        1);
                SharedPreferencesHelper.put(mContext, "need_refresh_data", false);
                SharedPreferencesHelper.put(mContext, "last_sync_data", System.currentTimeMillis());
                DbHelper.openDataBase();
            } else if(file_url.equals("error")) {
                ShowDataBaseError();
            }
        }
    }
}

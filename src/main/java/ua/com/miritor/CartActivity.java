/*
 * Shows the shopping cart and lets the user change quantities or send the order. The cart lives in
 * MainActivity's static JSONObjectCart, which maps a model key to a quantity, and is mirrored as a
 * JSON string in the "cart" preference. refresh() merges the stored cart into JSONObjectCart,
 * queries the local product database for those models and rebuilds the list with a header, a
 * footer showing the total quantity and a click handler that opens a quantity dialog. Every edit
 * writes the cart back to preferences before calling refresh() again. SendOrder() checks the cart,
 * the network and the contact preferences, then runs AddOrderTask, which posts the cart as JSON to
 * the shop API. The mOrderTask field keeps one order in flight at a time, and a successful reply
 * empties the in-memory cart and returns RESULT_OK to the caller.
 */
package ua.com.miritor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.miritor.helper.DataBase;
import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.SimpleAlertDialog;
import ua.com.miritor.helper.UniversalNetworkConnection;
import ua.com.miritor.helper.Utils;

import static ua.com.miritor.MainActivity.JSONObjectCart;
import static ua.com.miritor.MainActivity.mCurrency;
import static ua.com.miritor.helper.Utils.formatPhone;
import static ua.com.miritor.helper.Utils.getSystemLanguage;
import static ua.com.miritor.helper.Utils.hideKeyboard;
import static ua.com.miritor.helper.Utils.packageName;
import static ua.com.miritor.helper.Utils.showSnackBar;

/**
 * Holds no quantities of its own: counts are read from MainActivity's static JSONObjectCart and
 * the "cart" preference, and every change is written to both.
 */
public class CartActivity extends AppCompatActivity {

    /**
     * Constructed with the activity when the field is initialised; refresh() queries products
     * through it.
     */
    public DataBase DbHelper = new DataBase(this);
    /**
     * Cursor of the products currently listed; each refresh() replaces it and hands the new one to
     * a new adapter.
     */
    private Cursor cursor;
    /**
     * Base context set in onCreate and used for preferences, colours and strings throughout,
     * including inside the inner classes.
     */
    private Context mContext;
    /**
     * Non-null while an order is being sent; SendOrder() refuses to start another, and the task
     * sets it back to null when it finishes or is cancelled.
     */
    private AddOrderTask mOrderTask = null;
    /**
     * AddOrderTask checks the stored email against this pattern before it adds the email to the
     * request.
     */
    private Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    static final String TAG = "Cart Activity";
    Integer total;
    TextView tvTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getBaseContext();
        // The "language" preference, falling back to the system language, is passed to
        // LocaleHelper before setContentView, so any locale it applies is already set when the
        // layout is inflated.
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language", getSystemLanguage(mContext)));
        setContentView(R.layout.activity_cart);

        // refresh() runs before the toolbar is set up; if the cart is empty, it already calls
        // onBackPressed() here.
        refresh();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_cart));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Builds whose package name ends in ".lite" hide the send button, so they offer no way to
        // send an order from this screen.
        if (packageName.endsWith(".lite")) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard(CartActivity.this);
                    SendOrder();
                }
            });
        }
    }

    // Кнопка "Вверх" на ActionBar
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like the system back button.
        CartActivity.this.onBackPressed();
        return true;
    }

    /**
     * Rebuilds the whole list from the cart and may run many times, once after each edit, so the
     * header and footer are swapped rather than stacked and the adapter and click listener are
     * replaced.
     */
    public void refresh() {
        String where;
        String IN = "";
        String json;
        Integer Total = 0;
        try {
            JSONObject jsonObject = null;
            // Entries from the stored JSON are copied into JSONObjectCart, overwriting the count
            // for a matching key. Keys already in JSONObjectCart but absent from the stored string
            // are kept, so callers must save removals to the preference before calling refresh().
            json = (String) SharedPreferencesHelper.get(getBaseContext(), "cart", "");
            jsonObject = new JSONObject(json);
            Iterator iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                Integer count = jsonObject.getInt(key);
                JSONObjectCart.put(key, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty cart closes the screen, but the method still goes on to build the list.
        if (JSONObjectCart.length() == 0) {
            this.onBackPressed();
        }
        try {
            Iterator iter = JSONObjectCart.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Keys are joined with "','" to form a quoted SQL list: keys A and B give IN =
                // "A','B" and where = "model IN('A','B')".
                if (IN.isEmpty()) {
                    IN = key;
                } else {
                    IN = IN + "','" + key;
                }
                // Total adds quantities, not prices: counts of 2 and 3 show 5 in the footer.
                Total = Total + GetCount(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        where = "model IN('" + IN + "')";
        // Only products whose model is in the cart come back; a cart key with no matching row
        // still counts toward Total but gets no row in the list.
        cursor = DbHelper.getProducts(where, null);
        final ListView lvResult = (ListView) findViewById(R.id.lvResult);
        // add header
        View header = getLayoutInflater().inflate(R.layout.cart_header, null);
        // The tag lets a later refresh() find this header in the list.
        header.setTag("header");
        header.isEnabled();
        header.setFocusable(false);
        // A header left by an earlier refresh() is found by its tag and removed first, so repeated
        // calls do not stack headers.
        if (lvResult.getHeaderViewsCount() > 0) {
            View vheader = lvResult.findViewWithTag("header");
            if (vheader != null) {
                lvResult.removeHeaderView(vheader);
            }
        }
        lvResult.addHeaderView(header);
        // add footer
        View footer = getLayoutInflater().inflate(R.layout.cart_footer, null);
        footer.setTag("footer");
        footer.isEnabled();
        footer.setFocusable(false);
        // The footer is swapped the same way, so each new footer carries the current total.
        if (lvResult.getFooterViewsCount() > 0) {
            View vfooter = lvResult.findViewWithTag("footer");
            if (vfooter != null) {
                lvResult.removeFooterView(vfooter);
            }
        }
        // This local TextView is the one in the new footer, not the tvTotal field.
        TextView tvTotal = (TextView) footer.findViewById(R.id.tvTotal);
        tvTotal.setText(String.valueOf(Total));
        lvResult.addFooterView(footer);

        final Handler handler = new Handler();
        // The adapter is attached from a Runnable posted to this thread's Handler, so it is set
        // after refresh() returns and the header and footer are already in place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ListViewCursorAdapter adapter = new ListViewCursorAdapter(CartActivity.this, cursor);
                if (adapter != null) {
                    lvResult.setAdapter(adapter);
                }
            }
        });

        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View clickedView, final int position, long id) {
                Integer _id;
                final Cursor c = (Cursor) listView.getItemAtPosition(position);
                // Positions include the header: 0 is the header and the last position is the
                // footer, and both are ignored. Any other position is a product row, and the
                // cursor has already been moved to it by getItemAtPosition.
                if (position == listView.getCount() - 1) {
                } else if (position == 0) {
                } else { // data item
                    _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    RelativeLayout relativeLayout = new RelativeLayout(CartActivity.this);
                    final String model = c.getString(c.getColumnIndexOrThrow("model"));

                    // The same 50 by 50 parameters are set on the container and on the input;
                    // addView then replaces the input's parameters with the wrap-content,
                    // horizontally centred ones.
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(50, 50);
                    RelativeLayout.LayoutParams relativeParamsInput = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    relativeParamsInput.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    relativeLayout.setLayoutParams(relativeParams);

                    final EditText input = new EditText(new ContextThemeWrapper(CartActivity.this, R.style.MainInputTextCustom));
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setLayoutParams(relativeParams);
                    input.setPadding(10, 25, 10, 30);
                    input.setGravity(Gravity.CENTER);
                    input.setMaxLines(1);
                    input.setWidth(100);
                    // The field starts from the current quantity, or from 1 if the model has no
                    // entry (see GetCount).
                    input.setText(String.valueOf(GetCount(model)));
                    input.setHint(String.valueOf(GetCount(model)));
                    input.setTextColor(ContextCompat.getColor(mContext, R.color.Accent));
                    // Input is digits only and at most three characters, so quantities from 0 to
                    // 999 can be entered.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    input.setSelectAllOnFocus(true);
                    input.requestFocus();
                    input.getBackground().mutate().setColorFilter(
                            ContextCompat.getColor(mContext, R.color.Accent),
                            PorterDuff.Mode.SRC_ATOP);
                    input.setId(102);
                    relativeLayout.addView(input, relativeParamsInput);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CartActivity.this);
                    alertDialogBuilder
                            .setTitle(R.string.select_the_number)
                            .setView(relativeLayout)
                            .setCancelable(true)
                            .setPositiveButton(R.string.action_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // A positive number sets the quantity and 0 removes
                                                // the model. An empty field makes parseInt throw,
                                                // and the catch leaves the cart unchanged.
                                                if (Integer.parseInt(input.getText().toString()) > 0) {
                                                    JSONObjectCart.put(model, Integer.parseInt(input.getText().toString()));
                                                } else {
                                                    JSONObjectCart.remove(model);
                                                }
                                                // The preference is written before refresh(),
                                                // because refresh() merges the stored cart back in
                                                // and would otherwise restore a removed model.
                                                SharedPreferencesHelper.put(getBaseContext(), "cart", JSONObjectCart.toString());
                                                System.out.println(JSONObjectCart.toString());
                                                refresh();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            hideKeyboard(CartActivity.this);
                                        }
                                    })
                            .setNegativeButton(R.string.action_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                            .setNeutralButton(R.string.action_delete,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The removal is saved before refresh() for the same
                                            // reason as in the OK handler.
                                            JSONObjectCart.remove(model);
                                            SharedPreferencesHelper.put(getBaseContext(), "cart", JSONObjectCart.toString());
                                            refresh();
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    // The dialog's buttons exist only once it is shown, so their colours and the
                    // soft keyboard are set in the show listener.
                    alertDialog.setOnShowListener(new AlertDialog.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.Primary));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.PopUpText));
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.Attention));
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                    alertDialog.show(); // show
                }
            }
        });
    }

    /**
     * Returns the stored quantity for a model. If the key is missing or its value is not a number,
     * getInt throws and the default of 1 is kept, so a model absent from the cart reports 1.
     */
    public int GetCount(String model) {
        Integer count = 1;
        try {
            count = JSONObjectCart.getInt(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Walks the whole cursor from its first row and sums price times currency multiplier times
     * quantity, with the multiplier cut to an int by the cast. For example, price 10, multiplier 3
     * and quantity 2 add 60. The cursor is left past its last row.
     */
    public int GetTotal(Cursor c) {
        Integer Total = 0;
        Integer Price;
        c.moveToFirst();
        String model = "";
        while (!c.isAfterLast()) {
            Price = c.getInt(c.getColumnIndexOrThrow("price"));
            Price = Price * (int) mCurrency;
            model = c.getString(c.getColumnIndexOrThrow("model"));
            Total = Total + (this.GetCount(model) * Price);
            c.moveToNext();
        }
        return Total;
    }

    /* отправка заказа */
    private void SendOrder() {
        hideKeyboard(CartActivity.this);
        // проверим подключение к интернету
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The checks run in order: empty cart, then no active network, then missing contact data.
        // An order starts only when all three pass.
        if (JSONObjectCart.length() == 0) {
            showSnackBar(getBaseContext(), findViewById(android.R.id.content), getBaseContext().getString(R.string.cart_is_empty), Snackbar.LENGTH_LONG);
        } else if (activeNetwork == null) {
            hideKeyboard(CartActivity.this);
            showSnackBar(getBaseContext(), findViewById(android.R.id.content), getBaseContext().getString(R.string.no_internet), Snackbar.LENGTH_LONG, 2);
        } else {
            String mEmail = (String) SharedPreferencesHelper.get(getBaseContext(), "email", "");
            String mPhone = (String) SharedPreferencesHelper.get(getBaseContext(), "phone", "");
            String mName = (String) SharedPreferencesHelper.get(getBaseContext(), "name", "");

            // This blocks only when email, phone and name are all empty; any one of them lets the
            // order go on.
            if (mEmail.equals("") && mPhone.equals("") && mName.equals("")) {
                hideKeyboard(CartActivity.this);
                showSnackBar(getBaseContext(), findViewById(android.R.id.content), getBaseContext().getString(R.string.no_contact_data), Snackbar.LENGTH_LONG, 2);
                // After the snackbar, the timer opens the settings screen two seconds later so the
                // user can enter contact data.
                Timer timer = new Timer();
                TimerTask timerTask = new PrefRunTimerTask();
                timer.schedule(timerTask, 2000);
                return;
            }
            // While an order is in flight, further taps do nothing until the task finishes.
            if (mOrderTask != null) {
                return;
            }
            mOrderTask = new AddOrderTask();
            mOrderTask.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens the preference screen directly on the full preference fragment, without the
            // header list.
            Intent settings = new Intent(getBaseContext(), PreferenceActivity.class);
            settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceActivity.FullPreferenceFragment.class.getName());
            settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            startActivity(settings);
            return true;
        } else if (id == R.id.action_clear) {
            SimpleAlertDialog.build(this, getString(R.string.action_clear) + "?", getString(R.string.clear_cart_message),
                    new SimpleAlertDialog.SimpleAlertListener() {
                        @Override
                        public void onPositive() {
                            // A new empty object replaces the shared cart and is stored, so
                            // refresh() finds no old entries to merge back and sees an empty cart.
                            JSONObjectCart = new JSONObject();
                            SharedPreferencesHelper.put(getBaseContext(), "cart", JSONObjectCart.toString());
                            refresh();
                            Intent intent = new Intent();
                            // After a clear the caller receives RESULT_CANCELED, whereas a sent
                            // order returns RESULT_OK.
                            setResult(RESULT_CANCELED, intent);
                            CartActivity.this.onBackPressed();
                        }

                        @Override
                        public void onNegative() {
                        }
                    })
                    .show();
        }
        // The clear item and any other unhandled item fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the cart to the shop API off the UI thread. Its fields are read when SendOrder()
     * constructs the task, so the cart and contact data sent are those at that moment.
     */
    public class AddOrderTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog = new ProgressDialog(CartActivity.this);
        private String mResult;
        /**
         * This preference decides whether use_site_info=1 or use_site_info=0 is sent.
         */
        private Boolean use_site_info = (Boolean) SharedPreferencesHelper.get(CartActivity.this, "use_site_info", false);
        private final String mEmail = (String) SharedPreferencesHelper.get(CartActivity.this.getBaseContext(), "email", "");
        /**
         * The phone is normalised by formatPhone before the length check in doInBackground.
         */
        private final String mPhone = formatPhone((String) SharedPreferencesHelper.get(CartActivity.this.getBaseContext(), "phone", ""));
        private final String mName = (String) SharedPreferencesHelper.get(CartActivity.this.getBaseContext(), "name", "");
        private final String mOrder = JSONObjectCart.toString();

        AddOrderTask() {
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute, whatever the outcome.
            dialog.setMessage(getBaseContext().getString(R.string.wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The URL starts from the secure site address and the addorder route; the query
            // parameters below are appended to it.
            String URL_GET = Utils.SiteUrlSec + "api.php?route=feed/web_api/addorder&key=YOUR_API_KEY";

            try {
                if (mOrder.length() == 0) {
                    return false;
                } else {
                    if (use_site_info) {
                        URL_GET = URL_GET + "&use_site_info=1";
                    } else {
                        URL_GET = URL_GET + "&use_site_info=0";
                    }
                    // The email is added only if it matches the platform's address pattern. The
                    // phone is added only if it is longer than six characters after formatting.
                    // Each value is URL-encoded.
                    if (mEmail.length() > 0 && emailPattern.matcher(mEmail).matches()) {
                        URL_GET = URL_GET + "&email=" + URLEncoder.encode(mEmail, "UTF-8");
                    }
                    if (mPhone.length() > 6) {
                        URL_GET = URL_GET + "&phone=" + URLEncoder.encode(mPhone, "UTF-8");
                    }
                    if (mName.length() > 0) {
                        URL_GET = URL_GET + "&name=" + URLEncoder.encode(mName, "UTF-8");
                    }
                    // The body sent is the cart as it was when the order button was tapped.
                    mResult = UniversalNetworkConnection.postJSONObject(URL_GET, new JSONObject(mOrder));
                }
            } catch (Exception e) {
                // Any encoding, JSON or network failure ends the task with false.
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new order can be started whatever happens next.
            mOrderTask = null;
            // A false result shows no message; only the progress dialog is dismissed.
            if (success) {
                try {
                    Log.e(TAG, mResult);
                    JSONObject jsonObj = new JSONObject(mResult);
                    // The reply must be a JSON object with a boolean "success". A malformed reply
                    // or a missing key throws JSONException, which is printed, and the user sees
                    // no message.
                    Boolean success_flag = jsonObj.getBoolean("success");
                    if (success_flag) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        // Only the in-memory cart is emptied here; the "cart" preference keeps its
                        // last saved value.
                        JSONObjectCart = new JSONObject();
                        CartActivity.this.onBackPressed();
                    } else {
                        hideKeyboard(CartActivity.this);
                        showSnackBar(getBaseContext(), findViewById(android.R.id.content),
                                getBaseContext().getString(R.string.error_unknown), Snackbar.LENGTH_LONG, 2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // Lets SendOrder() start a new task if this one is cancelled.
            mOrderTask = null;
        }
    }

    /**
     * Timer runs this task on its own background thread, so the settings screen is started through
     * runOnUiThread.
     */
    class PrefRunTimerTask extends TimerTask {
        @Override
        public void run() {
            CartActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideKeyboard(CartActivity.this);
                    Intent settings = new Intent(getBaseContext(), PreferenceActivity.class);
                    settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceActivity.FullPreferenceFragment.class.getName());
                    settings.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                    startActivity(settings);
                }
            });
        }
    }

    /**
     * Fills one row per product from the cursor built in refresh(); the quantities shown come from
     * JSONObjectCart, not from the database.
     */
    public class ListViewCursorAdapter extends CursorAdapter {
        public ListViewCursorAdapter(Context cc, Cursor cursor) {
            super(cc, cursor);
        }

        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context cc, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(cc).inflate(R.layout.item_cart, parent, false);
        }

        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context cc, Cursor cursor) {
            String model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
            // Rows are filled only for models with a positive quantity; any other row keeps
            // whatever the inflated or reused view held.
            if (GetCount(model) > 0) {
                TextView tvModel = (TextView) view.findViewById(R.id.tvModel);
                tvModel.setText(model);

                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                // The title is manufacturer and sku, plus the quality in brackets when it is not
                // empty: values M, S and Q give "M S (Q)".
                String Title = cursor.getString(cursor.getColumnIndexOrThrow("manufacturer"))
                        + " " + cursor.getString(cursor.getColumnIndexOrThrow("sku"));
                if (!cursor.getString(cursor.getColumnIndexOrThrow("quality")).isEmpty()) {
                    Title = Title + " (" + cursor.getString(cursor.getColumnIndexOrThrow("quality")) + ")";
                }
                tvTitle.setText(Title);

                TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
                // The view named tvPrice shows the quantity, not a price.
                tvPrice.setText("" + GetCount(model));

            }
        }
    }
}

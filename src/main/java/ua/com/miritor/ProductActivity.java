/*
 * Shows one product from the local database, loaded by the "id" extra or, when that is not
 * positive, by the "url" extra. It fills the detail views, price, stock state and an optional
 * image from external storage, then wires the toolbar menu and a floating button for adding to the
 * cart. Cart counts live in MainActivity.JSONObjectCart keyed by model and are saved as a string
 * under the "cart" preference. Favorites toggle the model in MainActivity.favorites. onCreate must
 * run first, since the menu handlers reuse the model, title, share text and site link it stores in
 * fields, and it also sends the analytics screen name and a product impression.
 */
package ua.com.miritor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.squareup.picasso.Picasso;

import java.io.File;

import ua.com.miritor.helper.DataBase;
import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;
import ua.com.miritor.model.Products;

public class ProductActivity extends AppCompatActivity {
    private Context mContext;
    private Integer screenWidth;
    /**
     * Built with the activity as its context at construction time and used only inside onCreate to
     * fetch the product.
     */
    public DataBase DbHelper = new DataBase(this);
    /**
     * Filled once in onCreate and reused later: model is the cart key and favorites entry, Title
     * is the share subject, content is the share text and url is the page opened by the site
     * action.
     */
    private String category, model, manufacturer, sku, Title;
    private String cat_keyword, content, keyword, url;
    private TextView tv;

    Toolbar toolbar;
    MenuItem favMenu;

    /**
     * Quantity shown in the cart dialog; reset to 1 on each button tap, then replaced by the
     * stored cart value when there is one.
     */
    private Integer count;

    private Tracker mTracker;
    private static String TAG = "Product";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base context used later for colors inside the dialog callbacks.
        mContext = getBaseContext();

        // Locale is applied before setContentView so the inflated layout uses the chosen language;
        // the "language" preference defaults to the system language.
        LocaleHelper.onCreate(this,
                (String) SharedPreferencesHelper.get(getBaseContext(), "language", Utils.getSystemLanguage(mContext)));
        setContentView(R.layout.activity_product);

        mTracker = ((MiritorApp) getApplication()).getDefaultTracker();
        mTracker.setScreenName(TAG);

        Bundle b = getIntent().getExtras();
        // getInt returns 0 when "id" is absent, which sends the lookup down the URL branch.
        Integer id = b.getInt("id");
        String url = b.getString("url");

        Products product;

        if (id > 0) {
            product = DbHelper.getProduct(id);
        } else {
            product = DbHelper.getProductByUrl(url);
        }

        keyword = product.getKeyword();
        cat_keyword = product.getCatKeyword();
        // Both keywords are lowercased, so "TV" and "Abc" give Utils.SiteUrlSec + "tv/abc/". This
        // link goes into the share text and is the page that "open on site" shows.
        String productUrl = Utils.SiteUrlSec + cat_keyword.toLowerCase() + "/" + keyword.toLowerCase() + "/";
        this.url = productUrl;

        TextView tvModel = (TextView) this.findViewById(R.id.tvModel);
        model = product.getModel();
        tvModel.setText(model);

        TextView tvManufacturer = (TextView) this.findViewById(R.id.tvManufacturer);
        manufacturer = product.getManufacturer();
        tvManufacturer.setText(manufacturer);

        TextView tvSku = (TextView) this.findViewById(R.id.tvSku);
        // Quality is appended only when it is non-null and non-empty, so sku "A1" with quality
        // "new" shows "A1 (new)", and with no quality just "A1".
        if (product.getQuality() != null && !product.getQuality().isEmpty()) {
            sku = product.getSku() + " (" + product.getQuality() + ")";
        } else {
            sku = product.getSku();
        }
        tvSku.setText(sku);

        TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        // Same quality suffix rule as the SKU, e.g. "Acme A1 (new)"; this string later becomes the
        // share subject.
        Title = product.getManufacturer() + " " + product.getSku();
        if (product.getQuality() != null && !product.getQuality().isEmpty()) {
            Title += " (" + product.getQuality() + ")";
        }
        tvTitle.setText(Title);

        TextView tvDesc = (TextView) this.findViewById(R.id.tvDesc);
        category = product.getCategory();
        tvDesc.setText(category);

        TextView tvChip = (TextView) this.findViewById(R.id.tvChip);
        tvChip.setText(product.getChip());

        TextView tvCode = (TextView) this.findViewById(R.id.tvCode);
        tvCode.setText(product.getCode());

        TextView tvTech = (TextView) this.findViewById(R.id.tvTech);
        tvTech.setText(product.getTech());

        TextView tvPrice = (TextView) this.findViewById(R.id.tvPrice);
        Float Price = product.getPrice();

        // Branch is taken only when mCurrency is strictly greater than 3: a price of 12.6 then
        // shows "13гр"; otherwise it shows "12.60$", with the decimal separator from the default
        // locale.
        if (Float.compare(MainActivity.mCurrency, 3) > 0) {
            Integer iPrice = Math.round(Price);
            tvPrice.setText(iPrice + "гр");
        } else {
            tvPrice.setText(String.format("%.2f", Price) + "$");
        }

        TextView tvAvailability = (TextView) this.findViewById(R.id.tvAvailability);
        // Any quantity above zero counts as in stock; zero or negative shows out of stock in the
        // attention color.
        if (product.getQuantity() > 0) {
            tvAvailability.setText(getBaseContext().getString(R.string.in_stock));
            tvAvailability.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Primary));
        } else {
            tvAvailability.setText(getBaseContext().getString(R.string.out_of_stock));
            tvAvailability.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Attention));
        }

        // Path is relative to the external storage root; the same relative string is passed to the
        // preview screen as the "image" extra.
        final String FileName = "/Android/data/" + this.getPackageName() + "/" + product.getImage();

        String state = Environment.getExternalStorageState();
        // When storage is not mounted or the file is missing, the image view keeps its layout
        // default and gets no click listener.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File imageFile = new File(Environment.getExternalStorageDirectory().getPath(), FileName);
            if (imageFile.exists()) {
                ImageView ivProduct = (ImageView) this.findViewById(R.id.ivProduct);
                Picasso.with(this).load(imageFile).into(ivProduct);
                ivProduct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ProductActivity.this, ImagePreviewActivity.class);
                        intent.putExtra("image", FileName);
                        startActivity(intent);
                    }
                });
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Toolbar title is the vendor label followed by the model.
        getSupportActionBar().setTitle(getResources().getString(R.string.vendor) + ": " + model);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The cart event is sent on every tap, before the dialog opens, even if the user
                // then cancels.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cart")
                        .setAction("Add")
                        .build());

                RelativeLayout layout = new RelativeLayout(ProductActivity.this);
                final EditText input;

                count = 1;

                try {
                    // getInt throws when the cart has no entry for this model; the catch leaves
                    // count at 1, so a new product starts at 1.
                    count = MainActivity.JSONObjectCart.getInt(model);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A fixed 50 by 50 size for the container and input; addView below gives the input
                // the centered wrap-content params instead.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(50, 50);

                RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                inputParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                layout.setLayoutParams(layoutParams);
                input = new EditText(new ContextThemeWrapper(ProductActivity.this, R.style.MainInputTextCustom));
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setLayoutParams(layoutParams);
                input.setPadding(10, 25, 10, 30);
                input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                input.setMaxLines(1);
                input.setWidth(100);
                input.setText(count.toString());
                input.setHint(count.toString());
                input.setTextColor(ContextCompat.getColor(mContext, R.color.Accent));
                // Number input with at most three characters, so the largest value that can be
                // typed is 999.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                input.setSelectAllOnFocus(true);
                // Focus is requested here, and the keyboard is shown once the dialog appears.
                input.requestFocus();
                input.getBackground().mutate().setColorFilter(ContextCompat.getColor(mContext, R.color.Accent),
                        PorterDuff.Mode.SRC_ATOP);
                input.setId(101);
                layout.addView(input,inputParams);

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProductActivity.this);
                dialogBuilder.setTitle(R.string.title_add_to_cart)
                        .setView(layout)
                        .setCancelable(true)
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Empty text makes parseInt throw, which the catch swallows,
                                    // and 0 is ignored, so neither changes the cart. Typing 5
                                    // stores model → 5, replacing any earlier count rather than
                                    // adding to it.
                                    if (Integer.parseInt(input.getText().toString()) > 0) {
                                        MainActivity.JSONObjectCart.put(model, Integer.parseInt(input.getText().toString()));
                                        // The whole cart object is saved after each change so it
                                        // can be restored from the "cart" preference.
                                        SharedPreferencesHelper.put(getBaseContext(), "cart", MainActivity.JSONObjectCart.toString());

                                        System.out.println(MainActivity.JSONObjectCart.toString());

                                        Utils.hideKeyboard(ProductActivity.this);
                                        Utils.showSnackBar(getBaseContext(), view, getBaseContext().getString(R.string.product_added_to_cart), Snackbar.LENGTH_SHORT, 1);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

                final AlertDialog alertDialog = dialogBuilder.create();
                // Styling runs in the show listener because the dialog's buttons and window are
                // only set up once it is shown.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(mContext, R.color.Primary));
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(mContext, R.color.PopUpText));

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                alertDialog.show();
            }
        });

        // Share text fills the resource placeholders in this order: model, manufacturer, SKU, site
        // link, category, chip, code, tech.
        content = getResources().getString(R.string.share_txt,
                product.getModel(), product.getManufacturer(), product.getSku(), productUrl,
                product.getCategory(), product.getChip(), product.getCode(), product.getTech());

        // Impression uses model as id and the SKU with its quality suffix as name; custom
        // dimension 1 takes the "email" preference, with the system language as the fallback
        // value.
        Product mProduct =  new Product()
                .setId(model).setName(sku)
                .setCategory(category)
                .setBrand(manufacturer)
                .setPosition(1).setCustomDimension(1,
                        (String) SharedPreferencesHelper.get(getBaseContext(), "email", Utils.getSystemLanguage(mContext)));

        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addImpression(mProduct, TAG);
        mTracker.send(screenViewBuilder.build());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed so the same cancelled result is set as with the back key.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        // Icon reflects whether the model set in onCreate is already in the favorites.
        favMenu = menu.findItem(R.id.action_favorite);
        if (MainActivity.favorites.contains(model)) {
            favMenu.setIcon(R.mipmap.ic_action_favorite_filled);
        } else {
            favMenu.setIcon(R.mipmap.ic_action_favorite);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens the preference screen straight on the full fragment, with the header list
            // hidden.
            Intent settingsActivity = new Intent(getBaseContext(), PreferenceActivity.class);
            settingsActivity.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    PreferenceActivity.FullPreferenceFragment.class.getName() );
            settingsActivity.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
            startActivity(settingsActivity);
            return true;
        } else if (id == R.id.action_favorite) {
            // Toggles membership by model and swaps the icon to match; only settings and favorite
            // return true directly.
            if (MainActivity.favorites.contains(model)) {
                MainActivity.favorites.remove(model);
                favMenu.setIcon(R.mipmap.ic_action_favorite);
            } else {
                MainActivity.favorites.add(model);
                // After adding, any empty-string entry that the collection holds is removed.
                MainActivity.favorites.remove("");
                favMenu.setIcon(R.mipmap.ic_action_favorite_filled);
            }

            return true;
        }else if (id == R.id.action_error) {
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject is the
            // error label plus the model.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:feedback@shop.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getBaseContext().getString(R.string.error_in_desc) + " " + model);
            try {
                startActivity(Intent.createChooser(emailIntent, "Отправка..."));
            } catch (ActivityNotFoundException ex) {
                Utils.hideKeyboard(this);
                Utils.showSnackBar(getBaseContext(), findViewById(android.R.id.content), getBaseContext().getString(R.string.error_no_email_client),
                        Snackbar.LENGTH_LONG, 2);
            }
        }else if (id == R.id.action_share) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // Share sends the title as subject and the prepared text as body, as plain text
            // through a chooser.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Intent.EXTRA_SUBJECT, Title);
            i.putExtra(Intent.EXTRA_TEXT, content);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getResources().getText(R.string.action_share)));
        } else if (id == R.id.action_open_site) {
            // Opens the lowercased product page built in onCreate in whatever app handles web
            // links.
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }

        // The error, share and open-site actions, and any other item, return whatever the
        // superclass returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED with an empty intent is set before finishing, so the calling screen
        // always gets a cancelled result from this activity.
        Intent resultIntent = new Intent();
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }

    static Dialog d;
}

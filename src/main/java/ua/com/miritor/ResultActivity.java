/*
 * Queries DataBase for products ordered by model. The condition is either the raw SQL passed in
 * "where" or the model list from MainActivity.favorites. The cursor is shown through
 * ResultCursorAdapter, and a tap hands the row id to ProductActivity. The scroll position is saved
 * in onPause and restored on the next start. Prices are converted with MainActivity.mCurrency when
 * each row is bound.
 */
package ua.com.miritor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import ua.com.miritor.helper.DataBase;
import ua.com.miritor.helper.LocaleHelper;
import ua.com.miritor.helper.SharedPreferencesHelper;
import ua.com.miritor.helper.Utils;

/**
 * Lists the products that match the "where" extra, or the favourite models when it is
 * "favorites". A tap opens the product.
 */
public class ResultActivity extends AppCompatActivity {

    /**
     * Built with the activity as its context when the object is created, before onCreate runs.
     */
    public DataBase DbHelper = new DataBase(this);
    private ListView lvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, (String) SharedPreferencesHelper.get(getBaseContext(), "language",
                Utils.getSystemLanguage(getBaseContext())));
        setContentView(R.layout.activity_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The extra must be present. Any value other than "favorites" is used as the SQL condition
        // as it stands.
        String where = getIntent().getStringExtra("where");
        Cursor cursor;
        if (where.equals("favorites")) {
            // One placeholder a favourite model, so the models go in as parameters.
            String[] models = MainActivity.favorites.toArray(new String[0]);
            // With three favourites the condition reads "p.model IN (?,?,?)", and the three models
            // are bound in that order.
            cursor = DbHelper.getProducts("p.model IN (" + TextUtils.join(",", Collections.nCopies(models.length, "?")) + ")",
                    "p.model", models);
        } else {
            cursor = DbHelper.getProducts(where, "p.model");
        }

        lvResult = (ListView) findViewById(R.id.lvResult);
        lvResult.setAdapter(new ResultCursorAdapter(this, cursor));
        // One key serves every result list, so a new search opens at the position the last list
        // was left at.
        lvResult.setSelection((Integer) SharedPreferencesHelper.get(getBaseContext(), "result_first_position", 0));
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is the row's _id.
                Intent intent = new Intent(ResultActivity.this, ProductActivity.class);
                // The long id is narrowed to int for ProductActivity.
                intent.putExtra("id", (int) id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        // Saved on every pause, including when a product is opened, so coming back keeps the
        // place.
        SharedPreferencesHelper.put(getBaseContext(), "result_first_position", lvResult.getFirstVisiblePosition());
        super.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Binds one item_products row per cursor row. The cursor must hold model, sku, manufacturer,
     * price, chip, code and fortech columns, or getColumnIndexOrThrow throws.
     */
    public class ResultCursorAdapter extends CursorAdapter {
        public ResultCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        /**
         * Only inflates the row; bindView fills every field, so a recycled view never keeps old
         * values.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_products, parent, false);
        }

        /**
         * The price is multiplied by mCurrency. With a price of 2.5 and mCurrency 27 the row shows
         * "68гр"; with mCurrency 1 it shows "2.50$". String.format uses the default locale, which
         * LocaleHelper set, so the decimal mark follows the app language.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.tvModel)).setText(cursor.getString(cursor.getColumnIndexOrThrow("model")));
            ((TextView) view.findViewById(R.id.tvSku)).setText(cursor.getString(cursor.getColumnIndexOrThrow("sku")));
            ((TextView) view.findViewById(R.id.tvManufacturer)).setText(cursor.getString(cursor.getColumnIndexOrThrow("manufacturer")));
            // The product screen's rule: whole hryvnias above a currency of 3, else dollars and cents.
            float price = cursor.getFloat(cursor.getColumnIndexOrThrow("price")) * MainActivity.mCurrency;
            ((TextView) view.findViewById(R.id.tvPrice)).setText(Float.compare(MainActivity.mCurrency, 3) > 0
                    ? Math.round(price) + "гр" : String.format("%.2f", price) + "$");
            ((TextView) view.findViewById(R.id.tvChip)).setText(cursor.getString(cursor.getColumnIndexOrThrow("chip")));
            ((TextView) view.findViewById(R.id.tvCode)).setText(cursor.getString(cursor.getColumnIndexOrThrow("code")));
            ((TextView) view.findViewById(R.id.tvTech)).setText(cursor.getString(cursor.getColumnIndexOrThrow("fortech")));
        }
    }
}

/*
 * Ships a prebuilt SQLite product catalogue as an app asset and serves read queries over it.
 * createDataBase must run first: it sets the shared static DB_PATH, and if checkDataBase finds no
 * valid file there, it copies the asset over the helper's file. Every query opens through
 * getReadableDatabase and joins Products to Categories and Manufacturers by id to get names.
 * Results come back as Products with price scaled by MainActivity.mCurrency, as picker lists
 * headed by a resource label, or as open cursors the caller must close.
 */
package ua.com.miritor.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.miritor.MainActivity;
import ua.com.miritor.R;
import ua.com.miritor.model.Products;

/**
 * Extends SQLiteOpenHelper so that getReadableDatabase opens the same file createDataBase copies
 * to; the helper never builds the schema itself.
 */
public class DataBase extends SQLiteOpenHelper {

	/**
	 * Column names of the catalogue tables as the queries spell them. In Products, main_category
	 * and manufacturer hold ids that the joins resolve to names.
	 */
	public static final String KEY_ID            = "_id";
	public static final String KEY_IMAGE         = "image_name";
	public static final String KEY_QUALITY       = "quality";
	public static final String KEY_SEO_KEYWORD   = "seo_keyword";
	public static final String KEY_KEYWORD       = "keyword";
	public static final String KEY_QUANTITY      = "quantity";
	public static final String KEY_PRICE         = "price";
	public static final String KEY_CHIP          = "chip";
	public static final String KEY_CODE          = "code";
	public static final String KEY_MODEL         = "model";
	public static final String KEY_MANUFACTURER  = "manufacturer";
	public static final String KEY_SKU           = "sku";
	public static final String KEY_CATEGORY      = "main_category";
	public static final String KEY_NAME          = "name";
	public static final String KEY_TECH          = "fortech";
    
	public static final String DB_NAME = "pulthouse.db";
	/**
	 * Directory of the database file, with a trailing slash. It is static and writable, so every
	 * instance and the static checkDataBase share it, and it stays null until createDataBase runs.
	 */
	public static       String DB_PATH;
	
    private static final String TABLE_PRODUCTS                   = "Products";
    private static final String TABLE_MANUFACTURERS              = "Manufacturers";
    private static final String TABLE_CATEGORIES                 = "Categories";

	private final Context mContext;
	/**
	 * Passed to the helper; because onUpgrade is empty, changing it alters no tables.
	 */
	private static final int    DATABASE_VERSION = 3;
	/**
	 * Handle opened by openDataBase. The query methods never read it; they go through
	 * getReadableDatabase.
	 */
	private SQLiteDatabase      mDb;
	private String TAG = "DataBase";

    public DataBase(Context context){
        super(context, DB_NAME,null, DATABASE_VERSION);
        mContext = context;
    }

	/**
	 * Left empty because the tables come from the copied asset, not from SQL run here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * An upgrade call changes nothing, so the tables stay as the asset shipped them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// не нужен
	}

	/**
	 * Must run before any query or checkDataBase call, since both depend on DB_PATH. Example: with
	 * no valid file present, checkDataBase returns false, the helper opens and so creates its
	 * file, and copyDataBase overwrites that file with the asset. An IOException is rethrown as an
	 * unchecked Error.
	 */
	public void createDataBase() throws IOException {
		// The helper's own file, which every query opens. Set here, not in the constructor:
		// screens build their helper before their context is attached.
		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			try {
				// Opening through the helper creates the file at the helper's path before the copy
				// writes over it.
				this.getReadableDatabase();
				copyDataBase();
			} catch (IOException e) {
				Log.e("DB createDataBase", TAG + " Error getReadableDatabase or copyDataBase");
				throw new Error("DB Error copying database");
			}
		}
	}

	/**
	 * Returns true only when the file exists, is larger than 1000000 bytes and opens read-only. An
	 * existing file of that size or smaller is deleted, so the next createDataBase copies a fresh
	 * one. An open failure is swallowed and reads as false.
	 */
	public static boolean checkDataBase() {
		SQLiteDatabase checkDb = null;

        try {
        	String myPath = DB_PATH + DB_NAME;
			File f = new File(myPath);

			if (f.exists() && f.length() > 1000000) {
				checkDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} else if (f.exists()) {
				f.delete();
			}
        } catch (SQLiteException e) {
        	//database doesn't exist yet.
        }

        // The probe connection is closed at once; only whether it opened matters.
        if (checkDb != null) {
        	checkDb.close();
        }

        return checkDb != null;
    }

    /**
     * Streams the bundled asset of the same name into DB_PATH in 1024-byte chunks, creating the
     * directory first. read returns -1 at the end, which stops the loop, and the target file is
     * truncated and overwritten.
     */
    private void copyDataBase() throws IOException {
    	InputStream mInput = this.mContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
		File folder = new File(DB_PATH);
		folder.mkdirs();
        OutputStream mOutput = new FileOutputStream(outFileName);
        byte[] mBuffer = new byte[1024];
        int mLength;

        while ((mLength = mInput.read(mBuffer)) > 0) {
			mOutput.write(mBuffer, 0, mLength);
		}

		mOutput.flush();
        mOutput.close();
        mInput.close();
    }

	/**
	 * Opens a separate read-only connection into mDb. A failure is only printed and leaves mDb as
	 * it was, so callers see no exception.
	 */
	public void openDataBase() throws SQLException {
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
     	try {
     		mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
     	} catch (Exception mSQLException) {
			mSQLException.printStackTrace();
		}
	}

	/**
	 * Does nothing when mDb is null or already closed.
	 */
	public void closeDataBase() throws SQLException {
        if (mDb != null && mDb.isOpen()) {
        	mDb.close();
        }
	}

	/**
	 * Only closes mDb, as closeDataBase does; the file on disk stays.
	 */
	public void removeDataBase() throws SQLException {
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
    
	/**
	 * Closes mDb first, then the helper's own connection, which every query method opens.
	 */
	@Override
	public synchronized void close() {
    	    if (mDb != null) {
    		    mDb.close(); 
    	    } 
    	    super.close();    
	}

	/**
	 * Probes the file through getDatabasePath rather than DB_PATH, so it works before
	 * createDataBase has run. Returns true only when the file exists and opens read-only. When the
	 * file is missing, its parent directory is created and false is returned; an open failure is
	 * printed and also gives false.
	 */
	public boolean isDbCreated() {
		SQLiteDatabase db2 = null;
		String myPath = mContext.getDatabasePath(DB_NAME).getPath();

		if (mContext.getDatabasePath(DB_NAME).exists()) {
			try {
				db2 = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
				db2.close();
			} catch (SQLiteException e) {
					e.printStackTrace();
			}
		} else {
			File f = new File(mContext.getDatabasePath(DB_NAME).getParent());

			if (!f.exists()) {
				f.mkdirs();
			}
		}

		return db2 != null;
	}

	/**
	 * Loads one product by _id with category and manufacturer names joined in; the inner joins
	 * drop a product whose category or manufacturer row is missing. With no matching row the
	 * cursor stays before the first row and getString throws, while the finally block still closes
	 * the cursor.
	 */
	public Products getProduct(int _id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlQuery = "SELECT p.model, m.name as manufacturer, p.sku, p.quality, c.name as main_category, p.chip, p.code, p.fortech, p.price, p.image_name, p.seo_keyword, c.keyword, p.quantity, p._id " +
				"FROM Products p " +
				"INNER JOIN Categories c ON p.main_category = c.id " +
				"INNER JOIN Manufacturers m ON p.manufacturer = m.id " +
				"WHERE p._id = '" + _id + "' " +
				"LIMIT 1";
        Cursor c = db.rawQuery(sqlQuery, null);

        if (c != null) {
            c.moveToFirst();
        }

        try {
            // Columns are read by position, so the SELECT list order must match the Products
            // constructor's parameters. The price is scaled, for example a stored 10 with
            // mCurrency 2.5 gives 25.0.
            return new Products(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getFloat(8) * MainActivity.mCurrency, c.getString(9), c.getString(10), c.getString(11), c.getInt(12), c.getInt(13));
        } finally {
            c.close();
        }
	}

	/**
	 * Same lookup as getProduct, but keyed by seo_keyword through a bound parameter. LIMIT 1 picks
	 * one row when several share the keyword, and a keyword with no row makes the getters throw.
	 */
	public Products getProductByUrl(String fields) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlQuery = "SELECT p.model, m.name as manufacturer, p.sku, p.quality, c.name as main_category, p.chip, p.code, p.fortech, p.price, p.image_name, p.seo_keyword, c.keyword, p.quantity, p._id " +
				"FROM Products p " +
				"INNER JOIN Categories c ON p.main_category = c.id " +
				"INNER JOIN Manufacturers m ON p.manufacturer = m.id " +
				"WHERE p.seo_keyword = ? " +
				"LIMIT 1";
		Cursor c = db.rawQuery(sqlQuery, new String[]{String.valueOf(fields)});

		if (c != null) {
			c.moveToFirst();
		}

		try {
			return new Products(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getFloat(8) * MainActivity.mCurrency, c.getString(9), c.getString(10), c.getString(11), c.getInt(12), c.getInt(13));
		} finally {
			c.close();
		}
	}

	/**
	 * Runs the same joined query as getProductByUrl and reports whether it found a row, so a
	 * product whose category or manufacturer is missing counts as absent. The query text is logged
	 * at error level on every call.
	 */
	public Boolean getProductExistsByUrl(String fields) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlQuery = "SELECT p.model, m.name as manufacturer, p.sku, p.quality, c.name as main_category, p.chip, p.code, p.fortech, p.price, p.image_name, p.seo_keyword, c.keyword, p.quantity, p._id " +
				"FROM Products p " +
				"INNER JOIN Categories c ON p.main_category = c.id " +
				"INNER JOIN Manufacturers m ON p.manufacturer = m.id " +
				"WHERE p.seo_keyword = ? " +
				"LIMIT 1";
		Log.e(TAG, sqlQuery);
		Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(fields)});
		int count = cursor.getCount();
		cursor.close();

		// проверяем, существует ли запись
		if(count > 0){
			// да, запись уже существует
			return true;
		}
		else{
			// нет, такой записи нет
			return false;
		}
	}

	// проверка на уникальность моделей
	public Boolean getProductExistsByModel(String fields) {
		// Checks the Products table alone with no joins, so any row with exactly that model
		// counts.
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlQuery = "SELECT model FROM Products WHERE model = ? LIMIT 1";
		Log.e(TAG, sqlQuery);
		Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(fields)});
		int count = cursor.getCount();
		cursor.close();

		// проверяем, существует ли запись
		if(count > 0){
			// да, запись уже существует
			return true;
		}
		else{
			// нет, такой записи нет
			return false;
		}
	}

	/**
	 * Shorthand with no placeholder arguments, for a where clause without ? marks.
	 */
	public Cursor getProducts(String where, String sort) throws SQLException {
		return getProducts(where, sort, null);
	}

	// The where clause may hold ? placeholders, filled from args.
	public Cursor getProducts(String where, String sort, String[] args) throws SQLException {
		Log.w(TAG, where);
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns an open cursor already moved to its first row, which the caller owns and must
		// close. Columns come in a different order from getProduct, so callers that read by index
		// depend on this list.
		String sqlQuery = "SELECT p.sku, p.quantity, p.chip, p.code, p.image_name, p.model, p.fortech, p.seo_keyword, p.price, p._id, p.quality, m.name as manufacturer, c.name as main_category " +
				"FROM Products p " +
				"INNER JOIN Categories c ON p.main_category = c.id " +
				"INNER JOIN Manufacturers m ON p.manufacturer = m.id";

		// where and sort are pasted into the SQL text, and only the args values are bound.
		// Example: where "p.chip = ?", sort "p.model" and args {"X"} give "... WHERE p.chip = ?
		// ORDER BY p.model ASC" with X bound. Because ASC is always appended, sort must name
		// columns without a direction.
		if (where != null && !where.isEmpty()) {
			sqlQuery = "SELECT p.sku, p.quantity, p.chip, p.code, p.image_name, p.model, p.fortech, p.seo_keyword, p.price, p._id, p.quality, m.name as manufacturer, c.name as main_category " +
					"FROM Products p " +
					"INNER JOIN Categories c ON p.main_category = c.id " +
					"INNER JOIN Manufacturers m ON p.manufacturer = m.id " +
					"WHERE " + where;
		}

		if (sort != null && !sort.isEmpty()) {
			sqlQuery += " ORDER BY " + sort + " ASC";
		}

        Cursor c = db.rawQuery(sqlQuery, args);

        if (c != null) {
            c.moveToFirst();
        }

        // An empty result still returns a cursor; moveToFirst simply returned false.
        return c;
	}
	
	/**
	 * Builds the manufacturer picker list: a resource label first, then the distinct names sorted.
	 * It is the only query guarded against SQLiteException. On failure it shows a styled toast,
	 * deletes the database file and ends the process, so the next createDataBase finds no file and
	 * copies the asset again.
	 */
	public List<String> getManufacturers() {
		List<String> manufacs = new ArrayList<String>();
		manufacs.add(mContext.getResources().getString(R.string.manufacturer));
		SQLiteDatabase db;
        
        try {
			db = this.getReadableDatabase();
			String selectQuery = "SELECT DISTINCT name FROM Manufacturers ORDER BY name";
	        Cursor c = db.rawQuery(selectQuery, null);

	        if (c.moveToFirst()) {
	 			// The outer moveToFirst skips an empty result; the loop then starts again at the
	 			// first row and walks to the end.
	 			for (boolean hasItem = c.moveToFirst() ; hasItem ; hasItem = c.moveToNext()) {
					manufacs.add(c.getString(0));
				}
	        }
	        c.close();
		} catch (SQLiteException se) {
			Toast toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.no_base_exit), Toast.LENGTH_SHORT);
			View toastView = toast.getView();
			toastView.setBackgroundResource(R.color.Attention);
			TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
			toastMessage.setPadding(10, 5, 10, 5);
			toastMessage.setTextColor(ContextCompat.getColor(this.mContext, android.R.color.white));
			toast.show();

			// Uses DB_PATH, so the deletion targets the file createDataBase copied.
			File f = new File(DB_PATH + DB_NAME);
			if (f.exists()) {
				f.delete();
			}

			System.exit(0);
		}

        return manufacs;
	}

	// получаем уникальные категории в spinner
	public List<String> getCategories() {
		// Same label-plus-distinct-names pattern as getManufacturers, but unsorted and with no
		// exception handling.
		List<String> category = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery = "SELECT DISTINCT name FROM Categories";
        Cursor c = db.rawQuery(selectQuery, null);
        category.add(mContext.getResources().getString(R.string.category));
        
        if (c.moveToFirst()) {
 			for (boolean hasItem = c.moveToFirst() ; hasItem ; hasItem = c.moveToNext()) {
				category.add(c.getString(0));
			}
        }
        c.close();
        
        return category;
	}

	// получаем уникальные чипы в spinner
	public List<String> getChips() {
		// Distinct chip values in ascending order after the resource label, leaving out rows equal
		// to the excluded literal. NULL chips drop out as well, since comparing NULL never yields
		// true.
		List<String> chips = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery = "SELECT DISTINCT chip FROM Products WHERE chip != 'н.д.' ORDER BY chip ASC";
        Cursor c = db.rawQuery(selectQuery, null);
        chips.add(mContext.getResources().getString(R.string.chip));
        
        if (c.moveToFirst()) {
 			for (boolean hasItem = c.moveToFirst() ; hasItem ; hasItem = c.moveToNext()) {
				chips.add(c.getString(0));
			}
        }
        c.close();
        
        return chips;
	}

	/**
	 * Returns one row per distinct non-empty image_name, each with the _id of one product that
	 * uses it. The cursor is open at its first row and the caller must close it; NULL names are
	 * excluded along with empty ones.
	 */
	public Cursor getImages() throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT image_name, _id FROM Products WHERE image_name <> '' GROUP BY image_name;", null);

        if (cursor != null) {
        	cursor.moveToFirst();
        }

        return cursor;
	}

	/**
	 * Reads up to 20 raw Products rows with SELECT *, so each setter depends on the table's
	 * physical column order: model, manufacturer, sku, quality, main_category, chip, code,
	 * fortech, price, image_name, seo_keyword, quantity, _id. Without ORDER BY, SQLite chooses
	 * which 20 rows. Unlike the joined queries, manufacturer and category receive the raw column
	 * values that the joins match against Manufacturers.id and Categories.id.
	 */
	public ArrayList<Products> getAllProducts() {
		ArrayList<Products> productsList = new ArrayList<Products>();
		String selectQuery = "SELECT * FROM Products LIMIT 20";
 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
 
 		if (cursor.moveToFirst()) {
            do {
                Products products = new Products();

                products.setModel(cursor.getString(0));
                products.setManufacturer(cursor.getString(1));
                products.setSku(cursor.getString(2));
                products.setQuality(cursor.getString(3));
                products.setCategory(cursor.getString(4));
                products.setChip(cursor.getString(5));
                products.setCode(cursor.getString(6));
                products.setTech(cursor.getString(7));
                products.setPrice(cursor.getFloat(8) * MainActivity.mCurrency);
                products.setImage(cursor.getString(9));
                products.setKeyword(cursor.getString(10));
				products.setQuantity(cursor.getInt(11));
                products.setId(cursor.getInt(12));
                productsList.add(products);
            } while (cursor.moveToNext());
        }

		cursor.close();

        return productsList;
	}

	/**
	 * Same positional mapping as getAllProducts but with no row limit. where is pasted in as SQL
	 * text with nothing bound, and a null or empty where returns every product.
	 */
	public ArrayList<Products> getProductsWhere(String where) {
		ArrayList<Products> productsList = new ArrayList<Products>();
		String selectQuery = "SELECT * FROM Products";

		if (where != null && !where.isEmpty()) {
			selectQuery = "SELECT * FROM Products WHERE " + where;
		}

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Products products = new Products();

				products.setModel(cursor.getString(0));
				products.setManufacturer(cursor.getString(1));
				products.setSku(cursor.getString(2));
				products.setQuality(cursor.getString(3));
				products.setCategory(cursor.getString(4));
				products.setChip(cursor.getString(5));
				products.setCode(cursor.getString(6));
				products.setTech(cursor.getString(7));
				products.setPrice(cursor.getFloat(8) * MainActivity.mCurrency);
				products.setImage(cursor.getString(9));
				products.setKeyword(cursor.getString(10));
				products.setQuantity(cursor.getInt(11));
				products.setId(cursor.getInt(12));
				productsList.add(products);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return productsList;
	}

	// получаем общее количество
	public int getProductsCount() {
		// Counts by loading every row into a cursor and reading its size; an empty table gives 0.
		String countQuery = "SELECT * FROM Products";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
 
		return count;
	}
}

/*
 * Wraps a local SQLite database of shopping carts and their products. Each instance builds a
 * helper that creates or migrates the schema, and open() stores a writable handle in a static
 * field that the query methods read from, returning cursors. Products point to their cart through
 * the lists column, which queryProductsWithFilter matches against. Callers must call open() before
 * any query or close(), since only open() and deleteAll() assign the handle.
 */
package ralvolin.free.shoppingcart.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDB {
 
	private static final String DB_NAME = "cart";
	/**
	 * SQLiteOpenHelper compares this with the file's stored version and calls onUpgrade when the
	 * file is older, so raising it needs a matching branch there.
	 */
	private static final int DB_VERSION = 3;
	private DbHelper mDbHelper;
	/**
	 * Static, so every LocalDB instance reads and closes the same handle; whichever instance last
	 * called open() or deleteAll() sets it.
	 */
	private static SQLiteDatabase sDatabase;

	public LocalDB(Context context) {
		this.mDbHelper = new DbHelper(context, DB_NAME, null, DB_VERSION);
	}

	public void open(){
        sDatabase = this.mDbHelper.getWritableDatabase();
    }

	/**
	 * False until open() has run, and again after close().
	 */
	public boolean isOpened(){
	    if(sDatabase == null)
	        return false;
	    return sDatabase.isOpen();
    }

	//close the database
	public void close() {
		// Closes the shared handle for every instance; a later query needs open() again.
		sDatabase.close();
	}

	public void deleteAll(){
		// Fetches the writable handle itself, so deleting works without a prior open() and leaves
		// the shared handle open.
		sDatabase = this.mDbHelper.getWritableDatabase();
		// A null where clause removes every product row; the carts table is left unchanged.
		sDatabase.delete(Product.TABLE, null, null);
	}


	//query
	public Cursor queryProductsWithFilter(String filter) {
        // A null or empty filter returns every product, the same as fetchProducts().
        if (filter == null || filter.length() == 0) {
            return sDatabase.query(Product.TABLE, null, null, null, null, null, null);
        } else {
            // The filter is bound as a LIKE parameter with no wildcards added, so it matches the
            // whole lists value unless the caller includes % or _, with ASCII case ignored by
            // SQLite's LIKE.
            String[] args = { filter };

            // Use the selection to filter by parent cart
            return sDatabase.query(Product.TABLE, null, Product.CHILD_OF + " like ?", args, null, null, null);
        }
    }

	public Cursor fetchProducts() {
		return sDatabase.query(Product.TABLE, null, null, null, null, null, null);
	}

    public Cursor fetchLists() {
        return sDatabase.query(Cart.TABLE, null, null, null, null, null, null);
    }


    /**
     * Column names of the carts table; _id is the autoincrement key.
     */
    public static class Cart {
        public static final String TABLE = "listprod";
        public static final String ID = "_id";
        public static final String NAME = "listname";
    }

	/**
	 * Column names of the products table; lists holds the parent cart value that the filter query
	 * matches.
	 */
	public static class Product {
        public static final String TABLE = "products";
        public static final String ID = "_id";
        public static final String CHILD_OF = "lists";
        public static final String NAME = "product";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
    }


	/**
	 * Creates the tables on first open and migrates older files; its callbacks run inside
	 * getWritableDatabase().
	 */
	private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
            super(context, dbName, factory, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both statements use IF NOT EXISTS, so running them over existing tables changes
            // nothing.
            db.execSQL(PRODUCTS_TABLE_CREATE);
			db.execSQL(LIST_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Log.i(LocalDB.class.getName(), "onUpgrade");
                // Migrations are picked by exact pairs of old and new versions: 1 to 2, 1 to 3 and
                // 2 to 3; any other pair runs no statements.
                switch (oldVersion) {
                    case 1:
                        switch (newVersion) {
                            case 2:
                                // A version 1 file has no lists column and no carts table; both
                                // are added here.
                                String sql = "ALTER TABLE products ADD COLUMN lists string;";
                                db.execSQL(sql);
								String sqlcreate = "CREATE TABLE IF NOT EXISTS listprod (_id integer primary key autoincrement, " +
										   "listname string not null );";
								db.execSQL(sqlcreate);
                                break;

                            case 3:
                                sql = "ALTER TABLE products ADD COLUMN lists string;";
                                db.execSQL(sql);
                                sqlcreate = "CREATE TABLE IF NOT EXISTS listprod (_id integer primary key autoincrement, " +
                                        "listname string not null );";
                                db.execSQL(sqlcreate);
                                // Rebuilds the products table: rows go to a temporary copy, the
                                // table is dropped and recreated from PRODUCTS_TABLE_CREATE, and
                                // rows come back with their own _id values, so existing ids are
                                // kept.
                                sql = "CREATE TEMPORARY TABLE item_temp (" + Product.ID + " integer primary key autoincrement, "
                                        + Product.CHILD_OF + " string, " + Product.NAME
                                        + " string not null, " + Product.PRICE + " float not null, "
                                        + Product.QUANTITY + " integer not null" + "); ";
                                db.execSQL(sql);
								sql = "INSERT INTO item_temp SELECT " + Product.ID + ", " + Product.CHILD_OF + ", "
                                        + Product.NAME + ", " + Product.PRICE + ", "
										+ Product.QUANTITY + " FROM " + Product.TABLE;
								db.execSQL(sql);
								sql = "DROP TABLE " + Product.TABLE;
								db.execSQL(sql);
								db.execSQL(PRODUCTS_TABLE_CREATE);
								sql = "INSERT INTO " + Product.TABLE + " SELECT " + Product.ID + ", " + Product.CHILD_OF + ", "
										+ Product.NAME + ", " + Product.PRICE + ", "
										+ Product.QUANTITY + " FROM item_temp";
								db.execSQL(sql);
								sql = "DROP TABLE item_temp";
								db.execSQL(sql);

                                break;

                        }
                        // Ends the version 1 case so it does not fall through into the version 2
                        // migration.
                        break;
					case 2:
						switch (newVersion) {
							case 3:
                                // Same rebuild as in the 1 to 3 path, for files that already have
                                // the lists column and the carts table.
                                String sql = "CREATE TEMPORARY TABLE item_temp (" + Product.ID + " integer primary key autoincrement, "
                                        + Product.CHILD_OF + " string, " + Product.NAME
                                        + " string not null, " + Product.PRICE + " float not null, "
                                        + Product.QUANTITY + " integer not null" + "); ";
								db.execSQL(sql);
								sql = "INSERT INTO item_temp SELECT " + Product.ID + ", " + Product.CHILD_OF + ", "
										+ Product.NAME + ", " + Product.PRICE + ", "
										+ Product.QUANTITY + " FROM " + Product.TABLE;
								db.execSQL(sql);
								sql = "DROP TABLE " + Product.TABLE;
								db.execSQL(sql);
								db.execSQL(PRODUCTS_TABLE_CREATE);
								sql = "INSERT INTO " + Product.TABLE + " SELECT " + Product.ID + ", " + Product.CHILD_OF + ", "
										+ Product.NAME + ", " + Product.PRICE + ", "
										+ Product.QUANTITY + " FROM item_temp";
								db.execSQL(sql);
								sql = "DROP TABLE item_temp";
								db.execSQL(sql);

								break;
						}
                }
            } catch (SQLException e) {
                // Errors are only logged; since no exception leaves onUpgrade, the helper still
                // records the new version.
                Log.e(LocalDB.class.getName(), "Can't upgrade databases", e);
            }

        }

        /**
         * Current products schema; name, price and quantity must be non-null on insert.
         */
        private static final String PRODUCTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + Product.TABLE + " (" + Product.ID
                + " integer primary key autoincrement, " + Product.CHILD_OF
                + " string, " + Product.NAME
                + " string not null, " + Product.PRICE + " float not null, "
                + Product.QUANTITY + " integer not null" + "); ";

        /**
         * Carts table schema; a cart's name cannot be null.
         */
        private static final String LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + Cart.TABLE + " (" + Cart.ID
                + " integer primary key autoincrement, " + Cart.NAME
                + " string not null );";
    }
}

/*
 * Exercises LocalDB over its SQLite file named "cart". It checks a fresh database and files
 * written with the version 1 and version 2 schemas. The helper file opens the same file directly,
 * to read its version or write old schemas, while LocalDB is closed. After any open, the file must
 * be at version 3, with the old products kept, the old list names read from listprod, and a lists
 * column that the name filter searches.
 */
package ralvolin.free.shoppingcart.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reading the old local database. */
@RunWith(RobolectricTestRunner.class)
public class LocalDBTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * This opens the file LocalDB uses, so it should only run while LocalDB is closed.
     */
    private SQLiteDatabase file() {
        return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cart"), null);
    }

    /**
     * Reads one column from every row and closes the cursor, so a test can compare plain lists.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    @Test
    public void freshDatabaseOpensAtVersion3() {
        LocalDB db = new LocalDB(context);
        // isOpened stays false until open is called and becomes false again after close.
        assertFalse(db.isOpened());
        db.open();
        assertTrue(db.isOpened());
        assertEquals(0, column(db.fetchProducts(), LocalDB.Product.ID).size());
        assertEquals(0, column(db.fetchLists(), LocalDB.Cart.ID).size());
        db.close();
        assertFalse(db.isOpened());
        SQLiteDatabase file = file();
        assertEquals(3, file.getVersion());
        file.close();
    }

    /** Writes a database file as the given old version of the app left it. */
    private void oldFile(int version) {
        SQLiteDatabase file = file();
        // Version 1 products have no lists column, while version 2 has one, plus the listprod
        // table with two list names.
        String lists = version == 1 ? "" : "lists string, ";
        file.execSQL("CREATE TABLE products (_id integer primary key autoincrement, " + lists
                + "product string not null, price float not null, quantity integer not null)");
        if (version == 2) {
            file.execSQL("CREATE TABLE listprod (_id integer primary key autoincrement, listname string not null)");
            file.execSQL("INSERT INTO listprod (listname) VALUES ('Home'), ('Work')");
        }
        file.execSQL("INSERT INTO products (product, price, quantity) VALUES ('milk', 1.5, 2), ('bread', 2.0, 1)");
        file.setVersion(version);
        file.close();
    }

    @Test
    public void oldVersionsAreUpgradedAndFiltered() {
        for (int version : new int[] {1, 2}) {
            // Deleting the file first makes each pass start from only the old schema.
            context.deleteDatabase("cart");
            oldFile(version);
            LocalDB db = new LocalDB(context);
            db.open();
            assertEquals(Arrays.asList("milk", "bread"), column(db.fetchProducts(), LocalDB.Product.NAME));
            // Version 1 has no list table, so no lists come back. Version 2's names are read from
            // listprod.
            assertEquals(version == 1 ? List.of() : Arrays.asList("Home", "Work"), column(db.fetchLists(), LocalDB.Cart.NAME));
            db.close();

            SQLiteDatabase file = file();
            assertEquals(3, file.getVersion());
            // This update only works if the upgrade left products with a lists column, which a
            // version 1 file lacked.
            file.execSQL("UPDATE products SET lists = 'Home' WHERE product = 'milk'");
            file.close();
            db.open();
            // The filter "home" matches a lists value of "Home", so the comparison ignores case.
            // Null and empty filters return both products.
            assertEquals(Arrays.asList("milk"), column(db.queryProductsWithFilter("home"), LocalDB.Product.NAME));
            assertEquals(2, column(db.queryProductsWithFilter(null), LocalDB.Product.ID).size());
            assertEquals(2, column(db.queryProductsWithFilter(""), LocalDB.Product.ID).size());
            db.deleteAll();
            assertEquals(0, column(db.fetchProducts(), LocalDB.Product.ID).size());
            db.close();
        }
    }
}

/*
 * Checks the local SQLite schema and DataBaseHelper's helpers against the database it creates for
 * the test application. It covers the tables created, bulk inserts with putRows, queries through
 * getRawStringArray, and changes through deleteRow and updateRow. Each test opens its own helper
 * and closes it at the end.
 */
package com.velvitor.frsh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    @Test
    public void createsEveryTableTheAppReadsAndWrites() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // sqlite_master is filtered to leave out SQLite's internal tables and Android's metadata
        // table, and sorted by name so the expected array has a fixed order.
        String[] tables = db.getRawStringArray(
                "select name from sqlite_master where type='table' and name not like 'sqlite%' and name <> 'android_metadata' order by name",
                "name", null);
        assertArrayEquals(new String[]{"loc_parent_child_mapping", "locations_all", "my_alarms", "my_locations",
                "my_notifications", "my_order_cart_history", "my_orders_all"}, tables);
        // my_locations has nine columns, one more than the eight that putRows writes elsewhere in
        // these tests.
        Cursor c = db.getCursorForTable("select * from my_locations", null);
        assertEquals(9, c.getColumnCount());
        c.close();
        db.close();
    }

    @Test
    public void orderHistoryRoundTripsAndAnEmptyResultIsNull() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        String query = "select item_name from my_order_cart_history where order_id = ? order by _id";
        // A query that matches nothing returns null, not an empty array.
        assertNull(db.getRawStringArray(query, "item_name", new String[]{"A1"}));

        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"A1", "3", "120", "2", "Paneer Wrap"});
        rows.add(new String[]{"A1", "5", "90", "1", "Lemon Rice"});
        rows.add(new String[]{"B2", "5", "90", "4", "Lemon Rice"});
        db.putRows("my_order_cart_history",
                new String[]{"order_id", "item_id", "purchase_price", "quantity", "item_name"}, rows);

        // Ordering by _id gives insertion order, and the B2 row with the same item name is left
        // out by the order_id filter.
        assertArrayEquals(new String[]{"Paneer Wrap", "Lemon Rice"},
                db.getRawStringArray(query, "item_name", new String[]{"A1"}));

        // Only the A1 rows are deleted, which leaves the B2 row as the single row.
        db.deleteRow("my_order_cart_history", "order_id = ?", new String[]{"A1"});
        assertNull(db.getRawStringArray(query, "item_name", new String[]{"A1"}));
        assertEquals(1, db.getRawStringArray("select order_id from my_order_cart_history", "order_id", null).length);
        db.close();
    }

    @Test
    public void savedLocationUpdateMovesTheCurrentFlag() {
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        String[] cols = {"id", "last_used_time", "name", "is_current", "city", "latitude", "longitude", "extraLocInfo"};
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"11", "100", "Koramangala", "1", "Bangalore", "0", "0", "Flat 2"});
        rows.add(new String[]{"12", "200", "Indiranagar", "0", "Bangalore", "0", "0", "Flat 9"});
        db.putRows("my_locations", cols, rows);

        // A null where clause clears is_current on every row before one row is set, so exactly one
        // location ends up current.
        db.updateRow("my_locations", "is_current", "0", null, null);
        db.updateRow("my_locations", "is_current", "1", "id = ?", new String[]{"12"});

        assertArrayEquals(new String[]{"12"},
                db.getRawStringArray("select id from my_locations where is_current = 1", "id", null));
        db.close();
    }
}

/*
 * Stores the app's data in one SQLite database: a location catalogue with parent-child links,
 * orders with cart history, saved locations, alarms and notifications. Every table is created on
 * first open, and some are dropped and rebuilt when the version changes. The generic helpers take
 * a table name, SQL, where clause and arguments from the caller, so this class knows no table's
 * meaning beyond its schema. Each helper first opens the database and stores the handle in a
 * shared field. Reads return a single column as a String array or an open Cursor. Writes insert
 * rows, update one column, delete rows, or bulk load locations and their mappings.
 */
package com.velvitor.frsh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String TAG = DataBaseHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "FRSHDatabase.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file, and a
     * different value makes it call onUpgrade or onDowngrade with both numbers.
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * Each public method reassigns this handle before using it, so no method depends on an earlier
     * call having opened the database.
     */
    private SQLiteDatabase myDataBase;

    //SQL to create, delete locations, order, & mappings tables:
    private static final String COMMA_SEP = ",";
    private static final String SQL_CREATE_LOCATIONS_ALL =
            "CREATE TABLE locations_all (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "location_id INTEGER NOT NULL,"
                    + "name TEXT NOT NULL,"
                    + "path TEXT NOT NULL,"
                    + "level INTEGER NOT NULL,"
                    + "category TEXT NOT NULL )";

    private static final String SQL_DELETE_LOCATIONS_ALL =
            "DROP TABLE IF EXISTS locations_all";

    /**
     * Each row links a parent_id to a child_id, and insertBulkLocationsData fills this table
     * together with locations_all.
     */
    private static final String SQL_CREATE_MAPPING =
            "CREATE TABLE loc_parent_child_mapping (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "parent_id INTEGER NOT NULL,"
                    + "child_id INTEGER NOT NULL )";

    private static final String SQL_DELETE_MAPPINGS =
            "DROP TABLE IF EXISTS loc_parent_child_mapping";

    private static final String SQL_CREATE_MY_ORDERS =
            "CREATE TABLE my_orders_all (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "order_id TEXT NOT NULL,"
                    + "location_id INTEGER NOT NULL,"
                    + "date TEXT NOT NULL,"
                    + "time TEXT NOT NULL )";

    private static final String SQL_CREATE_MY_ORDER_CART_HISTORY =
            "CREATE TABLE my_order_cart_history (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "order_id TEXT NOT NULL,"
                    + "item_id INTEGER NOT NULL,"
                    + "purchase_price INTEGER NOT NULL,"
                    + "quantity INTEGER NOT NULL,"
                    + "item_name TEXT NOT NULL )";

    private static final String SQL_DELETE_MY_ORDER_CART_HISTORY =
            "DROP TABLE IF EXISTS my_order_cart_history";

    private static final String SQL_DELETE_MY_ORDERS =
            "DROP TABLE IF EXISTS my_orders_all";

    private static final String SQL_CREATE_MY_LOCATIONS =
            "CREATE TABLE my_locations (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id INTEGER NOT NULL,"
                    + "last_used_time NUMERIC NOT NULL,"
                    + "name TEXT NOT NULL,"
                    + "is_current INTEGER NOT NULL,"
                    + "city TEXT NOT NULL,"
                    + "latitude TEXT NOT NULL,"
                    + "longitude TEXT NOT NULL,"
                    + "extraLocInfo TEXT NOT NULL )";

    private static final String SQL_DELETE_MY_LOCATIONS =
            "DROP TABLE IF EXISTS my_locations";

    //SQL for Notifications
    private static final String SQL_CREATE_MY_NOTIFICATIONS =
            "CREATE TABLE my_notifications (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "notification_title TEXT NOT NULL,"
            + "notification_desc TEXT NOT NULL,"
            + "epoch TEXT NOT NULL,"
            + "status INTEGER NOT NULL )";

    private static final String SQL_DELETE_MY_NOTIFICATIONS =
            "DROP TABLE IF EXISTS my_notifications";

    //SQL FOR ALARMS
    private static final String SQL_CREATE_MY_ALARMS =
            "CREATE TABLE my_alarms (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "alarm_title TEXT NOT NULL,"
                    + "alarm_desc TEXT NOT NULL,"
                    + "monday INTEGER NOT NULL,"
                    + "tuesday INTEGER NOT NULL,"
                    + "wednesday INTEGER NOT NULL,"
                    + "thursday INTEGER NOT NULL,"
                    + "friday INTEGER NOT NULL,"
                    + "saturday INTEGER NOT NULL,"
                    + "alarm_start_time_epoch TEXT NOT NULL )";

    private static final String SQL_DELETE_MY_ALARMS =
            "DROP TABLE IF EXISTS my_alarms";

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the database file does not yet exist, so a fresh
     * install at version 4 gets all seven tables without any upgrade step.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Came to onCreate");
        db.execSQL(SQL_CREATE_LOCATIONS_ALL);
        db.execSQL(SQL_CREATE_MAPPING);
        db.execSQL(SQL_CREATE_MY_ORDERS);
        db.execSQL(SQL_CREATE_MY_ORDER_CART_HISTORY);
        db.execSQL(SQL_CREATE_MY_LOCATIONS);
        db.execSQL(SQL_CREATE_MY_ALARMS);
        db.execSQL(SQL_CREATE_MY_NOTIFICATIONS);
    }

    /**
     * Picks a branch from newVersion, and for version 4 also from oldVersion. For example, going
     * from 2 to 4 rebuilds orders, cart history and my_locations, which deletes their rows, and
     * keeps notifications. Going from 3 to 4 matches no branch, so the schema is left as it is.
     * locations_all, the mapping table and my_alarms are never touched here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Came to onUpgrade");

        // Version 2 only adds the notifications table to an existing database.
        if (newVersion==2) {
            db.execSQL(SQL_CREATE_MY_NOTIFICATIONS);
        }
        else if (newVersion==3) {
            // Each table is dropped before it is created because these CREATE statements have no
            // IF NOT EXISTS and would fail on a table that already exists.
            db.execSQL(SQL_DELETE_MY_ORDERS);
            db.execSQL(SQL_DELETE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_DELETE_MY_LOCATIONS);
            db.execSQL(SQL_CREATE_MY_ORDERS);
            db.execSQL(SQL_CREATE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_CREATE_MY_LOCATIONS);
        }
        else if (newVersion==4 && oldVersion==2) {
            db.execSQL(SQL_DELETE_MY_ORDERS);
            db.execSQL(SQL_DELETE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_DELETE_MY_LOCATIONS);
            db.execSQL(SQL_CREATE_MY_ORDERS);
            db.execSQL(SQL_CREATE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_CREATE_MY_LOCATIONS);
        }
        else if (newVersion==4 && oldVersion==1) {
            db.execSQL(SQL_DELETE_MY_ORDERS);
            db.execSQL(SQL_DELETE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_DELETE_MY_LOCATIONS);
            db.execSQL(SQL_CREATE_MY_ORDERS);
            db.execSQL(SQL_CREATE_MY_ORDER_CART_HISTORY);
            db.execSQL(SQL_CREATE_MY_LOCATIONS);
            // Notifications are created here because a database going from version 1 straight to 4
            // never ran the version 2 step that adds them.
            db.execSQL(SQL_CREATE_MY_NOTIFICATIONS);
        }

    }

    /**
     * Uses the same dispatch as onUpgrade; without this override SQLiteOpenHelper throws on a
     * downgrade. For example, going from 4 to 3 takes the newVersion==3 branch and rebuilds the
     * three order and location tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    //Take a SQL Query and column name and return a String[] of that column
    public String[] getRawStringArray(String query, String columnName, String[] args) {
        myDataBase = this.getReadableDatabase();
        Cursor c = myDataBase.rawQuery(query, args);

        String[] outPutArray;
        // An empty result returns null rather than an empty array, so callers must check for null;
        // the loop below never runs when the count is 0. For example, three matching rows give a
        // length-3 array in cursor order.
        int length = c.getCount();
        if (length != 0) {
            outPutArray = new String[length];
        }
        else {
            outPutArray = null;
        }
        int counter = 0;
        while (c.moveToNext()) {
            // getColumnIndexOrThrow throws if the column is not in the query's result, and
            // getString gives null for SQL NULL values.
            String columnValue = c.getString(c.getColumnIndexOrThrow(columnName));
            outPutArray[counter]=columnValue;
            counter++;
        }
        c.close();
        return outPutArray;
    }

    //Run a SQL Query and return the resulting cursor
    public Cursor getCursorForTable(String query, String[] args) {
        // The returned cursor stays open on the shared database, and the caller must close it.
        myDataBase = this.getReadableDatabase();
        Cursor c = myDataBase.rawQuery(query, args);
        return c;
    }

    /**
     * Each row array is read in step with colNames, so row[j] goes into colNames[j]; a row shorter
     * than colNames throws ArrayIndexOutOfBoundsException. Values are stored as strings and
     * SQLite's column affinity converts them for INTEGER columns. insert reports a failed row
     * through its return value instead of throwing, so the rows after it are still inserted.
     */
    public void putRows(String tableName, String[] colNames, ArrayList<String[]> rows) {
        myDataBase = this.getWritableDatabase();
        for (int i=0; i<rows.size(); i++) {
            ContentValues newValues = new ContentValues();

            String[] oneRow = rows.get(i);
            for (int j=0; j<colNames.length; j++) {
                newValues.put(colNames[j], oneRow[j]);
            }
            myDataBase.insert(tableName, null, newValues);
        }
    }

    /**
     * Sets one column to newValue in every row that matches whereClause; a null whereClause
     * updates every row in the table.
     */
    public void updateRow(String tableName, String columnToChange, String newValue, String whereClause, String[] whereArgs) {
        myDataBase = this.getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(columnToChange, newValue);
        myDataBase.update(tableName, updatedValues, whereClause, whereArgs);
    }

    /**
     * A null whereClause deletes every row in the table.
     */
    public void deleteRow(String tableName, String whereClause, String[] whereArgs) {
        myDataBase = this.getWritableDatabase();
        myDataBase.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Column indexes are looked up once, then each row is bound by position. A locations row is
     * [location_id, name, path, level, category] and a mapping row is [parent_id, child_id]. No
     * explicit transaction wraps the loops, so each execute is committed on its own.
     */
    public void insertBulkLocationsData(ArrayList<String[]> allRowsLocationsAll, ArrayList<String[]>allRowsMapping) {
        myDataBase = this.getWritableDatabase();
        Log.i(TAG, "CAME TO BULK METHOD IN DB HELPER");

        // Create InsertHelpers using compiled statement
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(myDataBase, "locations_all");
        DatabaseUtils.InsertHelper ih2 = new DatabaseUtils.InsertHelper(myDataBase, "loc_parent_child_mapping");

        final int location_id = ih.getColumnIndex("location_id");
        final int name = ih.getColumnIndex("name");
        final int path = ih.getColumnIndex("path");
        final int level = ih.getColumnIndex("level");
        final int category = ih.getColumnIndex("category");

        final int parent_id = ih2.getColumnIndex("parent_id");
        final int child_id = ih2.getColumnIndex("child_id");

        // thisRow needs at least five entries for the five bindings below.
        for (int i=0; i<allRowsLocationsAll.size(); i++){
            String[] thisRow = allRowsLocationsAll.get(i);
            ih.prepareForInsert();
            ih.bind(location_id, thisRow[0]);
            ih.bind(name, thisRow[1]);
            ih.bind(path, thisRow[2]);
            ih.bind(level, thisRow[3]);
            ih.bind(category, thisRow[4]);
            ih.execute();
            ih.close();
        }

        // thisRow needs at least two entries, parent first and child second.
        for (int i=0; i<allRowsMapping.size(); i++){
            String[] thisRow = allRowsMapping.get(i);
            ih2.prepareForInsert();
            ih2.bind(parent_id, thisRow[0]);
            ih2.bind(child_id, thisRow[1]);
            ih2.execute();
            ih2.close();
        }
        // An empty list never reaches the close calls in the loops.
        ih.close();
        ih2.close();


    }

}

/*
 * Holds the table and column names for the app's SQLite tables as string constants, grouped into
 * one nested class per table so that SQL text and queries can refer to names in one place. Each
 * nested class is abstract and has only static final strings, so it is never instantiated and only
 * supplies names. By implementing BaseColumns, every nested class also inherits the platform's _ID
 * and _COUNT constants.
 */
package com.velvitor.frsh;

import android.provider.BaseColumns;

public class OurSchemaContract {

    public OurSchemaContract() {}

    /**
     * Location table keyed by its own "location_id" column, which is the same column name that
     * MyOrdersAll uses to point at a location.
     */
    public static abstract class LocationsAll implements BaseColumns {
        public static final String TABLE_NAME = "locations_all";
        public static final String COLUMN_NAME_ID = "location_id";
        public static final String COLUMN_NAME_PATH = "path";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_CATEGORY = "category";
    }

    public static abstract class LocParentChildMapping implements BaseColumns {
        public static final String TABLE_NAME = "loc_parent_child_mapping";
        /**
         * Reuses the platform's _ID constant, whose value is "_id", the same literal the other
         * tables spell out in their primary key constants.
         */
        public static final String COLUMN_NAME_ID = BaseColumns._ID;
        public static final String COLUMN_NAME_CHILD_ID= "child_id";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
    }


    public static abstract class MyLocations implements BaseColumns {
        public static final String TABLE_NAME = "my_locations";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        /**
         * The stored location id lives in "id", a separate column from the "_id" primary key
         * above, so the two must not be confused in queries.
         */
        public static final String COLUMN_NAME_LOCATION_ID = "id";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_IS_CURRENT = "is_current";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_EXTRA_INFO = "extraLocInfo";
        /**
         * Column for the time a saved location was last used; its unit and format are set by
         * whatever code writes it, not here.
         */
        public static final String COLUMN_NAME_LAST_USED_TIME = "last_used_time";
    }

    public static abstract class MyOrderCartHistory implements BaseColumns {
        public static final String TABLE_NAME = "my_order_cart_history";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        /**
         * Carries the same column name as MyOrdersAll.COLUMN_NAME_ORDER_ID, so any query touching
         * both tables has to qualify the column with its table name.
         */
        public static final String COLUMN_NAME_ORDER_ID = "order_id";
        public static final String COLUMN_NAME_ITEM_ID = "item_id";
        public static final String COLUMN_NAME_NAME = "item_name";
        public static final String COLUMN_NAME_QUANTITY = "quantity";
        public static final String COLUMN_NAME_PURCHASE_PRICE = "purchase_price";
    }


    public static abstract class MyOrdersAll implements BaseColumns {
        public static final String TABLE_NAME = "my_orders_all";

        /**
         * Order rows keep the date and time in two separate columns rather than one timestamp
         * column.
         */
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        public static final String COLUMN_NAME_ORDER_ID = "order_id";
        public static final String COLUMN_NAME_DATE = "date";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_LOCATION_ID = "location_id";
    }

    public static abstract class ItemCategory implements BaseColumns {
        public static final String TABLE_NAME = "item_category";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        public static final String COLUMN_NAME_VERSION = "version";
        public static final String COLUMN_NAME_CATEGORY_NAME = "category_name";
    }

    public static abstract class ItemUploadFileSingle implements BaseColumns {
        public static final String TABLE_NAME = "item_uploadfilesingle";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        public static final String COLUMN_NAME_FILE = "file";
    }


    public static abstract class MyAlarms implements BaseColumns {
        public static final String TABLE_NAME = "my_alarms";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        /**
         * The start time column name marks it as an epoch value, while each weekday has its own
         * column.
         */
        public static final String COLUMN_NAME_ALARM_START_TIME_EPOCH = "alarm_start_time_epoch";
        public static final String COLUMN_NAME_ALARM_TITLE = "alarm_title";
        public static final String COLUMN_NAME_ALARM_DESC = "alarm_desc";
        public static final String COLUMN_NAME_MONDAY = "monday";
        public static final String COLUMN_NAME_TUESDAY = "tuesday";
        public static final String COLUMN_NAME_WEDNESDAY = "wednesday";
        public static final String COLUMN_NAME_THURSDAY = "thursday";
        public static final String COLUMN_NAME_FRIDAY = "friday";
        public static final String COLUMN_NAME_SATURDAY = "saturday";


    }

    public static abstract class MyNotifications implements BaseColumns {
        public static final String TABLE_NAME = "my_notifications";
        public static final String COLUMN_NAME_PRIMARY_KEY_ID = "_id";
        /**
         * Notification rows store their time as an epoch value in this column, alongside a status
         * column.
         */
        public static final String COLUMN_NAME_EPOCH = "epoch";
        public static final String COLUMN_NAME_NOTIFICATION_TITLE = "notification_title";
        public static final String COLUMN_NAME_NOTIFICATION_DESC = "notification_desc";
        public static final String COLUMN_NAME_STATUS = "status";


    }

}

/*
 * Holds the database name, the schema version and the SQL for the single event-queue table that
 * StatDbHelper creates and drops.
 */
package co.mellevel.lib.stat;

class StatDbMeta {

    static final String DB_NAME = "QYMini20170624-db.db";
    /**
     * StatDbHelper.onUpgrade compares old versions against 4, the value set here.
     */
    static final int DB_VERSION = 4;

    static class TableStatCache {
        static final String TABLE_NAME = "STAT";

        static final String COLUMN_ID = "_id";
        static final String COLUMN_EVENT_ID = "event_id";
        static final String COLUMN_EVENT_VALUE = "event_value";

        /**
         * An INTEGER PRIMARY KEY column aliases SQLite's rowid, so each insert gets the current
         * largest id plus one. Ordering by _id then follows insertion order.
         */
        static final String CREATE_TABLE = "CREATE TABLE '" + TABLE_NAME + "' ("
                + "'" + COLUMN_ID + "' INTEGER PRIMARY KEY ,"
                + "'" + COLUMN_EVENT_ID + "' TEXT ,"
                + "'" + COLUMN_EVENT_VALUE + "' TEXT "
                + ");";

        static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}

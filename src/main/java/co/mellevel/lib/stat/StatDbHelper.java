/*
 * Opens the SQLite database that holds queued analytics events, stored in the app's cache
 * directory. A single instance is kept statically for StatDbUtils to use. Schemas older than
 * version 4 are dropped and recreated.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

class StatDbHelper extends SQLiteOpenHelper {

    private static StatDbHelper sInstance;
    private static boolean DEBUG = false;

    /**
     * Each call replaces the instance. getInstance returns null until this has run, and
     * StatAgent.init is what calls it.
     */
    static synchronized StatDbHelper initInstance(Context context) {
        sInstance = new StatDbHelper(context);
        return sInstance;
    }

    public static StatDbHelper getInstance() {
        return sInstance;
    }

    public static void enableDebug(boolean debug) {
        DEBUG = debug;
    }

    private StatDbHelper(Context context) {
        // Passing a full path puts the file in the cache directory, so the system may delete the
        // queued events when it clears cache.
        super(context, context.getCacheDir() + File.separator + StatDbMeta.DB_NAME, null, StatDbMeta.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StatDbMeta.TableStatCache.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from version 4 or later fall through and change nothing, so raising DB_VERSION
        // needs a new branch here.
        if (oldVersion < 4) {
            // older schemas are dropped and recreated
            db.execSQL(StatDbMeta.TableStatCache.DROP_TABLE);
            onCreate(db);
            return;
        }
    }

}

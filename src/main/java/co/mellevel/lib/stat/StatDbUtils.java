/*
 * Inserts, reads and deletes queued events in the STAT table through the shared StatDbHelper
 * instance. The methods synchronize on the class, so the executor's writes and replays never touch
 * the table at the same moment. StatAgent inserts debounced batches, then later reads every row,
 * reports each one and deletes it by id.
 */
package co.mellevel.lib.stat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class StatDbUtils {

    private static ContentValues getStatContentValues(final String eventId, final String eventValue) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(StatDbMeta.TableStatCache.COLUMN_EVENT_ID, eventId);
        contentValues.put(StatDbMeta.TableStatCache.COLUMN_EVENT_VALUE, eventValue);
        return contentValues;
    }

    /**
     * Returns the new row id, or -1 if SQLite's insert fails.
     */
    static synchronized long insertStatItem(String eventId, String eventValue) {
        SQLiteDatabase database = StatDbHelper.getInstance().getWritableDatabase();
        return database.insert(StatDbMeta.TableStatCache.TABLE_NAME, null, getStatContentValues(eventId, eventValue));
    }

    /**
     * Deletes by id alone, so only items loaded by getStatItemList match a row. An item built in
     * memory keeps id -1, which matches nothing.
     */
    static synchronized void deleteStatItem(StatItem statItem) {
        SQLiteDatabase database = StatDbHelper.getInstance().getWritableDatabase();
        database.delete(StatDbMeta.TableStatCache.TABLE_NAME,
                StatDbMeta.TableStatCache.COLUMN_ID + "=?",
                new String[]{String.valueOf(statItem.id)});
    }

    /**
     * Returns every queued row, oldest first. If reading fails partway, the rows read so far are
     * returned and the cursor is still closed.
     */
    static synchronized List<StatItem> getStatItemList() {
        SQLiteDatabase database = StatDbHelper.getInstance().getReadableDatabase();

        List<StatItem> statItemList = new ArrayList<>();
        // Ordering by _id ascending makes replay follow insertion order, which StatAgent depends
        // on when it stops at the first unsent row.
        Cursor cursor = database.query(StatDbMeta.TableStatCache.TABLE_NAME, null, null, null, null, null, StatDbMeta.TableStatCache.COLUMN_ID + " ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        StatItem statItem = new StatItem();
                        statItem.id = cursor.getInt(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_ID));
                        statItem.eventId = cursor.getString(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_EVENT_ID));
                        statItem.eventValue = cursor.getString(cursor.getColumnIndex(StatDbMeta.TableStatCache.COLUMN_EVENT_VALUE));

                        statItemList.add(statItem);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return statItemList;
    }
}

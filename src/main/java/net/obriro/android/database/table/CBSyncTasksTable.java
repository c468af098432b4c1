/*
 * Stores sync tasks as rows holding a dataset name and a sync count, and converts between
 * CBCognitoSyncTask objects and those rows. getContentValues builds a row without an id, so
 * inserts get one from SQLite, and getFromCursor rebuilds tasks including that id.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.cognito.CBCognitoSyncTask;

public class CBSyncTasksTable implements CBTable {

    public static final String NAME = "SYNC_TASKS";

    public static final String COLUMN_DATASET_NAME = "DATASET_NAME";
    public static final String COLUMN_SYNC_COUNT = "SYNC_COUNT";

    public static final String[] COLUMNS = new String[]{
        COLUMN_ID,
        COLUMN_DATASET_NAME,
        COLUMN_SYNC_COUNT
    };

    /**
     * DATASET_NAME is required, and SYNC_COUNT is 0 when an insert leaves it out.
     */
    private static final String SQL_CREATE
            = "CREATE TABLE IF NOT EXISTS SYNC_TASKS ( "
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " DATASET_NAME TEXT NOT NULL, "
            + " SYNC_COUNT INTEGER DEFAULT 0 "
            + ") ";

    private static final String SQL_DROP
            = String.format("DROP TABLE IF EXISTS %1$s", NAME);

    public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    public static final void drop(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    /**
     * Reuses the caller's ContentValues when given, otherwise creates one. Leaving _id out lets
     * SQLite assign it on insert.
     */
    public static final ContentValues getContentValues(CBCognitoSyncTask task, ContentValues values) {

        if (values == null) {
            values = new ContentValues();
        }

        values.put(COLUMN_DATASET_NAME, task.getDatasetName());
        values.put(COLUMN_SYNC_COUNT, task.getSyncCount());

        return values;
    }

    /**
     * Returns the given collection unchanged, possibly null, for a null or empty cursor. Otherwise
     * it appends one task per remaining row, creating an ArrayList if no collection was given.
     */
    public static final Collection<CBCognitoSyncTask> getFromCursor(Cursor c,
            Collection<CBCognitoSyncTask> tasks) {

        int count = (c != null ? c.getCount() : 0);

        if (count == 0) {
            return tasks;
        }

        if (tasks == null) {
            tasks = new ArrayList<CBCognitoSyncTask>();
        }

        CBCognitoSyncTask task;

        int columnIndexId = c.getColumnIndex(COLUMN_ID);
        int columnIndexDatasetName = c.getColumnIndex(COLUMN_DATASET_NAME);
        int columnIndexSyncCount = c.getColumnIndex(COLUMN_SYNC_COUNT);

        while (c.moveToNext()) {
            task = new CBCognitoSyncTask();

            task.setId(c.getLong(columnIndexId));
            task.setDatasetName(c.getString(columnIndexDatasetName));
            task.setSyncCount(c.getInt(columnIndexSyncCount));

            tasks.add(task);
        }

        return tasks;
    }

}

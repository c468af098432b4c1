/*
 * Persists scheduled work entries, each holding a target id, a timestamp, the executor class and
 * an opaque data string. The executor class is stored by its name and loaded again with
 * Class.forName when read. As a result, a stored row whose class can no longer be loaded makes
 * both read methods throw ClassNotFoundException. clear empties the table but keeps its schema,
 * unlike drop.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.worker.CBScheduledWork;

public final class CBScheduledWorkTable implements CBTable {

    public static final String NAME = "SCHEDULED_WORK";

    public static final String COLUMN_TARGET_ID = "TARGET_ID";
    public static final String COLUMN_WORK_EXECUTOR_CLASS_NAME = "WORK_EXECUTOR_CLASS_NAME";
    public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
    public static final String COLUMN_DATA = "DATA";

    /**
     * Projection for queries; both read methods find columns by name, so this order is not relied
     * on.
     */
    public static final String[] COLUMNS = new String[]{
        COLUMN_ID,
        COLUMN_TARGET_ID,
        COLUMN_TIMESTAMP,
        COLUMN_WORK_EXECUTOR_CLASS_NAME,
        COLUMN_DATA
    };

    /**
     * TIMESTAMP and WORK_EXECUTOR_CLASS_NAME are required, while TARGET_ID and DATA may be null.
     */
    private static final String SQL_CREATE
            = "CREATE TABLE IF NOT EXISTS SCHEDULED_WORK ( "
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " TARGET_ID TEXT, "
            + " TIMESTAMP INTEGER NOT NULL, "
            + " WORK_EXECUTOR_CLASS_NAME TEXT NOT NULL, "
            + " DATA TEXT "
            + ") ";

    private static final String SQL_DROP
            = String.format("DROP TABLE IF EXISTS %1$s", NAME);

    /**
     * Has no WHERE clause, so every row is removed. SQLite's AUTOINCREMENT counter is not reset by
     * a DELETE.
     */
    private static final String SQL_CLEAR
            = String.format("DELETE FROM %1$s", NAME);

    public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    public static final void drop(SQLiteDatabase db) {
        db.execSQL(SQL_DROP);
    }

    public static final void clear(SQLiteDatabase db) {
        db.execSQL(SQL_CLEAR);
    }

    /**
     * Puts _id only when the work already has an id other than INVALID_ID. A new entry therefore
     * gets its id from SQLite, while an existing one carries its own id into the row. The executor
     * class must be set, because its name is read without a null check.
     */
    public static final ContentValues getContentValues(CBScheduledWork work, ContentValues values) {

        if (values == null) {
            values = new ContentValues();
        }

        if (work.getId() != CBScheduledWork.INVALID_ID) {
            values.put(COLUMN_ID, work.getId());
        }
        values.put(COLUMN_TARGET_ID, work.getTargetId());
        values.put(COLUMN_TIMESTAMP, work.getTimestamp());
        // getName gives the binary name, for example a nested class comes out as "a.B$C", which is
        // the form Class.forName accepts when the row is read back.
        values.put(COLUMN_WORK_EXECUTOR_CLASS_NAME, work.getWorkExecutorClass().getName());
        values.put(COLUMN_DATA, work.getData());

        return values;
    }

    /**
     * Reads only the row at the cursor's current position, so the caller must already have moved
     * the cursor onto a row. Column indexes are looked up again on every call.
     */
    public static final CBScheduledWork getFromCursor(Cursor c) throws ClassNotFoundException {

        CBScheduledWork scheduledWork = new CBScheduledWork();
        int index;

        index = c.getColumnIndex(COLUMN_ID);
        scheduledWork.setId(c.getLong(index));
        index = c.getColumnIndex(COLUMN_TARGET_ID);
        scheduledWork.setTargetId(c.getString(index));
        index = c.getColumnIndex(COLUMN_TIMESTAMP);
        scheduledWork.setTimestamp(c.getLong(index));
        index = c.getColumnIndex(COLUMN_WORK_EXECUTOR_CLASS_NAME);
        // Loads the class by the stored name, and throws ClassNotFoundException if it cannot be
        // found. The raw Class cast skips any generic type check.
        scheduledWork.setWorkExecutorClass((Class) Class.forName(c.getString(index)));
        index = c.getColumnIndex(COLUMN_DATA);
        scheduledWork.setData(c.getString(index));

        return scheduledWork;
    }

    /**
     * Has the same null and empty handling as the other tables' readers: it returns the given
     * collection unchanged when there are no rows. If a class fails to load partway through, the
     * exception ends the read, and entries already added stay in a caller-supplied collection.
     */
    public static final Collection<CBScheduledWork> getFromCursor(Cursor c, Collection<CBScheduledWork> scheduledWork)
            throws ClassNotFoundException {

        int count = (c != null ? c.getCount() : 0);

        if (count == 0) {
            return scheduledWork;
        }

        if (scheduledWork == null) {
            scheduledWork = new ArrayList<CBScheduledWork>();
        }

        CBScheduledWork work;

        int columnIndexId = c.getColumnIndex(COLUMN_ID);
        int columnIndexTargetId = c.getColumnIndex(COLUMN_TARGET_ID);
        int columnIndexTimestamp = c.getColumnIndex(COLUMN_TIMESTAMP);
        int columnIndexWorkExecutorClass = c.getColumnIndex(COLUMN_WORK_EXECUTOR_CLASS_NAME);
        int columnIndexData = c.getColumnIndex(COLUMN_DATA);

        while (c.moveToNext()) {

            work = new CBScheduledWork();
            work.setId(c.getLong(columnIndexId));
            work.setTargetId(c.getString(columnIndexTargetId));
            work.setTimestamp(c.getLong(columnIndexTimestamp));
            work.setWorkExecutorClass((Class) Class.forName(c.getString(columnIndexWorkExecutorClass)));
            work.setData(c.getString(columnIndexData));

            scheduledWork.add(work);
        }

        return scheduledWork;
    }

}

/*
 * Maps redemption objects to and from rows of the REDEMPTIONS SQLite table. The full object is
 * stored as JSON text in DATA, and the user id and deliverable flag are also kept in their own
 * columns. create and drop run fixed SQL. getContentValues builds a row for insert or update, and
 * getFromCursor rebuilds objects from a query result, with the column values overriding what the
 * JSON says.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.api.model.CBRedemption;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBRedemptionsTable implements CBTable {

    public static final String NAME = "REDEMPTIONS";

    public static final String COLUMN_USER_ID = "USER_ID";
    public static final String COLUMN_DELIVERABLE = "DELIVERABLE";
    public static final String COLUMN_DATA = "DATA";

    /**
     * Projection for queries on this table; getFromCursor looks columns up by name, so the order
     * here is not relied on.
     */
    public static final String[] COLUMNS = new String[]{
        COLUMN_ID,
        COLUMN_USER_ID,
        COLUMN_DELIVERABLE,
        COLUMN_DATA
    };

    /**
     * The table name is written literally here rather than taken from NAME, so renaming the table
     * means changing both places; USER_ID is required, DELIVERABLE defaults to 0 and DATA may be
     * null.
     */
    private static final String SQL_CREATE
            = "CREATE TABLE IF NOT EXISTS REDEMPTIONS ( "
            + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + " USER_ID TEXT NOT NULL, "
            + " DELIVERABLE INTEGER DEFAULT 0, "
            + " DATA TEXT "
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
     * Fills the caller's ContentValues when one is given, so one instance can be reused across
     * rows, and otherwise creates one. No _id is put, so an insert gets its id from SQLite.
     */
    public static final ContentValues getContentValues(CBRedemption redemption, ContentValues values) {

        if (values == null) {
            values = new ContentValues();
        }

        values.put(COLUMN_USER_ID, redemption.getUserId());
        // The boolean is stored as an integer, for example deliverable true becomes 1 and false
        // becomes 0.
        values.put(COLUMN_DELIVERABLE, (byte) (redemption.isDeliverable() ? 1 : 0));
        values.put(COLUMN_DATA, redemption.toJSONObject().toString());

        return values;
    }

    /**
     * Returns the given collection untouched, which may be null, when the cursor is null or has no
     * rows. Otherwise it appends to that collection, creating an ArrayList if none was given,
     * reading from the cursor's current position onward.
     */
    public static final Collection<CBRedemption> getFromCursor(Cursor c, Collection<CBRedemption> redemptions) {

        int count = (c != null ? c.getCount() : 0);

        if (count == 0) {
            return redemptions;
        }

        if (redemptions == null) {
            redemptions = new ArrayList<CBRedemption>();
        }

        CBRedemption redemption;

        int columnIndexId = c.getColumnIndex(COLUMN_ID);
        int columnIndexUserId = c.getColumnIndex(COLUMN_USER_ID);
        int columnIndexDeliverable = c.getColumnIndex(COLUMN_DELIVERABLE);
        int columnIndexData = c.getColumnIndex(COLUMN_DATA);

        String data;
        JSONObject jsonRedemption;

        while (c.moveToNext()) {
            try {

                data = c.getString(columnIndexData);
                jsonRedemption = new JSONObject(data);

                redemption = new CBRedemption(jsonRedemption);
                redemption.setId(c.getLong(columnIndexId));
                redemption.setUserId(c.getString(columnIndexUserId));
                // Any nonzero stored value reads back as true, and this column value replaces
                // whatever deliverable flag the JSON held.
                redemption.setDeliverable(c.getInt(columnIndexDeliverable) == 0 ? false : true);

                redemptions.add(redemption);

            }
            catch (JSONException e) {
                // A row whose DATA is not valid JSON is logged and skipped, and the remaining rows
                // are still read.
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
        }

        return redemptions;
    }

}

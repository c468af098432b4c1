package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.api.model.CBCouponConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each coupon config as one row: the coupon id as the text key and the config serialized as
 * JSON text.
 */
public final class CBCouponConfigsTable implements CBTable {
	
	public static final String NAME = "COUPON_CONFIGS";
	
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_DATA
	};
	
	/**
	 * The id is the primary key, so the table holds at most one row per coupon id.
	 */
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " TEXT PRIMARY KEY NOT NULL, "
			+ COLUMN_DATA + " TEXT NOT NULL "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	/**
	 * Removes every row but keeps the table, unlike drop.
	 */
	private static final String SQL_CLEAR = String.format("DELETE FROM %1$s", NAME);
	
	/**
	 * Creates the table in the database
	 * @param database The database to create the table
	 */
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
	}
	
	/**
	 * Drops the table in the database
	 * @param database The database to drop the table
	 */
	public static final void drop(SQLiteDatabase database) {
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * Clears the table in the database
	 * @param database The database to clear the table
	 */
	public static final void clear(SQLiteDatabase database) {
		database.execSQL(SQL_CLEAR);
	}
	
	/**
	 * Puts the id and the JSON of the config. A passed-in ContentValues is reused and keeps any
	 * other keys it already holds.
	 */
	public static final ContentValues getContentValues(CBCouponConfig couponConfig, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		values.put(BaseColumns._ID, couponConfig.getCouponId());
		values.put(COLUMN_DATA, couponConfig.toJSONObject().toString());
		return values;
	}
	
	/**
	 * Returns the CBCouponConfig at the current row of the specified Cursor
	 * @param cursor The cursor to read from
	 * @return A CBCouponConfig. May be null if the data could not be retrieved.
	 */
	public static final CBCouponConfig getFromCursor(Cursor cursor) {
		CBCouponConfig couponConfig = null;
		JSONObject data;
		try {
			// Reads only the current row and does not move the cursor. A null DATA value or
			// unparsable JSON gives null.
			final String rawData = cursor.getString(cursor.getColumnIndex(CBCouponConfigsTable.COLUMN_DATA));
			if (rawData != null) {
				data = new JSONObject(rawData);
			} else {
				data = null;
			}
			if (data != null) {
				couponConfig = new CBCouponConfig(data);
				// The id comes from the key column, not from the parsed JSON.
				couponConfig.setCouponId(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			}
		} catch (JSONException e) {
			Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
		}
		return couponConfig; 
	}
	
	/**
	 * Reads all the CBCouponConfig stored in the cursor and returns them in 
	 * the specified collection
	 * @param cursor A Cursor
	 * @param couponConfigs The collection to store the CBCouponConfig. 
	 * @return The collection. May be a different object than the one passed through parameter
	 */
	public static final Collection<CBCouponConfig> getFromCursor(Cursor cursor, Collection<CBCouponConfig> couponConfigs) {
		// A null or empty cursor returns the passed collection unchanged, possibly null. A list is
		// only created when there are rows.
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return couponConfigs;
		} else if (couponConfigs == null) {
			couponConfigs = new ArrayList<CBCouponConfig>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int dataColumnIndex = cursor.getColumnIndex(CBCouponConfigsTable.COLUMN_DATA);
		// Iteration starts from the cursor's current position.
		while (cursor.moveToNext()) {
			CBCouponConfig couponConfig;
			JSONObject data;
			try {
				final String rawData = cursor.getString(dataColumnIndex);
				if (rawData != null) {
					data = new JSONObject(rawData);
				} else {
					data = null;
				}
				if (data != null) {
					couponConfig = new CBCouponConfig(data);
					couponConfig.setCouponId(cursor.getString(idColumnIndex));
					couponConfigs.add(couponConfig);
				}
			} catch (JSONException e) {
				// Bad JSON is logged and that row is skipped, while later rows are still read.
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
		}
		return couponConfigs;
	}
}

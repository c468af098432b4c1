package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.debug.data.CBDebugApiRequestData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug records of API requests, one row each: an autoincrement id, an integer timestamp and the
 * record as JSON text.
 */
public final class CBDebugApiRequestDataTable implements CBTable {
	
	public static final String NAME = "API_REQUEST_DEBUG_DATA";
	
	public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
	
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_TIMESTAMP,
		COLUMN_DATA
	};
	
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
			+ COLUMN_DATA + " TEXT "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
	}
	
	public static final void drop(SQLiteDatabase database) {
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * A JSONException from serializing the data is passed on to the caller, and nothing is put in
	 * that case.
	 */
	public static final ContentValues getContentValues(CBDebugApiRequestData data, ContentValues values) throws JSONException {
		if (values == null) {
			values = new ContentValues();
		}
		// The timestamp is stored in an INTEGER column that must not be null.
		values.put(COLUMN_TIMESTAMP, Long.valueOf(data.getTimestamp()));
		values.put(COLUMN_DATA, data.toJSONObject().toString());
		return values;
	}
	
	/**
	 * Returns the CBDebugApiRequestData at the current row of the specified Cursor
	 * @param cursor The cursor to read from
	 * @return A CBDebugApiRequestData. May be null if the data could not be retrieved.
	 */
	public static final CBDebugApiRequestData getFromCursor(Cursor cursor) {
		CBDebugApiRequestData debugData = null;
		JSONObject data;
		try {
			// Only DATA and _ID are read. The TIMESTAMP column is not set back on the object here.
			final String rawData = cursor.getString(cursor.getColumnIndex(CBDebugApiRequestDataTable.COLUMN_DATA));
			data = new JSONObject(rawData);
			debugData = new CBDebugApiRequestData(data);
			// The id is read from the current row and the cursor is not moved.
			debugData.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
		} catch (JSONException e) {
			Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
		}
		return debugData; 
	}
	
	/**
	 * Reads all the CBDebugApiRequestData stored in the cursor and returns them in 
	 * the specified collection
	 * @param cursor A Cursor
	 * @param debugDatas The collection to store the CBDebugApiRequestData. 
	 * @return The collection. May be a different object than the one passed through parameter
	 */
	public static final Collection<CBDebugApiRequestData> getFromCursor(Cursor cursor, Collection<CBDebugApiRequestData> debugDatas) {
		// A null or empty cursor returns the passed collection unchanged, possibly null.
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return debugDatas;
		} else if (debugDatas == null) {
			debugDatas = new ArrayList<CBDebugApiRequestData>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int dataColumnIndex = cursor.getColumnIndex(CBDebugApiRequestDataTable.COLUMN_DATA);
		// Reads from the cursor's current position. The column indices are looked up once before
		// the loop.
		while (cursor.moveToNext()) {
			CBDebugApiRequestData debugData;
			JSONObject data;
			try {
				final String rawData = cursor.getString(dataColumnIndex);
				data = new JSONObject(rawData);
				debugData = new CBDebugApiRequestData(data);
				debugData.setId(cursor.getInt(idColumnIndex));
				debugDatas.add(debugData);
			} catch (JSONException e) {
				// A row that fails to parse is logged and left out of the collection, and reading
				// continues.
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
		}
		return debugDatas;
	}
}

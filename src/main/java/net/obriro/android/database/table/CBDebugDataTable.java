package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.debug.data.CBDebugData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug records stored as JSON text under an autoincrement id. DATA may be null in the schema.
 */
public final class CBDebugDataTable implements CBTable {
	
	public static final String NAME = "DEBUG_DATA";
	
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_DATA
	};
	
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_DATA + " TEXT "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	/**
	 * Creates the debug data table
	 * @param database
	 */
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
	}
	
	/**
	 * Drops the debug data table
	 * @param database
	 */
	public static final void drop(SQLiteDatabase database) {
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * Returns the ContentValues to fill with the specified CBDebugData
	 * @param debugData The object that holds the debug data to save
	 * @param values The ContentValues to fill. If null, will create a new one
	 * @return A ContentValues filled with the specified CBDebugData
	 */
	public static final ContentValues getContentValues(CBDebugData debugData, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// Only DATA is put, so each insert gets a fresh autoincrement id.
		values.put(CBDebugDataTable.COLUMN_DATA, debugData.toJSONObject().toString());
		return values;
	}
	
	/**
	 * Returns the CBDebugData at the current row of the specified Cursor
	 * @param cursor The cursor to read from
	 * @return A CBDebugData. May be null if the data could not be retrieved.
	 */
	public static final CBDebugData getFromCursor(Cursor cursor) {
		CBDebugData debugData = null;
		JSONObject data;
		try {
			// Reads only the current row and never moves the cursor. The result is null when the
			// JSON cannot be parsed.
			final String rawData = cursor.getString(cursor.getColumnIndex(CBDebugDataTable.COLUMN_DATA));
			data = new JSONObject(rawData);
			debugData = new CBDebugData(data);
			debugData.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
		} catch (JSONException e) {
			Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
		}
		return debugData; 
	}
	
	/**
	 * Reads all the CBDebugData stored in the cursor and returns them in 
	 * the specified collection
	 * @param cursor A Cursor
	 * @param debugDatas The collection to store the CBDebugData. 
	 * @return The collection. May be a different object than the one passed through parameter
	 */
	public static final Collection<CBDebugData> getFromCursor(Cursor cursor, Collection<CBDebugData> debugDatas) {
		// A null or empty cursor returns the passed collection as is, which may be null. A list is
		// only created when there are rows.
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return debugDatas;
		} else if (debugDatas == null) {
			debugDatas = new ArrayList<CBDebugData>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int dataColumnIndex = cursor.getColumnIndex(CBDebugDataTable.COLUMN_DATA);
		// moveToNext starts from the current position, so rows already passed are not read.
		while (cursor.moveToNext()) {
			CBDebugData debugData;
			JSONObject data;
			try {
				final String rawData = cursor.getString(dataColumnIndex);
				data = new JSONObject(rawData);
				debugData = new CBDebugData(data);
				debugData.setId(cursor.getInt(idColumnIndex));
				debugDatas.add(debugData);
			} catch (JSONException e) {
				// Unparsable rows are logged and skipped, and the loop goes on to the next row.
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
		}
		return debugDatas;
	}
}

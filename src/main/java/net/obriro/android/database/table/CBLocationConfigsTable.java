/*
 * Persists location configuration objects as serialized JSON text in a two-column table keyed by a
 * text _id. getContentValues writes the config's JSON into DATA, and getFromCursor parses DATA
 * from the cursor's current row back into a CBLocationConfig.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import net.obriro.android.CBApplication;
import net.obriro.android.api.model.CBLocationConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database table that contains data as JSON.
 *
 */
public final class CBLocationConfigsTable implements CBTable {

	public static final String NAME = "LOCATION_CONFIGS";
	
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = {
		"_id",
		COLUMN_DATA
	};
	
	/**
	 * _id is TEXT and NOT NULL, and getContentValues does not set it, so the caller has to add _id
	 * to the same ContentValues before inserting.
	 */
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +
		NAME +
		" ( _id TEXT PRIMARY KEY NOT NULL, " +
		COLUMN_DATA +
		" TEXT NOT NULL ) ";
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	private static final String SQL_CLEAR = String.format("DELETE FROM %1$s", NAME);
	
	public static final void create(final SQLiteDatabase database) {
		
		database.execSQL(SQL_CREATE);
	}
	
	public static final void drop(final SQLiteDatabase database) {
		
		database.execSQL(SQL_DROP);
	}
	
	public static final void clear(final SQLiteDatabase database) {
		
		database.execSQL(SQL_CLEAR);
	}
	
	public static final ContentValues getContentValues(final CBLocationConfig locationConfig,
														final ContentValues values) {
		
		ContentValues cv = values;
		
		if (cv == null) {
			
			cv = new ContentValues();
		}
		
		cv.put(COLUMN_DATA, locationConfig.toJSONObject().toString());
		
		return cv;
	}
	
	/**
	 * Reads only the row the cursor currently points at and does not move it, so the caller must
	 * position the cursor first. A DATA string that is not valid JSON is logged and yields null
	 * instead of an exception.
	 */
	public static final CBLocationConfig getFromCursor(Cursor cursor) {
		
		CBLocationConfig config = null;
		
		try {
			
			final int dataColumnIndex = cursor.getColumnIndex(COLUMN_DATA);
			
			String jsonString = cursor.getString(dataColumnIndex);
			
			JSONObject jsonObject = new JSONObject(jsonString);
			
			config = new CBLocationConfig(jsonObject);
		}
		catch (JSONException e) {
			
			Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
		}
		
		return config;
	}
}

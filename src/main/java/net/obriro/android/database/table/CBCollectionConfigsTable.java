package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.api.model.CBCollectionConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each collection config as one row: the collection id as the text key and the whole config
 * serialized as JSON text.
 */
public final class CBCollectionConfigsTable implements CBTable {
	
	public static final String NAME = "COLLECTION_CONFIGS";
	
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_DATA
	};
	
	/**
	 * The id is the primary key, so the table holds at most one row per collection id. IF NOT
	 * EXISTS lets create run again on a database that already has the table.
	 */
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " TEXT PRIMARY KEY NOT NULL, "
			+ COLUMN_DATA + " TEXT NOT NULL "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	/**
	 * Removes every row but keeps the table and its schema, unlike drop.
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
	 * Puts the id and the JSON of the config. A passed-in ContentValues is reused, and any other
	 * keys it already holds stay in it.
	 */
	public static final ContentValues getContentValues(CBCollectionConfig collectionConfig, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		values.put(BaseColumns._ID, collectionConfig.getCollectionId());
		values.put(COLUMN_DATA, collectionConfig.toJSONObject().toString());
		return values;
	}
	
	/**
	 * Returns the CBCollectionConfig at the current row of the specified Cursor
	 * @param cursor The cursor to read from
	 * @return A CBCollectionConfig. May be null if the data could not be retrieved.
	 */
	public static final CBCollectionConfig getFromCursor(Cursor cursor) {
		CBCollectionConfig collectionConfig = null;
		JSONObject data;
		try {
			// Reads only the current row and never moves the cursor, so the caller must position
			// it first. The cursor must contain the DATA and _ID columns.
			final String rawData = cursor.getString(cursor.getColumnIndex(CBCollectionConfigsTable.COLUMN_DATA));
			if (rawData != null) {
				data = new JSONObject(rawData);
			} else {
				data = null;
			}
			if (data != null) {
				collectionConfig = new CBCollectionConfig(data);
				// The id is taken from the key column, not from the parsed JSON.
				collectionConfig.setCollectionId(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			}
		} catch (JSONException e) {
			Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
		}
		return collectionConfig; 
	}
	
	/**
	 * Reads all the CBCollectionConfig stored in the cursor and returns them in 
	 * the specified collection
	 * @param cursor A Cursor
	 * @param collectionConfigs The collection to store the CBCollectionConfig. 
	 * @return The collection. May be a different object than the one passed through parameter
	 */
	public static final Collection<CBCollectionConfig> getFromCursor(Cursor cursor, Collection<CBCollectionConfig> collectionConfigs) {
		// A null or empty cursor returns the passed collection as is, which may be null. A new
		// list is only created when there are rows to read.
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return collectionConfigs;
		} else if (collectionConfigs == null) {
			collectionConfigs = new ArrayList<CBCollectionConfig>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int dataColumnIndex = cursor.getColumnIndex(CBCollectionConfigsTable.COLUMN_DATA);
		// moveToNext starts from the cursor's current position, so rows the cursor has already
		// passed are not read.
		while (cursor.moveToNext()) {
			CBCollectionConfig collectionConfig;
			JSONObject data;
			try {
				final String rawData = cursor.getString(dataColumnIndex);
				if (rawData != null) {
					data = new JSONObject(rawData);
				} else {
					data = null;
				}
				if (data != null) {
					collectionConfig = new CBCollectionConfig(data);
					collectionConfig.setCollectionId(cursor.getString(idColumnIndex));
					collectionConfigs.add(collectionConfig);
				}
			} catch (JSONException e) {
				// A row with unparsable JSON is logged and skipped, and the remaining rows are
				// still read. Rows with null data are skipped silently.
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
		}
		return collectionConfigs;
	}
}

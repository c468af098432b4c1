/*
 * Stores CBEvent objects in the EVENTS table as a JSON text column next to the user id, and
 * rebuilds them from the JSON and row id. A row whose JSON cannot be parsed is logged and left
 * out, and the remaining rows are still read.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.log.event.CBEvent;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBEventsTable implements CBTable {
	
	public static final String NAME = "EVENTS";
	
	public static final String COLUMN_USER_ID = "USER_ID";
	public static final String COLUMN_DATA = "DATA";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_USER_ID,
		COLUMN_DATA
	};
	
	/**
	 * USER_ID is NOT NULL, so an event without a user id cannot be inserted; DATA may be null.
	 */
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_USER_ID + " TEXT NOT NULL, "
			+ COLUMN_DATA + " TEXT "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
	}
	
	public static final void drop(SQLiteDatabase database) {
		database.execSQL(SQL_DROP);
	}
	
	public static final ContentValues getContentValues(CBEvent event, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// The user id is kept as its own column beside the JSON.
		values.put(COLUMN_USER_ID, event.getUserId());
		values.put(COLUMN_DATA, event.toJSONObject().toString());
		return values;
	}
	
	/**
	 * Reading ignores the USER_ID column, so the event gets only what its JSON holds plus the row
	 * id.
	 */
	public static final Collection<CBEvent> getFromCursor(Cursor cursor, Collection<CBEvent> events) {
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return events;
		} else if (events == null) {
			events = new ArrayList<CBEvent>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int dataColumnIndex = cursor.getColumnIndex(COLUMN_DATA);
		while (cursor.moveToNext()) {
			CBEvent event;
			JSONObject data;
			try {
				final String rawData = cursor.getString(dataColumnIndex);
				data = new JSONObject(rawData);
				event = new CBEvent(data);
				event.setId(cursor.getInt(idColumnIndex));
				events.add(event);
			} catch (JSONException e) {
				Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
			}
		}
		return events;
	}
}

/*
 * Records location reminders, each pairing a user id and a location id with a timestamp, in the
 * LOCATION_REMINDERS table. getContentValues builds an insert row without _id, letting SQLite
 * assign it, and getFromCursor reads rows back into CBLocationReminder objects, including that
 * generated id.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.location.model.CBLocationReminder;

public class CBLocationRemindersTable implements CBTable {
	
	public static final String NAME = "LOCATION_REMINDERS";
	
	public static final String COLUMN_USER_ID = "USER_ID";
	public static final String COLUMN_LOCATION_ID = "LOCATION_ID";
	public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
	
	public static final String[] COLUMNS = {
		"_id",
		COLUMN_USER_ID,
		COLUMN_LOCATION_ID,
		COLUMN_TIMESTAMP
	};
	
	/**
	 * AUTOINCREMENT gives each inserted reminder a fresh integer _id; the same user and location
	 * can appear in many rows.
	 */
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +
	    NAME +
	    " ( " +
	    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    COLUMN_USER_ID +
	    " TEXT NOT NULL, " +
	    COLUMN_LOCATION_ID +
	    " TEXT NOT NULL, " +
	    COLUMN_TIMESTAMP +
	    " INTEGER NOT NULL ) ";
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	public static final void create(SQLiteDatabase database) {
		
		database.execSQL(SQL_CREATE);
	}
	
	public static final void drop(SQLiteDatabase database) {
		
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * Reuses the passed ContentValues or creates one; _id is left out so the database generates
	 * it.
	 */
	public static final ContentValues getContentValues(CBLocationReminder locationReminder, 
														final ContentValues values) {
		
		ContentValues cv = values;
		
		if (cv == null) {
			
			cv = new ContentValues();
		}
		
		cv.put(COLUMN_USER_ID, locationReminder.getUserId());
		cv.put(COLUMN_LOCATION_ID, locationReminder.getLocationId());
		// TIMESTAMP is an INTEGER column and is read back with getLong, so the full long value
		// round-trips.
		cv.put(COLUMN_TIMESTAMP, locationReminder.getTimestamp());
		
		return cv;
	}
	
	/**
	 * Returns the given collection untouched, even if null, for a null or empty cursor; otherwise
	 * appends one reminder per remaining row, creating an ArrayList when none was passed.
	 */
	public static final Collection<CBLocationReminder> getFromCursor(Cursor cursor, 
																final Collection<CBLocationReminder> collection) {
		
		Collection<CBLocationReminder> locationReminders = collection;
		
		final int count = cursor != null ? cursor.getCount() : 0;
		
		if (count == 0) {
			
			return locationReminders;
		}
		
		if (locationReminders == null) {
		
			locationReminders = new ArrayList<CBLocationReminder>();
		}
		
		final int idColumnIndex = cursor.getColumnIndex("_id");
		final int userIdColumnIndex = cursor.getColumnIndex(COLUMN_USER_ID);
		final int locationIdColumnIndex = cursor.getColumnIndex(COLUMN_LOCATION_ID);
		final int timestampColumnIndex = cursor.getColumnIndex(COLUMN_TIMESTAMP);
		
		while(cursor.moveToNext()) {
			
			CBLocationReminder locationReminder = new CBLocationReminder();
			
			// The autoincrement _id is read with getInt.
			locationReminder.setId(cursor.getInt(idColumnIndex));
			locationReminder.setUserId(cursor.getString(userIdColumnIndex));
			locationReminder.setLocationId(cursor.getString(locationIdColumnIndex));
			locationReminder.setTimestamp(cursor.getLong(timestampColumnIndex));
			
			locationReminders.add(locationReminder);
		}
		
		return locationReminders;
	}
}

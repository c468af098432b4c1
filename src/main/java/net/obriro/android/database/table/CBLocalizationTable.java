/*
 * Stores localized key/value strings in the LOCALIZATION table and converts between
 * LocalizedString objects and its rows. create and drop manage both the table and a secondary
 * index on KEY, while clear empties the rows and keeps the schema. getContentValues supplies the
 * row for an insert and getFromCursor turns query results back into objects.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.sdk.model.LocalizedString;

public final class CBLocalizationTable implements CBTable {

	public static final String NAME = "LOCALIZATION";
	/**
	 * Name of the index on KEY, which speeds up lookups of a string by its key.
	 */
	private static final String INDEX_KEY = NAME + "_KEY_INDEX";
	
	public static final String COLUMN_KEY = "KEY";
	public static final String COLUMN_VALUE = "VALUE";
	
	/**
	 * _id is not in the projection, so getFromCursor never reads it.
	 */
	public static final String[] COLUMNS = {
		COLUMN_KEY,
		COLUMN_VALUE
	};

	/**
	 * KEY has no UNIQUE constraint, so inserting the same key twice stores two rows; the _id is
	 * assigned by SQLite.
	 */
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +
	    NAME +
	    " ( " +
	    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    COLUMN_KEY +
	    " TEXT NOT NULL, " +
	    COLUMN_VALUE +
	    " TEXT NOT NULL ) ";
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	private static final String SQL_CLEAR = String.format("DELETE FROM %1$s", NAME);
	
	private static final String SQL_CREATE_INDEX_KEY = "CREATE INDEX IF NOT EXISTS " +
	    INDEX_KEY +
	    " ON " +
	    NAME +
	    "(" +
	    COLUMN_KEY +
	    ")";
	
	private static final String SQL_DROP_INDEX_KEY = String.format(
											"DROP INDEX IF EXISTS %1$s", INDEX_KEY);
	
	/**
	 * The table has to exist before an index can be built on it, hence this order.
	 */
	public static final void create(SQLiteDatabase database) {
		
		database.execSQL(SQL_CREATE);
		database.execSQL(SQL_CREATE_INDEX_KEY);
	}
	
	/**
	 * Drops the index first, then the table.
	 */
	public static final void drop(SQLiteDatabase database) {
		
		database.execSQL(SQL_DROP_INDEX_KEY);
		database.execSQL(SQL_DROP);
	}
	
	public static final void clear(SQLiteDatabase database) {
		
		database.execSQL(SQL_CLEAR);
	}
	
	/**
	 * Only KEY and VALUE are put; both columns are NOT NULL, so a null key or value makes the
	 * insert fail.
	 */
	public static final ContentValues getContentValues(LocalizedString localizedString,
														final ContentValues values) {
		
		ContentValues cv = values;
		
		if (cv == null) {
			
			cv = new ContentValues();
		}
		
		cv.put(COLUMN_KEY, localizedString.getKey());
		cv.put(COLUMN_VALUE, localizedString.getValue());
		
		return cv;
	}
	
	/**
	 * Same contract as the other tables: a null or empty cursor returns the given collection as
	 * is, possibly null, and rows are appended from the cursor's current position.
	 */
	public static final Collection<LocalizedString> getFromCursor(Cursor cursor,
																final Collection<LocalizedString> collection) {
		
		Collection<LocalizedString> localizedStrings = collection;
		
		final int count = cursor != null ? cursor.getCount() : 0;
		
		if (count == 0) {
			
			return localizedStrings;
		}
		
		if (localizedStrings == null) {
		
			localizedStrings = new ArrayList<LocalizedString>();
		}
		
		final int keyColumnIndex = cursor.getColumnIndex(COLUMN_KEY);
		final int valueColumnIndex = cursor.getColumnIndex(COLUMN_VALUE);
		
		while(cursor.moveToNext()) {
			
			LocalizedString localizedString = new LocalizedString();
			
			String key = cursor.getString(keyColumnIndex);
			String value = cursor.getString(valueColumnIndex);
			
			localizedString.setKey(key);
			localizedString.setValue(value);
			
			localizedStrings.add(localizedString);
		}
		
		return localizedStrings;
	}
}

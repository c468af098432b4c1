/*
 * Defines the LOCATIONS table, in which each row stores a location's ID, its organization ID, its
 * JSON data and a cached timestamp. It is the only table here with an ORGANIZATION_ID column,
 * which makes it possible to select locations by organization. Static helpers create, drop and
 * empty the table, and getContentValues builds a row from a location.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedLocation;

public final class CBLocationsCacheTable {
	
	public static final String NAME = "LOCATIONS";
	
	public static final String COLUMN_ID = "ID";
	/**
	 * Declared NOT NULL with no index of its own, so a query filtered on this column scans the
	 * table.
	 */
	public static final String COLUMN_ORGANIZATION_ID = "ORGANIZATION_ID";
	public static final String COLUMN_DATA = "DATA";
	public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
	public static final String[] COLUMNS = new String[] {
		COLUMN_ID, COLUMN_ORGANIZATION_ID, COLUMN_DATA, COLUMN_TIMESTAMP
	};
	
	// CREATE
	
	private static final String SQL_CREATE_TABLE = 
		    "CREATE TABLE IF NOT EXISTS " + NAME + " ( " +
            COLUMN_ID + " TEXT PRIMARY KEY NOT NULL, " +
            COLUMN_ORGANIZATION_ID + " TEXT NOT NULL, " +
            COLUMN_DATA + " TEXT NOT NULL, " +
            COLUMN_TIMESTAMP + " INTEGER NOT NULL " +
            ") ";
	
	/**
	 * IF NOT EXISTS lets this run against a database that already has the table without raising an
	 * error.
	 */
	public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
	}
	
	// DROP

	private static final String SQL_DROP_TABLE =
        String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	public static final void drop(SQLiteDatabase db) {
		db.execSQL(SQL_DROP_TABLE);
	}
	
	// CLEAR

	private static final String SQL_CLEAR =
        String.format("DELETE FROM %1$s", NAME);
	
	/**
	 * Deletes every location row, and rows in the link tables that point at those IDs are not
	 * touched by this statement.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedLocation location, ContentValues values) {
		if (values == null) values = new ContentValues();
		values.put(COLUMN_ID, location.getId());
		// A location whose organization ID is null puts a null here, and SQLite then rejects the
		// insert under the NOT NULL constraint.
		values.put(COLUMN_ORGANIZATION_ID, location.getOrganizationId());
		values.put(COLUMN_DATA, location.toJSONObject().toString());
		// Stored as INTEGER and intended to be compared against a cutoff when entries expire.
		values.put(COLUMN_TIMESTAMP, location.getCachedTimestamp());
		return values;
	}

}

/*
 * Defines USER_COLLECTIONS, a table of user collections, each stored as JSON text with a cached
 * timestamp under a unique text ID. The static methods create, drop and clear the table on the
 * database passed in. getContentValues maps one collection to the three columns for an insert or
 * replace.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedUserCollection;

public final class CBUserCollectionCacheTable {
	
	public static final String NAME = "USER_COLLECTIONS";
	
	/**
	 * The primary key, which is also NOT NULL, so a row cannot be saved without a collection ID.
	 */
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_DATA = "DATA";
	public static final String COLUMN_TIMESTAMP = "TIMESTAMP";
	public static final String[] COLUMNS = new String[] {
		COLUMN_ID, COLUMN_DATA, COLUMN_TIMESTAMP
	};
	
	// CREATE
	
	private static final String SQL_CREATE_TABLE = 
		    "CREATE TABLE IF NOT EXISTS " + NAME + " ( " +
            COLUMN_ID + " TEXT PRIMARY KEY NOT NULL, " +
            COLUMN_DATA + " TEXT NOT NULL," +
            COLUMN_TIMESTAMP + " INTEGER NOT NULL " +
            ") ";
	
	/**
	 * Because of IF NOT EXISTS, calling this on an existing table does nothing and leaves its rows
	 * alone.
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
	 * Removes all rows through DELETE, and the table stays defined.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedUserCollection collection, ContentValues values) {
		// Reuses the ContentValues given by the caller when there is one, so many rows can be
		// written without allocating a new object for each.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_ID, collection.getId());
		values.put(COLUMN_DATA, collection.toJSONObject().toString());
		// Written as INTEGER, which matches how the other cache tables store their timestamps.
		values.put(COLUMN_TIMESTAMP, collection.getCachedTimestamp());
		return values;
	}
	
}

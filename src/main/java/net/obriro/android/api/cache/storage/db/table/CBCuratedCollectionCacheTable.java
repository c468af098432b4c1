/*
 * Defines the CURATED_COLLECTIONS table, in which each row holds one collection's JSON form and a
 * cached timestamp under a unique text ID. Static methods create the table, drop it or empty it on
 * a given database, and getContentValues builds the row for one collection. The table has no
 * indexes beyond its primary key.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedCuratedCollection;

public final class CBCuratedCollectionCacheTable {
	
	public static final String NAME = "CURATED_COLLECTIONS";
	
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
	 * Safe to repeat on every open, because IF NOT EXISTS makes this a no-op once the table
	 * exists.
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
	 * Deletes the rows only, so the table and its schema stay in place for later inserts.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedCuratedCollection collection, ContentValues values) {
		// If values is null, a fresh ContentValues is made. If a reused one is passed, it still
		// holds any other keys it had before.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_ID, collection.getId());
		// The JSON string goes into a NOT NULL column, so the object's JSON must serialize to a
		// real string.
		values.put(COLUMN_DATA, collection.toJSONObject().toString());
		values.put(COLUMN_TIMESTAMP, collection.getCachedTimestamp());
		return values;
	}
	
}

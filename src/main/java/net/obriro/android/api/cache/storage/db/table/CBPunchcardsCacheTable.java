/*
 * Defines the PUNCHCARDS table, which stores one row per punchcard with a unique text ID, the
 * punchcard's JSON text and a cached timestamp. create, drop and clear each run a single statement
 * on the given database. getContentValues fills, or allocates if needed, the ContentValues for one
 * punchcard.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedPunchcard;

public final class CBPunchcardsCacheTable {
	
	public static final String NAME = "PUNCHCARDS";
	
	/**
	 * The primary key, so each punchcard ID appears at most once in this table.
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
	 * Uses IF NOT EXISTS, so calling this repeatedly leaves an existing table and its rows as they
	 * are.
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
	 * Empties the table while keeping its definition, so no create call is needed afterwards.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedPunchcard punchcard, ContentValues values) {
		// Passing null gets a new ContentValues. Passing an existing one fills it in place and
		// returns that same object.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_ID, punchcard.getId());
		// The whole punchcard is kept as JSON text, so a change to its fields needs no change to
		// this schema.
		values.put(COLUMN_DATA, punchcard.toJSONObject().toString());
		values.put(COLUMN_TIMESTAMP, punchcard.getCachedTimestamp());
		return values;
	}
	
}

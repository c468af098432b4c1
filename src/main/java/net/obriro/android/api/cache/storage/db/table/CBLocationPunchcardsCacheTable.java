/*
 * Defines LOCATION_PUNCHCARDS, a two-column link table that records which punchcard belongs to
 * which location. Both columns are NOT NULL, and there is no primary key, so duplicate pairs are
 * not rejected by the schema. Each column has its own index so that lookups by either ID stay
 * fast. The helpers build and remove the table and its indexes, empty it, and map a location and
 * punchcard pair to column values.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.api.cache.model.CBCachedPunchcard;

public final class CBLocationPunchcardsCacheTable {
	
	public static final String NAME = "LOCATION_PUNCHCARDS";
	
	public static final String COLUMN_LOCATION_ID = "LOCATION_ID";
	public static final String COLUMN_PUNCHCARD_ID = "PUNCHCARD_ID";
	public static final String[] COLUMNS = new String[] {
		COLUMN_LOCATION_ID, COLUMN_PUNCHCARD_ID
	};
	
	// CREATE
	
	private static final String SQL_CREATE_TABLE = 
		    "CREATE TABLE IF NOT EXISTS " + NAME + " ( " +
            COLUMN_LOCATION_ID + " TEXT NOT NULL, " +
            COLUMN_PUNCHCARD_ID + " TEXT NOT NULL " +
            ") ";
	
    /**
     * Resolves to "LOCATION_PUNCHCARDS_LOCATION_ID_INDEX". Index names are shared across the whole
     * database, so the table name prefix keeps this name distinct from
     * LOCATION_COUPONS_LOCATION_ID_INDEX.
     */
    private static final String INDEX_LOCATION_ID = NAME + "_" + COLUMN_LOCATION_ID + "_INDEX";
    /**
     * This resolves to "LOCATION_PUNCHCARDS_PUNCHCARD_ID_INDEX".
     */
    private static final String INDEX_PUNCHCARD_ID = NAME + "_" + COLUMN_PUNCHCARD_ID + "_INDEX";
    
    private static final String SQL_CREATE_INDEX_LOCATION_ID = "CREATE INDEX IF NOT EXISTS " + INDEX_LOCATION_ID + " ON " + NAME + "(" + COLUMN_LOCATION_ID + ")";
    private static final String SQL_CREATE_INDEX_PUNCHCARD_ID = "CREATE INDEX IF NOT EXISTS " + INDEX_PUNCHCARD_ID + " ON " + NAME + "(" + COLUMN_PUNCHCARD_ID + ")";
    
	/**
	 * The table is created first, because both index statements need it to exist.
	 */
	public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_INDEX_LOCATION_ID);
        db.execSQL(SQL_CREATE_INDEX_PUNCHCARD_ID);
	}
	
	// DROP

	private static final String SQL_DROP_TABLE =
        String.format("DROP TABLE IF EXISTS %1$s", NAME);

    private static final String SQL_DROP_INDEX_LOCATION_ID =
        String.format("DROP INDEX IF EXISTS %1$s", INDEX_LOCATION_ID);
    
    private static final String SQL_DROP_INDEX_PUNCHCARD_ID =
        String.format("DROP INDEX IF EXISTS %1$s", INDEX_PUNCHCARD_ID);
    
	/**
	 * The indexes are removed first, then the table, and each statement uses IF EXISTS, so running
	 * this twice does not fail.
	 */
	public static final void drop(SQLiteDatabase db) {
		db.execSQL(SQL_DROP_INDEX_LOCATION_ID);
		db.execSQL(SQL_DROP_INDEX_PUNCHCARD_ID);
		db.execSQL(SQL_DROP_TABLE);
	}
	
	// CLEAR

	private static final String SQL_CLEAR =
        String.format("DELETE FROM %1$s", NAME);
	
	/**
	 * Removes every link row but keeps the table and both indexes.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedLocation location, CBCachedPunchcard punchcard, ContentValues values) {
		// Only getId() is read from each object, so two linked records need only their IDs set.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_LOCATION_ID, location.getId());
		values.put(COLUMN_PUNCHCARD_ID, punchcard.getId());
		return values;
	}
	
}

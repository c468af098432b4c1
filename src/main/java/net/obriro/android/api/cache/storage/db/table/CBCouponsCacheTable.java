/*
 * Holds the schema of the COUPONS table and static helpers for it, with one row per coupon keyed
 * by its ID. The row holds the coupon's JSON text and a cached timestamp. The create, drop and
 * clear methods each run one fixed SQL statement, and getContentValues turns a coupon into column
 * values for an insert or update.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedCoupon;

public final class CBCouponsCacheTable {
	
	public static final String NAME = "COUPONS";
	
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
	 * Because the statement uses IF NOT EXISTS, calling this on an existing database changes
	 * nothing.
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
	 * Removes all rows but keeps the table, unlike drop.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedCoupon coupon, ContentValues values) {
		// A caller can pass one ContentValues and reuse it across many coupons, because each put
		// replaces the earlier value for that key.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_ID, coupon.getId());
		// The full coupon is stored as one JSON string, so reading it back means parsing DATA
		// rather than reading separate columns.
		values.put(COLUMN_DATA, coupon.toJSONObject().toString());
		// Must be non-null, since the TIMESTAMP column is declared NOT NULL.
		values.put(COLUMN_TIMESTAMP, coupon.getCachedTimestamp());
		return values;
	}
	
}

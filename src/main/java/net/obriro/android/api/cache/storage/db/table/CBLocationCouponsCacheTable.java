/*
 * Defines LOCATION_COUPONS, a link table that pairs a location ID with a coupon ID and an optional
 * list ID. It has no primary key or unique constraint, so the schema itself allows the same
 * location and coupon pair to appear more than once. Separate indexes on LOCATION_ID and COUPON_ID
 * let lookups from either side avoid a full table scan. create builds the table before its
 * indexes, and drop removes the indexes before the table.
 */
package net.obriro.android.api.cache.storage.db.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.util.StringUtil;

public final class CBLocationCouponsCacheTable {
	
	public static final String NAME = "LOCATION_COUPONS";
	
	public static final String COLUMN_LOCATION_ID = "LOCATION_ID";
	public static final String COLUMN_COUPON_ID = "COUPON_ID";
	/**
	 * This is the only column here without NOT NULL, so a missing list is stored as SQL NULL.
	 */
	public static final String COLUMN_LIST_ID = "LIST_ID";
	public static final String[] COLUMNS = new String[] {
		COLUMN_LOCATION_ID, COLUMN_COUPON_ID, COLUMN_LIST_ID
	};
	
	// CREATE
	
	private static final String SQL_CREATE_TABLE = 
		    "CREATE TABLE IF NOT EXISTS " + NAME + " ( " +
            COLUMN_LOCATION_ID + " TEXT NOT NULL, " +
            COLUMN_COUPON_ID + " TEXT NOT NULL, " +
            COLUMN_LIST_ID + " TEXT " +
            ") ";
	
    /**
     * For example, this resolves to "LOCATION_COUPONS_LOCATION_ID_INDEX", built from the table
     * name and the column name.
     */
    private static final String INDEX_LOCATION_ID = NAME + "_" + COLUMN_LOCATION_ID + "_INDEX";
    private static final String INDEX_COUPON_ID = NAME + "_" + COLUMN_COUPON_ID + "_INDEX";
    
    private static final String SQL_CREATE_INDEX_LOCATION_ID = "CREATE INDEX IF NOT EXISTS " + INDEX_LOCATION_ID + " ON " + NAME + "(" + COLUMN_LOCATION_ID + ")";
    private static final String SQL_CREATE_INDEX_COUPON_ID = "CREATE INDEX IF NOT EXISTS " + INDEX_COUPON_ID + " ON " + NAME + "(" + COLUMN_COUPON_ID + ")";
    
	/**
	 * The table must exist before the CREATE INDEX statements run, because an index refers to its
	 * table.
	 */
	public static final void create(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_INDEX_LOCATION_ID);
        db.execSQL(SQL_CREATE_INDEX_COUPON_ID);
	}
	
	// DROP

	private static final String SQL_DROP_TABLE =
        String.format("DROP TABLE IF EXISTS %1$s", NAME);

    private static final String SQL_DROP_INDEX_LOCATION_ID =
        String.format("DROP INDEX IF EXISTS %1$s", INDEX_LOCATION_ID);
    
    private static final String SQL_DROP_INDEX_COUPON_ID =
        String.format("DROP INDEX IF EXISTS %1$s", INDEX_COUPON_ID);
    
	/**
	 * In SQLite, dropping a table also removes its indexes. Because the index drops use IF EXISTS,
	 * this order works whether or not the indexes are still there.
	 */
	public static final void drop(SQLiteDatabase db) {
		db.execSQL(SQL_DROP_INDEX_LOCATION_ID);
		db.execSQL(SQL_DROP_INDEX_COUPON_ID);
		db.execSQL(SQL_DROP_TABLE);
	}
	
	// CLEAR

	private static final String SQL_CLEAR =
        String.format("DELETE FROM %1$s", NAME);
	
	/**
	 * Empties the links but keeps the indexes. Nothing shown here clears the COUPONS or LOCATIONS
	 * rows at the same time.
	 */
	public static final void clear(SQLiteDatabase db) {
		db.execSQL(SQL_CLEAR);
	}
		
	// CONTENT VALUES	
	
	public static final ContentValues getContentValues(CBCachedLocation location, CBCachedCoupon coupon, String listId, ContentValues values) {
		// Only the IDs of location and coupon are read, not their data or timestamps.
		if (values == null) values = new ContentValues();
		values.put(COLUMN_LOCATION_ID, location.getId());
		values.put(COLUMN_COUPON_ID, coupon.getId());
		// When StringUtil.length(listId) is zero or less, the column is set to NULL instead of the
		// string, so "no list" has a single stored form.
		values.put(COLUMN_LIST_ID, StringUtil.length(listId) <= 0 ? null : listId);
		return values;
	}
	
}

/*
 * Stores market centers in the MARKET_CENTERS table and converts between MarketCenter objects and
 * rows. The object keeps an unset alert radius as NaN while the table keeps it as SQL NULL, and
 * getContentValues and getFromCursor translate between the two so the value survives a round trip.
 * The master flag is likewise stored as an integer 0 or 1. create and drop handle the table
 * together with an index on ID, and clear removes all rows.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.sdk.model.MarketCenter;

public final class CBMarketCentersTable implements CBTable {
	
	public static final String NAME = "MARKET_CENTERS";
	/**
	 * Name of the index created on the ID column.
	 */
	private static final String INDEX_KEY = NAME + "_ID_INDEX";
	
	public static final String COLUMN_ID = "ID";
	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_MARKET_ID = "MARKET_ID";
	public static final String COLUMN_MARKET_NAME = "MARKET_NAME";
	public static final String COLUMN_LATITUDE = "LATITUDE";
	public static final String COLUMN_LONGITUDE = "LONGITUDE";
	public static final String COLUMN_RADIUS = "RADIUS";
	public static final String COLUMN_ALERT_RADIUS = "ALERT_RADIUS";
	public static final String COLUMN_IS_MASTER = "IS_MASTER";
	
	/**
	 * ID is the key here and there is no _id column, so this projection names every column the
	 * reader expects.
	 */
	public static final String[] COLUMNS = {
		COLUMN_ID,
		COLUMN_NAME,
		COLUMN_MARKET_ID,
		COLUMN_MARKET_NAME,
		COLUMN_LATITUDE,
		COLUMN_LONGITUDE,
		COLUMN_RADIUS,
		COLUMN_ALERT_RADIUS,
		COLUMN_IS_MASTER
	};
	
	/**
	 * ALERT_RADIUS is the only nullable column; NULL there marks a center without an alert radius.
	 */
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +
	    NAME +
	    " ( " + 
	    COLUMN_ID +
	    " INTEGER PRIMARY KEY, " +
	    COLUMN_NAME +
	    " TEXT NOT NULL, " +
	    COLUMN_MARKET_ID +
	    " INTEGER NOT NULL, " +
	    COLUMN_MARKET_NAME +
	    " TEXT NOT NULL, " +
	    COLUMN_LATITUDE +
	    " REAL NOT NULL, " +
	    COLUMN_LONGITUDE +
	    " REAL NOT NULL, " +
	    COLUMN_RADIUS +
	    " REAL NOT NULL, " +
	    COLUMN_ALERT_RADIUS +
	    " REAL, " +
	    COLUMN_IS_MASTER +
	    " INTEGER NOT NULL ) ";
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	private static final String SQL_CLEAR = String.format("DELETE FROM %1$s", NAME);
	
	private static final String SQL_CREATE_INDEX_KEY = "CREATE INDEX IF NOT EXISTS " +
	    INDEX_KEY +
	    " ON " +
	    NAME +
	    "(" +
	    COLUMN_ID +
	    ")";
	
	private static final String SQL_DROP_INDEX_KEY = String.format(
													"DROP INDEX IF EXISTS %1$s", 
													INDEX_KEY);

	/**
	 * Builds the table before its index, since the index statement refers to the table.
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
	 * ID is the caller-visible INTEGER PRIMARY KEY, so inserting a center whose id already exists
	 * is rejected by SQLite.
	 */
	public static final ContentValues getContentValues(MarketCenter marketCenter,
														final ContentValues values) {
		
		ContentValues cv = values;
		
		if (cv == null) {
			
			cv = new ContentValues();
		}
		
		cv.put(COLUMN_ID, marketCenter.getId());
		cv.put(COLUMN_NAME, marketCenter.getName());
		cv.put(COLUMN_MARKET_ID, marketCenter.getMarketId());
		cv.put(COLUMN_MARKET_NAME, marketCenter.getMarketName());
		cv.put(COLUMN_LATITUDE, marketCenter.getLatitude());
		cv.put(COLUMN_LONGITUDE, marketCenter.getLongitude());
		cv.put(COLUMN_RADIUS, marketCenter.getRadius());
		
		// NaN means no alert radius: for example NaN is stored as NULL, while 150.0f is stored as
		// 150.0.
		float alertRadius = marketCenter.getAlertRadius();
		Float radiusObject = Float.isNaN(alertRadius) ? null : Float.valueOf(alertRadius);
		
		cv.put(COLUMN_ALERT_RADIUS, radiusObject);
		// SQLite has no boolean type, so true is written as 1 and false as 0.
		cv.put(COLUMN_IS_MASTER, marketCenter.isMaster() ? 1 : 0);
		
		return cv;
	}
	
	/**
	 * A null or empty cursor returns the passed collection as is, possibly null; otherwise rows
	 * from the cursor's current position are appended, with an ArrayList created when none was
	 * given.
	 */
	public static final Collection<MarketCenter> getFromCursor(Cursor cursor,
																final Collection<MarketCenter> collection) {
		
		Collection<MarketCenter> marketCenters = collection;
		
		final int count = cursor != null ? cursor.getCount() : 0;
		
		if (count == 0) {
			
			return marketCenters;
		}
		
		if (marketCenters == null) {
			
			marketCenters = new ArrayList<MarketCenter>();
		}
		
		final int idColumnIndex = cursor.getColumnIndex(COLUMN_ID);
		final int nameColumnIndex = cursor.getColumnIndex(COLUMN_NAME);
		final int marketIdColumnIndex = cursor.getColumnIndex(COLUMN_MARKET_ID);
		final int marketNameColumnIndex = cursor.getColumnIndex(COLUMN_MARKET_NAME);
		final int latitudeColumnIndex = cursor.getColumnIndex(COLUMN_LATITUDE);
		final int longitudeColumnIndex = cursor.getColumnIndex(COLUMN_LONGITUDE);
		final int radiusColumnIndex = cursor.getColumnIndex(COLUMN_RADIUS);
		final int alertRadiusColumnIndex = cursor.getColumnIndex(COLUMN_ALERT_RADIUS);
		final int isMasterColumnIndex = cursor.getColumnIndex(COLUMN_IS_MASTER);
		
		while(cursor.moveToNext()) {
			
			MarketCenter marketCenter = new MarketCenter();
			
			marketCenter.setId(cursor.getInt(idColumnIndex));
			marketCenter.setName(cursor.getString(nameColumnIndex));
			marketCenter.setMarketId(cursor.getInt(marketIdColumnIndex));
			marketCenter.setMarketName(cursor.getString(marketNameColumnIndex));
			marketCenter.setLatitude(cursor.getDouble(latitudeColumnIndex));
			marketCenter.setLongitude(cursor.getDouble(longitudeColumnIndex));
			marketCenter.setRadius(cursor.getFloat(radiusColumnIndex));
			
			// isNull is checked first because getFloat on a NULL value does not give NaN; NULL is
			// mapped back to NaN so that getContentValues writes it out as NULL again.
			float alertRadius = cursor.isNull(alertRadiusColumnIndex) ? 
									Float.NaN : cursor.getFloat(alertRadiusColumnIndex);
			
			marketCenter.setAlertRadius(alertRadius);
			// Only a stored 1 is read as true: 0, or any other value such as 2, becomes false.
			marketCenter.setIsMaster(cursor.getInt(isMasterColumnIndex) == 1);
			
			marketCenters.add(marketCenter);
		}
		
		return marketCenters;
	}
}

/*
 * Maps geofence objects to and from rows of the GEOFENCES SQLite table and holds the SQL that
 * creates, drops and migrates that table. Writes go through getContentValues, which flattens a
 * CBGeofence into column/value pairs, and reads go through getFromCursor, which rebuilds one
 * CBGeofence per cursor row. Both use the shared COLUMN_* constants, so a column renamed here
 * changes the schema, the write keys and the read lookups together. alterAddColumnType is for
 * databases whose table was created without the TYPE column.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.location.model.CBGeofence;

public final class CBGeofencesTable implements CBTable {
    
    public static final String NAME = "GEOFENCES";
    
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_LATITUDE = "LATITUDE";
    public static final String COLUMN_LONGITUDE = "LONGITUDE";
    public static final String COLUMN_RADIUS = "RADIUS";
    public static final String COLUMN_EVENTS = "EVENTS";
    public static final String COLUMN_DURATION = "DURATION";
    public static final String COLUMN_NOTIFICATION_DELAY = "NOTIFICATION_DELAY";
    public static final String COLUMN_STATUS = "STATUS";
    
    /**
     * Projection listing every column in table order, with _id first. A query that uses it returns
     * all the columns getFromCursor looks up.
     */
    public static final String[] COLUMNS = {
    	"_id",
        COLUMN_TYPE,
    	COLUMN_NAME,
    	COLUMN_LATITUDE,
    	COLUMN_LONGITUDE,
    	COLUMN_RADIUS,
    	COLUMN_EVENTS,
    	COLUMN_DURATION,
    	COLUMN_NOTIFICATION_DELAY,
        COLUMN_STATUS
    };
    
    /**
     * The _id key is TEXT and is filled from the geofence's own id, not generated by SQLite. NAME
     * is the only nullable column, and TYPE defaults to 0 so rows inserted without it stay valid.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " +
        NAME +
        " (" +
        " " +
        "_id" +
        " TEXT PRIMARY KEY, " +
        COLUMN_TYPE +
        " INTEGER NOT NULL DEFAULT 0, " +
        COLUMN_NAME +
        " TEXT, " +
        COLUMN_LATITUDE +
        " REAL NOT NULL, " +
        COLUMN_LONGITUDE +
        " REAL NOT NULL, " +
        COLUMN_RADIUS +
        " REAL NOT NULL, " +
        COLUMN_EVENTS +
        " INTEGER NOT NULL," +
        COLUMN_DURATION + 
        " INTEGER NOT NULL," +
        COLUMN_NOTIFICATION_DELAY +
        " INTEGER NOT NULL," +
        COLUMN_STATUS +
        " INTEGER NOT NULL" +
        " ) ";
    
    private static final String SQL_DROP = String.format(
    	"DROP TABLE IF EXISTS %1$s",
        NAME);
    
    // Adds the TYPE column to an existing table
    private static final String SQL_ALTER_ADD_COLUMN_TYPE = String.format(
        "ALTER TABLE %1$s ADD COLUMN %2$s INTEGER NOT NULL DEFAULT 0",
        NAME,
        COLUMN_TYPE);
    
    public static final void create(SQLiteDatabase database) {
    	
    	database.execSQL(SQL_CREATE);
    }
    
    public static final void drop(SQLiteDatabase database) {
    	
    	database.execSQL(SQL_DROP);
    }
    
    /**
     * SQLite only accepts ADD COLUMN with NOT NULL when a non-null default is given, which is why
     * the statement carries DEFAULT 0; existing rows then read back as type 0. Running it on a
     * table that already has TYPE makes SQLite reject the statement, so it belongs only on the
     * upgrade path from the older schema.
     */
    public static final void alterAddColumnType(SQLiteDatabase database) {
        
        database.execSQL(SQL_ALTER_ADD_COLUMN_TYPE);
    }
    
    /**
     * Fills the caller's ContentValues when one is passed, so one instance can be reused across
     * inserts, and otherwise allocates a new one; keys already present are overwritten. The
     * geofence must be non-null, and so must its status, since its value field is read.
     */
    public static final ContentValues getContentValues(CBGeofence geofence,
    													final ContentValues values) {
    	
    	ContentValues cv = values;
    	
    	if (cv == null) {
    		
    		cv = new ContentValues();
    	}
    	
    	cv.put("_id", geofence.getId());
    	cv.put(COLUMN_TYPE, geofence.getType());
    	cv.put(COLUMN_NAME, geofence.getName());
    	cv.put(COLUMN_LATITUDE, geofence.getLatitude());
    	cv.put(COLUMN_LONGITUDE, geofence.getLongitude());
    	cv.put(COLUMN_RADIUS, geofence.getRadius());
    	cv.put(COLUMN_EVENTS, geofence.getEvents());
    	cv.put(COLUMN_DURATION, geofence.getDuration());
    	cv.put(COLUMN_NOTIFICATION_DELAY, geofence.getNotificationDelay());
    	// Status is stored as its integer value and turned back into the enum by findByValue in
    	// getFromCursor.
    	cv.put(COLUMN_STATUS, geofence.getStatus().value);
    	
    	return cv;
    }
    
    /**
     * Returns the passed collection unchanged, null included, when the cursor is null or has no
     * rows; only a non-empty cursor makes it create an ArrayList for a null collection. Rows are
     * appended, so existing entries are kept.
     */
    public static final Collection<CBGeofence> getFromCursor(Cursor cursor,
    														final Collection<CBGeofence> collection) {
    	
    	Collection<CBGeofence> geofences = collection;
    	
    	final int count = cursor != null ? cursor.getCount() : 0;
    	
    	if (count == 0) {
    		
    		return geofences;
    	}
    	
    	if (geofences == null) {
    	
    		geofences = new ArrayList<CBGeofence>();
    	}
    	
    	// Indexes are resolved once per call rather than per row; the cursor must contain every
    	// column in COLUMNS.
    	final int idColumnIndex = cursor.getColumnIndex("_id");
    	final int typeColumnIndex = cursor.getColumnIndex(COLUMN_TYPE);
    	final int nameColumnIndex = cursor.getColumnIndex(COLUMN_NAME);
    	final int latitudeColumnIndex = cursor.getColumnIndex(COLUMN_LATITUDE);
    	final int longitudeColumnIndex = cursor.getColumnIndex(COLUMN_LONGITUDE);
    	final int radiusColumnIndex = cursor.getColumnIndex(COLUMN_RADIUS);
    	final int eventsColumnIndex = cursor.getColumnIndex(COLUMN_EVENTS);
    	final int durationColumnIndex = cursor.getColumnIndex(COLUMN_DURATION);
    	final int notificationDelayColumnIndex = cursor.getColumnIndex(COLUMN_NOTIFICATION_DELAY);
    	final int statusColumnIndex = cursor.getColumnIndex(COLUMN_STATUS);
    	
    	// moveToNext starts from the cursor's current position, so a freshly queried cursor
    	// (positioned before the first row) yields every row, while one already advanced skips the
    	// rows before it.
    	while(cursor.moveToNext()) {
    		
    		CBGeofence geofence = new CBGeofence();
    		
    		geofence.setId(cursor.getString(idColumnIndex));
    		geofence.setType(cursor.getInt(typeColumnIndex));
    		geofence.setName(cursor.getString(nameColumnIndex));
    		geofence.setLatitude(cursor.getDouble(latitudeColumnIndex));
    		geofence.setLongitude(cursor.getDouble(longitudeColumnIndex));
    		// RADIUS is REAL in SQLite but is read back as a float, which drops double precision.
    		geofence.setRadius(cursor.getFloat(radiusColumnIndex));
    		geofence.setEvents(cursor.getInt(eventsColumnIndex));
    		geofence.setDuration(cursor.getLong(durationColumnIndex));
    		geofence.setNotificationDelay(cursor.getInt(notificationDelayColumnIndex));
    		geofence.setStatus(CBGeofence.Status.findByValue(cursor.getInt(statusColumnIndex)));
    		
    		geofences.add(geofence);
    	}
    	
    	return geofences;
    }
}

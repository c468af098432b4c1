package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.sdk.model.Configuration;

/**
 * Key-value configuration rows. The key is indexed but not unique, so several rows may share one
 * key and all of them are read back.
 */
public final class CBConfigsTable implements CBTable {
	
	public static final String NAME = "CONFIGS";
	
	public static final String COLUMN_KEY = "KEY";
	public static final String COLUMN_VALUE = "VALUE";
	
	public static final String[] COLUMNS = new String[] {
		COLUMN_KEY,
		COLUMN_VALUE
	};
	
	/**
	 * Gives "CONFIGS_KEY_INDEX".
	 */
	private static final String INDEX_KEY = NAME + "_" + COLUMN_KEY + "_INDEX";
	
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_KEY + " TEXT NOT NULL, "
			+ COLUMN_VALUE + " TEXT NOT NULL "
			+ ") ";
	
	private static final String SQL_CREATE_INDEX_KEY =
			"CREATE INDEX IF NOT EXISTS " + INDEX_KEY + " ON " + NAME + "(" + COLUMN_KEY + ")";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	private static final String SQL_CLEAR = String.format("DELETE FROM %1$s", NAME);
	
	private static final String SQL_DROP_INDEX_KEY = String.format("DROP INDEX IF EXISTS %1$s", INDEX_KEY);
	
	/**
	 * Creates the table in the database
	 * @param database The database to create the table
	 */
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
		// The index needs its table, so it is created second.
		database.execSQL(SQL_CREATE_INDEX_KEY);
	}
	
	/**
	 * Drops the table in the database
	 * @param database The database to drop the table
	 */
	public static final void drop(SQLiteDatabase database) {
		// The index is dropped before its table. Both statements use IF EXISTS, so drop also runs
		// on a database that lacks either one.
		database.execSQL(SQL_DROP_INDEX_KEY);
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * Clears the table in the database
	 * @param database The database to clear the table
	 */
	public static final void clear(SQLiteDatabase database) {
		database.execSQL(SQL_CLEAR);
	}
	
	/**
	 * Fills the ContentValues with the key and value of the specified Configuration
	 * @param configuration The Configuration to store
	 * @param values The ContentValues to fill. If null, will create a new one
	 * @return A ContentValues filled with the specified Configuration
	 */
	public static final ContentValues getContentValues(Configuration configuration, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		// _ID is not put, so each insert gets a new autoincrement id rather than replacing a row
		// with the same key.
		values.put(COLUMN_KEY, configuration.getKey());
		values.put(COLUMN_VALUE, configuration.getValue());
		return values;
	}
	
	/**
	 * Reads every row from the cursor's current position into the collection. A null or empty
	 * cursor returns the passed collection unchanged, possibly null. _ID is not read.
	 */
	public static final Collection<Configuration> getFromCursor(Cursor cursor, Collection<Configuration> configurations) {
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return configurations;
		} else if (configurations == null) {
			configurations = new ArrayList<Configuration>();
		}
		// The cursor must contain the KEY and VALUE columns, which are exactly the ones COLUMNS
		// lists.
		final int keyColumnIndex = cursor.getColumnIndex(COLUMN_KEY);
		final int valueColumnIndex = cursor.getColumnIndex(COLUMN_VALUE);
		while (cursor.moveToNext()) {
			Configuration configuration = new Configuration();
			configuration.setKey(cursor.getString(keyColumnIndex));
			configuration.setValue(cursor.getString(valueColumnIndex));
			configurations.add(configuration);
		}
		return configurations;
	}
}

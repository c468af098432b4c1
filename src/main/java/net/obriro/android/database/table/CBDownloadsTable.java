/*
 * Maps CBDownload objects to rows of the DOWNLOADS table and back. The create and drop methods run
 * fixed SQL for the table, getContentValues turns one download into column values for an insert or
 * update, and getFromCursor rebuilds downloads, with their row ids, from a query result.
 */
package net.obriro.android.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;

import net.obriro.android.download.CBDownload;

public final class CBDownloadsTable implements CBTable {
	
	public static final String NAME = "DOWNLOADS";
	
	public static final String COLUMN_RESOURCE_URL = "RESOURCE_URL";
	public static final String COLUMN_FILE_NAME = "FILE_NAME";
	public static final String COLUMN_FORCE = "FORCE";
	public static final String COLUMN_RETRIES_COUNT = "RETRIES_COUNT";
	
	public static final String[] COLUMNS = new String[] {
		BaseColumns._ID,
		COLUMN_RESOURCE_URL,
		COLUMN_FILE_NAME,
		COLUMN_FORCE,
		COLUMN_RETRIES_COUNT
	};
	
	/**
	 * FORCE and RETRIES_COUNT fall back to 0 when a row is inserted without them.
	 */
	private static final String SQL_CREATE =
			"CREATE TABLE IF NOT EXISTS " + NAME + " ( "
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_RESOURCE_URL + " TEXT NOT NULL, "
			+ COLUMN_FILE_NAME + " TEXT NOT NULL, "
			+ COLUMN_FORCE + " INTEGER DEFAULT 0, "
			+ COLUMN_RETRIES_COUNT + " INTEGER DEFAULT 0 "
			+ ") ";
	
	private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", NAME);
	
	public static final void create(SQLiteDatabase database) {
		database.execSQL(SQL_CREATE);
	}
	
	public static final void drop(SQLiteDatabase database) {
		database.execSQL(SQL_DROP);
	}
	
	/**
	 * The _ID column is never filled, so an insert gets its id from AUTOINCREMENT; a reused
	 * ContentValues keeps any keys already in it that are not overwritten here.
	 */
	public static final ContentValues getContentValues(CBDownload download, ContentValues values) {
		if (values == null) {
			values = new ContentValues();
		}
		values.put(COLUMN_RESOURCE_URL, download.getResourceUrl());
		values.put(COLUMN_FILE_NAME, download.getFileName());
		// The flag is stored as 1 or 0 and read back as true for any nonzero value.
		values.put(COLUMN_FORCE, (download.isForce() ? 1 : 0));
		values.put(COLUMN_RETRIES_COUNT, download.getRetriesCount());
		return values;
	}
	
	public static final Collection<CBDownload> getFromCursor(Cursor cursor, Collection<CBDownload> downloads) {
		// A null cursor or an empty result returns the given collection untouched, which may be
		// null; a list is created only when there are rows to add.
		if ((cursor != null ? cursor.getCount() : 0) == 0) {
			return downloads;
		} else if (downloads == null) {
			downloads = new ArrayList<CBDownload>();
		}
		final int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
		final int resourceUrlColumnIndex = cursor.getColumnIndex(COLUMN_RESOURCE_URL);
		final int fileNameColumnIndex = cursor.getColumnIndex(COLUMN_FILE_NAME);
		final int forceColumnIndex = cursor.getColumnIndex(COLUMN_FORCE);
		final int retriesCountColumnIndex = cursor.getColumnIndex(COLUMN_RETRIES_COUNT);
		// moveToNext starts from the cursor's current position, so a fresh cursor at position -1
		// yields every row, while one already moved yields only the rows after it.
		while (cursor.moveToNext()) {
			CBDownload download = new CBDownload();
			download.setId(cursor.getLong(idColumnIndex));
			download.setResourceUrl(cursor.getString(resourceUrlColumnIndex));
			download.setFileName(cursor.getString(fileNameColumnIndex));
			download.setForce(cursor.getInt(forceColumnIndex) != 0);
			download.setRetriesCount(cursor.getInt(retriesCountColumnIndex));
			downloads.add(download);
		}
		return downloads;
	}
}

package com.calrebex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database in the constructor and brings its schema to the subclass's version. Upgrade
 * and downgrade drop and recreate the tables, so stored data is not kept across versions.
 */
public abstract class Database
{
	private final SQLiteDatabase mDatabase;
	
	
	/**
	 * Create a new Database object
	 * @param context The context the database will run on
	 * @param name The database name
	 * @param mode The database mode
	 * @param factory A cursor factory
	 */
	public Database(Context context, String name, int mode, SQLiteDatabase.CursorFactory factory)
	{
		// Open or create the database
		mDatabase = context.openOrCreateDatabase(name, mode, factory);
		
		// currentImplVersion is the version stored in the database file; currentDatabaseVersion is
		// the one the subclass reports.
		int currentImplVersion = mDatabase.getVersion();
		// This runs inside the superclass constructor, before subclass fields are initialised.
		// getDatabaseImplVersion, create and drop must not rely on subclass instance fields.
		int currentDatabaseVersion = getDatabaseImplVersion();
		
		// Setup/Upgrade/Downgrade the database if needed
		if (currentImplVersion != currentDatabaseVersion)
		{
			// SQLite reports version 0 for a file whose version was never set, so this is a fresh
			// database.
			if (currentImplVersion == 0)
			{
				onDatabaseCreate();
			}
			else if (currentImplVersion < currentDatabaseVersion)
			{
				onDatabaseUpgrade();
			}
			else 
			{
				onDatabaseDowngrade();
			}
		}
	}
	
	
	/**
	 * Overridable implementation that executes when the database is first used on this device 
	 */
	protected void onDatabaseCreate()
	{
		mDatabase.beginTransaction();
		
		try
		{
			create(mDatabase);
			
			// Set the database version
			mDatabase.setVersion(getDatabaseImplVersion());
			
			mDatabase.setTransactionSuccessful();
		}
		finally
		{
			mDatabase.endTransaction();
		}
	}
	
	
	/**
	 * Overridable implementation of a handler invoked when the database needs to be upgraded
	 */
	protected void onDatabaseUpgrade()
	{
		mDatabase.beginTransaction();
		
		try
		{
			// Drop and create share one transaction. If either throws, the old tables and version
			// stay in place.
			drop(mDatabase);
			create(mDatabase);
			
			// Set the database version
			mDatabase.setVersion(getDatabaseImplVersion());
			
			mDatabase.setTransactionSuccessful();
		}
		finally
		{
			mDatabase.endTransaction();
		}	
	}
	
	
	/**
	 * Overridable implementation of a handler invoked when the database needs to be downgraded
	 */
	protected void onDatabaseDowngrade()
	{
		// A downgrade takes the same drop-and-recreate path as an upgrade.
		onDatabaseUpgrade();
	}
	
	
	/**
	 * Returns a reference to the actual <code>SQLiteDatabase</code> object the
	 * <code>Database</code> implementation is using
	 */
	protected final SQLiteDatabase getDatabase()
	{
		return mDatabase;
	}
	

	/**
	 * --- Methods that must be overridden by subclasses ---
	 */
	
	/**
	 * Create the <code>SQLiteDatabase</code> tables
	 * @param db The database
	 */
	protected abstract void create(SQLiteDatabase db);
	
	
	/**
	 * Drop the <code>SQLiteDatabase</code> tables
	 * @param db The database
	 */
	protected abstract void drop(SQLiteDatabase db);
	
	
	/**
	 * Get the database version identifier for the current implementation
	 * @return int unique identifier for implementation
	 */
	protected abstract int getDatabaseImplVersion();
}

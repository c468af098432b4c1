/*
 * Keeps the app's local data in one SQLite file: debug records, API request logs, user sessions,
 * localized strings, market centers, configuration values, geofences, location reminders, events,
 * sync tasks, downloads, redemptions, punchcard scans, location, coupon and collection configs,
 * and scheduled work. One shared instance wraps the base Database helper. The create, drop and
 * onDatabaseUpgrade overrides build and migrate the schema through the per-table helper classes.
 * Every other method reaches the connection through getDatabase(). Read methods turn cursor rows
 * into model objects, usually adding them to a collection the caller passes in. Batch inserts run
 * inside one transaction and write each generated row id back onto the object that was stored.
 */
package net.obriro.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.util.Log;

import com.calrebex.android.database.Database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.api.model.CBCollectionConfig;
import net.obriro.android.api.model.CBCouponConfig;
import net.obriro.android.api.model.CBLocationConfig;
import net.obriro.android.api.model.CBPunchcardScan;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.cognito.CBCognitoSyncTask;
import net.obriro.android.database.table.CBCollectionConfigsTable;
import net.obriro.android.database.table.CBConfigsTable;
import net.obriro.android.database.table.CBCouponConfigsTable;
import net.obriro.android.database.table.CBDebugApiRequestDataTable;
import net.obriro.android.database.table.CBDebugDataTable;
import net.obriro.android.database.table.CBDownloadsTable;
import net.obriro.android.database.table.CBEventsTable;
import net.obriro.android.database.table.CBGeofencesTable;
import net.obriro.android.database.table.CBLocalizationTable;
import net.obriro.android.database.table.CBLocationConfigsTable;
import net.obriro.android.database.table.CBLocationRemindersTable;
import net.obriro.android.database.table.CBMarketCentersTable;
import net.obriro.android.database.table.CBPunchcardScansTable;
import net.obriro.android.database.table.CBRedemptionsTable;
import net.obriro.android.database.table.CBScheduledWorkTable;
import net.obriro.android.database.table.CBSessionsTable;
import net.obriro.android.database.table.CBSyncTasksTable;
import net.obriro.android.debug.data.CBDebugApiRequestData;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.download.CBDownload;
import net.obriro.android.location.model.CBGeofence;
import net.obriro.android.location.model.CBLocationReminder;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.StringUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.WorkExecutor;
import net.obriro.sdk.model.Configuration;
import net.obriro.sdk.model.LocalizedString;
import net.obriro.sdk.model.MarketCenter;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the single access point for the app's SQLite file ObriRo.db. The table classes
 * supply DDL and row mapping, and this class holds the queries. Every method gets the connection
 * through getDatabase() and closes any cursor it opens before returning, so callers receive model
 * objects, never cursors, except from query().
 */
public final class CBDatabase extends Database {

	/**
	 * Returns the one shared instance. The JVM initialises SingletonHolder only on the first call,
	 * so the constructor, and its call to CBApplication.getInstance(), run at that moment and not
	 * when CBDatabase itself is loaded. The application object must therefore exist before the
	 * first call.
	 */
	public static final CBDatabase getInstance() {
		return SingletonHolder.INSTANCE;
	}

    /**
     * Holder-class idiom: the JVM runs class initialisation exactly once and thread-safely, so
     * INSTANCE is built once even when several threads call getInstance at the same time, without
     * any explicit locking.
     */
    private static final class SingletonHolder {
        private static final CBDatabase INSTANCE = new CBDatabase();
    }

	/**
	 * File name handed to the base helper in the constructor. Changing it points the app at a
	 * different file and leaves the old one in place.
	 */
	private static final String NAME = "ObriRo.db";

	/**
	 * Schema versions pack major, minor and patch into one int as (major << 16) + (minor << 8) +
	 * patch. Numeric order therefore follows release order as long as minor and patch stay below
	 * 256. For example, 1.1 is 65536 + 1 = 65537.
	 */
	private static final int VERSION_1_0 = (1 << 16);
	private static final int VERSION_1_1 = (1 << 16) + 1;

	/**
	 * The 3.x steps: 3.0 is 3 × 65536 = 196608 and 3.2 is 196608 + 2 = 196610. onDatabaseUpgrade
	 * compares the stored file version against these with a plain less-than.
	 */
	private static final int VERSION_3_0 = (3 << 16);
	private static final int VERSION_3_1 = (3 << 16) + 1;
	private static final int VERSION_3_2 = (3 << 16) + 2;

	/**
	 * Worked values: 4.4.6 is 262144 + 1024 + 6 = 263174, 4.6.2 is 262144 + 1536 + 2 = 263682, and
	 * 4.7.0 is 262144 + 1792 = 263936.
	 */
	private static final int VERSION_4_4_6 = (4 << 16) + (4 << 8) + 6;
	private static final int VERSION_4_6_2 = (4 << 16) + (6 << 8) + 2;
	private static final int VERSION_4_7_0 = (4 << 16) + (7 << 8);

	/**
	 * Worked values: 5.0 is 327680, 5.1.8 is 327680 + 256 + 8 = 327944, and 5.3.0 is 327680 + 768
	 * = 328448.
	 */
	private static final int VERSION_5_0   = (5 << 16);
    private static final int VERSION_5_1_8 = (5 << 16) + (1 << 8) + 8;
    private static final int VERSION_5_3_0 = (5 << 16) + (3 << 8);

	/**
	 * 6.0.0 packs to 6 × 65536 = 393216. Because VERSION aliases it, this is the number written
	 * into the file after a migration.
	 */
	private static final int VERSION_6_0_0 = (6 << 16);

	/**
	 * Current schema version, returned by getDatabaseImplVersion and stamped onto the file by
	 * onDatabaseUpgrade. Raising it requires a new constant plus a matching gated step in
	 * onDatabaseUpgrade, so that existing files gain the new tables.
	 */
	private static final int VERSION       = VERSION_6_0_0;

    /**
     * The same 6.0.0 that VERSION packs, held as separate parts. They must be kept in step with
     * VERSION by hand.
     */
    private static final short VERSION_MAJOR = 6;
    private static final short VERSION_MINOR = 0;
    private static final short VERSION_PATCH = 0;

	/**
	 * Private, so the holder is the only place an instance is made. Passes the application
	 * singleton and NAME to the base helper.
	 */
	private CBDatabase() {
		super(CBApplication.getInstance(), NAME, 0, null);
	}

	/**
	 * Builds every table for a brand-new file: seventeen helper calls, one per table class. A
	 * table added here also needs a matching call in drop and a version-gated call in
	 * onDatabaseUpgrade. Otherwise fresh installs and upgraded installs end up with different
	 * schemas.
	 */
	@Override
	protected void create(SQLiteDatabase db) {
		CBDebugDataTable.create(db);
		CBDebugApiRequestDataTable.create(db);
		CBSessionsTable.create(db);
		CBLocalizationTable.create(db);
        CBMarketCentersTable.create(db);
        CBConfigsTable.create(db);
		CBEventsTable.create(db);
		CBSyncTasksTable.create(db);
		CBDownloadsTable.create(db);
        CBGeofencesTable.create(db);
        CBLocationRemindersTable.create(db);
        CBRedemptionsTable.create(db);
        CBPunchcardScansTable.create(db);
        CBLocationConfigsTable.create(db);
        CBCouponConfigsTable.create(db);
        CBCollectionConfigsTable.create(db);
        CBScheduledWorkTable.create(db);
	}

	/**
	 * Removes the same seventeen tables that create builds. The order matches create except that
	 * the API request debug table goes before the debug data table.
	 */
	@Override
	protected void drop(SQLiteDatabase db) {
		CBDebugApiRequestDataTable.drop(db);
		CBDebugDataTable.drop(db);
		CBSessionsTable.drop(db);
		CBLocalizationTable.drop(db);
        CBMarketCentersTable.drop(db);
        CBConfigsTable.drop(db);
        CBEventsTable.drop(db);
		CBSyncTasksTable.drop(db);
		CBDownloadsTable.drop(db);
        CBGeofencesTable.drop(db);
        CBLocationRemindersTable.drop(db);
        CBRedemptionsTable.drop(db);
        CBPunchcardScansTable.drop(db);
        CBLocationConfigsTable.drop(db);
        CBCouponConfigsTable.drop(db);
        CBCollectionConfigsTable.drop(db);
        CBScheduledWorkTable.drop(db);
	}

	/**
	 * Gives the base helper the packed target version. onDatabaseUpgrade also writes this value
	 * into the file once its steps succeed.
	 */
	@Override
	protected int getDatabaseImplVersion() {
		return VERSION;
	}

	/**
	 * Brings an existing file up to VERSION. It reads the stored version, applies each gated step
	 * whose threshold is above it, then stamps the new version. Example: a file at 4.6.2 (263682)
	 * skips the 3.2, 4.4.6 and 4.6.2 steps. It is below 4.7.0 (263936), so it gains CONFIGS and
	 * then every 5.x and 6.0.0 step.
	 */
	@Override
	protected void onDatabaseUpgrade() {
		// The stored version is read before the transaction opens. All the comparisons below use
		// this one snapshot.
		SQLiteDatabase db      = getDatabase();
		int            version = db.getVersion();

		// All steps share one transaction. If any create or alter throws, endTransaction runs
		// without setTransactionSuccessful, so every change rolls back and the old version number
		// stays. The same steps are then tried again on the next upgrade.
		db.beginTransaction();

		try {
			// Each step applies to every older version, so upgrades are cumulative
			if (version < VERSION) {
				// Files older than 3.0 (below 196608) also lack the debug and session tables. Any
				// file below 3.2 (196610) lacks the punchcard scans table, so both groups are
				// created here.
				if (version < VERSION_3_2) {
					if (version < VERSION_3_0) {
						CBDebugDataTable.create(db);
						CBSessionsTable.create(db);
					}

                    CBPunchcardScansTable.create(db);
				}

				if (version < VERSION_4_4_6) {
					// Removes a table that no current create call builds. IF EXISTS keeps the
					// statement harmless when the file never had it.
					db.execSQL("DROP TABLE IF EXISTS SHARE_DATA");
				}

				// Files from before 4.6.2 lack the localization table.
				if (version < VERSION_4_6_2) {
					CBLocalizationTable.create(db);
				}

				// Files below 4.7.0 (263936) gain the configuration key/value table.
				if (version < VERSION_4_7_0) {
                    CBConfigsTable.create(db);
                }

				// Before the TYPE column is added to GEOFENCES, clearGeofences(null) deletes every
				// geofence row. No pre-5.0 row survives the alter, and the table is then refilled
				// through the normal insert methods. MARKET_CENTERS is new at the same step.
				if (version < VERSION_5_0) {
                    clearGeofences(null);
					CBGeofencesTable.alterAddColumnType(db);
                    CBMarketCentersTable.create(db);
                }

                // Files below 5.1.8 (327944) gain the per-location JSON config table.
                if (version < VERSION_5_1_8) {
					CBLocationConfigsTable.create(db);
                }

                // Files below 5.3.0 (328448) gain both the coupon config table and the API request
                // debug table.
                if (version < VERSION_5_3_0) {
                    CBCouponConfigsTable.create(db);
                    CBDebugApiRequestDataTable.create(db);
                }

			    // Files below 6.0.0 (393216) gain the collection config and scheduled work tables.
			    if (version < VERSION_6_0_0) {
			        CBCollectionConfigsTable.create(db);
			        CBScheduledWorkTable.create(db);
                }
			}

			// Runs whether or not any step applied. A file whose stored version is above VERSION
			// is therefore written back to VERSION as well.
			db.setVersion(getDatabaseImplVersion());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Plain pass-through to SQLiteDatabase.query. It is the one method here that hands back an
	 * open Cursor, so the caller must close it.
	 */
	public final Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
		SQLiteDatabase db = getDatabase();
		return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
	}

	/**
	 * Pass-through insert with a caller-chosen conflict rule. The row id that SQLiteDatabase
	 * returns is discarded, so callers that need it must use a typed insert method instead.
	 */
	public final void insertWithOnConflict(String table, ContentValues values, int conflictAlgorithm) {
		SQLiteDatabase db = getDatabase();

		db.insertWithOnConflict(table, null, values, conflictAlgorithm);
	}

	/**
	 * COUNT(*) always yields exactly one row, which is read with getInt(0). A missing or closed
	 * cursor leaves the default 0. Every other count method in this class follows the same pattern
	 * with a different table or filter.
	 */
	public final int countDebugDataEntries() {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("DEBUG_DATA", new String[] {
				"COUNT(*)"
			}, null, null, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Integer.MIN_VALUE is the sentinel for "not given". Passing it for both count and offset
	 * makes the query carry no LIMIT clause, so every row is returned.
	 */
	public final Collection<CBDebugData> getDebugData(Collection<CBDebugData> collection) {
		return getDebugData(collection, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}

	/**
	 * Limits the result to the newest count rows, with no offset.
	 */
	public final Collection<CBDebugData> getDebugData(Collection<CBDebugData> collection, int count) {
		return getDebugData(collection, count, Integer.MIN_VALUE);
	}

	/**
	 * Rows come newest first by _id. The LIMIT text is "offset,count", which SQLite reads as skip
	 * offset rows and then take count. Example: count 20 and offset 40 gives "40,20", which is
	 * rows 41 to 60. An offset without a count is ignored, because the count check comes first.
	 * Locale.US keeps the digits ASCII on every device locale.
	 */
	public final Collection<CBDebugData> getDebugData(Collection<CBDebugData> collection, int count, int offset) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;

		try {
			cursor = db.query(
				"DEBUG_DATA",
				CBDebugDataTable.COLUMNS,
				null,
				null,
				null,
				null,
				String.format("%1$s DESC", "_id"),
				(count != Integer.MIN_VALUE)
					? (offset != Integer.MIN_VALUE)
						? String.format(Locale.US, "%1$d,%2$d", offset, count)
						: String.format(Locale.US, "%1$d", count)
					: null
			);

			// When there are no rows, the collection comes back exactly as passed, which may be
			// null. Otherwise the result is whatever CBDebugDataTable.getFromCursor returns for
			// that collection.
			return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
				? CBDebugDataTable.getFromCursor(cursor, collection)
				: collection);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * The row id from insert is stored on data. SQLiteDatabase.insert reports a failure as -1, and
	 * that value is stored on data as its id too.
	 */
	public final void insertDebugData(CBDebugData data) {
		SQLiteDatabase db = getDatabase();
		long           id = db.insert("DEBUG_DATA", null, CBDebugDataTable.getContentValues(data, null));

		data.setId(id);
	}

	/**
	 * One ContentValues is handed to getContentValues for every row instead of being built per
	 * item. Each generated id is set on its object as the loop goes. An exception from any row
	 * skips setTransactionSuccessful, so the whole batch rolls back, although ids already set on
	 * earlier objects stay set.
	 */
	public final void insertDebugData(CBDebugData[] list) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (CBDebugData data : list) {
				long id = db.insertWithOnConflict("DEBUG_DATA", null, CBDebugDataTable.getContentValues(data, values), SQLiteDatabase.CONFLICT_FAIL);

				data.setId(id);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes by the id stored on the object, so the object must already carry the id from an
	 * insert.
	 */
	public final void deleteDebugData(CBDebugData data) {
		deleteDebugData(data.getId());
	}

	/**
	 * Binds the id as a string argument. An id that matches no row deletes nothing.
	 */
	public final void deleteDebugData(long id) {
		SQLiteDatabase db = getDatabase();

		db.delete("DEBUG_DATA",
			String.format("%1$s = ?", "_id"),
			new String[] {
				String.valueOf(id)
			}
		);
	}

	/**
	 * The ids are joined by StringUtil.toCSV and written straight into the IN (...) text rather
	 * than bound as arguments. Unlike the geofence variants, no quoting is applied.
	 */
	public final void deleteDebugData(String[] ids) {
		SQLiteDatabase db = getDatabase();

		db.delete("DEBUG_DATA",
			String.format(
				"%1$s IN (%2$s)",
				"_id",
				StringUtil.toCSV(ids)
			),
			null
		);
	}

	/**
	 * A null where clause deletes every row in DEBUG_DATA.
	 */
	public final void clearDebugData() {
		SQLiteDatabase db = getDatabase();

		db.delete("DEBUG_DATA", null, null);
	}

    /**
     * Same one-row COUNT(*) pattern as countDebugDataEntries, applied to API_REQUEST_DEBUG_DATA.
     */
    public final int countDebugApiRequestDataEntries() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("API_REQUEST_DEBUG_DATA", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Both sentinels are left at Integer.MIN_VALUE, so there is no LIMIT and every logged request
     * is returned.
     */
    public final Collection<CBDebugApiRequestData> getDebugApiRequestData(Collection<CBDebugApiRequestData> collection) {
        return getDebugApiRequestData(collection, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Returns the count most recent requests, with no offset.
     */
    public final Collection<CBDebugApiRequestData> getDebugApiRequestData(Collection<CBDebugApiRequestData> collection, int count) {
        return getDebugApiRequestData(collection, count, Integer.MIN_VALUE);
    }

    /**
     * Unlike getDebugData, this orders by TIMESTAMP descending instead of _id. Paging therefore
     * follows request time. Example: count 10 and offset 0 gives LIMIT "0,10", the ten latest
     * requests. An offset without a count is dropped.
     */
    public final Collection<CBDebugApiRequestData> getDebugApiRequestData(Collection<CBDebugApiRequestData> collection, int count, int offset) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                    "API_REQUEST_DEBUG_DATA",
                    CBDebugApiRequestDataTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    String.format("%1$s DESC", "TIMESTAMP"),
                    (count != Integer.MIN_VALUE)
                            ? (offset != Integer.MIN_VALUE)
                            ? String.format(Locale.US, "%1$d,%2$d", offset, count)
                            : String.format(Locale.US, "%1$d", count)
                            : null
            );

            // No rows returns the caller's collection unchanged, which may be null.
            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBDebugApiRequestDataTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * JSONException is declared and reaches the caller uncaught. When it is thrown, no row is
     * written and the id on data is left as it was.
     */
    public final void insertDebugApiRequestData(CBDebugApiRequestData data) throws JSONException {
        SQLiteDatabase db = getDatabase();
        long           id = db.insert("API_REQUEST_DEBUG_DATA", null, CBDebugApiRequestDataTable.getContentValues(data, null));

        data.setId(id);
    }

    /**
     * Batch form sharing one ContentValues. An exception on any item, including JSONException,
     * ends the transaction unsuccessfully, so the whole batch rolls back and the rest of the array
     * is never read.
     */
    public final void insertDebugApiRequestData(CBDebugApiRequestData[] list) throws JSONException {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            for (CBDebugApiRequestData data : list) {
                long id = db.insertWithOnConflict("API_REQUEST_DEBUG_DATA", null, CBDebugApiRequestDataTable.getContentValues(data, values), SQLiteDatabase.CONFLICT_FAIL);

                data.setId(id);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes using the id that insertDebugApiRequestData stored on the object.
     */
    public final void deleteDebugApiRequestData(CBDebugApiRequestData data) {
        deleteDebugApiRequestData(data.getId());
    }

    /**
     * Deletes the single row whose _id matches, bound as a string argument.
     */
    public final void deleteDebugApiRequestData(long id) {
        SQLiteDatabase db = getDatabase();

        db.delete("API_REQUEST_DEBUG_DATA",
                String.format("%1$s = ?", "_id"),
                new String[] {
                        String.valueOf(id)
                }
        );
    }

    /**
     * Same unquoted IN (...) construction as deleteDebugData(String[]), applied to the API request
     * table.
     */
    public final void deleteDebugApiRequestData(String[] ids) {
        SQLiteDatabase db = getDatabase();

        db.delete("API_REQUEST_DEBUG_DATA",
                String.format(
                        "%1$s IN (%2$s)",
                        "_id",
                        StringUtil.toCSV(ids)
                ),
                null
        );
    }

    /**
     * Removes every logged API request.
     */
    public final void clearDebugApiRequestData() {
        SQLiteDatabase db = getDatabase();

        db.delete("API_REQUEST_DEBUG_DATA", null, null);
    }

	/**
	 * Looks up the session row keyed by user id and rebuilds a UserSession from the JSON in DATA.
	 * It returns null unless exactly one row matches. Any failure while reading or parsing,
	 * including malformed JSON, is logged and also yields null, so callers cannot tell "absent"
	 * from "unreadable".
	 */
	public final UserSession getUserSession(String userId) {
		SQLiteDatabase db      = getDatabase();
		Cursor         cursor  = null;
        UserSession    session = null;

		try {
			cursor = db.query(
				"SESSIONS",
				new String[] {
					"DATA"
				},
				String.format("%1$s = ?", "_id"),
				new String[] {
					userId
				},
				null,
				null,
				null
			);

			if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    String     json     = cursor.getString(cursor.getColumnIndex("DATA"));
                    // A NULL DATA column gives a null jsonData, which leaves session null without
                    // raising an error.
                    JSONObject jsonData = ((json != null) ? new JSONObject(json) : null);

                    if (jsonData != null) {
                        session = new UserSession(jsonData);
                    }
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return session;
	}

	/**
	 * Stores the session as JSON under the user's email, which is the key getUserSession later
	 * looks up. It silently stores nothing when session is null, when there are no user details or
	 * email, or when the JSON text comes out empty.
	 */
	public final void insertOrUpdateUserSession(UserSession session) {
		if (session == null) {
			return;
		}

		// User details are read from the original session before they are cleared on minData. The
		// email key is taken from there, yet the stored JSON carries no user details. A session
		// read back through getUserSession therefore has none.
		UserSession minData      = new UserSession(session);
		UserDetails userDetails  = session.getUserDetails();

        minData.setUserDetails(null);

		String userId   = ((userDetails != null) ? userDetails.getEmail() : null);
		String userData = minData.toJSONObject().toString();

		// StringUtil.length gives 0 for the email when userDetails was null, so a session without
		// details is never stored.
		if ((StringUtil.length(userId) == 0) || (StringUtil.length(userData) == 0)) {
			return;
		}
		
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			values.put("_id",  userId);
			values.put("DATA", userData);

			// CONFLICT_REPLACE means storing again for the same email overwrites the earlier row
			// instead of failing. Each user keeps at most one stored session.
			db.insertWithOnConflict("SESSIONS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds every string in one transaction, reusing one ContentValues. CONFLICT_FAIL is chosen
	 * here rather than replace. An exception on any item rolls back the whole batch.
	 */
	public final void insertLocalizedStrings(LocalizedString[] strings) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (LocalizedString localizedString : strings) {
				db.insertWithOnConflict("LOCALIZATION", null, CBLocalizationTable.getContentValues(localizedString, values), SQLiteDatabase.CONFLICT_FAIL);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Exact-key lookup. It returns null unless exactly one row matches, and reads KEY and VALUE by
	 * column name into a fresh LocalizedString.
	 */
	public final LocalizedString getLocalizedString(String key) {
		SQLiteDatabase  db      = getDatabase();
		Cursor          cursor  = null;
		LocalizedString result  = null;

		try {
			cursor = db.query(
				"LOCALIZATION",
				CBLocalizationTable.COLUMNS,
				String.format("%1$s = ?", "KEY"),
				new String[] {
					key
				},
				null,
				null,
				null
			);

			if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
				result = new LocalizedString();
				result.setKey(cursor.getString(cursor.getColumnIndex("KEY")));
				result.setValue(cursor.getString(cursor.getColumnIndex("VALUE")));
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Matches keys that begin with prefix. The format's %% produces a literal %, so prefix "menu."
	 * becomes the pattern "menu.%". SQLite's LIKE ignores ASCII case, and any % or _ inside prefix
	 * also acts as a wildcard. When nothing matches the result is null, not an empty list.
	 */
	public final List<LocalizedString> getLocalizedStringsByKeyPrefix(String prefix) {
		SQLiteDatabase         db      = getDatabase();
		Cursor                 cursor  = null;
		List<LocalizedString>  result  = null;

		try {
			cursor = db.query(
				"LOCALIZATION",
				CBLocalizationTable.COLUMNS,
				String.format("%1$s LIKE ?", "KEY"),
				new String[] {
					String.format("%1$s%%", prefix)
				},
				null,
				null,
				null
			);

            // A null cursor counts as zero rows, which skips the loop and leaves result null.
            int count = ((cursor != null) ? cursor.getCount() : 0);
				
			if (count > 0) {
				// Column indexes are looked up once outside the loop instead of once per row.
				int keyIndex   = cursor.getColumnIndex("KEY");
				int valueIndex = cursor.getColumnIndex("VALUE");

				result = new ArrayList<LocalizedString>(count);

				// A fresh cursor sits before the first row, so moveToNext from the start visits
				// each row exactly once.
				while (cursor.moveToNext()) {
					LocalizedString localizedString = new LocalizedString();

					localizedString.setKey(cursor.getString(keyIndex));
					localizedString.setValue(cursor.getString(valueIndex));

					result.add(localizedString);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * The whole clear is delegated to CBLocalizationTable.clear.
	 */
	public final void clearLocalizedStrings() {
	    CBLocalizationTable.clear(getDatabase());
    }

    /**
     * Writes all market centers in one transaction. CONFLICT_REPLACE lets a repeated sync
     * overwrite rows that clash on a unique column instead of aborting the batch.
     */
    public final void insertMarketCenters(Collection<MarketCenter> marketCenters) {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            for (MarketCenter marketCenter : marketCenters) {
                db.insertWithOnConflict("MARKET_CENTERS", null, CBMarketCentersTable.getContentValues(marketCenter, values), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads every market center with no filter or order. When the table is empty the passed
     * collection, possibly null, is returned untouched.
     */
    public final Collection<MarketCenter> getMarketCenters(Collection<MarketCenter> collection) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                "MARKET_CENTERS",
                CBMarketCentersTable.COLUMNS,
                null,
                null,
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBMarketCentersTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Same one-row COUNT(*) pattern, over all market centers.
     */
    public final int countMarketCenters() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("MARKET_CENTERS", new String[] {
                "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * The whole clear is delegated to CBMarketCentersTable.clear.
     */
    public final void clearMarketCenters() {
        CBMarketCentersTable.clear(getDatabase());
    }

    /**
     * Stores the configuration entries in one transaction with CONFLICT_FAIL, reusing one
     * ContentValues. An exception on any item rolls back every entry.
     */
    public final void insertConfigs(Configuration[] configs) {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            for (Configuration config : configs) {
                db.insertWithOnConflict("CONFIGS", null, CBConfigsTable.getContentValues(config, values), SQLiteDatabase.CONFLICT_FAIL);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Exact-key lookup in CONFIGS. It returns null unless exactly one row matches, and copies KEY
     * and VALUE into a new Configuration.
     */
    public final Configuration getConfig(String key) {
        SQLiteDatabase db      = getDatabase();
        Cursor         cursor  = null;
        Configuration  result  = null;

        try {
            cursor = db.query(
                        "CONFIGS",
                        CBConfigsTable.COLUMNS,
                        String.format("%1$s = ?", "KEY"),
                        new String[] {
                                key
                        },
                        null,
                        null,
                        null
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                result = new Configuration();
                result.setKey(cursor.getString(cursor.getColumnIndex("KEY")));
                result.setValue(cursor.getString(cursor.getColumnIndex("VALUE")));
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The whole clear is delegated to CBConfigsTable.clear.
     */
    public final void clearConfigs() {
        CBConfigsTable.clear(getDatabase());
    }

	/**
	 * Loads one geofence by string id, reading each column by name. It returns null unless exactly
	 * one row matches.
	 */
	public final CBGeofence getGeofence(String id) {
		SQLiteDatabase db       = getDatabase();
		Cursor         cursor   = null;
		CBGeofence     geofence = null;

		try {
			cursor = db.query(
				"GEOFENCES",
				CBGeofencesTable.COLUMNS,
				String.format("%1$s = ?", "_id"),
				new String[] {
					id
				},
				null,
				null,
				null
			);

			if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
				geofence = new CBGeofence();

				geofence.setId(              cursor.getString( cursor.getColumnIndex("_id")));
				geofence.setType(            cursor.getInt(    cursor.getColumnIndex("TYPE")));
				geofence.setName(            cursor.getString( cursor.getColumnIndex("NAME")));
				geofence.setLatitude(        cursor.getDouble( cursor.getColumnIndex("LATITUDE")));
				geofence.setLongitude(       cursor.getDouble( cursor.getColumnIndex("LONGITUDE")));
				geofence.setRadius(          cursor.getFloat(  cursor.getColumnIndex("RADIUS")));
				geofence.setEvents(          cursor.getInt(    cursor.getColumnIndex("EVENTS")));
				geofence.setDuration(        cursor.getLong(   cursor.getColumnIndex("DURATION")));
				geofence.setNotificationDelay(cursor.getInt(   cursor.getColumnIndex("NOTIFICATION_DELAY")));
				// STATUS is kept as an int and mapped back to the enum through
				// CBGeofence.Status.findByValue.
				geofence.setStatus(CBGeofence.Status.findByValue(cursor.getInt(cursor.getColumnIndex("STATUS"))));
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return geofence;
	}

    /**
     * A null type returns every geofence. A non-null type is bound as text against the TYPE column
     * that the 5.0 upgrade step added.
     */
    public final Collection<CBGeofence> getGeofences(Integer type, Collection<CBGeofence> collection) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                "GEOFENCES",
                CBGeofencesTable.COLUMNS,
                ((type != null) ? String.format("%1$s = ?", "TYPE") : null),
                ((type != null) ? new String[] {
                        String.valueOf(type)
                    } : null),
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBGeofencesTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Geofence ids are strings, so each one goes through StringUtil.quotedString before being
     * joined into the IN (...) list. ids must not be null, because its length is read first. An
     * empty table or no matches returns the passed collection unchanged.
     */
    public final Collection<CBGeofence> getGeofences(String[] ids, Collection<CBGeofence> collection) {
        String[] tmp = new String[ids.length];
        int      i   = 0;

        for (String id : ids) {
            tmp[i++] = StringUtil.quotedString(id);
        }
        
        SQLiteDatabase db      = getDatabase();
        Cursor         cursor  = null;

        try {
            cursor = db.query(
                    "GEOFENCES",
                    CBGeofencesTable.COLUMNS,
                    String.format(
                            "%1$s IN (%2$s)",
                            "_id",
                            StringUtil.toCSV(tmp)
                    ),
                    null,
                    null,
                    null,
                    null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBGeofencesTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

	/**
	 * Single insert or replace: a row clashing on a unique column is overwritten. Nothing is
	 * written back to geofence.
	 */
	public final void insertGeofence(CBGeofence geofence) {
		SQLiteDatabase db = getDatabase();

		db.insertWithOnConflict("GEOFENCES", null, CBGeofencesTable.getContentValues(geofence, null), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Batch insert or replace in one transaction, reusing one ContentValues. An exception on any
	 * item rolls back the whole batch.
	 */
	public final void insertGeofences(Collection<CBGeofence> geofences) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (CBGeofence geofence : geofences) {
				db.insertWithOnConflict("GEOFENCES", null, CBGeofencesTable.getContentValues(geofence, values), SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Rewrites all columns produced by getContentValues for the row whose _id equals
     * geofence.getId(). If no row has that id, nothing changes and nothing is inserted.
     */
    public final void updateGeofence(CBGeofence geofence) {
        SQLiteDatabase db = getDatabase();

        db.update("GEOFENCES", CBGeofencesTable.getContentValues(geofence, null),
            String.format("%1$s = ?", "_id"),
            new String[] {
                geofence.getId()
            }
        );
    }

	/**
	 * Deletes using the geofence's own string id.
	 */
	public final void deleteGeofence(CBGeofence geofence) {
		deleteGeofence(geofence.getId());
	}

	/**
	 * Deletes the single geofence whose _id matches, bound as an argument.
	 */
	public final void deleteGeofence(String id) {
		SQLiteDatabase db = getDatabase();

		db.delete("GEOFENCES",
			String.format("%1$s = ?", "_id"),
			new String[] {
				id
			}
		);
	}

	/**
	 * Same quoting as getGeofences(String[]) before the ids are written into the IN (...) text.
	 * The numeric-id tables skip this step.
	 */
	public final void deleteGeofences(String[] ids) {
        String[] tmp = new String[ids.length];
        int      i   = 0;

        for (String id : ids) {
            tmp[i++] = StringUtil.quotedString(id);
        }

        SQLiteDatabase db = getDatabase();

		db.delete("GEOFENCES",
			String.format(
                "%1$s IN (%2$s)",
                "_id",
                StringUtil.toCSV(tmp)
            ),
			null
		);
	}

	/**
	 * A null type deletes every geofence. onDatabaseUpgrade relies on that to empty the table
	 * before adding the TYPE column.
	 */
	public final void clearGeofences(Integer type) {
        SQLiteDatabase db = getDatabase();

        db.delete("GEOFENCES", ((type != null) ? String.format("%1$s = ?", "TYPE") : null),
            ((type != null) ? new String[] {
                        String.valueOf(type)
                    } : null));
	}

    /**
     * Only the STATUS column changes. The value is the raw int later mapped by
     * CBGeofence.Status.findByValue when read. The ids are quoted exactly as in deleteGeofences.
     */
    public final void updateGeofencesStatus(String[] ids, int status) {
        String[] tmp = new String[ids.length];
        int      i   = 0;

        for (String id : ids) {
            tmp[i++] = StringUtil.quotedString(id);
        }

        ContentValues values = new ContentValues();

        values.put("STATUS", status);

        SQLiteDatabase db = getDatabase();

        db.update("GEOFENCES", values,
            String.format(
                "%1$s IN (%2$s)",
                "_id",
                StringUtil.toCSV(tmp)
            ),
            null
        );
    }

	/**
	 * Counts the reminders stored for one user. Same one-row COUNT(*) pattern, filtered by
	 * USER_ID.
	 */
	public final int countLocationReminders(String userId) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("LOCATION_REMINDERS", new String[] {
				"COUNT(*)"
			}, String.format("%1$s = ?", "USER_ID"), new String[] {
				userId
			}, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Returns every reminder for the user, in no stated order. No rows returns the passed
	 * collection.
	 */
	public final Collection<CBLocationReminder> getLocationReminders(String userId, Collection<CBLocationReminder> collection) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;

		try {
			cursor = db.query(
				"LOCATION_REMINDERS",
				CBLocationRemindersTable.COLUMNS,
                String.format("%1$s = ?", "USER_ID"),
				new String[] {
					userId
				},
				null,
				null,
				null
			);

			if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
				collection = CBLocationRemindersTable.getFromCursor(cursor, collection);
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return collection;
	}

    /**
     * Reminders for one user at one location, newest first by TIMESTAMP.
     */
    public final Collection<CBLocationReminder> getLocationRemindersForLocation(String userId, String locationId, Collection<CBLocationReminder> collection) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                    "LOCATION_REMINDERS",
                    CBLocationRemindersTable.COLUMNS,
                    String.format("%1$s = ? AND %2$s = ?", "USER_ID", "LOCATION_ID"),
                    new String[] {
                        userId,
                        locationId
                    },
                    null,
                    null,
                    String.format("%1$s DESC", "TIMESTAMP")
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBLocationRemindersTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

	/**
	 * Same filter as getLocationRemindersForLocation, but with LIMIT "1", so only the newest
	 * reminder comes back. The rows are mapped into a one-slot list and its first element is
	 * returned. Null means this user has no reminder for the location.
	 */
	public final CBLocationReminder getLastLocationReminder(String userId, String locationId) {
		SQLiteDatabase db       = getDatabase();
		Cursor         cursor   = null;

		try {
			cursor = db.query(
				"LOCATION_REMINDERS",
				CBLocationRemindersTable.COLUMNS,
				String.format("%1$s = ? AND %2$s = ?", "USER_ID", "LOCATION_ID"),
				new String[] {
					userId,
					locationId
				},
				null,
				null,
				String.format("%1$s DESC", "TIMESTAMP"),
				"1"
			);

			if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                ArrayList<CBLocationReminder> list = new ArrayList<CBLocationReminder>(1);

                CBLocationRemindersTable.getFromCursor(cursor, list);

                if (list.size() > 0) {
                    // This return runs before the finally block, which still closes the cursor.
                    return list.get(0);
                }
            }
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Unlike the debug, redemption and punchcard inserts, the generated row id is not written back
	 * to reminder.
	 */
	public final void insertLocationReminder(CBLocationReminder reminder) {
		SQLiteDatabase db = getDatabase();
		db.insert("LOCATION_REMINDERS", null, CBLocationRemindersTable.getContentValues(reminder, null));
	}

	/**
	 * Batch insert in one transaction with CONFLICT_FAIL. The ids are not written back to the
	 * objects.
	 */
	public final void insertLocationReminders(CBLocationReminder[] reminders) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (CBLocationReminder reminder : reminders) {
				db.insertWithOnConflict("LOCATION_REMINDERS", null, CBLocationRemindersTable.getContentValues(reminder, values), SQLiteDatabase.CONFLICT_FAIL);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes using the reminder's int id.
	 */
	public final void deleteLocationReminder(CBLocationReminder reminder) {
		deleteLocationReminder(reminder.getId());
	}

	public final void deleteLocationReminder(int id) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"LOCATION_REMINDERS",
			String.format("%1$s = ?", "_id"),
			new String[] {
				String.valueOf(id)
			}
		);
	}

    /**
     * Deletes every reminder matching both user and location, not just the newest.
     */
    public final void deleteLocationRemindersForLocation(String userId, String locationId) {
        SQLiteDatabase db = getDatabase();

        db.delete(
                "LOCATION_REMINDERS",
                String.format("%1$s = ? AND %2$s = ?", "USER_ID", "LOCATION_ID"),
                new String[] {
                    userId,
                    locationId
                }
        );
    }

	/**
	 * Numeric ids are joined with toCSV into the IN (...) text without quoting.
	 */
	public final void deleteLocationReminders(String[] ids) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"LOCATION_REMINDERS",
			String.format(
				"%1$s IN (%2$s)",
				"_id",
				StringUtil.toCSV(ids)
			),
			null
		);
	}

	/**
	 * Removes every reminder for every user.
	 */
	public final void clearLocationReminders() {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"LOCATION_REMINDERS",
			null,
			null
		);
	}

	/**
	 * Returns each distinct USER_ID found in EVENTS, or null when the table is empty. The array is
	 * sized from the cursor count, and count is then reset and reused as the write index. Example:
	 * three distinct users gives an array of length 3, filled at 0, 1 and 2.
	 */
	public final String[] getEventUsersIds() {
		SQLiteDatabase  db     = getDatabase();
		Cursor          cursor = null;
		String[]        result = null;

		try {
			cursor = db.rawQuery(String.format("SELECT DISTINCT %1$s FROM %2$s", "USER_ID", "EVENTS"), null);

            int count = ((cursor != null) && !cursor.isClosed() ? cursor.getCount() : 0);

			if (count > 0) {
				result  = new String[count];
				count   = 0;

				int index = cursor.getColumnIndex("USER_ID");

				while (cursor.moveToNext()) {
					result[count++] = cursor.getString(index);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Counts every event for every user.
	 */
	public final int countEvents() {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("EVENTS", new String[] {
				"COUNT(*)"
			}, null, null, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Counts only the given user's events.
	 */
	public final int countEvents(String userId) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("EVENTS", new String[] {
				"COUNT(*)"
			}, String.format("%1$s = ?", "USER_ID"), new String[] {
				userId
			}, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * limit 0 is the sentinel for "no LIMIT clause".
	 */
	public final Collection<CBEvent> getEvents(String userId, Collection<CBEvent> collection) {
	    return getEvents(userId, collection, 0);
    }

	/**
	 * Returns the user's events in no stated order. A non-zero limit such as 50 becomes LIMIT
	 * "50". A negative limit is passed through as its text as well.
	 */
	public final Collection<CBEvent> getEvents(String userId, Collection<CBEvent> collection, int limit) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;

		try {
			cursor = db.query(
				"EVENTS",
				CBEventsTable.COLUMNS,
				String.format("%1$s = ?", "USER_ID"),
				new String[] {
					userId
				},
				null,
				null,
				null,
                (limit != 0) ? String.valueOf(limit) : null
			);

			if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
				collection = CBEventsTable.getFromCursor(cursor, collection);
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return collection;
	}

	/**
	 * Single insert. The generated id is not written back to the event.
	 */
	public final void insertEvent(CBEvent event) {
		SQLiteDatabase db = getDatabase();
		db.insert("EVENTS", null, CBEventsTable.getContentValues(event, null));
	}

	/**
	 * Batch insert in one transaction with CONFLICT_FAIL, reusing one ContentValues. Ids are not
	 * written back.
	 */
	public final void insertEvents(CBEvent[] events) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (CBEvent event : events) {
				db.insertWithOnConflict("EVENTS", null, CBEventsTable.getContentValues(event, values), SQLiteDatabase.CONFLICT_FAIL);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Deletes using the event's int id.
	 */
	public final void deleteEvent(CBEvent event) {
		deleteEvent(event.getId());
	}

	/**
	 * Deletes the single event whose _id matches, bound as an argument.
	 */
	public final void deleteEvent(int id) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"EVENTS",
			String.format("%1$s = ?", "_id"),
			new String[] {
				String.valueOf(id)
			}
		);
	}

	/**
	 * Numeric event ids are written unquoted into the IN (...) list.
	 */
	public final void deleteEvents(String[] ids) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"EVENTS",
			String.format(
				"%1$s IN (%2$s)",
				"_id",
				StringUtil.toCSV(ids)
			),
			null
		);
	}

	/**
	 * Removes every event for every user.
	 */
	public final void clearEvents() {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"EVENTS",
			null,
			null
		);
	}
	
	/**
	 * Counts every stored sync task.
	 */
	public final int countSyncTasks() {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("SYNC_TASKS", new String[] {
				"COUNT(*)"
			}, null, null, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * The first argument true makes the query DISTINCT, so each dataset name appears once. A new
	 * ArrayList is made only when there are rows and no collection was passed. With no rows, a
	 * null collection stays null.
	 */
	public final Collection<String> getSyncDatasets(Collection<String> collection) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		
		try {
		    cursor = db.query(true, "SYNC_TASKS", new String[] {
		        "DATASET_NAME"
		    }, null, null, null, null, null, null);
		    
		    int count = ((cursor != null) && !cursor.isClosed() ? cursor.getCount() : 0);
		    
		    if (count > 0) {
		        if (collection == null) {
		            collection = new ArrayList<String>(count);
		        }
		        
		        int index = cursor.getColumnIndex("DATASET_NAME");
		        
		        while (cursor.moveToNext()) {
		        	collection.add(cursor.getString(index));
		        }
		    }
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return collection;
	}
	
	/**
	 * Returns the first task found for the dataset name because of LIMIT "1", or null when there
	 * is none. When more than one row shares a name, which one comes back is not fixed, since
	 * there is no ORDER BY.
	 */
	public final CBCognitoSyncTask getSyncTask(String datasetName) {
		SQLiteDatabase       db          = getDatabase();
		Cursor               cursor      = null;

		try {
			cursor = db.query(
				"SYNC_TASKS",
				CBSyncTasksTable.COLUMNS,
				String.format("%1$s = ?", "DATASET_NAME"),
				new String[] {
					datasetName
				},
				null,
				null,
				null,
                "1"
			);

			if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                ArrayList<CBCognitoSyncTask> list = new ArrayList<CBCognitoSyncTask>(1);

                CBSyncTasksTable.getFromCursor(cursor, list);

                if (list.size() > 0) {
                    return list.get(0);
                }
            }
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	public final Collection<CBCognitoSyncTask> getSyncTasks(Collection<CBCognitoSyncTask> collection) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		
		try {
            cursor = db.query(
                "SYNC_TASKS",
                CBSyncTasksTable.COLUMNS,
                null,
                null,
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBSyncTasksTable.getFromCursor(cursor, collection);
            }
        } finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return collection;
	}
	
	/**
	 * Convenience form that passes null as the reusable ContentValues.
	 */
	public final void insertSyncTask(CBCognitoSyncTask syncTask) {
	    insertSyncTask(syncTask, null);
	}

    /**
     * Adds a task only if none exists for its dataset name, so each dataset keeps one row through
     * this path. The values argument lets insertSyncTasks share one ContentValues across calls.
     */
    public final void insertSyncTask(CBCognitoSyncTask syncTask, ContentValues values) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                "SYNC_TASKS",
                new String[] {
                    "_id"
                },
                String.format("%1$s = ?", "DATASET_NAME"),
                new String[] {
                    syncTask.getDatasetName()
                },
                null,
                null,
                null,
                "1"
            );

            // An existing task for the dataset only takes over its id; nothing is written
            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                syncTask.setId(cursor.getLong(cursor.getColumnIndex("_id")));

                return;
            }
        } catch (Throwable e) {
            // A failed lookup falls back to inserting the task
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reached only when the lookup found nothing or threw. CONFLICT_REPLACE overwrites any row
        // clashing on a unique column, and the resulting id is set on syncTask.
        long id = db.insertWithOnConflict("SYNC_TASKS", null, CBSyncTasksTable.getContentValues(syncTask, values), SQLiteDatabase.CONFLICT_REPLACE);

        syncTask.setId(id);
    }

	/**
	 * Runs insertSyncTask for each task inside one outer transaction, sharing one ContentValues.
	 * An exception on any item rolls back every insert.
	 */
	public final void insertSyncTasks(CBCognitoSyncTask[] syncTasks) {
		SQLiteDatabase db = getDatabase();
		
		db.beginTransaction();
		
		try {
			ContentValues values = new ContentValues();

			for (CBCognitoSyncTask syncTask : syncTasks) {
				insertSyncTask(syncTask, values);
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Deletes every task row with that dataset name.
	 */
	public final void deleteSyncTask(String datasetName) {
		SQLiteDatabase db = getDatabase();
		
		db.delete(
			"SYNC_TASKS",
			String.format("%1$s = ?", "DATASET_NAME"),
			new String[] {
				datasetName
			}
		);
	}
	
	/**
	 * Removes every sync task.
	 */
	public final void clearSyncTasks() {
		SQLiteDatabase db = getDatabase();
		
		db.delete(
			"SYNC_TASKS",
			null,
			null
		);
	}

	/**
	 * Counts every stored download.
	 */
	public final int countDownloads() {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("DOWNLOADS", new String[] {
				"COUNT(*)"
			}, null, null, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

    /**
     * Passes limit 0, which means no LIMIT clause.
     */
    public final Collection<CBDownload> getDownloads(Collection<CBDownload> collection) {
        return getDownloads(collection, 0);
    }

	/**
	 * Returns downloads in no stated order. A non-zero limit caps how many come back.
	 */
	public final Collection<CBDownload> getDownloads(Collection<CBDownload> collection, int limit) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;

		try {
			cursor = db.query(
				"DOWNLOADS",
				CBDownloadsTable.COLUMNS,
				null,
				null,
				null,
				null,
				null,
                (limit != 0) ? String.valueOf(limit) : null
			);

			if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
				collection = CBDownloadsTable.getFromCursor(cursor, collection);
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return collection;
	}

    /**
     * Convenience form. A null values argument is replaced by a fresh ContentValues further down.
     */
    public final void insertDownload(CBDownload download) {
        insertDownload(download, null);
    }

	/**
	 * Keeps one download per pair of RESOURCE_URL and FILE_NAME. The lookup binds both values as
	 * arguments, so neither may be null.
	 */
	public final void insertDownload(CBDownload download, ContentValues values) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                    "DOWNLOADS",
                    new String[] {
                            "_id"
                    },
                    String.format("%1$s = ? AND %2$s = ?", "RESOURCE_URL", "FILE_NAME"),
                    new String[] {
                            download.getResourceUrl(),
                            download.getFileName()
                    },
                    null,
                    null,
                    null,
                    "1"
            );

            // An existing download for the same resource and file only takes over its id; nothing is written
            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                download.setId(cursor.getLong(cursor.getColumnIndex("_id")));

                return;
            }
        } catch (Throwable e) {
            // A failed lookup falls back to inserting the download
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

		// Unlike insertSyncTask, a null values argument is replaced with a new ContentValues
		// before getContentValues is called. The id from the replace-insert is set on download.
		long id = db.insertWithOnConflict("DOWNLOADS", null, CBDownloadsTable.getContentValues(download, (values != null) ? values : new ContentValues()), SQLiteDatabase.CONFLICT_REPLACE);

		download.setId(id);
	}

	/**
	 * Gives each download its own ContentValues inside one transaction. An exception on any item
	 * rolls back the whole batch, while ids already set on earlier objects stay set.
	 */
	public final void insertDownloads(CBDownload[] downloads) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			for (CBDownload download : downloads) {
				insertDownload(download, new ContentValues());
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Rewrites all columns from getContentValues for the row whose _id equals download.getId(). If
     * no row matches, nothing is written.
     */
    public final void updateDownload(CBDownload download) {
        SQLiteDatabase db = getDatabase();
        db.update("DOWNLOADS", CBDownloadsTable.getContentValues(download, null), String.format("%1$s = ?", "_id"), new String[] { String.valueOf(download.getId()) });
    }

	/**
	 * Deletes using the download's long id.
	 */
	public final void deleteDownload(CBDownload download) {
		deleteDownload(download.getId());
	}

	public final void deleteDownload(long id) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"DOWNLOADS",
			String.format("%1$s = ?", "_id"),
			new String[] {
				String.valueOf(id)
			}
		);
	}

	/**
	 * Numeric ids are written unquoted into the IN (...) list.
	 */
	public final void deleteDownloads(String[] ids) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"DOWNLOADS",
			String.format(
				"%1$s IN (%2$s)",
				"_id",
				StringUtil.toCSV(ids)
			),
			null
		);
	}

	/**
	 * Removes every download record.
	 */
	public final void clearDownloads() {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"DOWNLOADS",
			null,
			null
		);
	}

	/**
	 * Same distinct-user pattern as getEventUsersIds, over REDEMPTIONS. It returns null when the
	 * table is empty.
	 */
	public final String[] getRedemptionsUsersIds() {
		SQLiteDatabase  db     = getDatabase();
		Cursor          cursor = null;
		String[]        result = null;

		try {
			cursor = db.rawQuery(String.format("SELECT DISTINCT %1$s FROM %2$s", "USER_ID", "REDEMPTIONS"), null);

            int count = ((cursor != null) && !cursor.isClosed() ? cursor.getCount() : 0);

			if (count > 0) {
				result  = new String[count];
				count   = 0;

				int index = cursor.getColumnIndex("USER_ID");

				while (cursor.moveToNext()) {
					result[count++] = cursor.getString(index);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

    /**
     * Counts every redemption for every user.
     */
    public final int countRedemptions() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("REDEMPTIONS", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

	/**
	 * Counts only the given user's redemptions.
	 */
	public final int countRedemptions(String userId) {
		SQLiteDatabase db     = getDatabase();
		Cursor         cursor = null;
		int            count  = 0;

		try {
			cursor = db.query("REDEMPTIONS", new String[] {
				"COUNT(*)"
			}, String.format("%1$s = ?", "USER_ID"), new String[] {
				userId
			}, null, null, null);

			if ((cursor != null) && !cursor.isClosed()) {
				if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return count;
	}

    /**
     * Returns all redemptions for the user, in no stated order.
     */
    public final Collection<CBRedemption> getRedemptions(String userId, Collection<CBRedemption> collection) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                "REDEMPTIONS",
                CBRedemptionsTable.COLUMNS,
                String.format("%1$s = ?", "USER_ID"),
                new String[] {
                    userId
                },
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBRedemptionsTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Single insert. The generated id, or -1 on failure, is written back to attempt.
     */
    public final void insertRedemption(CBRedemption attempt) {
        SQLiteDatabase db      = getDatabase();
        long           id      = db.insert("REDEMPTIONS", null, CBRedemptionsTable.getContentValues(attempt, null));

        attempt.setId(id);
    }

	/**
	 * Batch insert in one transaction, reusing one ContentValues and setting each id as it goes.
	 * An exception on any item rolls back the whole batch.
	 */
	public final void insertRedemptions(CBRedemption[] attempts) {
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			for (CBRedemption attempt : attempts) {
				long id = db.insertWithOnConflict("REDEMPTIONS", null, CBRedemptionsTable.getContentValues(attempt, values), SQLiteDatabase.CONFLICT_FAIL);

                attempt.setId(id);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

    /**
     * Rewrites the redemption row whose _id equals attempt.getId(), using all columns from
     * getContentValues.
     */
    public final void updateRedemption(CBRedemption attempt) {
        SQLiteDatabase db = getDatabase();

        db.update("REDEMPTIONS", CBRedemptionsTable.getContentValues(attempt, null),
            String.format("%1$s = ?", "_id"), new String[] {
                String.valueOf(attempt.getId())
            }
        );
    }

	/**
	 * Sets DELIVERABLE on every redemption row, stored as 1 or 0, and returns how many rows
	 * changed. On an empty table that is 0.
	 */
	public final int setAllRedemptionsDeliverable(boolean deliverable) {
		SQLiteDatabase db     = getDatabase();
        ContentValues  values = new ContentValues(1);

		values.put("DELIVERABLE", (byte) (deliverable ? 1 : 0));

		return db.update("REDEMPTIONS", values, null, null);
	}

    /**
     * Deletes using the redemption's long id.
     */
    public final void deleteRedemption(CBRedemption attempt) {
        deleteRedemption(attempt.getId());
    }

    public final void deleteRedemption(long id) {
        SQLiteDatabase db = getDatabase();

        db.delete(
                "REDEMPTIONS",
                String.format("%1$s = ?", "_id"),
                new String[] {
                        String.valueOf(id)
                }
        );
    }

	/**
	 * Numeric ids are written unquoted into the IN (...) list.
	 */
	public final void deleteRedemptions(String[] ids) {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"REDEMPTIONS",
			String.format(
				"%1$s IN (%2$s)",
				"_id",
				StringUtil.toCSV(ids)
			),
			null
		);
	}

	/**
	 * Removes every redemption.
	 */
	public final void clearRedemptions() {
		SQLiteDatabase db = getDatabase();

		db.delete(
			"REDEMPTIONS",
			null,
			null
		);
	}

    /**
     * Same distinct-user pattern over PUNCHCARD_SCANS. A scan stored without a user shows up as a
     * null entry in the array.
     */
    public final String[] getPunchcardScansUsersIds() {
        SQLiteDatabase  db     = getDatabase();
        Cursor          cursor = null;
        String[]        result = null;

        try {
            cursor = db.rawQuery(String.format("SELECT DISTINCT %1$s FROM %2$s", "USER_ID", "PUNCHCARD_SCANS"), null);

            int count = ((cursor != null) && !cursor.isClosed() ? cursor.getCount() : 0);

            if (count > 0) {
                result  = new String[count];
                count   = 0;

                int index = cursor.getColumnIndex("USER_ID");

                while (cursor.moveToNext()) {
                    result[count++] = cursor.getString(index);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Counts every punchcard scan.
     */
    public final int countPunchcardScans() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("PUNCHCARD_SCANS", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts one user's scans. The user id is bound as an argument, so a null userId cannot be
     * used here. getPunchcardScans is the method that handles that case.
     */
    public final int countPunchcardScans(String userId) {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("PUNCHCARD_SCANS", new String[] {
                    "COUNT(*)"
            }, String.format("%1$s = ?", "USER_ID"), new String[] {
                    userId
            }, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * A null or empty userId selects rows whose USER_ID IS NULL. An "= ?" comparison never matches
     * NULL in SQL, so the IS NULL form is required. Rows stored with an empty-string user id are
     * matched by neither branch.
     */
    public final Collection<CBPunchcardScan> getPunchcardScans(String userId, Collection<CBPunchcardScan> collection) {
        SQLiteDatabase db              = getDatabase();
        Cursor         cursor          = null;
        boolean        nullUserId      = (StringUtil.length(userId) == 0);

        try {
            cursor = db.query(
                    "PUNCHCARD_SCANS",
                    CBPunchcardScansTable.COLUMNS,
                    ((nullUserId) ? String.format("%1$s is NULL", "USER_ID") : String.format("%1$s = ?", "USER_ID")),
                    ((nullUserId) ? null : new String[] { userId }),
                    null,
                    null,
                    null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBPunchcardScansTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Single insert. The generated id, or -1 on failure, is written back to scan.
     */
    public final void insertPunchcardScan(CBPunchcardScan scan) {
        SQLiteDatabase db      = getDatabase();
        long           id      = db.insert("PUNCHCARD_SCANS", null, CBPunchcardScansTable.getContentValues(scan, null));

        scan.setId(id);
    }

    /**
     * Batch insert in one transaction with CONFLICT_FAIL, setting each id as it goes. An exception
     * on any item rolls back every scan in the batch.
     */
    public final void insertPunchcardScans(CBPunchcardScan[] scans) {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            for (CBPunchcardScan scan : scans) {
                long id = db.insertWithOnConflict("PUNCHCARD_SCANS", null, CBPunchcardScansTable.getContentValues(scan, values), SQLiteDatabase.CONFLICT_FAIL);

                scan.setId(id);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the scan row whose _id equals attempt.getId().
     */
    public final void updatePunchcardScan(CBPunchcardScan attempt) {
        SQLiteDatabase db = getDatabase();

        db.update("PUNCHCARD_SCANS", CBPunchcardScansTable.getContentValues(attempt, null),
            String.format("%1$s = ?", "_id"), new String[] {
                String.valueOf(attempt.getId())
            }
        );
    }

    /**
     * Deletes using the scan's long id.
     */
    public final void deletePunchcardScan(CBPunchcardScan scan) {
        deletePunchcardScan(scan.getId());
    }

    public final void deletePunchcardScan(long id) {
        SQLiteDatabase db = getDatabase();

        db.delete(
            "PUNCHCARD_SCANS",
            String.format("%1$s = ?", "_id"),
            new String[] {
                String.valueOf(id)
            }
        );
    }

    /**
     * Numeric ids are written unquoted into the IN (...) list.
     */
    public final void deletePunchcardScans(String[] ids) {
        SQLiteDatabase db = getDatabase();

        db.delete(
            "PUNCHCARD_SCANS",
            String.format(
                "%1$s IN (%2$s)",
                "_id",
                StringUtil.toCSV(ids)
            ),
            null
        );
    }

    /**
     * Removes every punchcard scan.
     */
    public final void clearPunchcardScans() {
        SQLiteDatabase db = getDatabase();

        db.delete(
            "PUNCHCARD_SCANS",
            null,
            null
        );
    }

    /**
     * Stores the config as JSON text keyed by locationId. CONFLICT_REPLACE means a later call for
     * the same location overwrites the earlier one.
     */
    public final void insertLocationConfig(String locationId, CBLocationConfig config) {
        SQLiteDatabase db = getDatabase();
        ContentValues  cv = new ContentValues();

        cv.put("_id",  locationId);
        cv.put("DATA", config.toJSONObject().toString());

        db.insertWithOnConflict("LOCATION_CONFIGS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the JSON for one location and rebuilds a CBLocationConfig. It returns null for no row,
     * a NULL DATA column, or any parse or constructor failure, and logs the failure.
     */
    public final CBLocationConfig getLocationConfig(String locationId) {
        SQLiteDatabase   db     = getDatabase();
        Cursor           cursor = null;
        CBLocationConfig config = null;

        try {
            cursor = db.query(
                "LOCATION_CONFIGS",
                new String[] {
                    "DATA"
                },
                String.format("%1$s = ?", "_id"),
                new String[] {
                    locationId
                },
                null,
                null,
                null
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    String     json     = cursor.getString(cursor.getColumnIndex("DATA"));
                    JSONObject jsonData = ((json != null) ? new JSONObject(json) : null);

                    if (jsonData != null) {
                        config = new CBLocationConfig(jsonData);
                    }
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return config;
    }

    /**
     * The whole clear is delegated to CBLocationConfigsTable.clear.
     */
    public final void clearLocationConfigs() {
	    CBLocationConfigsTable.clear(getDatabase());
    }

    /**
     * Insert or replace. Which columns are written, including the key, is decided by
     * CBCouponConfigsTable.getContentValues.
     */
    public final void insertCouponConfig(CBCouponConfig config) {
        SQLiteDatabase db     = getDatabase();
        ContentValues  values = CBCouponConfigsTable.getContentValues(config, null);
        db.insertWithOnConflict("COUPON_CONFIGS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the coupon config whose _id matches, or null when there is not exactly one row or
     * mapping throws. Mapping failures are logged.
     */
    public final CBCouponConfig getCouponConfig(String couponId) {
        SQLiteDatabase   db     = getDatabase();
        Cursor           cursor = null;
        CBCouponConfig config = null;

        try {
            cursor = db.query(
                    "COUPON_CONFIGS",
                    CBCouponConfigsTable.COLUMNS,
                    String.format("%1$s = ?", "_id"),
                    new String[] { couponId },
                    null,
                    null,
                    null
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    config = CBCouponConfigsTable.getFromCursor(cursor);
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return config;
    }

    /**
     * Both sentinels are Integer.MIN_VALUE, so there is no LIMIT.
     */
    public final Collection<CBCouponConfig> getCouponConfigs(Collection<CBCouponConfig> collection) {
        return getCouponConfigs(collection, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Caps the number of configs at count, with no offset.
     */
    public final Collection<CBCouponConfig> getCouponConfigs(Collection<CBCouponConfig> collection, int count) {
        return getCouponConfigs(collection, count, Integer.MIN_VALUE);
    }

    /**
     * The query has no ORDER BY, so which rows a given "offset,count" page holds follows SQLite's
     * own row order. Example: count 5 and offset 10 gives LIMIT "10,5".
     */
    public final Collection<CBCouponConfig> getCouponConfigs(Collection<CBCouponConfig> collection, int count, int offset) {
        SQLiteDatabase   db      = getDatabase();
        Cursor           cursor  = null;

        try {
            cursor = db.query(
                    "COUPON_CONFIGS",
                    CBCouponConfigsTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (count != Integer.MIN_VALUE)
                            ? (offset != Integer.MIN_VALUE)
                            ? String.format(Locale.US, "%1$d,%2$d", offset, count)
                            : String.format(Locale.US, "%1$d", count)
                            : null
            );

            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBCouponConfigsTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every stored coupon config.
     */
    public final int countCouponConfig() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("COUPON_CONFIGS", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * The whole clear is delegated to CBCouponConfigsTable.clear.
     */
    public final void clearCouponConfigs() {
        CBCouponConfigsTable.clear(getDatabase());
    }

    /**
     * Insert or replace. The columns come from CBCollectionConfigsTable.getContentValues.
     */
    public final void insertCollectionConfig(CBCollectionConfig config) {
        SQLiteDatabase db     = getDatabase();
        ContentValues  values = CBCollectionConfigsTable.getContentValues(config, null);
        db.insertWithOnConflict("COLLECTION_CONFIGS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the config for one collection id, or null for no row, more than one row, or a
     * mapping failure, which is logged.
     */
    public final CBCollectionConfig getCollectionConfig(String collectionId) {
        SQLiteDatabase   db     = getDatabase();
        Cursor           cursor = null;
        CBCollectionConfig config = null;

        try {
            cursor = db.query(
                    "COLLECTION_CONFIGS",
                    CBCollectionConfigsTable.COLUMNS,
                    String.format("%1$s = ?", "_id"),
                    new String[] { collectionId },
                    null,
                    null,
                    null
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    config = CBCollectionConfigsTable.getFromCursor(cursor);
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return config;
    }

    /**
     * Both sentinels are Integer.MIN_VALUE, so there is no LIMIT.
     */
    public final Collection<CBCollectionConfig> getCollectionConfigs(Collection<CBCollectionConfig> collection) {
        return getCollectionConfigs(collection, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Caps the number of configs at count, with no offset.
     */
    public final Collection<CBCollectionConfig> getCollectionConfigs(Collection<CBCollectionConfig> collection, int count) {
        return getCollectionConfigs(collection, count, Integer.MIN_VALUE);
    }

    /**
     * Same unordered paging as getCouponConfigs, applied to COLLECTION_CONFIGS.
     */
    public final Collection<CBCollectionConfig> getCollectionConfigs(Collection<CBCollectionConfig> collection, int count, int offset) {
        SQLiteDatabase   db      = getDatabase();
        Cursor           cursor  = null;

        try {
            cursor = db.query(
                    "COLLECTION_CONFIGS",
                    CBCollectionConfigsTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (count != Integer.MIN_VALUE)
                            ? (offset != Integer.MIN_VALUE)
                            ? String.format(Locale.US, "%1$d,%2$d", offset, count)
                            : String.format(Locale.US, "%1$d", count)
                            : null
            );

            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBCollectionConfigsTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * A null or empty ids array returns null, not the passed collection. When rows are simply
     * missing, the collection comes back as passed. Each id is quoted before being joined into the
     * IN (...) list.
     */
    public final Collection<CBCollectionConfig> getCollectionConfigs(Collection<CBCollectionConfig> collection, String[] ids) {
	    int count = ((ids != null) ? ids.length : 0);

	    if (count == 0) {
	        return null;
        }

        String[] tmp = new String[count];

        for (int i = 0; i < count; i++) {
            tmp[i] = StringUtil.quotedString(ids[i]);
        }

        SQLiteDatabase   db      = getDatabase();
        Cursor           cursor  = null;

        try {
            cursor = db.query(
                    "COLLECTION_CONFIGS",
                    CBCollectionConfigsTable.COLUMNS,
                    String.format("%1$s IN (%2$s)", "_id", StringUtil.toCSV(tmp)),
                    null,
                    null,
                    null,
                    null
            );

            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBCollectionConfigsTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes by the config's collection id, the value keyed in _id.
     */
    public final void deleteCollectionConfig(CBCollectionConfig config) {
        deleteCollectionConfig(config.getCollectionId());
    }

    /**
     * Deletes the row whose _id equals collectionId, bound as an argument.
     */
    public final void deleteCollectionConfig(String collectionId) {
        getDatabase().delete("COLLECTION_CONFIGS",
                String.format("%1$s = ?", "_id"),
                new String[] {
                        collectionId
                }
        );
    }

    /**
     * Counts every stored collection config.
     */
    public final int countCollectionConfig() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("COLLECTION_CONFIGS", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * The whole clear is delegated to CBCollectionConfigsTable.clear.
     */
    public final void clearCollectionConfigs() {
        CBCollectionConfigsTable.clear(getDatabase());
    }

    /**
     * Insert or replace. The resulting row id is set on work and also returned, so callers can
     * keep it without rereading the object.
     */
    public final long insertScheduledWork(CBScheduledWork work) {
        SQLiteDatabase db     = getDatabase();
        ContentValues  values = CBScheduledWorkTable.getContentValues(work, null);
        long           id     = db.insertWithOnConflict("SCHEDULED_WORK", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        work.setId(id);

        return id;
    }

    /**
     * Returns the work item with the smallest TIMESTAMP without removing it. It returns null when
     * the table is empty or mapping fails. The caller deletes the item separately once it has been
     * handled.
     */
    public final CBScheduledWork peekScheduledWork() {
        SQLiteDatabase    db     = getDatabase();
        Cursor            cursor = null;
        CBScheduledWork work = null;

        try {
            cursor = db.query(
                    "SCHEDULED_WORK",
                    CBScheduledWorkTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    String.format("%1$s ASC", "TIMESTAMP"),
                    "1"
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    work = CBScheduledWorkTable.getFromCursor(cursor);
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return work;
    }

    /**
     * Looks up one work item by row id. It returns null when nothing matches or mapping fails, and
     * logs the failure.
     */
    public final CBScheduledWork getScheduledWork(long id) {
        SQLiteDatabase    db     = getDatabase();
        Cursor            cursor = null;
        CBScheduledWork work = null;

        try {
            cursor = db.query(
                    "SCHEDULED_WORK",
                    CBScheduledWorkTable.COLUMNS,
                    String.format("%1$s = ?", "_id"),
                    new String[] {
                            String.valueOf(id)
                    },
                    null,
                    null,
                    null
            );

            if ((cursor != null) && (cursor.getCount() == 1) && cursor.moveToFirst()) {
                try {
                    work = CBScheduledWorkTable.getFromCursor(cursor);
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return work;
    }

    /**
     * Matches on target id plus the executor's fully qualified class name, as returned by
     * getName(). More than one row may match. Only the first is mapped, and with no ORDER BY which
     * row comes first is not fixed.
     */
    public final CBScheduledWork getScheduledWork(String targetId, Class<? extends WorkExecutor> executorClass) {
        SQLiteDatabase    db     = getDatabase();
        Cursor            cursor = null;
        CBScheduledWork work = null;

        try {
            cursor = db.query(
                    "SCHEDULED_WORK",
                    CBScheduledWorkTable.COLUMNS,
                    String.format("%1$s = ? AND %2$s = ?", "TARGET_ID", "WORK_EXECUTOR_CLASS_NAME"),
                    new String[] {
                            targetId,
                            executorClass.getName()
                    },
                    null,
                    null,
                    null
            );

            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                try {
                    work = CBScheduledWorkTable.getFromCursor(cursor);
                } catch (Throwable e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return work;
    }

    /**
     * No limit, no offset and no timestamp filter, which returns every item oldest first.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection) throws ClassNotFoundException {
        return getScheduledWork(collection, Integer.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE);
    }

    /**
     * Returns the count oldest items.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, int count) throws ClassNotFoundException {
        return getScheduledWork(collection, count, Integer.MIN_VALUE, Long.MIN_VALUE);
    }

    /**
     * Returns one page, oldest first, with no timestamp filter.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, int count, int offset) throws ClassNotFoundException {
        return getScheduledWork(collection, count, offset, Long.MIN_VALUE);
    }

    /**
     * Long.MIN_VALUE for timestamp means no filter. Any other value keeps only rows strictly older
     * than it, then sorts ascending and applies paging. Example: timestamp 1000, count 10 and no
     * offset selects up to the ten oldest items with TIMESTAMP below 1000.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, int count, int offset, long timestamp) throws ClassNotFoundException {
        SQLiteDatabase    db      = getDatabase();
        Cursor            cursor  = null;

        try {
            cursor = db.query(
                    "SCHEDULED_WORK",
                    CBScheduledWorkTable.COLUMNS,
                    ((timestamp != Long.MIN_VALUE) ? String.format("%1$s < ?", "TIMESTAMP") : null),
                    ((timestamp != Long.MIN_VALUE) ? new String[] {
                            String.valueOf(timestamp)
                    } : null),
                    null,
                    null,
                    String.format("%1$s ASC", "TIMESTAMP"),
                    (count != Integer.MIN_VALUE)
                            ? (offset != Integer.MIN_VALUE)
                            ? String.format(Locale.US, "%1$d,%2$d", offset, count)
                            : String.format(Locale.US, "%1$d", count)
                            : null
            );

            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBScheduledWorkTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Filters by executor class names, each quoted and joined into an IN (...) list. A null or
     * empty executors array applies no filter. The query has no ORDER BY, unlike the timestamp
     * variant, so the page order is not by time.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, int count, int offset, Class<? extends WorkExecutor>[] executors) throws ClassNotFoundException {
        int    len  = ((executors != null) ? executors.length : 0);
        String[] clsNames = null;

        if (len > 0) {
            clsNames = new String[len];
        }

        for (int i = 0; i < len; i++) {
            clsNames[i] = StringUtil.quotedString(executors[i].getName());
        }

        SQLiteDatabase    db      = getDatabase();
        Cursor            cursor  = null;

        try {
            cursor = db.query(
                    "SCHEDULED_WORK",
                    CBScheduledWorkTable.COLUMNS,
                    ((len > 0) ? String.format("%1$s IN (%2$s)", "WORK_EXECUTOR_CLASS_NAME", StringUtil.toCSV(clsNames)) : null),
                    null,
                    null,
                    null,
                    null,
                    (count != Integer.MIN_VALUE)
                            ? (offset != Integer.MIN_VALUE)
                            ? String.format(Locale.US, "%1$d,%2$d", offset, count)
                            : String.format(Locale.US, "%1$d", count)
                            : null
            );

            return (((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0))
                    ? CBScheduledWorkTable.getFromCursor(cursor, collection)
                    : collection);
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * A null or empty ids array returns null. Otherwise the Long ids are joined unquoted into the
     * IN (...) list, and the passed collection comes back unchanged when none match.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, Long[] ids) throws ClassNotFoundException {
        int    len  = ((ids != null) ? ids.length : 0);

        if (len == 0) {
            return null;
        }

        SQLiteDatabase    db      = getDatabase();
        Cursor            cursor  = null;
        
        try {
            cursor = db.query(
                "SCHEDULED_WORK",
                CBScheduledWorkTable.COLUMNS,
                String.format("%1$s IN (%2$s)", "_id", StringUtil.toCSV(ids)),
                null,
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBScheduledWorkTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Selects work for any of the quoted target ids. When executorClass is given, an "AND
     * WORK_EXECUTOR_CLASS_NAME = ?" clause is appended and its name bound. With a null
     * executorClass only the trailing space is added. A null or empty targetIds array returns
     * null.
     */
    public final Collection<CBScheduledWork> getScheduledWork(Collection<CBScheduledWork> collection, String[] targetIds, Class<? extends WorkExecutor> executorClass) throws ClassNotFoundException {
        int len = ((targetIds != null) ? targetIds.length : 0);

        if (len == 0) {
            return null;
        }

        String[] tmp = new String[len];

        for (int i = 0; i < len; i++) {
            tmp[i] = StringUtil.quotedString(targetIds[i]);
        }

        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;

        try {
            cursor = db.query(
                "SCHEDULED_WORK",
                CBScheduledWorkTable.COLUMNS,
                String.format(
                    "%1$s IN (%2$s) %3$s", "TARGET_ID",
                    StringUtil.toCSV(tmp),
                    ((executorClass != null) ? String.format("AND %1$s = ?", "WORK_EXECUTOR_CLASS_NAME") : "")
                ),
                ((executorClass != null) ? new String[] { executorClass.getName() } : null),
                null,
                null,
                null
            );

            if ((cursor != null) && !cursor.isClosed() && (cursor.getCount() > 0)) {
                collection = CBScheduledWorkTable.getFromCursor(cursor, collection);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return collection;
    }

    /**
     * Deletes using the id that insertScheduledWork set on the object.
     */
    public final void deleteScheduledWork(CBScheduledWork work) {
        deleteScheduledWorkById(work.getId());
    }

    /**
     * Deletes one work item by row id, bound as an argument.
     */
    public final void deleteScheduledWorkById(long id) {
        getDatabase().delete("SCHEDULED_WORK",
            String.format("%1$s = ?", "_id"),
            new String[] {
                    String.valueOf(id)
            }
        );
    }

    /**
     * Long ids are joined unquoted into the IN (...) list.
     */
    public final void deleteScheduledWorkByIds(Long[] ids) {
        getDatabase().delete("SCHEDULED_WORK",
            String.format("%1$s IN (%2$s)", "_id", StringUtil.toCSV(ids)),
            null
        );
    }

    /**
     * Deletes items strictly older than timestamp. This is the same "<" boundary that the
     * timestamp-filtered getScheduledWork uses, so an item stamped exactly at timestamp survives.
     */
    public final void deleteScheduledWorkByTimestamp(long timestamp) {
        getDatabase().delete("SCHEDULED_WORK",
            String.format("%1$s < ?", "TIMESTAMP"),
            new String[] {
                    String.valueOf(timestamp)
            }
        );
    }

    /**
     * Counts every scheduled work item.
     */
    public final int countScheduledWork() {
        SQLiteDatabase db     = getDatabase();
        Cursor         cursor = null;
        int            count  = 0;

        try {
            cursor = db.query("SCHEDULED_WORK", new String[] {
                    "COUNT(*)"
            }, null, null, null, null, null);

            if ((cursor != null) && !cursor.isClosed()) {
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * The whole clear is delegated to CBScheduledWorkTable.clear.
     */
    public final void clearScheduledWork() {
	    CBScheduledWorkTable.clear(getDatabase());
    }
}

/*
 * Stores cached locations, coupons, punchcards, curated collections and user collections in a
 * SQLite database, with each row keeping the object's JSON in a DATA column that is parsed back
 * into the cached model on read. A location is linked to its coupons and punchcards only through
 * the LOCATION_COUPONS and LOCATION_PUNCHCARDS join tables. putLocation splits the nested arrays
 * into their own tables plus join rows, and getLocation joins them back together. Deletes and
 * cleanUp remove join rows before looking for coupons and punchcards that no longer have any link.
 * One shared instance serves all callers, and the data methods fetch the SQLiteDatabase from the
 * Database base class on each call.
 */
package net.obriro.android.api.cache.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrebex.android.database.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedCuratedCollection;
import net.obriro.android.api.cache.model.CBCachedLocation;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.cache.model.CBCachedUserCollection;
import net.obriro.android.api.cache.storage.CBCacheStorageImpl;
import net.obriro.android.api.cache.storage.db.table.CBCouponsCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBCuratedCollectionCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBLocationCouponsCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBLocationPunchcardsCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBLocationsCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBPunchcardsCacheTable;
import net.obriro.android.api.cache.storage.db.table.CBUserCollectionCacheTable;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.Punchcard;

import org.json.JSONObject;

/**
 * <p>
 * Purpose:
 * </p>
 * <ul>
 * <li>Provides methods to cache data in a SQLite database</li>
 * </ul>
 */
public final class CBDatabaseCacheStorageImpl extends Database implements CBCacheStorageImpl {

  /**
   * File name of the cache database, passed to the Database base constructor.
   */
  private static final String NAME = "Cache.db";
  private static final short VERSION_MAJOR = 2;
  private static final short VERSION_MINOR = 1;
  /**
   * Packs the major part into the upper 16 bits and the minor part into the lower 16 bits: (2 <<
   * 16) + 1 = 131072 + 1 = 131073. The minor part must stay below 65536, or it spills into the
   * major bits.
   */
  private static final int VERSION = ((VERSION_MAJOR << 16) + (VERSION_MINOR));

  /**
   * Number of LOCATIONS rows read per query in getLocations and getOrganizationLocations, so a
   * large cache is read in pages of 100 rows rather than through one cursor over every row.
   */
  private static final int LOAD_LOCATIONS_PAGE_SIZE = 100;

  /* Singleton */
  private static final class SingletonHolder {
    /**
     * Built the first time getInstance touches SingletonHolder. JVM class initialization runs this
     * exactly once, so concurrent first calls still receive the same instance.
     */
    private static final CBDatabaseCacheStorageImpl INSTANCE = new CBDatabaseCacheStorageImpl();
  }

  /**
   * Private, so getInstance is the only way to reach the cache. It binds the database to the
   * application context from CBApplication under the Cache.db name.
   */
  private CBDatabaseCacheStorageImpl() {
    super(CBApplication.getInstance(), NAME, 0, null);
  }

  /**
   * Returns the single instance held by SingletonHolder.
   */
  public static final CBDatabaseCacheStorageImpl getInstance() {
    return SingletonHolder.INSTANCE;
  }

  @Override
  protected final void create(SQLiteDatabase db) {
    // Builds all seven tables through their helper classes, which also supply the COLUMNS arrays
    // used by the queries below.
    CBLocationsCacheTable.create(db);
    CBCouponsCacheTable.create(db);
    CBPunchcardsCacheTable.create(db);
    CBLocationCouponsCacheTable.create(db);
    CBLocationPunchcardsCacheTable.create(db);
    CBCuratedCollectionCacheTable.create(db);
    CBUserCollectionCacheTable.create(db);
  }

  @Override
  protected final void drop(SQLiteDatabase db) {
    // Drops the same seven tables that create builds. A table added to create must also be added
    // here, or it survives a drop.
    CBLocationsCacheTable.drop(db);
    CBCouponsCacheTable.drop(db);
    CBPunchcardsCacheTable.drop(db);
    CBLocationCouponsCacheTable.drop(db);
    CBLocationPunchcardsCacheTable.drop(db);
    CBCuratedCollectionCacheTable.drop(db);
    CBUserCollectionCacheTable.drop(db);
  }

  @Override
  protected int getDatabaseImplVersion() {
    // Returns the packed VERSION, which is 131073 for major 2 and minor 1.
    return VERSION;
  }

  @Override
  public final int getOrganizationLocationsCount(String organizationId) {
    // Stays 0 when the query yields no cursor or not exactly one row, so an organization with no
    // locations counts as 0.
    int count = 0;
    final SQLiteDatabase db = getDatabase();
    Cursor c = null;
    try {
      // COUNT(*) without GROUP BY returns a single row even when nothing matches, so the count is
      // read from column 0 of that row.
      c = db.query(
          "LOCATIONS",
          new String[] { "COUNT(*)" },
          String.format("%1$s = ?", "ORGANIZATION_ID"),
          new String[] { organizationId },
          null,
          null,
          null
      );
      if (c != null && !c.isClosed()) {
        if (c.getCount() == 1 && c.moveToFirst()) {
          count = c.getInt(0);
        }
      }
    } finally {
      // Closing in finally releases the cursor even when the query or getInt throws.
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
    return count;
  }

  /**
   * Stores a location with its coupons and punchcards as separate rows linked by join rows, and
   * replaces any earlier copy of the same location. The passed location is changed in place: its
   * coupon and punchcard arrays are set to null and stay null after the method returns. Any coupon
   * in it that is already a CBCachedCoupon also has its list id cleared.
   */
  @Override
  public final void putLocation(CBCachedLocation location) {
    // Remove coupons and punchcards
    final Coupon[] coupons = location.getCoupons();
    // Nulling the arrays first means CBLocationsCacheTable.getContentValues sees a location with
    // no coupons or punchcards. getLocation later refills both from the join tables.
    location.setCoupons(null);
    final Punchcard[] punchcards = location.getPunchcards();
    location.setPunchcards(null);

    // Write location without coupons and punchcards
    final SQLiteDatabase db = getDatabase();
    // One transaction covers the purge and every insert. If anything fails partway, everything
    // rolls back instead of leaving a location with only some of its coupons.
    db.beginTransaction();
    try {
      // Purge any previous records for this location
      final String id = location.getId();
      // deleteLocation opens its own transaction, which nests inside this one. It removes the old
      // join rows, which matters because the join inserts below are plain inserts and would
      // otherwise add duplicate links. It also drops coupons and punchcards that are no longer
      // linked to any location.
      if (hasLocation(id)) {
        deleteLocation(id);
      }

      // Write location
      ContentValues values = new ContentValues();
      values.clear();
      CBLocationsCacheTable.getContentValues(location, values);
      // CONFLICT_REPLACE makes a row that breaks a unique or primary key constraint overwrite the
      // existing row instead of failing.
      db.insertWithOnConflict("LOCATIONS", null, values, SQLiteDatabase.CONFLICT_REPLACE);

      // Write coupons and join records
      final int numCoupons = (coupons != null ? coupons.length : 0);
      if (numCoupons > 0) {
        for (int i = 0; i < numCoupons; i++) {
          final Coupon c = coupons[i];
          CBCachedCoupon coupon = null;
          // A coupon that is already a cached coupon keeps its own cached timestamp. A plain
          // Coupon is wrapped and stamped with the location's timestamp, so cleanUp treats it by
          // the same age.
          if (c instanceof CBCachedCoupon) {
            coupon = (CBCachedCoupon)c;
          } else {
            coupon = new CBCachedCoupon(c);
            coupon.setCachedTimestamp(location.getCachedTimestamp());
          }

          // Write coupon
          final String listId = coupon.getListId();
          coupon.setListId(null);
          values.clear();
          CBCouponsCacheTable.getContentValues(coupon, values);
          // REPLACE lets a coupon shared by several locations be stored as one row, with the
          // latest write winning.
          db.insertWithOnConflict("COUPONS", null, values, SQLiteDatabase.CONFLICT_REPLACE);

          // Write join record
          values.clear();
          CBLocationCouponsCacheTable.getContentValues(location, coupon, listId, values);
          // Plain insert: only the earlier purge of this location's links stops duplicate join
          // rows.
          db.insert("LOCATION_COUPONS", null, values);
        }
      }

      // Write punchcards and join records
      final int numPunchcards = (punchcards != null ? punchcards.length : 0);
      if (numPunchcards > 0) {
        for (int i = 0; i < numPunchcards; i++) {
          final Punchcard p = punchcards[i];
          CBCachedPunchcard punchcard = null;
          // Same wrapping rule as for coupons. Punchcards carry no list id, so nothing is moved
          // onto the join row.
          if (p instanceof CBCachedPunchcard) {
            punchcard = (CBCachedPunchcard)p;
          } else {
            punchcard = new CBCachedPunchcard(p);
            punchcard.setCachedTimestamp(location.getCachedTimestamp());
          }

          // Write punchcard
          values.clear();
          CBPunchcardsCacheTable.getContentValues(punchcard, values);
          db.insertWithOnConflict("PUNCHCARDS", null, values, SQLiteDatabase.CONFLICT_REPLACE);

          // Write join record
          values.clear();
          CBLocationPunchcardsCacheTable.getContentValues(location, punchcard, values);
          db.insert("LOCATION_PUNCHCARDS", null, values);
        }
      }

      // Without this mark, endTransaction rolls back, so an exception anywhere above discards the
      // whole write.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes a location, its join rows and any coupons and punchcards left with no link afterwards.
   * A null or empty id does nothing.
   */
  @Override
  public final void deleteLocation(String id) {
    if (StringUtil.length(id) > 0) {
      // Delete location, coupons and punchcards
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        // Join rows go first, because the orphan statements below treat a coupon or punchcard as
        // unused only once no join row names it.
        db.delete(
            "LOCATION_COUPONS",
            String.format("%1$s = ?", "LOCATION_ID"),
            new String[] { id }
        );
        db.delete(
            "LOCATION_PUNCHCARDS",
            String.format("%1$s = ?", "LOCATION_ID"),
            new String[] { id }
        );
        // The location row is removed after its links, so it and its links disappear together in
        // this transaction.
        db.delete(
            "LOCATIONS",
            String.format("%1$s = ?", "ID"),
            new String[] { id }
        );

        // Delete orphaned coupons
        db.execSQL(
            String.format(
                "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
                "(" +
                "SELECT %1$s.%2$s FROM %1$s " +
                "LEFT JOIN %3$s ON %1$s.%2$s = %3$s.%4$s " +
                "WHERE %3$s.%5$s IS NULL" +
                ")",
                "COUPONS",
                "ID",
                "LOCATION_COUPONS",
                "COUPON_ID",
                "LOCATION_ID"
            )
        );

        // Delete orphaned punchcards
        db.execSQL(
            String.format(
                "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
                    "(" +
                    "SELECT %1$s.%2$s FROM %1$s " +
                    "LEFT JOIN %3$s ON %1$s.%2$s = %3$s.%4$s " +
                    "WHERE %3$s.%5$s IS NULL" +
                    ")",
                "PUNCHCARDS",
                "ID",
                "LOCATION_PUNCHCARDS",
                "PUNCHCARD_ID",
                "LOCATION_ID"
            )
        );

        // The two statements above work by LEFT JOINing each COUPONS or PUNCHCARDS row to its join
        // table: a row with no link gets NULL on the join side and is deleted. This also removes
        // any coupon or punchcard written through putCoupon or putPunchcard that was never linked
        // to any location.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Loads a location from its DATA JSON, then attaches the coupons and punchcards linked to it.
   * Returns null for an empty id, a missing row or empty DATA. Any failure, including malformed
   * JSON, is rethrown as a RuntimeException.
   */
  @Override
  public final CBCachedLocation getLocation(String id) {
    CBCachedLocation retVal = null;
    // Once loaded, location and retVal refer to the same object; location gates the coupon and
    // punchcard steps below.
    CBCachedLocation location = retVal;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      // Load location
      {
        Cursor c = null;
        try {
          c = db.query(
              "LOCATIONS",
              CBLocationsCacheTable.COLUMNS,
              String.format("%1$s = ?", "ID"),
              new String[] { id },
              null,
              null,
              null
          );

          // Exactly one matching row is required; none or several leave the result null.
          if (
              c != null && !c.isClosed() &&
              c.getCount() == 1 &&
              c.moveToFirst()
          ) {
            final String data = c.getString(c.getColumnIndex("DATA"));
            // Null or empty DATA yields no location instead of a parse error. Non-empty text that
            // is not valid JSON throws, and the catch below wraps it.
            final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
            if (json != null) {
              location = new CBCachedLocation(json);
              retVal = location;
            }
          }
        } catch (Throwable t) {
          // Wrapping turns checked exceptions such as JSONException into unchecked ones; the
          // cursor still closes in finally.
          throw new RuntimeException(t);
        } finally {
          if (c != null && !c.isClosed()) {
            c.close();
          }
        }
      }

      // Load coupons
      if (location != null) {
        Cursor c = null;

        // The query pairs each COUPONS row with its LOCATION_COUPONS row for this location. The
        // WHERE test on the join table makes the LEFT JOIN behave as an inner join, so each coupon
        // appears once per link and carries that link's LIST_ID. Both placeholders are bound to
        // the same location id.
        try {
          // Run coupon query
          c = db.rawQuery(
              String.format(
                  "SELECT %1$s.%3$s, %2$s.%4$s FROM %1$s " +
                  "LEFT JOIN %2$s ON " +
                  "%1$s.%5$s=%2$s.%6$s " +
                  "WHERE %1$s.%5$s IN (SELECT %2$s.%6$s FROM %2$s WHERE %2$s.%7$s=?) " +
                  "AND %2$s.%7$s=?",
                  "COUPONS",
                  "LOCATION_COUPONS",
                  "DATA",
                  "LIST_ID",
                  "ID",
                  "COUPON_ID",
                  "LOCATION_ID"
              ),
              new String[] { id, id }
          );

          // Parse results
          final int numResults = (c != null && !c.isClosed() ? c.getCount() : 0);
          // When the location has no linked coupons, its coupon array is left untouched.
          if (numResults > 0) {
            // Get coupons
            final List<CBCachedCoupon> coupons = new ArrayList<CBCachedCoupon>();

            final int colData = c.getColumnIndex("DATA");
            final int colListId = c.getColumnIndex("LIST_ID");
            // A fresh cursor sits before the first row, so moveToNext visits every row starting
            // with the first.
            while (c.moveToNext()) {
              final String data = c.getString(colData);
              final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
              if (json != null) {
                final CBCachedCoupon coupon = new CBCachedCoupon(json);
                final String listId = c.getString(colListId);
                // Puts back the list id that putLocation moved from the coupon onto the join row.
                coupon.setListId(listId);
                coupons.add(coupon);
              }
            }

            // Set coupons
            location.setCoupons(coupons.size() > 0 ? (Coupon[])coupons.toArray(new Coupon[coupons.size()]) : null);
          }
        } catch (Throwable t) {
          throw new RuntimeException(t);
        } finally {
          if (c != null && !c.isClosed()) {
            c.close();
          }
        }

        // Load Punchcards
        try {
          // Run punchcard query
          c = db.rawQuery(
              String.format(
                  "SELECT %1$s.%2$s FROM %1$s " +
                  "WHERE %1$s.%3$s IN " +
                  "(" +
                  "SELECT %4$s.%5$s FROM %4$s WHERE %4$s.%6$s=?" +
                  ")",
                  "PUNCHCARDS",
                  "DATA",
                  "ID",
                  "LOCATION_PUNCHCARDS",
                  "PUNCHCARD_ID",
                  "LOCATION_ID"
              ),
              new String[] { id }
          );

          // Parse results
          final int numResults = (c != null && !c.isClosed() ? c.getCount() : 0);
          // Punchcards are matched through a plain subquery on LOCATION_PUNCHCARDS, since no
          // per-link value has to be read back. The variable c is reused here after the coupon
          // cursor was closed above.
          if (numResults > 0) {
            // Get punchcards
            final List<CBCachedPunchcard> punchcards = new ArrayList<CBCachedPunchcard>();

            final int colData = c.getColumnIndex("DATA");
            while (c.moveToNext()) {
              final String data = c.getString(colData);
              final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
              if (json != null) {
                final CBCachedPunchcard punchcard = new CBCachedPunchcard(json);
                punchcards.add(punchcard);
              }
            }

            // Set punchcards
            location.setPunchcards(punchcards.size() > 0 ? (Punchcard[])punchcards.toArray(new Punchcard[punchcards.size()]) : null);
          }
        } catch (Throwable t) {
          throw new RuntimeException(t);
        } finally {
          if (c != null && !c.isClosed()) {
            c.close();
          }
        }
      }
    }

    return retVal;
  }

  /**
   * True only when COUNT(ID) is exactly 1. An empty id, no matching row or a count above 1 all
   * give false. putLocation uses this to decide whether to purge an older copy first.
   */
  @Override
  public final boolean hasLocation(String id) {
    boolean retVal = false;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
            "LOCATIONS",
            new String[] { String.format("COUNT(%1$s)", "ID") },
            String.format("%1$s = ?", "ID"),
            new String[]{id},
            null,
            null,
            null
        );
        if (
            c != null && !c.isClosed() && c.getCount() > 0 &&
            c.moveToFirst()
        ) {
          retVal = (c.getInt(0) == 1);
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  @Override
  public final long getLocationCacheTimestamp(String id) {
    // 0 serves as the not-cached value for an empty id or a missing row.
    long retVal = 0;
    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
                "LOCATIONS",
                new String[] { "TIMESTAMP" },
                String.format("%1$s = ?", "ID"),
                new String[]{id},
                null,
                null,
                null
        );
        if (
                c != null && !c.isClosed() && c.getCount() == 1 &&
                        c.moveToFirst()
                ) {
          // Read as a long because cleanUp compares this column against a cutoff built from
          // System.currentTimeMillis().
          retVal = c.getLong(c.getColumnIndex("TIMESTAMP"));
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }
    return retVal;
  }

  /**
   * Counts every LOCATIONS row. getLocations uses the result to size its list and to know when
   * paging is done.
   */
  @Override
  public final int countLocations() {
    int count = 0;
    final SQLiteDatabase db = getDatabase();
    Cursor c = null;

    try {
      c = db.query(
          "LOCATIONS",
          new String[] { "COUNT(*)" },
          null,
          null,
          null,
          null,
          null
      );

      if (c != null && !c.isClosed()) {
        if (c.getCount() == 1 && c.moveToFirst()) {
          count = c.getInt(0);
        }
      }
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return count;
  }

  /**
   * Reads every location, page by page. Returns null when the table is empty. The join tables are
   * not read, so linked coupons and punchcards are not attached to the returned locations.
   */
  @Override
  public final List<CBCachedLocation> getLocations() {
    final int limit = LOAD_LOCATIONS_PAGE_SIZE;
    // The count sets both the list's starting capacity and the point where the page loop stops.
    final int numResults = countLocations();
    if (numResults == 0) { return null; }

    final SQLiteDatabase db = getDatabase();
    final List<CBCachedLocation> retVal = new ArrayList<CBCachedLocation>(numResults);

    Cursor c = null;
    try {
      // Negating Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so this starts at the
      // sentinel tested below. As a result, the DATA column index is looked up only on the first
      // non-empty page.
      int index = -Integer.MIN_VALUE;
      // SQLite reads LIMIT a,b as skip a rows, then take b. With 250 rows the queries use 0,100
      // then 100,100 then 200,100; the last page returns 50 rows, offset reaches 250, and the loop
      // ends.
      for (int offset = 0; offset < numResults;) {
        // Run query
        c = db.query(
            "LOCATIONS",
            CBLocationsCacheTable.COLUMNS,
            null,
            null,
            null,
            null,
            null,
            String.format(Locale.US, "%1$d,%2$d", offset, limit) // OFFSET, LIMIT
        );

        // Parse results
        if (c != null && !c.isClosed()) {
          // n counts every row on the page, including rows skipped for empty DATA, so offset moves
          // past all rows that were read.
          final int n = c.getCount();
          if (n > 0) {
            // Get data column index
            if (index == Integer.MIN_VALUE) {
              index = c.getColumnIndex("DATA");
            }

            // Get cursor data
            while (c.moveToNext()) {
              final String data = c.getString(index);
              final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
              if (json != null) {
                final CBCachedLocation location = new CBCachedLocation(json);
                retVal.add(location);
              }
            }

            // Adjust offset
            offset += n;
          }

          // Each page's cursor is closed before the next query replaces c; the finally block
          // covers only the cursor still open when the loop exits or throws.
          c.close();
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /* (non-Javadoc)
   * @see net.obriro.android.api.cache.storage.CBCacheStorageImpl#getOrganizationLocations(java.lang.String)
   */
  @Override
  public final List<CBCachedLocation> getOrganizationLocations(String organizationId) {
    // Uses the same paging as getLocations, restricted to rows with the given ORGANIZATION_ID. The
    // loop bound comes from getOrganizationLocationsCount, so both queries must use the same
    // filter. Returns null when the organization has no rows.
    final int limit = LOAD_LOCATIONS_PAGE_SIZE;
    final int numResults = getOrganizationLocationsCount(organizationId);
    if (numResults == 0) { return null; }

    final SQLiteDatabase db = getDatabase();
    final List<CBCachedLocation> retVal = new ArrayList<CBCachedLocation>(numResults);

    Cursor c = null;
    try {
      // Same overflow sentinel as in getLocations: -Integer.MIN_VALUE equals Integer.MIN_VALUE.
      int index = -Integer.MIN_VALUE;
      for (int offset = 0; offset < numResults;) {
        // Run query
        c = db.query(
            "LOCATIONS",
            CBLocationsCacheTable.COLUMNS,
            String.format("%1$s = ?", "ORGANIZATION_ID"),
            new String[] { organizationId },
            null,
            null,
            null,
            String.format(Locale.US, "%1$d,%2$d", offset, limit) // OFFSET, LIMIT
        );

        // Parse results
        if (c != null && !c.isClosed()) {
          // For 130 matching rows, the pages are 0,100 with 100 rows and then 100,100 with 30
          // rows, after which offset equals 130.
          final int n = c.getCount();
          if (n > 0) {
            // Get data column index
            if (index == Integer.MIN_VALUE) {
              index = c.getColumnIndex("DATA");
            }

            // Get cursor data
            while (c.moveToNext()) {
              final String data = c.getString(index);
              final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
              if (json != null) {
                final CBCachedLocation location = new CBCachedLocation(json);
                retVal.add(location);
              }
            }

            // Adjust offset
            offset += n;
          }

          c.close();
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /**
   * Writes a single coupon row, replacing any row with the same key. No join row is created, so
   * the coupon is not linked to any location.
   */
  @Override
  public final void putCoupon(CBCachedCoupon value) {
    final SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    // The list id is cleared on the caller's object because list ids are kept only on
    // LOCATION_COUPONS rows; updateShoppingList changes them there.
    value.setListId(null);
    try {
      // Use value to write current coupon
      ContentValues values = new ContentValues();
      values.clear();
      CBCouponsCacheTable.getContentValues(value, values);
      db.insertWithOnConflict(
          "COUPONS",
          null,
          values,
          SQLiteDatabase.CONFLICT_REPLACE
      );

      // Mark success
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes every join row for the coupon and then the coupon row itself, both in one transaction.
   * An empty id is ignored.
   */
  @Override
  public final void deleteCoupon(String id) {
    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        db.delete(
            "LOCATION_COUPONS",
            String.format("%1$s = ?", "COUPON_ID"),
            new String[] { id }
        );
        db.delete(
            "COUPONS",
            String.format("%1$s = ?", "ID"),
            new String[] { id }
        );
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Returns the coupon parsed from its DATA when exactly one row matches, and null otherwise. It
   * comes back without a list id, since list ids are kept only on join rows.
   */
  @Override
  public final CBCachedCoupon getCoupon(String id) {
    CBCachedCoupon retVal = null;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
            "COUPONS",
            CBCouponsCacheTable.COLUMNS,
            String.format("%1$s = ?", "ID"),
            new String[] { id },
            null,
            null,
            null
        );
        if (
            c != null && !c.isClosed() &&
            c.getCount() == 1 &&
            c.moveToFirst()
        ) {
          final String data = c.getString(c.getColumnIndex("DATA"));
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            retVal = new CBCachedCoupon(json);
          }
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * True only when exactly one COUPONS row has this id; an empty id gives false.
   */
  @Override
  public final boolean hasCoupon(String id) {
    boolean retVal = false;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
            "COUPONS",
            new String[] { String.format("COUNT(%1$s)", "ID") },
            String.format("%1$s = ?", "ID"),
            new String[]{id},
            null,
            null,
            null
        );
        if (
            c != null && !c.isClosed() && c.getCount() > 0 &&
            c.moveToFirst()
        ) {
          retVal = (c.getInt(0) == 1);
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * Fetches the coupons for several ids in one query. Returns null for a null or empty array, and
   * otherwise a list, possibly empty, in database order. Ids with no row are simply left out.
   */
  @Override
  public final List<CBCachedCoupon> getCoupons(String[] ids) {
    final int nargs = ArrayUtil.length(ids);
    if (nargs == 0) { return null; }

    // Convert to CSV
    final String[] args = new String[nargs];
    for (int i = 0; i < nargs; i++) {
      // The ids go directly into the SQL text instead of being bound as arguments. Each one
      // therefore passes through StringUtil.quotedString before StringUtil.toCSV joins them into
      // the IN list; two ids give ID IN (q1,q2), where q1 and q2 are their quoted forms.
      args[i] = StringUtil.quotedString(ids[i]);
    }

    // Create query
    final SQLiteDatabase db = getDatabase();
    List<CBCachedCoupon> retVal = null;

    Cursor c = null;
    try {
      // selectionArgs is null because the values are already part of the selection string.
      c = db.query(
          "COUPONS",
          CBCouponsCacheTable.COLUMNS,
          String.format("%1$s IN (%2$s)", "ID", StringUtil.toCSV(args)),
          null,
          null,
          null,
          null
      );
      // The list is created as soon as a cursor exists, so no matches give an empty list rather
      // than null.
      if (c != null && !c.isClosed()) {
        retVal = new ArrayList<CBCachedCoupon>();
        final int index = c.getColumnIndex("DATA");
        while (c.moveToNext()) {
          final String data = c.getString(index);
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            final CBCachedCoupon coupon = new CBCachedCoupon(json);
            retVal.add(coupon);
          }
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /**
   * Writes a single punchcard row with replace on conflict and no join row. Unlike putCoupon, it
   * leaves the passed value unchanged.
   */
  @Override
  public final void putPunchcard(CBCachedPunchcard value) {
    final SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    try {
      // Use value to write punchcard
      final ContentValues values = new ContentValues();
      values.clear();
      CBPunchcardsCacheTable.getContentValues(value, values);
      db.insertWithOnConflict(
          "PUNCHCARDS",
          null,
          values,
          SQLiteDatabase.CONFLICT_REPLACE
      );

      // Mark success
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Removes the punchcard's join rows and then its row, both in one transaction. An empty id is
   * ignored.
   */
  @Override
  public final void deletePunchcard(String id) {
    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        db.delete(
            "LOCATION_PUNCHCARDS",
            String.format("%1$s = ?", "PUNCHCARD_ID"),
            new String[] { id }
        );
        db.delete(
            "PUNCHCARDS",
            String.format("%1$s = ?", "ID"),
            new String[] { id }
        );
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  @Override
  public final CBCachedPunchcard getPunchcard(String id) {
    CBCachedPunchcard retVal = null;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        // An id that starts with an underscore switches to a LIKE search with % on both sides, so
        // "_abc" becomes "%_abc%"; in LIKE, the underscore matches any single character. A result
        // is returned only when exactly one row matches, so a pattern that hits several rows gives
        // null.
        final boolean exactMatch = (!id.startsWith("_")); // Exact match unless id starts with an underscore
        c = db.query(
            "PUNCHCARDS",
            CBPunchcardsCacheTable.COLUMNS,
            (exactMatch
                ? String.format("%1$s = ?", "ID")
                : String.format("%1$s LIKE ?", "ID")
            ),
            (exactMatch
                ? new String[] { id }
                : new String[] { String.format("%%%1$s%%", id) }
            ),
            null,
            null,
            null
        );
        if (
            c != null && !c.isClosed() &&
            c.getCount() == 1 &&
            c.moveToFirst()
        ) {
          final String data = c.getString(c.getColumnIndex("DATA"));
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            retVal = new CBCachedPunchcard(json);
          }
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * Returns every PUNCHCARDS row whose ID contains the value from Punchcard.getId(punchcardId,
   * null), placed between % wildcards. Returns null for an empty argument or when nothing matches.
   */
  @Override
  public final List<CBCachedPunchcard> getPunchcardsWithPunchcardId(String punchcardId) {
    List<CBCachedPunchcard> retVal = null;
    if (StringUtil.length(punchcardId) > 0) {
      final SQLiteDatabase db = getDatabase();
      Cursor c = null;
      try {
        c = db.query(
            "PUNCHCARDS",
            CBPunchcardsCacheTable.COLUMNS,
            String.format("%1$s LIKE ?", "ID"),
            new String[] { String.format("%%%1$s%%", Punchcard.getId(punchcardId, null)) },
            null,
            null,
            null
        );

        if (c != null && !c.isClosed() && c.getCount() > 0) {
          // The capacity comes from the row count; rows with empty DATA are skipped, so the list
          // can be shorter than that.
          retVal = new ArrayList<CBCachedPunchcard>(c.getCount());
          while (c.moveToNext()) {
            final String data = c.getString(c.getColumnIndex("DATA"));
            final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
            if (json != null) {
              final CBCachedPunchcard punchcard = new CBCachedPunchcard(json);
              retVal.add(punchcard);
            }
          }
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }
    return retVal;
  }

  @Override
  public final boolean hasPunchcard(String id) {
    boolean retVal = false;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        // Uses the same underscore rule as getPunchcard, so both agree on how an id is matched.
        // The result is true only when the count is exactly 1.
        final boolean exactMatch = (!id.startsWith("_"));
        c = db.query(
            "PUNCHCARDS",
            new String[] { String.format("COUNT(%1$s)", "ID") },
            (exactMatch
                ? String.format("%1$s = ?", "ID")
                : String.format("%1$s LIKE ?", "ID")
            ),
            (exactMatch
                ? new String[]{ id }
                : new String[]{ String.format("%%%1$s%%", id) }
            ),
            null,
            null,
            null
        );
        if (
            c != null && !c.isClosed() && c.getCount() > 0 &&
                c.moveToFirst()
        ) {
          retVal = (c.getInt(0) == 1);
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * Works like getCoupons on the PUNCHCARDS table: ids are quoted and inlined into an IN list.
   * Returns null for empty input, and otherwise a possibly empty list in database order.
   */
  @Override
  public final List<CBCachedPunchcard> getPunchcards(String[] ids) {
    final int nargs = ArrayUtil.length(ids);
    if (nargs == 0) { return null; }

    // Convert to CSV
    final String[] args = new String[nargs];
    for (int i = 0; i < nargs; i++) {
      args[i] = StringUtil.quotedString(ids[i]);
    }

    // Create query
    final SQLiteDatabase db = getDatabase();
    List<CBCachedPunchcard> retVal = null;

    Cursor c = null;
    try {
      c = db.query(
          "PUNCHCARDS",
          CBPunchcardsCacheTable.COLUMNS,
          String.format("%1$s IN (%2$s)", "ID", StringUtil.toCSV(args)),
          null,
          null,
          null,
          null
      );
      if (c != null && !c.isClosed()) {
        retVal = new ArrayList<CBCachedPunchcard>();
        final int index = c.getColumnIndex("DATA");
        while (c.moveToNext()) {
          final String data = c.getString(index);
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            final CBCachedPunchcard punchcard = new CBCachedPunchcard(json);
            retVal.add(punchcard);
          }
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /**
   * Sets or clears the list id on an existing link between a location and a coupon. Nothing is
   * inserted, so when no such link exists the call changes no row. Both ids must be non-empty, or
   * nothing happens.
   */
  @Override
  public final void updateShoppingList(String locationId, String couponId, String listId) {
    if (StringUtil.length(locationId) > 0 && StringUtil.length(couponId) > 0) {
    // Update location_coupons record
      final ContentValues values = new ContentValues();
      // An empty or null listId is stored as SQL NULL, so both clear the list id.
      values.put("LIST_ID", (StringUtil.length(listId) > 0 ? listId : null));
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        db.update(
          "LOCATION_COUPONS",
          values,
          String.format(
            "%1$s = ? AND %2$s = ? ",
            "LOCATION_ID",
            "COUPON_ID"),
          new String[]{locationId, couponId}
        );

        // Mark success
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Writes a single curated collection row with replace on conflict. Collections have no join
   * tables.
   */
  @Override
  public final void putCuratedCollection(CBCachedCuratedCollection value) {
    final SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    try {
      // Use value to write curated collection
      final ContentValues values = new ContentValues();
      values.clear();
      CBCuratedCollectionCacheTable.getContentValues(value, values);
      db.insertWithOnConflict(
        "CURATED_COLLECTIONS",
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE
      );

      // Mark success
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes a single curated collection row; an empty id is ignored.
   */
  @Override
  public final void deleteCuratedCollection(String id) {
    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        db.delete(
          "CURATED_COLLECTIONS",
          String.format("%1$s = ?", "ID"),
          new String[] { id }
        );
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Returns the collection parsed from DATA when exactly one row matches, and null otherwise.
   * Malformed JSON is rethrown as a RuntimeException.
   */
  @Override
  public final CBCachedCuratedCollection getCuratedCollection(String id) {
    CBCachedCuratedCollection retVal = null;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
          "CURATED_COLLECTIONS",
          CBCuratedCollectionCacheTable.COLUMNS,
          String.format("%1$s = ?", "ID"),
          new String[] { id },
          null,
          null,
          null
        );
        if (
          c != null && !c.isClosed() &&
            c.getCount() == 1 &&
            c.moveToFirst()
          ) {
          final String data = c.getString(c.getColumnIndex("DATA"));
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            retVal = new CBCachedCuratedCollection(json);
          }
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * True only when exactly one CURATED_COLLECTIONS row has this id.
   */
  @Override
  public final boolean hasCuratedCollection(String id) {
    boolean retVal = false;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
          "CURATED_COLLECTIONS",
          new String[] { String.format("COUNT(%1$s)", "ID") },
          String.format("%1$s = ?", "ID"),
          new String[]{id},
          null,
          null,
          null
        );
        if (
          c != null && !c.isClosed() && c.getCount() > 0 &&
            c.moveToFirst()
          ) {
          retVal = (c.getInt(0) == 1);
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * Uses the same quoted IN list as getCoupons: null for empty input, and otherwise a possibly
   * empty list in database order.
   */
  @Override
  public final List<CBCachedCuratedCollection> getCuratedCollections(String[] ids) {
    final int nargs = ArrayUtil.length(ids);
    if (nargs == 0) { return null; }

    // Convert to CSV
    final String[] args = new String[nargs];
    for (int i = 0; i < nargs; i++) {
      args[i] = StringUtil.quotedString(ids[i]);
    }

    // Create query
    final SQLiteDatabase db = getDatabase();
    List<CBCachedCuratedCollection> retVal = null;

    Cursor c = null;
    try {
      c = db.query(
        "CURATED_COLLECTIONS",
        CBCuratedCollectionCacheTable.COLUMNS,
        String.format("%1$s IN (%2$s)", "ID", StringUtil.toCSV(args)),
        null,
        null,
        null,
        null
      );
      if (c != null && !c.isClosed()) {
        retVal = new ArrayList<CBCachedCuratedCollection>();
        final int index = c.getColumnIndex("DATA");
        while (c.moveToNext()) {
          final String data = c.getString(index);
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            final CBCachedCuratedCollection collection = new CBCachedCuratedCollection(json);
            retVal.add(collection);
          }
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /**
   * Writes a single user collection row with replace on conflict.
   */
  @Override
  public final void putUserCollection(CBCachedUserCollection value) {
    final SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    try {
      // Use value to write user collection
      final ContentValues values = new ContentValues();
      values.clear();
      CBUserCollectionCacheTable.getContentValues(value, values);
      db.insertWithOnConflict(
        "USER_COLLECTIONS",
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE
      );

      // Mark success
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Deletes a single user collection row; an empty id is ignored.
   */
  @Override
  public final void deleteUserCollection(String id) {
    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();
      db.beginTransaction();
      try {
        db.delete(
          "USER_COLLECTIONS",
          String.format("%1$s = ?", "ID"),
          new String[] { id }
        );
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Returns the user collection parsed from DATA when exactly one row matches, and null otherwise.
   */
  @Override
  public final CBCachedUserCollection getUserCollection(String id) {
    CBCachedUserCollection retVal = null;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
          "USER_COLLECTIONS",
          CBUserCollectionCacheTable.COLUMNS,
          String.format("%1$s = ?", "ID"),
          new String[] { id },
          null,
          null,
          null
        );
        if (
          c != null && !c.isClosed() &&
            c.getCount() == 1 &&
            c.moveToFirst()
          ) {
          final String data = c.getString(c.getColumnIndex("DATA"));
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            retVal = new CBCachedUserCollection(json);
          }
        }
      } catch (Throwable t) {
        throw new RuntimeException(t);
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * True only when exactly one USER_COLLECTIONS row has this id.
   */
  @Override
  public final boolean hasUserCollection(String id) {
    boolean retVal = false;

    if (StringUtil.length(id) > 0) {
      final SQLiteDatabase db = getDatabase();

      Cursor c = null;
      try {
        c = db.query(
          "USER_COLLECTIONS",
          new String[] { String.format("COUNT(%1$s)", "ID") },
          String.format("%1$s = ?", "ID"),
          new String[]{id},
          null,
          null,
          null
        );
        if (
          c != null && !c.isClosed() && c.getCount() > 0 &&
            c.moveToFirst()
          ) {
          retVal = (c.getInt(0) == 1);
        }
      } finally {
        if (c != null && !c.isClosed()) {
          c.close();
        }
      }
    }

    return retVal;
  }

  /**
   * Uses the same quoted IN list as getCoupons, applied to USER_COLLECTIONS.
   */
  @Override
  public final List<CBCachedUserCollection> getUserCollections(String[] ids) {
    final int nargs = ArrayUtil.length(ids);
    if (nargs == 0) { return null; }

    // Convert to CSV
    final String[] args = new String[nargs];
    for (int i = 0; i < nargs; i++) {
      args[i] = StringUtil.quotedString(ids[i]);
    }

    // Create query
    final SQLiteDatabase db = getDatabase();
    List<CBCachedUserCollection> retVal = null;

    Cursor c = null;
    try {
      c = db.query(
        "USER_COLLECTIONS",
        CBUserCollectionCacheTable.COLUMNS,
        String.format("%1$s IN (%2$s)", "ID", StringUtil.toCSV(args)),
        null,
        null,
        null,
        null
      );
      if (c != null && !c.isClosed()) {
        retVal = new ArrayList<CBCachedUserCollection>();
        final int index = c.getColumnIndex("DATA");
        while (c.moveToNext()) {
          final String data = c.getString(index);
          final JSONObject json = (StringUtil.length(data) > 0 ? new JSONObject(data) : null);
          if (json != null) {
            final CBCachedUserCollection collection = new CBCachedUserCollection(json);
            retVal.add(collection);
          }
        }
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return retVal;
  }

  /**
   * Removes locations, curated collections and user collections whose TIMESTAMP is older than
   * maxAge milliseconds before now, plus the links and orphans the removed locations leave behind.
   * The statements run one by one with no surrounding transaction.
   */
  @Override
  public final void cleanUp(long maxAge) {
    // Example: with maxAge 3,600,000 and the current time T, rows whose TIMESTAMP is below T minus
    // 3,600,000 are deleted.
    final long cutoff = System.currentTimeMillis() - maxAge;
    final SQLiteDatabase db = getDatabase();

    // Purge locations that are past their cache life;
    // and any joined data without corresponding locations
    int numDeleted = db.delete(
        "LOCATIONS",
        String.format("%1$s < ?", "TIMESTAMP"),
        new String[] { String.valueOf(cutoff) }
    );
    // The link and orphan cleanup runs only when at least one location expired. The order matters:
    // join rows whose LOCATION_ID has no LOCATIONS row go first, which leaves their coupons and
    // punchcards without links for the orphan statements to remove.
    if (numDeleted > 0) {
      // Delete join records
      db.execSQL(
          String.format(
              "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
              "(" +
              "SELECT DISTINCT %1$s.%2$s FROM %1$s " +
              "LEFT JOIN %3$s ON " +
              "%1$s.%2$s = %3$s.%4$s " +
              "WHERE %3$s.%4$s IS NULL" +
              ")",
              "LOCATION_COUPONS",
              "LOCATION_ID",
              "LOCATIONS",
              "ID"
          )
      );

      // Delete orphaned coupons
      db.execSQL(
          String.format(
              "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
              "(" +
              "SELECT %1$s.%2$s FROM %1$s " +
              "LEFT JOIN %3$s ON %1$s.%2$s = %3$s.%4$s " +
              "WHERE %3$s.%5$s IS NULL" +
              ")",
              "COUPONS",
              "ID",
              "LOCATION_COUPONS",
              "COUPON_ID",
              "LOCATION_ID"
          )
      );

      // Delete join records
      db.execSQL(
          String.format(
              "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
              "(" +
              "SELECT DISTINCT %1$s.%2$s FROM %1$s " +
              "LEFT JOIN %3$s ON " +
              "%1$s.%2$s = %3$s.%4$s " +
              "WHERE %3$s.%4$s IS NULL" +
              ")",
              "LOCATION_PUNCHCARDS",
              "LOCATION_ID",
              "LOCATIONS",
              "ID"
          )
      );

      // Delete orphaned punchcards
      db.execSQL(
          String.format(
              "DELETE FROM %1$s WHERE %1$s.%2$s IN " +
              "(" +
              "SELECT %1$s.%2$s FROM %1$s " +
              "LEFT JOIN %3$s ON %1$s.%2$s = %3$s.%4$s " +
              "WHERE %3$s.%5$s IS NULL" +
              ")",
              "PUNCHCARDS",
              "ID",
              "LOCATION_PUNCHCARDS",
              "PUNCHCARD_ID",
              "LOCATION_ID"
          )
      );
    }

    // Purge curated collections past their cache life
    db.delete(
      "CURATED_COLLECTIONS",
      String.format("%1$s < ?", "TIMESTAMP"),
      new String[] { String.valueOf(cutoff) }
    );

    // Purge user collections past their cache life
    db.delete(
      "USER_COLLECTIONS",
      String.format("%1$s < ?", "TIMESTAMP"),
      new String[] { String.valueOf(cutoff) }
    );
  }

  /**
   * Empties all seven tables through their helper classes, starting with the two join tables.
   */
  @Override
  public final void clear() {
    final SQLiteDatabase db = getDatabase();
    CBLocationCouponsCacheTable.clear(db);
    CBLocationPunchcardsCacheTable.clear(db);
    CBCouponsCacheTable.clear(db);
    CBLocationsCacheTable.clear(db);
    CBPunchcardsCacheTable.clear(db);
    CBCuratedCollectionCacheTable.clear(db);
    CBUserCollectionCacheTable.clear(db);
  }
}

package net.obriro.android.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBVersion;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.database.table.CBCouponConfigsTable;
import net.obriro.android.util.StringUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CouponReminderWorkExecutor;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.requests.params.GetCouponsParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An update task specific to v6.0.0
 */
public final class CBUpdateTask_6_0_0 extends CBUpdateTask {

  public CBUpdateTask_6_0_0() {

    super(CBVersion.parse("6.0.0"));
  }

  @Override
  public boolean execute(Context context) {

    migrateCouponReminders();

    return true;
  }

  /**
   * Moves reminder_id and reminder_timestamp out of each coupon config's JSON into scheduled work,
   * then writes every parsed config back without those keys.
   */
  private final void migrateCouponReminders() {

    CBDatabase db = CBDatabase.getInstance();

    /* Coupon configs from database */
    Cursor cursor = db.query(false, "COUPON_CONFIGS", CBCouponConfigsTable.COLUMNS,/*selection*/null,/*selectionArgs*/
      null, /*groupBy*/null, /*having*/null, /*orderBy*/null, /*limit*/null, null);

    /* Validate cursor and determine rowCount */
    int rowCount = (cursor != null && !cursor.isClosed() ? cursor.getCount() : 0);

    // A null or closed cursor counts as zero rows, so nothing is read or rewritten.
    if (rowCount > 0) {

      /* The following will hold mappings of couponId to reminder info as well as ContentValues for coupon config update */
      Map<String, Long> map = new HashMap<>();
      // At most one entry per row, so rowCount is an upper bound.
      Collection<ContentValues> contentValuesList = new ArrayList<>(rowCount);

      /* Their positions */
      int colPosCouponId = cursor.getColumnIndex("_id");
      int colPosData = cursor.getColumnIndex("DATA");

      /* Iterate over coupon configs */
      while (cursor.moveToNext()) {

        /* Get couponId */
        String couponId = cursor.getString(colPosCouponId);

        /* Get the config data in its raw form (JSON object) and transform into object */
        JSONObject jsonObjectForData = null;
        // Rows whose DATA is null or not valid JSON are skipped, so they are neither migrated nor
        // rewritten.
        String dataAsString = cursor.getString(colPosData);
        if (dataAsString != null) {
          try {
            jsonObjectForData = new JSONObject(dataAsString);
          } catch (JSONException e) {
            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
          }
        }
        if (jsonObjectForData == null) {
          continue;
        }

        /* eval and store the reminder info we'll eventually migrate */
        String reminderId = jsonObjectForData.optString("reminder_id");
        long reminderTimestamp = jsonObjectForData.optLong("reminder_timestamp", 0);
        // optString yields "" for a missing key, so a reminder needs a non-empty id and a positive
        // timestamp. A repeated couponId keeps the last timestamp.
        if (StringUtil.length(reminderId) > 0 && reminderTimestamp > 0) {
          map.put(couponId, reminderTimestamp);
        }

        /* Remove old keys, rebuild ContentValue and store in our collection of objects to be later executed */
        jsonObjectForData.remove("reminder_id");
        // Keys are stripped from every parsed row, even rows without a valid reminder.
        jsonObjectForData.remove("reminder_timestamp");
        ContentValues cv = new ContentValues();
        cv.put("_id", couponId);
        cv.put("DATA", jsonObjectForData.toString());
        contentValuesList.add(cv);
      }

      /* Eval map and determine row count to perform reminder migration */
      int rowCountMap = map.size();
      if (rowCountMap > 0) {
        /* Get coupons happily in cache */
        /* The below will hold coupons found in cache as well as coupons returned by services call (in 1 collection) */
        Map<String, Coupon> couponMap = new HashMap<>();

        // Every coupon id with a reminder, used both for the cache lookup and to find cache
        // misses.
        String[] couponIds = map.keySet().toArray(new String[rowCountMap]);
        CBCacheManager cacheManager = CBCacheManager.getInstance();
        List<CBCachedCoupon> couponsFromCache = cacheManager.getCoupons(couponIds);

        /* Merge [cached] coupons found into map */
        if (couponsFromCache != null && couponsFromCache.size() > 0) {
          for (CBCachedCoupon coupon : couponsFromCache) {
            couponMap.put(coupon.getId(), coupon);
          }
        }

        /* Iterate over coupons present and eval if we need to hit api server for missing coupons */
        int missingCouponsFoundCount = couponMap.size();
        // Example: 5 reminders with 3 coupons cached means 2 ids are requested from the server.
        if (missingCouponsFoundCount < rowCountMap) {

          /*
           * The below will hold coupon ids that were not found in the cache. These are the coupons we'll pull from api
           * server
           */
          List<String> couponIdsNotFound = new ArrayList<>(rowCountMap - missingCouponsFoundCount);
          for (String couponId : couponIds) {
            if (!couponMap.containsKey(couponId)) {
              couponIdsNotFound.add(couponId);
            }
          }

          /* Get coupons for coupon ids not found */
          GetCouponsParams params = new GetCouponsParams();
          params.setCouponIds(couponIdsNotFound.toArray(new String[couponIdsNotFound.size()]));
          try {

            // On failure the error is logged and only cached coupons get reminders. Reminders for
            // coupons found in neither place are not scheduled.
            Coupon[] coupons = (Coupon[]) cacheManager.loadCoupons(params).getObject();

            if (coupons != null && coupons.length > 0) {
              /* merge coupons returned into our map */
              for (Coupon coupon : coupons) {
                couponMap.put(coupon.getId(), coupon);
              }
            }
          } catch (Throwable throwable) {
            Log.e("CBUpdateTask_6_0_0", String.valueOf(throwable.getMessage()));
          }
        }

        /* At this point, couponMap will contain coupons for coupons have reminders we need to migrate */
        CBWorkManager manager = CBWorkManager.getInstance();
        for (Coupon aCoupon : couponMap.values()) {

          String couponId = aCoupon.getId();

          /* Setup scheduled w/ coupon info in the data object (CouponReminderWorkExecutor.Data) */
          CBScheduledWork work = new CBScheduledWork();
          CouponReminderWorkExecutor.Data data = new CouponReminderWorkExecutor.Data();
          data.setCouponOrganizationName(aCoupon.getOrganizationName());

          /* Set target id, timestamp of reminder and the work executor class */
          work.setTargetId(couponId);
          // The timestamp comes from the old config entry with the same coupon id.
          work.setTimestamp(map.get(couponId));
          work.setWorkExecutorClass(CouponReminderWorkExecutor.class);

          /* Set the data for the scheduled work */
          work.setData(data.toString());

          /* Schedule work */
          manager.schedule(work);
        }

        /* Cancel all work manager jobs */
        WorkManager.getInstance(CBApplication.getInstance()).cancelAllWork();
      }

      /*
       * Update notification settings On Conflict Replace
       */
      for (ContentValues aContentValuesList : contentValuesList) {
        // CONFLICT_REPLACE overwrites the conflicting row with the stripped JSON. This runs
        // whether or not any reminder was scheduled.
        db.insertWithOnConflict("COUPON_CONFIGS", aContentValuesList,
          SQLiteDatabase.CONFLICT_REPLACE);
      }
    }

    if (cursor != null) {
      cursor.close();
    }
  }
}

/*
 * Holds app monitoring counters (starts, crashes, push token refreshes, bytes sent and received,
 * sync and download counts) with a timestamp, keeping each counter in an atomic so concurrent
 * increments do not lose updates. Instances are built empty, copied from another instance, or
 * rebuilt from the JSON that toJSONObject produces. Several instances can be folded into one by
 * merge, which sums the counters and keeps the earliest timestamp. TimestampComparator orders
 * instances by timestamp. Serialization also reads two pending counts from the CBDatabase
 * singleton at the moment of the call, so those values are never held in the object.
 */
package net.obriro.android.monitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.obriro.android.database.CBDatabase;
import net.obriro.android.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *         Data class for holding monitoring info.
 */
public class CBMonitorData {
    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_APP_START_COUNT = "app_start_count";
    private static final String JSON_KEY_APP_CRASH_COUNT = "app_crash_count";
    private static final String JSON_KEY_PUSH_TOKEN_REFRESH_COUNT = "push_token_refresh_count";
    private static final String JSON_KEY_BYTES_SENT = "bytes_sent";
    private static final String JSON_KEY_BYTES_RECEIVED = "bytes_received";
    private static final String JSON_KEY_COGNITO_SYNC_PUSH_COUNT = "cognito_sync_push_count";
    private static final String JSON_KEY_COGNITO_SYNC_SUCCESSFUL_COUNT = "cognito_sync_successful_count";
    private static final String JSON_KEY_COGNITO_SYNC_FAILED_COUNT = "cognito_sync_failed_count";
    private static final String JSON_KEY_COGNITO_RECORDS_SYNCED_COUNT = "cognito_records_synced_count";
    private static final String JSON_KEY_FILE_DOWNLOADS_COUNT = "file_downloads_count";
    private static final String JSON_KEY_PICASSO_DOWNLOADS_COUNT = "picasso_downloads_count";
    /**
     * The two pending keys are written only by toJSONObject from live database counts; the
     * JSONObject constructor does not read them, so a round trip through JSON drops them.
     */
    private static final String JSON_KEY_PENDING_FILE_DOWNLOADS_COUNT = "pending_file_downloads_count";
    private static final String JSON_KEY_PENDING_COGNITO_SYNCS_COUNT = "pending_cognito_syncs_count";

    /**
     * Epoch milliseconds; the constructors set it to the start of a day, while clear and merge
     * later replace it.
     */
    private long mTimestamp;  // in milliseconds

    private AtomicInteger mAppStartCount;
    private AtomicInteger mAppCrashCount;
    private AtomicInteger mPushTokenRefreshCount;

    /**
     * Byte totals are longs so that values past the int limit of about 2.1 billion still fit,
     * unlike the int count fields.
     */
    private AtomicLong mBytesSent;
    private AtomicLong mBytesReceived;

    private AtomicInteger mCognitoSyncPushCount;
    private AtomicInteger mCognitoSyncSuccessfulCount;
    private AtomicInteger mCognitoSyncFailedCount;
    private AtomicInteger mCognitoRecordsSyncedCount;

    private AtomicInteger mFileDownloadsCount;
    private AtomicInteger mPicassoDownloadsCount;

    /**
     * Starts an empty instance: every counter is zero and the timestamp is the start of the
     * current day as TimeUtils computes it.
     */
    public CBMonitorData() {
        mTimestamp = TimeUtils.getStartOfDayInMillis();
        mAppStartCount = new AtomicInteger(0);
        mAppCrashCount = new AtomicInteger(0);
        mPushTokenRefreshCount = new AtomicInteger(0);
        mBytesSent = new AtomicLong(0);
        mBytesReceived = new AtomicLong(0);
        mCognitoSyncPushCount = new AtomicInteger(0);
        mCognitoSyncSuccessfulCount = new AtomicInteger(0);
        mCognitoSyncFailedCount = new AtomicInteger(0);
        mCognitoRecordsSyncedCount = new AtomicInteger(0);
        mFileDownloadsCount = new AtomicInteger(0);
        mPicassoDownloadsCount = new AtomicInteger(0);
    }

    /**
     * Copies current values into new atomic instances, so later increments on the copy never
     * change other; other must be non-null. Each counter is read separately, so if other is being
     * updated meanwhile the copy may mix values from before and after an update.
     */
    public CBMonitorData(CBMonitorData other) { // copy constructor
        mTimestamp = other.mTimestamp;
        mAppStartCount = new AtomicInteger(other.mAppStartCount.get());
        mAppCrashCount = new AtomicInteger(other.mAppCrashCount.get());
        mPushTokenRefreshCount = new AtomicInteger(other.mPushTokenRefreshCount.get());
        mBytesSent = new AtomicLong(other.mBytesSent.get());
        mBytesReceived = new AtomicLong(other.mBytesReceived.get());
        mCognitoSyncPushCount = new AtomicInteger(other.mCognitoSyncPushCount.get());
        mCognitoSyncSuccessfulCount = new AtomicInteger(other.mCognitoSyncSuccessfulCount.get());
        mCognitoSyncFailedCount = new AtomicInteger(other.mCognitoSyncFailedCount.get());
        mCognitoRecordsSyncedCount = new AtomicInteger(other.mCognitoRecordsSyncedCount.get());
        mFileDownloadsCount = new AtomicInteger(other.mFileDownloadsCount.get());
        mPicassoDownloadsCount = new AtomicInteger(other.mPicassoDownloadsCount.get());
    }

    /**
     * Rebuilds an instance from the output of toJSONObject; any missing or non-numeric key falls
     * back to zero, or for the timestamp to the start of today, instead of throwing. Extra keys
     * such as the pending counts are ignored.
     */
    public CBMonitorData(JSONObject json) {
        mTimestamp = json.optLong(JSON_KEY_TIMESTAMP, TimeUtils.getStartOfDayInMillis());
        mAppStartCount = new AtomicInteger(json.optInt(JSON_KEY_APP_START_COUNT, 0));
        mAppCrashCount = new AtomicInteger(json.optInt(JSON_KEY_APP_CRASH_COUNT, 0));
        mPushTokenRefreshCount = new AtomicInteger(json.optInt(JSON_KEY_PUSH_TOKEN_REFRESH_COUNT, 0));
        mBytesSent = new AtomicLong(json.optLong(JSON_KEY_BYTES_SENT, 0));
        mBytesReceived = new AtomicLong(json.optLong(JSON_KEY_BYTES_RECEIVED, 0));
        mCognitoSyncPushCount = new AtomicInteger(json.optInt(JSON_KEY_COGNITO_SYNC_PUSH_COUNT, 0));
        mCognitoSyncSuccessfulCount = new AtomicInteger(json.optInt(JSON_KEY_COGNITO_SYNC_SUCCESSFUL_COUNT, 0));
        mCognitoSyncFailedCount = new AtomicInteger(json.optInt(JSON_KEY_COGNITO_SYNC_FAILED_COUNT, 0));
        mCognitoRecordsSyncedCount = new AtomicInteger(json.optInt(JSON_KEY_COGNITO_RECORDS_SYNCED_COUNT, 0));
        mFileDownloadsCount = new AtomicInteger(json.optInt(JSON_KEY_FILE_DOWNLOADS_COUNT, 0));
        mPicassoDownloadsCount = new AtomicInteger(json.optInt(JSON_KEY_PICASSO_DOWNLOADS_COUNT, 0));
    }

    /**
     * Orders instances by ascending timestamp, treating null as smaller than any instance and two
     * nulls as equal; for example, timestamps 500 and 1000 compare as -1, so a sort puts the older
     * instance first.
     */
    public final static class TimestampComparator implements Comparator<CBMonitorData> {
        @Override
        public final int compare(CBMonitorData lhs, CBMonitorData rhs) {
            if (lhs == null) return (rhs != null) ? -1 : 0;
            if (rhs == null) return 1;
            long lhsTimestamp = lhs.getTimestamp();
            long rhsTimestamp = rhs.getTimestamp();
            if (lhsTimestamp == rhsTimestamp) return 0;
            // Explicit comparison returns only -1, 0 or 1 and cannot overflow, as casting the long
            // difference of the timestamps to int could.
            return (lhsTimestamp >= rhsTimestamp) ? 1 : -1;
        }
    }


    public final long getTimestamp() {
        return mTimestamp;
    }

    public final void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public final int getAppStartCount() {
        return mAppStartCount.get();
    }

    public final void setAppStartCount(int value) {
        mAppStartCount.set(value);
    }

    /**
     * Each inc method adds delta atomically and returns the new total; delta may be negative, and
     * an int total wraps around on overflow as AtomicInteger does. For example, a count of 3 with
     * delta 2 returns 5.
     */
    public final int incAppStartCount(int delta) {
        return mAppStartCount.addAndGet(delta);
    }

    public final int getAppCrashCount() {
        return mAppCrashCount.get();
    }

    public final void setAppCrashCount(int value) {
        mAppCrashCount.set(value);
    }

    public final int incAppCrashCount(int delta) {
        return mAppCrashCount.addAndGet(delta);
    }

    public final int getPushTokenRefreshCount() {
        return mPushTokenRefreshCount.get();
    }

    public final void setPushTokenRefreshCount(int value) {
        mPushTokenRefreshCount.set(value);
    }

    public final int incPushTokenRefreshCount(int delta) {
        return mPushTokenRefreshCount.addAndGet(delta);
    }

    public final long getBytesSent() {
        return mBytesSent.get();
    }

    public final void setBytesSent(long value) {
        mBytesSent.set(value);
    }

    /**
     * Same add-and-return pattern on a long total, e.g. 1024 bytes already sent plus delta 512
     * returns 1536.
     */
    public final long incBytesSent(long delta) {
        return mBytesSent.addAndGet(delta);
    }

    public final long getBytesReceived() {
        return mBytesReceived.get();
    }

    public final void setBytesReceived(long value) {
        mBytesReceived.set(value);
    }

    public final long incBytesReceived(long delta) {
        return mBytesReceived.addAndGet(delta);
    }

    public final int getCognitoSyncPushCount() {
        return mCognitoSyncPushCount.get();
    }

    public final void setCognitoSyncPushCount(int value) {
        mCognitoSyncPushCount.set(value);
    }

    public final int incCognitoSyncPushCount(int delta) {
        return mCognitoSyncPushCount.addAndGet(delta);
    }

    public final int getCognitoSyncSuccessfulCount() {
        return mCognitoSyncSuccessfulCount.get();
    }

    public final void setCognitoSyncSuccessfulCount(int value) {
        mCognitoSyncSuccessfulCount.set(value);
    }

    public final int incCognitoSyncSuccessfulCount(int delta) {
        return mCognitoSyncSuccessfulCount.addAndGet(delta);
    }

    public final int getCognitoSyncFailedCount() {
        return mCognitoSyncFailedCount.get();
    }

    public final void setCognitoSyncFailedCount(int value) {
        mCognitoSyncFailedCount.set(value);
    }

    public final int incCognitoSyncFailedCount(int delta) {
        return mCognitoSyncFailedCount.addAndGet(delta);
    }

    public final int getCognitoRecordsSyncedCount() {
        return mCognitoRecordsSyncedCount.get();
    }

    public final void setCognitoRecordsSyncedCount(int value) {
        mCognitoRecordsSyncedCount.set(value);
    }

    public final int incCognitoRecordsSyncedCount(int delta) {
        return mCognitoRecordsSyncedCount.addAndGet(delta);
    }

    public final int getFileDownloadsCount() {
        return mFileDownloadsCount.get();
    }

    public final void setFileDownloadsCount(int value) {
        mFileDownloadsCount.set(value);
    }

    public final int incFileDownloadsCount(int delta) {
        return mFileDownloadsCount.addAndGet(delta);
    }

    public final int getPicassoDownloadsCount() {
        return mPicassoDownloadsCount.get();
    }

    public final void setPicassoDownloadsCount(int value) {
        mPicassoDownloadsCount.set(value);
    }

    public final int incPicassoDownloadsCount(int delta) {
        return mPicassoDownloadsCount.addAndGet(delta);
    }

    /**
     * Zeroes every counter and stamps the current time in epoch milliseconds, not the start of day
     * used by the constructors. Fields are reset one by one, so a concurrent increment may land
     * before or after its counter is cleared.
     */
    public final void clear() {
        mTimestamp = System.currentTimeMillis();
        mAppStartCount.set(0);
        mAppCrashCount.set(0);
        mPushTokenRefreshCount.set(0);
        mBytesSent.set(0);
        mBytesReceived.set(0);
        mCognitoSyncPushCount.set(0);
        mCognitoSyncSuccessfulCount.set(0);
        mCognitoSyncFailedCount.set(0);
        mCognitoRecordsSyncedCount.set(0);
        mFileDownloadsCount.set(0);
        mPicassoDownloadsCount.set(0);
    }

    /**
     * Writes every stored field under its key and adds the two pending counts from the database.
     * Counter values are read one at a time, so the result is not one atomic snapshot while other
     * threads are incrementing.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_TIMESTAMP, mTimestamp);
            json.put(JSON_KEY_APP_START_COUNT, mAppStartCount.get());
            json.put(JSON_KEY_APP_CRASH_COUNT, mAppCrashCount.get());
            json.put(JSON_KEY_PUSH_TOKEN_REFRESH_COUNT, mPushTokenRefreshCount.get());
            json.put(JSON_KEY_BYTES_SENT, mBytesSent.get());
            json.put(JSON_KEY_BYTES_RECEIVED, mBytesReceived.get());
            json.put(JSON_KEY_COGNITO_SYNC_PUSH_COUNT, mCognitoSyncPushCount.get());
            json.put(JSON_KEY_COGNITO_SYNC_SUCCESSFUL_COUNT, mCognitoSyncSuccessfulCount.get());
            json.put(JSON_KEY_COGNITO_SYNC_FAILED_COUNT, mCognitoSyncFailedCount.get());
            json.put(JSON_KEY_COGNITO_RECORDS_SYNCED_COUNT, mCognitoRecordsSyncedCount.get());
            json.put(JSON_KEY_FILE_DOWNLOADS_COUNT, mFileDownloadsCount.get());
            json.put(JSON_KEY_PICASSO_DOWNLOADS_COUNT, mPicassoDownloadsCount.get());

            // These counts come from CBDatabase.getInstance() at the time of the call, so two
            // calls on an unchanged object can yield different JSON.
            CBDatabase db = CBDatabase.getInstance();
            json.put(JSON_KEY_PENDING_FILE_DOWNLOADS_COUNT, db.countDownloads());
            json.put(JSON_KEY_PENDING_COGNITO_SYNCS_COUNT, db.countSyncTasks());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Folds other into this object in place; other is left unchanged and a null other is a no-op.
     */
    public final void merge(CBMonitorData other) {
        if (other == null) return;
        // The merged instance covers the whole span, so it takes the earlier timestamp: merging
        // 1000 with 500 gives 500.
        mTimestamp = Math.min(mTimestamp, other.mTimestamp);
        // Counters are summed; e.g. app start counts 3 and 2 give 5, with int counters wrapping on
        // overflow.
        mAppStartCount.addAndGet(other.mAppStartCount.get());
        mAppCrashCount.addAndGet(other.mAppCrashCount.get());
        mPushTokenRefreshCount.addAndGet(other.mPushTokenRefreshCount.get());
        mBytesSent.addAndGet(other.mBytesSent.get());
        mBytesReceived.addAndGet(other.mBytesReceived.get());
        mCognitoSyncPushCount.addAndGet(other.mCognitoSyncPushCount.get());
        mCognitoSyncSuccessfulCount.addAndGet(other.mCognitoSyncSuccessfulCount.get());
        mCognitoSyncFailedCount.addAndGet(other.mCognitoSyncFailedCount.get());
        mCognitoRecordsSyncedCount.addAndGet(other.mCognitoRecordsSyncedCount.get());
        mFileDownloadsCount.addAndGet(other.mFileDownloadsCount.get());
        mPicassoDownloadsCount.addAndGet(other.mPicassoDownloadsCount.get());
    }

    /**
     * Combines a collection into one new instance with the earliest timestamp and summed counters;
     * returns null for a null or empty collection.
     */
    public final static CBMonitorData merge(Collection<CBMonitorData> items) {
        CBMonitorData merged = null;
        if ((items == null) || (items.size() == 0)) return merged;

        for (CBMonitorData item : items) {
            if (merged == null) {
                // The first item is copied rather than used directly, so merging the rest never
                // modifies any input.
                merged = new CBMonitorData(item);
            }
            else {
                // Null items after the first are skipped by the instance merge. Example: items
                // with timestamps 1000, 500 and 800 and start counts 1, 2 and 3 yield timestamp
                // 500 and start count 6.
                merged.merge(item);
            }
        }
        return merged;
    }
}

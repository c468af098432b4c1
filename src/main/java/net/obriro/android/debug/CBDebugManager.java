/*
 * Singleton that keeps debug settings in preferences and reads and writes debug records in the
 * database. API request logging works by registering a listener with the API manager. The
 * constructor does not register it, so initialize has to apply the saved setting. The listener
 * moves each call onto the application's worker thread and copies the request and response into a
 * record. Whether the response body is stored is read from preferences for each request.
 */
package net.obriro.android.debug;

import android.os.Handler;
import android.util.Log;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.calrebex.android.http.HttpRequest;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.data.CBDebugApiRequestData;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.sdk.requests.event.PublishEventRequest;

import org.json.JSONException;

public final class CBDebugManager {

    private final CBPreferencesManager mPreferencesManager;
    private final CBDatabase mDatabase;

    private final CBApiManager.Listener mApiListener;

    /**
     * Private; the single instance is built by SingletonHolder on the first getInstance call, and
     * Java's class initialization makes that creation thread-safe.
     */
    private CBDebugManager() {
        mPreferencesManager = CBPreferencesManager.getInstance();
        mDatabase = CBDatabase.getInstance();
        mApiListener = new ApiListener();
    }

    public static final CBDebugManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Needed after startup, because no other shown path registers the listener except
     * setLogApiRequests.
     */
    public final void initialize() {

        // Register or unregister the API listener according to the saved preference

        logApiRequests(isLogApiRequests());
    }

    /**
     * Reads records in pages of 100, using the collection's current size as the offset, until it
     * holds as many records as the count taken at the start. For example, 250 entries are read at
     * offsets 0, 100 and 200. The collection must be non-null, and its starting size becomes the
     * first offset.
     */
    public final Collection<CBDebugData> getDebugData(Collection<CBDebugData> debugData) {

        int limit = 100;
        int offset;
        int count = mDatabase.countDebugDataEntries();

        if (count > 0) {
            do {
                /**
                 * TODO - Potential for bad memory use
                 */
                offset = (debugData != null ? debugData.size() : 0);
                mDatabase.getDebugData(debugData, limit, offset);

            } while (debugData.size() < count);
        }

        return debugData;
    }

    public final void saveDebugData(CBDebugData data) {
        mDatabase.insertDebugData(data);
    }

    public final void clearDebugData() {
        mDatabase.clearDebugData();
    }

    public final boolean isLogApiRequests() {
        return mPreferencesManager.isLogApiRequests();
    }

    /**
     * Saves the flag and then registers or unregisters the listener straight away, so the change
     * applies without a restart.
     */
    public final void setLogApiRequests(boolean logApiRequests) {
        mPreferencesManager.setLogApiRequests(logApiRequests);
        logApiRequests(logApiRequests);
    }

    private final void logApiRequests(boolean logApiRequests) {
        if (logApiRequests) {
            CBApiManager.getInstance().addListener(mApiListener);
        }
        else {
            CBApiManager.getInstance().removeListener(mApiListener);
        }
    }

    public final boolean isLogApiResponseData() {
        return mPreferencesManager.isLogApiResponseData();
    }

    /**
     * Only stores the flag; the listener reads it again on each request, so a change affects the
     * next recorded response.
     */
    public final void setLogApiResponseData(boolean logApiResponseData) {
        mPreferencesManager.setLogApiResponseData(logApiResponseData);
    }

    public final boolean isLogSLCDebugData() {
        return mPreferencesManager.isLogSLCDebugData();
    }

    public final void setLogSLCDebugData(boolean logSLCDebugData) {
        mPreferencesManager.setLogSLCDebugData(logSLCDebugData);
    }

    public final boolean isLogMarketMonitorDebugData() {
        return mPreferencesManager.isLogMarketMonitorDebugData();
    }

    public final void setLogMarketMonitorDebugData(boolean logMarketMonitorDebugData) {
        mPreferencesManager.setLogMarketMonitorDebugData(logMarketMonitorDebugData);
    }

    public final boolean isLogCognitoDebugData() {
        return mPreferencesManager.isLogCognitoDebugData();
    }

    public final void setLogCognitoDebugData(boolean logCognitoDebugData) {
        mPreferencesManager.setLogCognitoDebugData(logCognitoDebugData);
    }

    /**
     * Private support classes
     *
     */
    private static final class SingletonHolder {
        private static final CBDebugManager INSTANCE = new CBDebugManager();
    }

    private static final class ApiListener implements CBApiManager.Listener {

        /**
         * Requests are matched by their exact runtime class, so a subclass of PublishEventRequest
         * is still recorded.
         */
        private static final Set<Class> IGNORE_REQUEST_CLASSES;

        private final CBPreferencesManager mPreferencesManager;
        private final CBDatabase mDatabase;

        private final Handler mHandler;

        static {
            IGNORE_REQUEST_CLASSES = new HashSet<Class>();
            IGNORE_REQUEST_CLASSES.add(PublishEventRequest.class);
        }

        public ApiListener() {
            mPreferencesManager = CBPreferencesManager.getInstance();
            mDatabase = CBDatabase.getInstance();
            // Every record is built and stored on this handler's looper thread.
            mHandler = ((CBApplication) CBApplication.getInstance()).getWorkerHandler();
        }

        @Override
        public final void onRequestExecuted(final HttpRequest request, final HttpResponse response, final Throwable t) {

            // Requests that ended with a throwable and ignored request classes produce no record.
            if (t != null || IGNORE_REQUEST_CLASSES.contains(request.getClass())) {
                return;
            }

            /**
             * We do the work on our worker thread.
             */
            if (Thread.currentThread().getId() != mHandler.getLooper().getThread().getId()) {
                // Re-posts the same call onto the worker thread and returns at once. When the call
                // runs there, the thread check passes, so database work does not run on the
                // calling thread.
                mHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        onRequestExecuted(request, response, t);
                    }
                });
                return;
            }

            int responseCode;
            byte[] responseData;
            Map<String, String> responseHeaders;

            long timestamp;
            String method;
            String requestPath;
            HttpParameter[] requestParameters;
            Map<String, String> requestHeaders;
            byte[] requestData;

            CBDebugApiRequestData data = new CBDebugApiRequestData();

            /**
             * Capture request data
             */
            timestamp = System.currentTimeMillis();
            method = request.getMethod();
            requestPath = request.getPath();
            requestParameters = request.getParameters();
            requestHeaders = request.getHeaders();
            requestData = request.getData();

            // The timestamp marks when the record is built on the worker thread, not when the
            // request was sent, and it can lag after a re-post.
            data.setTimestamp(timestamp);
            data.setMethod(method);
            // The query string is added only when there are parameters; for example, path "/a"
            // with one parameter becomes "/a?" followed by the built query.
            data.setRequest(requestPath
                    + (ArrayUtil.length(requestParameters) > 0 ? "?" + HttpParameter.buildUriQuery(requestParameters) : ""));
            if (requestData != null && requestData.length > 0) {
                // Converts the bytes with the platform default charset, and an empty body is left
                // unset.
                data.setRequestBody(new String(requestData));
            }
            data.setRequestHeaders(requestHeaders);

            /**
             * Capture Response data
             */
            responseCode = response.getCode();
            responseData = response.getData();
            responseHeaders = response.getHeaders();

            data.setResponseCode(responseCode);
            // The status code and headers are always kept, but the body is kept only while that
            // preference is on.
            if (mPreferencesManager.isLogApiResponseData()) {
                data.setResponseData(responseData != null && responseData.length > 0 ? new String(responseData) : null);
            }
            data.setResponseHeaders(responseHeaders);

            /**
             * Data should be captured. Store what we have in our database.
             */
            try {
                mDatabase.insertDebugApiRequestData(data);
            }
            catch (JSONException e) {
                // A record that cannot be written because of a JSON error is logged and dropped,
                // with no retry.
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
        }
    }

}

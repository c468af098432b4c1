/*
 * Decides when the user's market should be re-checked after a significant location change, and
 * runs that check off the main thread. The receiver passes each location to
 * onSignificantLocationChange. If there is no last checked location, or the new fix is more than
 * 500 away from it, that method starts a background check. Before Lollipop this is a started
 * Service that carries the Location. From Lollipop on it is a JobScheduler job that carries only
 * latitude and longitude. Both run checkMarketChange on a worker thread, sharing the market
 * centers cached in preferences and the database.
 */
package net.obriro.android.location;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.MarketCenter;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.UpdateMarketParams;

/**
 * Process-wide singleton; the nested receiver and services reach the monitor only through
 * getInstance().
 */
public final class CBMarketMonitor {
    
    /**
     * Every debug write in this class is gated on isLogMarketMonitorDebugData(), so nothing is
     * saved unless that flag is on.
     */
    private static final CBDebugManager DEBUG = CBDebugManager.getInstance();
    /**
     * A check is scheduled only when the new fix is strictly farther than this from the last
     * checked location.
     */
    private static final float MIN_MARKET_CHECK_DISTANCE = 500.0f;
    
    /**
     * Holder idiom: INSTANCE is created on first use of getInstance(), and JVM class
     * initialization makes that creation happen once.
     */
    private static final class SingletonHolder {
        private static final CBMarketMonitor INSTANCE = new CBMarketMonitor();
    }
    
    private CBMarketMonitor() {
        
    }

    public static final CBMarketMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Runs on the receiver's thread, so it only reads a preference and hands the network work to a
     * Service or job; the log text is collected and saved in one debug entry at the end.
     */
    private final void onSignificantLocationChange(Location loc) {
           
        StringBuilder logMsg = new StringBuilder("[Market Monitor]");
        logMsg.append('\n');
        
        // Written only by checkMarketChange once it has a non-empty market center list, so until
        // then every significant change passes the threshold.
        Location lastCheckLoc = CBPreferencesManager.getInstance().getMarketCenterLastCheckLocation();
                       
        // A null last location, as on the first run, always triggers a check.
        if (lastCheckLoc == null ||
                GeoUtils.distance(lastCheckLoc, loc) > MIN_MARKET_CHECK_DISTANCE) {
            
            logMsg.append("Market check distance ABOVE threshold");
            logMsg.append('\n');
            
            Context context = CBApplication.getInstance();
            
            // JobScheduler exists only from Lollipop, so older releases fall back to a started
            // Service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent startServiceIntent = new Intent(context, CheckMarketChangeService.class);
                startServiceIntent.putExtra(CheckMarketChangeService.EXTRA_LOCATION, loc);
                context.startService(startServiceIntent);
                
                logMsg.append("Starting market change check service");
                logMsg.append('\n');
            }
            else {
                // A PersistableBundle cannot hold a Location, so only the coordinates travel;
                // accuracy and other fields are lost on this path.
                PersistableBundle extras = new PersistableBundle();
                extras.putDouble(CheckMarketChangeJobService.EXTRA_LATITUDE, loc.getLatitude());
                extras.putDouble(CheckMarketChangeJobService.EXTRA_LONGITUDE, loc.getLongitude());
                
                // The fixed JOB_ID means a new schedule call replaces a pending job with the same
                // ID instead of queuing a second one; the job waits for any network because the
                // check calls the API.
                JobInfo jobInfo = new JobInfo.Builder(CheckMarketChangeJobService.JOB_ID, 
                        new ComponentName(context, CheckMarketChangeJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(extras)
                    .build();
                                            
                ((JobScheduler) context.getSystemService("jobscheduler")).schedule(jobInfo);
                
                logMsg.append("Scheduled market change check job service");
            }
        }
        else {
            logMsg.append("Market check distance BELOW threshold");
        }
        
        if (DEBUG.isLogMarketMonitorDebugData()) {
            DEBUG.saveDebugData(new CBDebugData().setMessage(logMsg.toString()));
        }
        
    }
    
    /**
     * Refreshes the cached market centers if needed, then finds the closest center whose alert
     * radius covers loc and updates the user's market when it differs. It returns false only when
     * updateMarket throws; the job service turns that into a retry. Every other path returns true.
     */
    private final boolean checkMarketChange(final Location loc) {
        
        CBApiManager apiMgr = CBApiManager.getInstance();
        
        UserSession session = apiMgr.getUserSession();
        
        // With no session there is no user market to compare, so it reports success and does
        // nothing.
        if (session == null) {
            return true;
        }
            
        StringBuilder sb = new StringBuilder("[Market Monitor] Checking market change");
        sb.append('\n');

        // Stays null unless the API list was fetched; null later selects the database copy.
        List<MarketCenter> marketCenters = null;

        CBPreferencesManager prefsMgr = CBPreferencesManager.getInstance();        
        CBDatabase db = CBDatabase.getInstance();
        
            // One timestamp is used for both "last checked" writes, so they match within a run.
            long ts = System.currentTimeMillis();
            
            boolean reloadMarketCenters = false;
            int marketId;
            int marketCenterId;
            
            try {
                
                /**
                 *  Determine if the market centers need to be (re)loaded from 
                 *  the API, based on the cached Last-Modified value and the 
                 *  contents of the market centers table.
                 */
                
                String marketCentersLastMod = prefsMgr.getMarketCentersLastModified();
                
                // Check if the market center Last-Modified needs to be retrieved.
                if (StringUtil.length(marketCentersLastMod) == 0) {
                    // No stored Last-Modified means the centers were never fetched successfully,
                    // so a full load is forced.
                    sb.append("Market centers are NOT cached");
                    sb.append('\n');
                    reloadMarketCenters = true;
                }
                else if (db.countMarketCenters() == 0) {
                    // A stored Last-Modified with an empty table still forces a reload, so the
                    // header alone is not trusted.
                    sb.append("Market centers table is empty");
                    sb.append('\n');
                    reloadMarketCenters = true;
                }
                else {
                    sb.append("Market centers are cached");
                    sb.append('\n');
                    
                    CBConfigsManager configsMgr = CBConfigsManager.getInstance();
                    // The config value is in minutes; for example 30 gives 30 * 60 * 1000 =
                    // 1,800,000 ms. The default of 0 lets any positive elapsed time through.
                    long checkIntervalMillis = configsMgr.getInt("check_market_centers_change_threshold_minutes", 0) * 60 * 1000L;
                    
                    long lastChecked = prefsMgr.getMarketCentersLastModifiedLastChecked();
                    
                    // Example: last checked 10 minutes ago with a 30 minute interval gives 600,000
                    // ms, which is not above 1,800,000, so the server is not asked.
                    if ((ts - lastChecked) > checkIntervalMillis) {
                        
                        sb.append("Checking if market centers changed");
                        sb.append('\n');
                        
                        HttpResponse<String> marketCrLastModifiedResp = apiMgr.getMarketCentersLastModified();
                                    
                        // Only a 200 response moves the last-checked stamp, so after a failed
                        // request the next call asks the server again.
                        if (marketCrLastModifiedResp.getCode() == HttpURLConnection.HTTP_OK) {
                            String lastModified = marketCrLastModifiedResp.getObject();
                            
                            // Any difference between the stored and the server Last-Modified value
                            // counts as a change; no newer or older ordering is used.
                            int cmp = SafeComparator.STRING.compare(marketCentersLastMod, lastModified);
                            if (cmp != 0) {
                                sb.append("Market centers reload required");
                                sb.append('\n');
                                reloadMarketCenters = true;
                            }
                            else {
                                sb.append("Market centers are up to date");
                                sb.append('\n');
                            }
                            
                            prefsMgr.setMarketCentersLastModifiedLastChecked(ts);
                        }
                    }
                    else {
                        sb.append("Market centers change check IGNORED");
                        sb.append('\n');
                    }
                    
                }
                
                if (reloadMarketCenters) {
                    sb.append("Loading market centers");
                    sb.append('\n');
                    
                    // Reached on a missing header, an empty table or a changed header; it fetches
                    // the full list.
                    HttpResponse<List<MarketCenter>> resp = apiMgr.getMarketCenters();
                    
                    if (resp.getCode() == HttpURLConnection.HTTP_OK) {
                        sb.append("Market centers loaded");
                        sb.append('\n');
                        
                        marketCenters = resp.getObject();
                        // An empty or null list leaves the table as it was. An empty list still
                        // makes marketCenters non-null, so the database copy is not read below.
                        if (marketCenters != null && marketCenters.size() > 0) {
                            sb.append("Saving market centers");
                            sb.append('\n');
                            
                            // Clearing before inserting keeps old and new rows from mixing in the
                            // table.
                            db.clearMarketCenters();                                        
                            db.insertMarketCenters(marketCenters);
                        }
                        
                        // The response's Last-Modified header becomes the value compared on the
                        // next change check, and the check clock restarts.
                        prefsMgr.setMarketCentersLastModified(resp.getHeaders().get("Last-Modified"));
                        prefsMgr.setMarketCentersLastModifiedLastChecked(ts);
                    }
                }
                
                
            }                
            catch (Throwable tr) {
                // Any failure while refreshing is logged and the method carries on with whatever
                // data it has, usually the database copy.
                Log.e(CBApplication.LOG_TAG, tr.getMessage(), tr);
                sb.append(String.format("[ERROR] - %1$s", tr.getMessage()));
                sb.append('\n');
                
            }
            // Used when nothing was fetched, the fetch failed, or the response body was null.
            if (marketCenters == null) {
                sb.append("Loading cached market centers");
                sb.append('\n');
                
                marketCenters = new ArrayList<MarketCenter>();
                
                db.getMarketCenters(marketCenters);                
            }
            
            // With no centers at all, no match is attempted and the last check location is not
            // saved, so the next significant change checks again.
            if (marketCenters.size() > 0) {
                
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();       
                
                float distanceFromPoint;
                
                MarketCenter closestMarketCenter = null;
                // Starts at the largest float so the first center inside its radius always becomes
                // the closest.
                float closestDistance = Float.MAX_VALUE;
                float alertRadius;
                
                /**
                 *  Find closest market center that has an alert radius set and 
                 *  whose distance falls within the alert radius (miles to meters).
                 */
                for (MarketCenter marketCenter : marketCenters) {
                    // Alert radius is in miles; for example 2 miles * 1609.34 = 3218.68 meters.
                    alertRadius = marketCenter.getAlertRadius() * 1609.34f;
                    
                    // A NaN radius marks a center with no alert radius, and it is never chosen.
                    if (Float.isNaN(alertRadius)) {
                        continue;
                    }
                    
                    distanceFromPoint = GeoUtils.distance(
                        latitude, longitude, marketCenter.getLatitude(), marketCenter.getLongitude()
                    );
                    
                    // Both tests are strict. Example: centers at 3000 m with a 2 mile radius and
                    // at 1500 m with a 1 mile radius (1609.34 m) both qualify, and the one at 1500
                    // m wins.
                    if (Float.compare(distanceFromPoint, alertRadius) < 0 && Float.compare(distanceFromPoint, closestDistance) < 0) {
                        
                        closestMarketCenter = marketCenter;
                        
                        closestDistance = distanceFromPoint;
                        
                    }
                }
                
                if (closestMarketCenter != null) {
                    
                    marketId = closestMarketCenter.getMarketId();
                    marketCenterId = closestMarketCenter.getId();
                    
                    sb.append(String.format(Locale.US, "Found closest market center (ID %1$d, Market ID = %2$d)", marketCenterId, marketId));
                    sb.append('\n');
                    
                    // Compared by market ID only; a different center in the same market needs no
                    // update.
                    if (session.getUserDetails().getMarketId() != closestMarketCenter.getMarketId()) {
                        
                        sb.append("Market change detected");
                        sb.append('\n');
                        
                        UpdateMarketParams params = new UpdateMarketParams();
                        params.setMarketId(marketId);
                        params.setMarketCenterId(marketCenterId);
                        params.setLatitude(latitude);
                        params.setLongitude(longitude);
                        // On the job path loc was rebuilt from coordinates alone, so this reports
                        // the default accuracy of 0.
                        params.setHorizontalAccuracy(loc.getAccuracy());
                        params.setLog(true);
                        params.setSendPushAlert(false);
                        
                        try {
                            apiMgr.updateMarket(params);
                        }
                        catch (Throwable tr) {
                            Log.e(CBApplication.LOG_TAG, tr.getMessage(), tr);
                            if (DEBUG.isLogMarketMonitorDebugData()) {
                                DEBUG.saveDebugData(new CBDebugData().setMessage(sb.toString()));
                            }
                            // Returning before the location is saved means the same place is
                            // checked again, and the job service asks for a reschedule.
                            return false;
                        }
                    }
                    else {
                        sb.append("Market up to date");
                        sb.append('\n');
                    }                    
                }
                
                // Saved whenever centers were available, even if none matched, which sets the base
                // for the 500 threshold.
                prefsMgr.setMarketCenterLastCheckLocation(loc);
            }
            
        // The session's market ID is read again here only for the debug log.
        sb.append(
            String.format(
                Locale.US, "User market id %1$d", 
                session.getUserDetails().getMarketId() 
            )
        );
        
        if (DEBUG.isLogMarketMonitorDebugData()) {
            DEBUG.saveDebugData(new CBDebugData().setMessage(sb.toString()));
        }
        
        return true;
    }
    
    /**
     * Entry point for the significant location change broadcast; it passes only a non-null
     * location with the matching action to the monitor.
     */
    public static final class SignificantLocationChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if (DEBUG.isLogMarketMonitorDebugData()) {
                DEBUG.saveDebugData(
                    new CBDebugData()
                        .setMessage(String.format("[Market Monitor] SignificantLocationChangeReceiver - Received Action: %1$s", action))
                );
            }
            
            if ("net.obriro.android.action.slc.SIGNIFICANT_LOCATION_CHANGE".equals(intent.getAction())) {
                // Intents without a LOCATION extra are ignored.
                Location loc = intent.getParcelableExtra("LOCATION");
                if (loc != null) {
                    CBMarketMonitor.getInstance().onSignificantLocationChange(loc);
                }
            }
            
        }
        
    }
    
    /**
     * Lollipop-and-later runner. onStartJob starts one worker thread for checkMarketChange, and
     * onStopJob withdraws that thread's claim on the job.
     */
    public static final class CheckMarketChangeJobService extends JobService {
        
        public static final String EXTRA_LATITUDE = "latitude";
        public static final String EXTRA_LONGITUDE = "longitude";
        /**
         * String.hashCode is fixed for a given string, so the class name gives the same job ID on
         * every run.
         */
        public static final int JOB_ID = CheckMarketChangeJobService.class.getName().hashCode();
        
        /**
         * Static token for the running worker. A null value tells a started worker that the job
         * was stopped, and the worker clears it only if it still owns it.
         */
        private static Thread sThread;

        @Override
        public final boolean onStartJob(final JobParameters params) {
            PersistableBundle extras = params.getExtras();
            // NaN defaults detect missing extras, since a stored coordinate is never NaN.
            final double latitude = extras.getDouble(EXTRA_LATITUDE, Double.NaN);
            final double longitude = extras.getDouble(EXTRA_LONGITUDE, Double.NaN);
            
            boolean result;
            
            if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
                // Returning false tells the system no work is pending, so jobFinished is never
                // called for this job.
                result = false;
            }
            else {                
                // Only the coordinates are available here; the provider name is left null.
                final Location location = new Location((String) null);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                
                synchronized (this) {
                    
                    // At most one worker runs; a second start while sThread is set only logs.
                    if (sThread == null) {
                        
                        if (DEBUG.isLogMarketMonitorDebugData()) {
                            DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeJobService STARTED"));
                        }
                        
                        sThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // This block waits until onStartJob has left its synchronized
                                    // block. By then sThread is set, so null here can only mean
                                    // onStopJob ran first; the job is then finished with a
                                    // reschedule.
                                    synchronized (CheckMarketChangeJobService.this) {
                                        if (sThread == null) {
                                            jobFinished(params, true);
                                            return;
                                        }
                                    }
                                    
                                    final boolean result = CBMarketMonitor.getInstance().checkMarketChange(location);
                                    
                                    synchronized (CheckMarketChangeJobService.this) {
                                        // If onStopJob cleared the token, or another worker
                                        // replaced it, this worker leaves the field alone.
                                        if (sThread == Thread.currentThread()) {
                                            sThread = null;
                                        }
                                    }
                                    
                                    // needsReschedule is the inverse of the result, so only a
                                    // thrown updateMarket makes the system retry.
                                    jobFinished(params, !result);
                                }
                            }
                        );
                        
                        sThread.setName(CheckMarketChangeJobService.class.getSimpleName());
                        sThread.setPriority(Thread.NORM_PRIORITY);
                        sThread.start();
                    }
                    else {
                    
                        if (DEBUG.isLogMarketMonitorDebugData()) {
                            DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeJobService START IGNORED"));
                        }
                    }
                
                }
                
                // True tells the system the work continues on the worker thread until jobFinished
                // is called.
                result = true;
            }
        
            return result;
        }

        @Override
        public final boolean onStopJob(JobParameters params) {  
            // Clearing sThread while a check runs makes a worker that has not begun its check end
            // early; returning true asks for a reschedule.
            synchronized (this) {
                if (sThread != null) {
                    if (DEBUG.isLogMarketMonitorDebugData()) {
                        DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeJobService STOPPED while in progress"));
                    }
                    sThread = null;
                    return true;
                }
                else {
                    if (DEBUG.isLogMarketMonitorDebugData()) {
                        DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeJobService STOP"));
                    }
                    return false;
                }
            }
        }
            
    }
    
    /**
     * Pre-Lollipop runner. It is started with a Location extra, runs checkMarketChange on one
     * dispatcher thread, and stops itself afterwards.
     */
    public static final class CheckMarketChangeService extends Service {
        
        public static final String EXTRA_LOCATION = "location";
        
        /**
         * Guards against starting a second dispatcher while one is running; a start command that
         * arrives during a check has its location dropped.
         */
        private Thread mDispatcherThread;

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            
            final Location location = intent.getParcelableExtra(EXTRA_LOCATION);
            
            int result;
            
            // A start without a location stops the service at once and must not be redelivered.
            if (location == null) {
                stopSelf();
                result = START_NOT_STICKY;
            }
            else {
                
                synchronized (CheckMarketChangeService.this) {
                    
                if (mDispatcherThread == null) {

                    if (DEBUG.isLogMarketMonitorDebugData()) {
                        DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeService STARTED"));
                    }
                    
                    mDispatcherThread = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The result is ignored, so a failed market update is not retried
                                // on this path.
                                CBMarketMonitor.getInstance().checkMarketChange(location);
                                
                                synchronized (CheckMarketChangeService.this) {
                                    mDispatcherThread = null;
                                }
                                
                                // stopSelf() with no start ID stops the service even if more start
                                // commands arrived during the check.
                                stopSelf();
                            }
                        }
                    );
                    
                    mDispatcherThread.setName(CheckMarketChangeService.class.getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    mDispatcherThread.start();
                }
                else {
                
                    if (DEBUG.isLogMarketMonitorDebugData()) {
                        DEBUG.saveDebugData(new CBDebugData().setMessage("[Market Monitor] CheckMarketChangeService START IGNORED"));
                    }
                }
                
                }
                
                // If the process dies before stopSelf, the system restarts the service and
                // redelivers the intent, so the check runs again.
                result = START_REDELIVER_INTENT;
            }
        
            return result;
        }

        @Override
        public final IBinder onBind(Intent intent) {
            // Only started, never bound.
            return null;
        }
        
    }
}

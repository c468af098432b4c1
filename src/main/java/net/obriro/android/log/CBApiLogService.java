/*
 * Stores analytics events in the local database and uploads them to the API in the background.
 * Each log call saves the events and then asks for a dispatch. Dispatches are throttled, and they
 * are deferred while offline; a network listener retries deferred dispatches when a connection
 * returns. Below Lollipop the upload runs in a started service, and on later versions in a
 * JobScheduler job. Both run an EventDispatcher on a worker thread, which reads each user's stored
 * events in batches, publishes them with that user's login token and deletes what was sent. Events
 * stay in the database until a publish returns a response, so a failed upload is retried by a
 * later dispatch.
 */
package net.obriro.android.log;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.calrebex.android.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataBranding;
import net.obriro.android.log.event.CBEventDataCoupon;
import net.obriro.android.log.event.CBEventDataGeo;
import net.obriro.android.log.event.CBEventDataLocation;
import net.obriro.android.log.event.CBEventDataNetwork;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.JSONUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.PublishEventParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBApiLogService extends CBLogService {
    
    /**
     * Holder idiom: INSTANCE is created on the first call to getInstance, and JVM class
     * initialization runs that creation once even with concurrent callers.
     */
    private static final class SingletonHolder {
        
        private static final CBApiLogService INSTANCE = new CBApiLogService();
        
    }
    
    /**
     * Minimum milliseconds between two accepted dispatch requests; a request inside this window is
     * dropped, and its events stay stored until a later dispatch reads them.
     */
    private static final int DISPATCH_MIN_TIMESPAN = 15000;
    
    private static final String NAME = "CBApiLogService";
    
    /**
     * Upper bound on the number of events read and published in one API call for one user.
     */
    private static final int EVENTS_BATCH_SIZE = 100;
    
    private final Context mContext;
    
    private final CBDatabase mDatabase;

    private final NetworkManager mNetworkManager;
    
    /**
     * Held as Object and cast to JobScheduler only on the Lollipop-or-later branch; below Lollipop
     * it is null, and so is the component name.
     */
    private final Object mJobScheduler;
    
    private final ComponentName mEventDispatcherJobServiceComponentName;
    
    /**
     * Wall-clock time of the last accepted dispatch; it starts at 0, so the first dispatch is
     * never throttled.
     */
    private long mLastDispatchTimestamp;
    
    /**
     * Set when a dispatch is requested while offline or when stored events are found at startup;
     * onNetworkEvent reads it to decide whether a reconnect should trigger a dispatch.
     */
    private boolean mPendingDispatch;
    
    private CBApiLogService() {
        super(NAME);
        mContext = CBApplication.getInstance();
        mDatabase = CBDatabase.getInstance();
        mNetworkManager = NetworkManager.getInstance();
        // Connectivity changes are forwarded here so that dispatches deferred while offline are
        // retried when the network comes back.
        mNetworkManager.addListener(new NetworkManager.NetworkListener() {
            
            @Override
            public final void onNetworkEvent(final Intent intent) {
                CBApiLogService.this.onNetworkEvent(intent);
            }
            
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mJobScheduler = null;
            mEventDispatcherJobServiceComponentName = null;
        } else {
            mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mEventDispatcherJobServiceComponentName = new ComponentName(mContext, EventDispatcherJobService.class);
        }
    }
    
    public static final CBApiLogService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected final void initialize() {
        // Events left over from an earlier run are flagged for dispatch and, if the network and
        // the throttle allow, sent right away.
        mPendingDispatch = (mDatabase.countEvents() > 0);
        if (mPendingDispatch) {
            dispatchLogs();
        }
    }
    
    @Override
    public final void log(final CBEvent event) {
        // Storing before dispatching keeps the event even when the dispatch below is throttled or
        // the device is offline.
        mDatabase.insertEvent(event);
        dispatchLogs();
    }
    
    @Override
    public final void log(final CBEvent[] events) {
        mDatabase.insertEvents(events);
        dispatchLogs();
    }
    
    /**
     * Requests an upload only when connected and more than DISPATCH_MIN_TIMESPAN has passed since
     * the last accepted request. For example, after a dispatch at time T, a request at T+10000 ms
     * is ignored and one at T+16000 ms goes through. A request made offline only sets
     * mPendingDispatch.
     */
    private final void dispatchLogs() {
        // Serializes the read and update of mLastDispatchTimestamp and mPendingDispatch across
        // callers; the lock is reentrant, so onNetworkEvent can call in while already holding it.
        synchronized (this) {
            if (mNetworkManager.isConnected()) {
                final long time = System.currentTimeMillis();
                if ((time - mLastDispatchTimestamp) > DISPATCH_MIN_TIMESPAN) {
                    // Below Lollipop a started service runs the upload; otherwise a job is
                    // scheduled under the fixed JOB_ID and waits until any network is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mContext.startService(new Intent(mContext, EventDispatcherService.class));
                    } else {
                        ((JobScheduler)mJobScheduler).schedule(new JobInfo.Builder(EventDispatcherJobService.JOB_ID, mEventDispatcherJobServiceComponentName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                    }
                    mLastDispatchTimestamp = time;
                }
            } else {
                mPendingDispatch = true;
            }
        }
    }
    
    /**
     * Runs on network events; it goes through dispatchLogs, which still applies the throttle, so a
     * reconnect inside the window after the last dispatch starts nothing.
     */
    private final void onNetworkEvent(final Intent intent) {
        if (mNetworkManager.isConnected()) {
            synchronized (this) {
                if (mPendingDispatch) {
                    dispatchLogs();
                }
            }
        }
    }
    
    /**
     * Upload path below Lollipop: each start request records its id and starts a worker thread if
     * none is running, and further starts during a run only update mLastStartId.
     */
    public static final class EventDispatcherService extends Service {
        
        private Thread mDispatcherThread;
        
        /**
         * Latest startId; the worker reads it before each pass, so stopSelfResult succeeds only if
         * no newer start arrived after that pass began.
         */
        private int mLastStartId;
        
        @Override
        public final IBinder onBind(final Intent intent) {
            return null;
        }
        
        @Override
        public final int onStartCommand(final Intent intent, final int flags, final int startId) {
            mLastStartId = startId;
            synchronized (this) {
                if (mDispatcherThread == null) {
                    mDispatcherThread = new Thread(new Runnable() {
                        
                        @Override
                        public final void run() {
                            final EventDispatcher eventDispatcher = new EventDispatcher();
                            int startId;
                            // Keep dispatching until the service stops for the latest start request
                            do {
                                // If dispatch returns false, the loop exits without stopping the
                                // service; if a newer startId exists, stopSelfResult returns false
                                // and another pass sends the events logged in the meantime.
                                startId = mLastStartId;
                            } while (eventDispatcher.dispatch() && !stopSelfResult(startId));
                            synchronized (EventDispatcherService.this) {
                                // Cleared under the service lock so that the next onStartCommand
                                // starts a fresh worker instead of relying on this finished one.
                                mDispatcherThread = null;
                            }
                        }
                        
                    });
                    mDispatcherThread.setName(EventDispatcherService.class.getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    mDispatcherThread.start();
                }
            }
            // START_STICKY asks the system to recreate the service if its process is killed while
            // it is started.
            return START_STICKY;
        }
        
    }
    
    /**
     * Upload path from Lollipop on; sEventDispatcher is static and guarded by the class lock, so
     * at most one dispatcher runs across instances and onStopJob can reach it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class EventDispatcherJobService extends JobService {
        
        /**
         * Derived from the class name, so every schedule call in dispatchLogs targets the same job
         * id.
         */
        public static final int JOB_ID = EventDispatcherJobService.class.getName().hashCode();
        
        private static EventDispatcher sEventDispatcher = null;
        
        @Override
        public final boolean onStartJob(final JobParameters params) {
            synchronized (EventDispatcherJobService.class) {
                // A job start while a dispatch is already running starts no second thread and
                // returns false.
                if (sEventDispatcher == null) {
                    // The dispatcher is published before the thread starts, so an onStopJob that
                    // arrives first can find and cancel it.
                    sEventDispatcher = new EventDispatcher();
                    final Thread dispatcherThread = new Thread(new Runnable() {
                        
                        @Override
                        public final void run() {
                            final EventDispatcher eventDispatcher;
                            synchronized (EventDispatcherJobService.class) {
                                eventDispatcher = sEventDispatcher;
                                // Null here means onStopJob cleared the slot before this thread
                                // ran; the job finishes with a reschedule request so the stored
                                // events are tried again.
                                if (eventDispatcher == null) {
                                    jobFinished(params, true);
                                    return;
                                }
                            }
                            final boolean dispatched = eventDispatcher.dispatch();
                            synchronized (EventDispatcherJobService.class) {
                                // The slot is cleared only if it still holds this dispatcher,
                                // since onStopJob may already have cleared it and a later
                                // onStartJob may have stored a new one.
                                if (sEventDispatcher == eventDispatcher) {
                                    sEventDispatcher = null;
                                }
                            }
                            // Reschedule the job when dispatching did not complete
                            jobFinished(params, !dispatched);
                        }
                    });
                    dispatcherThread.setName(EventDispatcherJobService.class.getSimpleName());
                    dispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    dispatcherThread.start();
                } else {
                    return false;
                }
                
                // True tells JobScheduler that the work continues on the thread and ends with
                // jobFinished.
                return true;
            }
        }
        
        @Override
        public final boolean onStopJob(final JobParameters params) {
            synchronized (EventDispatcherJobService.class) {
                final EventDispatcher eventDispatcher = sEventDispatcher;
                // The forced stop makes dispatch end after the batch in progress and return false;
                // returning true asks JobScheduler to reschedule the job.
                if (eventDispatcher != null) {
                    eventDispatcher.forceStop();
                    sEventDispatcher = null;
                    return true;
                } else {
                    return false;
                }
            }
        }
        
    }
    
    /**
     * Uploads all stored events user by user and reports whether it finished without a failed
     * publish or a forced stop.
     */
    private static final class EventDispatcher {
        
        /**
         * Volatile because forceStop is called from another thread while dispatch reads the flag
         * on the worker thread.
         */
        private volatile boolean mForceStop;
        
        final boolean dispatch() {
            final CBApiManager api = CBApiManager.getInstance();
            final CBDatabase db = CBDatabase.getInstance();
            final List<CBEvent> events = new ArrayList<>();
            final Set<String> eventIds = new HashSet<>();
            PublishEventParams[] jsonPublishEventParams = null;
            String[] eventStringIds = null;
            final String[] users = db.getEventUsersIds();
            if ((users != null ? users.length : 0) > 0) {
                for (final String user : users) {
                    final UserSession userSession = db.getUserSession(user);
                    final String loginToken = (userSession != null ? userSession.getLoginToken() : null);
                    // Users whose stored session has no login token are skipped, so their events
                    // remain in the database.
                    if (StringUtil.length(loginToken) != 0) {
                        // Each pass reads up to EVENTS_BATCH_SIZE events for the user, publishes
                        // them in one call and deletes them, until a read returns none. For
                        // example, 250 stored events go out as batches of 100, 100 and 50, and a
                        // fourth read that comes back empty ends the loop.
                        while (true) {
                            events.clear();
                            eventIds.clear();
                            db.getEvents(user, events, EVENTS_BATCH_SIZE);
                            final int eventsCount = events.size();
                            if (eventsCount > 0) {
                                // The array is reused when the batch size repeats; every slot
                                // below eventsCount is overwritten in the loop, so no entry from
                                // an earlier batch is sent.
                                if ((jsonPublishEventParams == null) || (jsonPublishEventParams.length != eventsCount)) {
                                    jsonPublishEventParams = new PublishEventParams[eventsCount];
                                }
                                for (int i = 0; i < eventsCount; i++) {
                                    final CBEvent event = events.get(i);
                                    // Ids are kept in a set, so an id that appears twice in a
                                    // batch is deleted once.
                                    eventIds.add(String.valueOf(event.getId()));
                                    final PublishEventParams pRequest = new PublishEventParams().setOsName("android")
                                            .setOsVersion(event.getAndroidVersion())
                                            .setClientVersion(event.getAppVersion())
                                            .setTimestamp(event.getTimestamp())
                                            .setType(event.getType());
                                    final CBEventDataLocation locationData = event.getLocationData();
                                    if (locationData != null) {
                                        pRequest.setLocationId(locationData.getId());
                                    }
                                    final CBEventDataCoupon couponData = event.getCouponData();
                                    if (couponData != null) {
                                        pRequest.setCouponId(couponData.getId());
                                    }
                                    final CBEventDataBranding brandingData = event.getBrandingData();
                                    if (brandingData != null) {
                                        pRequest.setBrandingId(brandingData.getBrandingId());
                                        pRequest.setCommunityId(brandingData.getCommunityId());
                                        pRequest.setFullAccessCodeBatchId(brandingData.getFullAccessCodeBatchId());
                                    }
                                    final CBEventDataGeo geoData = event.getGeoData();
                                    if (geoData != null) {
                                        pRequest.setLatitude(geoData.getLatitude());
                                        pRequest.setLongitude(geoData.getLongitude());
                                        pRequest.setAccuracy(geoData.getAccuracy());
                                    }
                                    // Network data and unstructured data are combined into one
                                    // JSON object; a JSONException is only logged, and the event
                                    // is still sent.
                                    final JSONObject json = new JSONObject();
                                    final CBEventDataNetwork networkData = event.getNetworkData();
                                    if (networkData != null) {
                                        final JSONObject jo = networkData.toJSONObject();
                                        try {
                                            JSONUtil.addAll(jo, json);
                                        } catch (final JSONException e) {
                                            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                                        }
                                    }
                                    final CBUnstructuredEventData unstructuredData = event.getUnstructuredData();
                                    if (unstructuredData != null) {
                                        final JSONObject jo = unstructuredData.toJSONObject();
                                        try {
                                            JSONUtil.addAll(jo, json);
                                        } catch (final JSONException e) {
                                            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                                        }
                                    }
                                    // The data field is set only when at least one key was added.
                                    if (json.length() > 0) {
                                        pRequest.setData(json);
                                    }
                                    jsonPublishEventParams[i] = pRequest;
                                }
                                // A thrown exception and a null return both leave response null
                                // and are handled the same way below.
                                HttpResponse<Boolean> response = null;
                                try {
                                    response = api.publishEvent(jsonPublishEventParams, loginToken);
                                } catch (final Throwable e) {
                                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                                }
                                // On failure the batch stays stored and the whole pass stops for
                                // every user, so dispatch returns false and the caller ends or
                                // reschedules.
                                if (response == null) {
                                    mForceStop = true;
                                    break;
                                } else {
                                    // Any non-null response leads to deleting the batch; the id
                                    // array is sized to the set so that toArray fills it in place.
                                    if ((eventStringIds == null) || (eventStringIds.length != eventIds.size())) {
                                        eventStringIds = new String[eventIds.size()];
                                    }
                                    db.deleteEvents(eventIds.toArray(eventStringIds));
                                }
                            }
                            // Reached after each batch, so a forced stop takes effect once the
                            // batch in progress has been published and deleted.
                            if (mForceStop || (eventsCount <= 0)) {
                                break;
                            }
                        }
                        if (mForceStop) {
                            break;
                        }
                    }
                }
            }
            // True when there were no users, or when every batch was published without a forced
            // stop.
            return !mForceStop;
        }
        
        final void forceStop() {
            mForceStop = true;
        }
        
    }
    
}

/*
 * Turns encoded punch codes from deep-link URIs into punch-card scans, stores them in the local
 * database and uploads them in the background. publishPunchcardScans runs on the worker handler
 * and fills in a missing timestamp, timezone offset, user id and location, waiting for a one-shot
 * location fix when the last known one is a minute old or more. It then stores each scan and calls
 * dispatchPunchcardScans. On the main thread, that call starts an upload only when the device is
 * connected and the app is in online mode: a plain service below API 21, a JobScheduler job from
 * 21 on. Both paths run PunchcardScansPublisher, which uploads each user's stored scans with that
 * user's login token, deletes them on HTTP 200 and marks affected cached punchcards dirty. After
 * initialize, networking-mode, login and connectivity events trigger another attempt five seconds
 * later whenever stored scans remain.
 */
package net.obriro.android.api;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.network.NetworkManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.model.CBPunchcardPunch;
import net.obriro.android.api.model.CBPunchcardScan;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBApiUserSessionEvent;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBNetworkingModeEvent;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.PublishPunchcardScansParams;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton built by SingletonHolder on the first getInstance call. Its field
 * initializers read the handlers from CBApplication.getInstance() during that construction, so the
 * application object has to exist by then.
 */
public final class CBPunchingService {

    /**
     * Keys of the outer JSON wrapper read by decodePunchcardScan: the value under this key is hex
     * text for the IV, and the value under JSON_KEY_VALUE is Base64 ciphertext.
     */
    private static final String JSON_KEY_IV = "iv";

    private static final String JSON_KEY_VALUE = "value";

    /**
     * Keys of the decrypted JSON. This key marks a single punch, while the punchcards key holds an
     * array with one punch per entry; when both are present, this one wins because it is checked
     * first.
     */
    private static final String JSON_KEY_FIRST_TIME_CODE = "first_time_code";

    private static final String JSON_KEY_PUNCHCARDS = "punchcards";

    /**
     * Key under which the raw deep-link path segment is logged, and which is also set as the
     * event's primary data key.
     */
    private static final String EVENT_PROPERTY_CODE = "code";

    /**
     * Event classes that the shared mEventListener is registered for in initialize and removed
     * from in uninitialize; handleEvent routes each class to its own handler.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[]{
            CBNetworkingModeEvent.class,
            CBApiUserSessionEvent.class
    };

    /*
        Placeholder for the 256-bit AES key used to decrypt punch codes.
     */
    private static final byte[] AES_KEY = new byte[32];

    /**
     * The last known location is used only if it is younger than this (60 000 ms): a 45 s old fix
     * is taken as is, while a 90 s old fix causes a fresh one-shot location request.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 60000L;

    /**
     * Delay in milliseconds before dispatching after startup, reconnection or a switch to online
     * mode; login-triggered republishing uses the same delay on the worker handler.
     */
    private static final int AUTO_DISPATCH_DELAY = 5000;

    private final CBApplication mApplication = (CBApplication)CBApplication.getInstance();
    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private final CBDatabase mDatabase = CBDatabase.getInstance();
    private final CBEventManager mEventManager = CBEventManager.getInstance();
    /**
     * Kept in a field so that the same listener object is passed to both registerListener and
     * unregisterListener.
     */
    private final EventListener mEventListener = new EventListener() {
        @Override
        public final void onEvent(Event event) {
            handleEvent(event);
        }
    };
    private final NetworkManager mNetworkManager = NetworkManager.getInstance();
    /**
     * Kept in a field for symmetric add/remove. The call is qualified with CBPunchingService.this
     * because the listener's own method has the same name and would otherwise call itself.
     */
    private final NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
        @Override
        public final void onNetworkEvent(Intent networkIntent) {
            CBPunchingService.this.onNetworkEvent(networkIntent);
        }
    };
    /**
     * Dispatching runs on the main handler; database, location and publishing preparation run on
     * the worker handler.
     */
    private final Handler mMainHandler = mApplication.getMainHandler();
    private final Handler mWorkerHandler = mApplication.getWorkerHandler();
    /**
     * Null below API 21, where dispatchPunchcardScans starts PunchcardScansPublisherService
     * instead and never reads this field; from API 21 on, it is cast to JobScheduler at the
     * schedule call.
     */
    private final Object mJobScheduler;
    private final ComponentName mPunchcardScansPublisherJobServiceComponentName;

    /**
     * Private, so only SingletonHolder creates the instance.
     */
    private CBPunchingService() {
        if(Build.VERSION.SDK_INT < 21) {
            mJobScheduler = null;
            mPunchcardScansPublisherJobServiceComponentName = null;
        } else {
            // "jobscheduler" is the system service name that Context.JOB_SCHEDULER_SERVICE stands
            // for.
            mJobScheduler = mApplication.getSystemService("jobscheduler");
            mPunchcardScansPublisherJobServiceComponentName =
                    new ComponentName(mApplication, PunchcardScansPublisherJobService.class);
        }
    }

    public static final CBPunchingService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Besides registering the listeners, schedules a dispatch five seconds later for scans left
     * stored from an earlier run, so they are retried without waiting for a network or mode event.
     */
    public final void initialize() {
        mEventManager.registerListener(mEventListener, EVENTS);
        mNetworkManager.addListener(mNetworkListener);

        if(mDatabase.countPunchcardScans() > 0) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    dispatchPunchcardScans();
                }
            }, AUTO_DISPATCH_DELAY);
        }
    }

    /**
     * Removes only the listeners; a delayed dispatch already posted by initialize or an event
     * handler still runs.
     */
    public final void uninitialize() {
        mEventManager.unregisterListener(mEventListener, EVENTS);
        mNetworkManager.removeListener(mNetworkListener);
    }

    /**
     * Only the first path segment is taken as the encoded payload, so for a path /ABC/xyz only
     * "ABC" is decoded, and a URI with no path segments does nothing. The log event waits for
     * login when no session exists, but decoding and publishing run immediately either way.
     */
    public final void handlePunchUri(Uri punchUri) {
        List<String> pathSegments = punchUri.getPathSegments();
        // Final so that the anonymous login listener below can capture it.
        final String punchcardData =
                (pathSegments != null && pathSegments.size() > 0) ? pathSegments.get(0) : null;

        if(punchcardData != null) {
            if(mApiManager.getUserSession() == null) {
                /*
                    If not logged in, wait for the login event.
                 */
                mEventManager.registerListener(new EventListener() {
                    @Override
                    public void onEvent(Event event) {
                        // Removes itself on the first CBApiUserSessionEvent of any type, so a
                        // non-login event consumes the listener without logging anything.
                        mEventManager.unregisterListener(this, CBApiUserSessionEvent.class);

                        CBApiUserSessionEvent apiUserSessionEvent =
                                (event instanceof CBApiUserSessionEvent) ?
                                        (CBApiUserSessionEvent)event :
                                        null;

                        if(apiUserSessionEvent != null &&
                                apiUserSessionEvent.type == CBApiUserSessionEvent.Type.LOGIN) {
                            CBLogger.getInstance().logWithLocation(
                                    new CBEvent(EventType.SCAN_PUNCHCARD_FROM_DEEP_LINK).
                                            setUnstructuredData(
                                                    new CBUnstructuredEventData().
                                                            put(EVENT_PROPERTY_CODE, punchcardData).
                                                            setPrimaryDataKey(EVENT_PROPERTY_CODE)),
                                    mWorkerHandler);
                        }
                    }
                }, CBApiUserSessionEvent.class);
            } else {
                CBLogger.getInstance().logWithLocation(
                        new CBEvent(EventType.SCAN_PUNCHCARD_FROM_DEEP_LINK).
                                setUnstructuredData(
                                        new CBUnstructuredEventData().
                                                put(EVENT_PROPERTY_CODE, punchcardData).
                                                setPrimaryDataKey(EVENT_PROPERTY_CODE)),
                        mWorkerHandler);
            }

            // Without a session, publishPunchcardScans skips the fill-in step but still stores the
            // scan, and the next login republishes it. Bad Base64, JSON, hex or cipher input
            // throws inside decodePunchcardScan and ends up only as a log entry here.
            try {
                CBPunchcardScan punchcardScan = decodePunchcardScan(punchcardData);

                if(punchcardScan != null) {
                    publishPunchcardScan(punchcardScan);
                }
            } catch(Throwable t) {
                Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
            }
        }
    }

    /**
     * Wraps the scan in a one-element array; the scan object itself is later changed in place.
     */
    public final void publishPunchcardScan(CBPunchcardScan punchcardScan) {
        publishPunchcardScans(new CBPunchcardScan[]{punchcardScan});
    }

    /**
     * The scans in the array are changed in place. When the location wait path is taken, this
     * method returns early and is called again by the location listener with the same array; on
     * that second pass every coordinate is set, so it goes straight to storing.
     */
    public final void publishPunchcardScans(final CBPunchcardScan[] punchcardScans) {
        // Compares thread ids to tell whether the caller is the main looper's thread; if so, the
        // whole call moves to the worker handler.
        if(Thread.currentThread().getId() == mMainHandler.getLooper().getThread().getId()) {
            /*
                Keep the database and location work off the application's main thread.
             */
            mWorkerHandler.post(new Runnable() {
                @Override
                public final void run() {
                    publishPunchcardScans(punchcardScans);
                }
            });
            return;
        }

        UserSession userSession = mApiManager.getUserSession();
        String userId = userSession != null ? userSession.getUserId() : null;

        // The fill-in only runs when a session with a non-empty user id exists; otherwise the
        // scans are stored exactly as given.
        if(StringUtil.length(userId) > 0) {
            /*
                Fill in missing timestamps, timezone offsets and user-IDs, and note whether
                any of the scans lacks a latitude/longitude.
             */

            boolean anyLocationIsInvalid = false;

            for(CBPunchcardScan punchcardScan : punchcardScans) {
                // A timestamp of zero or less counts as missing and becomes the current time.
                if(punchcardScan.getTimestamp() <= 0L) {
                    punchcardScan.setTimestamp(System.currentTimeMillis());
                }

                // A negative value counts as unset. The default zone's offset at the scan's
                // timestamp, in milliseconds, is turned into whole hours by integer division: 7
                // 200 000 ms gives 2.
                if(punchcardScan.getTimezoneOffset() < 0) {
                    punchcardScan.setTimezoneOffset(
                            TimeZone.getDefault().getOffset(punchcardScan.getTimestamp())
                            /(60*60*1000));
                }

                // Only scans without a user id get the current one, so stored scans republished
                // after a login keep the user they were first tagged with.
                if(StringUtil.length(punchcardScan.getUserId()) == 0) {
                    punchcardScan.setUserId(userId);
                }

                // NaN in either coordinate marks the location as missing; the flag is OR-ed across
                // all scans in the array.
                anyLocationIsInvalid |= (Double.isNaN(punchcardScan.getLatitude()) ||
                        Double.isNaN(punchcardScan.getLongitude()));
            }

            /*
                Try to assign valid location values to the ones that don't have them.
             */
            if(anyLocationIsInvalid) {
                /*
                   Use the CBLocationManager's last location if it's fresh. Otherwise, request
                   a location update and publish once it arrives.
                 */
                final CBLocationManager locationManager = CBLocationManager.getInstance();
                Location lastLocation = locationManager.getLastLocation();

                if(lastLocation != null &&
                        GeoUtils.getLocationAgeMs(lastLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
                    // Only scans still missing a coordinate take the last location; scans that
                    // already have coordinates keep them.
                    for(CBPunchcardScan punchcardScan : punchcardScans) {
                        if(Double.isNaN(punchcardScan.getLatitude()) ||
                                Double.isNaN(punchcardScan.getLongitude())) {
                            punchcardScan.setLatitude(lastLocation.getLatitude());
                            punchcardScan.setLongitude(lastLocation.getLongitude());
                            punchcardScan.setAccuracy(lastLocation.getAccuracy());
                        }
                    }
                } else {
                    /*
                        Ask for a single high-accuracy location update; the listener fills in
                        the missing locations and publishes again.
                     */
                    LocationListener locationListener = new LocationListener() {
                        @Override
                        public final void onLocationChanged(Location location) {
                            locationManager.stopLocationUpdatesAsync(this);

                            for(CBPunchcardScan punchcardScan : punchcardScans) {
                                if(Double.isNaN(punchcardScan.getLatitude()) ||
                                        Double.isNaN(punchcardScan.getLongitude())) {
                                    punchcardScan.setLatitude(location.getLatitude());
                                    punchcardScan.setLongitude(location.getLongitude());
                                    punchcardScan.setAccuracy(location.getAccuracy());
                                }
                            }

                            publishPunchcardScans(punchcardScans);
                        }
                    };

                    // Asks for exactly one high-accuracy fix, with interval and displacement
                    // throttling both set to zero.
                    GeoUtils.tryUpdateLocation(
                            new LocationRequest().
                                    setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                                    setInterval(0L).
                                    setFastestInterval(0L).
                                    setSmallestDisplacement(0f).
                                    setNumUpdates(1),
                            locationListener,
                            2000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true);

                    // Nothing is stored on this path: the scans stay only in memory until the
                    // listener fires and republishes them.
                    return;
                }
            }
        }

        /*
            Journal the punchcard scans and then try to publish them.
         */

        for(CBPunchcardScan punchcardScan : punchcardScans) {
            // An id of Long.MIN_VALUE marks a scan that has no database row yet, so it is
            // inserted. Any other id is updated in place, which is why republishing stored scans
            // after login rewrites rows instead of duplicating them.
            if(punchcardScan.getId() == Long.MIN_VALUE) {
                mDatabase.insertPunchcardScan(punchcardScan);
            } else {
                mDatabase.updatePunchcardScan(punchcardScan);
            }
        }

        // Called from the worker thread, so dispatchPunchcardScans re-posts itself to the main
        // handler.
        dispatchPunchcardScans();
    }

    /**
     * Moves itself to the main thread, then starts an upload only if connected and in ONLINE mode.
     * Otherwise the scans stay stored until a network, mode or login event schedules another
     * dispatch.
     */
    private final void dispatchPunchcardScans() {
        if(Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId()) {
            /*
                Dispatch only from the application's main thread.
             */
            mMainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    dispatchPunchcardScans();
                }
            });
            return;
        }

        // Uses the same instance lock as the count checks in the event handlers.
        synchronized(this) {
            if(mNetworkManager.isConnected() &&
                    mApplication.getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
                /*
                    If we're online now, try publishing punchcard-scans.
                 */
                if(Build.VERSION.SDK_INT < 21) {
                    // A start while the service's thread is running only updates mLastStartId,
                    // which makes that thread run one more publish pass.
                    mApplication.startService(new Intent(mApplication,
                            PunchcardScansPublisherService.class));
                } else {
                    // Every schedule uses the same JOB_ID, so scheduling again replaces a pending
                    // job instead of adding a second one. NETWORK_TYPE_ANY lets the job run once
                    // any network is available.
                    JobInfo jobInfo = new JobInfo.
                            Builder(PunchcardScansPublisherJobService.JOB_ID,
                            mPunchcardScansPublisherJobServiceComponentName).
                            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).
                            build();
                    ((JobScheduler)mJobScheduler).schedule(jobInfo);
                }
            }
        }
    }

    private final void handleEvent(Event event) {
        if(event instanceof CBNetworkingModeEvent) {
            onNetworkingModeEvent((CBNetworkingModeEvent)event);
        } else if(event instanceof CBApiUserSessionEvent) {
            onApiUserSessionEvent((CBApiUserSessionEvent)event);
        }
    }

    /**
     * Only a switch to ONLINE triggers anything; the dispatch is delayed five seconds and is
     * skipped when nothing is stored.
     */
    private final void onNetworkingModeEvent(CBNetworkingModeEvent networkingModeEvent) {
        if(networkingModeEvent.networkingMode == CBApplication.NetworkingMode.ONLINE) {
            synchronized(this) {
                if(mDatabase.countPunchcardScans() > 0) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            dispatchPunchcardScans();
                        }
                    }, AUTO_DISPATCH_DELAY);
                }
            }
        }
    }

    /**
     * On login, after five seconds on the worker handler, every stored scan is loaded with a null
     * user filter and republished. The fill-in step then gives the new user to scans stored
     * without one, and their existing ids make the rows update instead of insert.
     */
    private final void onApiUserSessionEvent(CBApiUserSessionEvent apiUserSessionEvent) {
        if(apiUserSessionEvent.type == CBApiUserSessionEvent.Type.LOGIN) {
            CBDatabase database = mDatabase;

            if(database.countPunchcardScans() > 0) {
                mWorkerHandler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        List<CBPunchcardScan> punchcardScans = new ArrayList<>();
                        mDatabase.getPunchcardScans(null, punchcardScans);

                        // Checked again because an upload may have deleted the stored scans during
                        // the five-second delay.
                        int len = punchcardScans.size();

                        if(len > 0) {
                            CBPunchcardScan[] punchcardScansArray =
                                    punchcardScans.toArray(new CBPunchcardScan[len]);
                            publishPunchcardScans(punchcardScansArray);
                        }
                    }
                }, AUTO_DISPATCH_DELAY);
            }
        }
    }

    /**
     * The intent's contents are not read; any network event while connected schedules a delayed
     * dispatch if scans are stored.
     */
    private final void onNetworkEvent(Intent networkEvent) {
        if(mNetworkManager.isConnected()) {
            synchronized(this) {
                if(mDatabase.countPunchcardScans() > 0) {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            dispatchPunchcardScans();
                        }
                    }, AUTO_DISPATCH_DELAY);
                }
            }
        }
    }

    /**
     * Base64 text decodes to a JSON wrapper holding a hex IV and a Base64 ciphertext, which
     * AES/CBC decryption turns into UTF-8 JSON with the punch data. Returns null for empty input,
     * a missing iv or value, or no punches; malformed data throws instead.
     */
    public static final CBPunchcardScan decodePunchcardScan(String encodedPunchcardScan)
            throws Throwable {
        String s = (StringUtil.length(encodedPunchcardScan) > 0) ?
                new String(Base64.decode(encodedPunchcardScan.getBytes("UTF-8"), Base64.DEFAULT)) :
                null;
        JSONObject jsonValue =
                (StringUtil.length(s) > 0) ? new JSONObject(s) : null;
        // optString returns "" for a missing key, which the length check below treats the same as
        // absent.
        String iv = (jsonValue != null) ? jsonValue.optString(JSON_KEY_IV) : null;
        String value = (jsonValue != null) ? jsonValue.optString(JSON_KEY_VALUE) : null;

        CBPunchcardScan punchcardScan = null;

        if(StringUtil.length(value) > 0 && StringUtil.length(iv) > 0) {
            byte[] decryptedData = decrypt(Base64.decode(value, Base64.DEFAULT),
                    AES_KEY,
                    Hex.decodeHex(iv.toCharArray()));
            s = new String(decryptedData, "UTF-8");
            JSONObject json = new JSONObject(s);

            PunchcardPunch[] punches = null;

            if(json.has(JSON_KEY_FIRST_TIME_CODE)) {
                /*
                    A single punch.
                 */
                CBPunchcardPunch punchcardPunch = new CBPunchcardPunch(json);
                punches = new PunchcardPunch[]{punchcardPunch};
            } else if(json.has(JSON_KEY_PUNCHCARDS)) {
                /*
                    One punch per entry of the punch-cards array.
                 */
                JSONArray jsonPunchcards = json.getJSONArray(JSON_KEY_PUNCHCARDS);
                // Each entry must be a JSON object, or getJSONObject throws and the whole decode
                // fails.
                int len = jsonPunchcards.length();
                punches = new PunchcardPunch[len];

                for(int i = 0; i < len; i++) {
                    jsonValue = jsonPunchcards.getJSONObject(i);

                    CBPunchcardPunch punchcardPunch = new CBPunchcardPunch(jsonValue);
                    punches[i] = punchcardPunch;
                }
            }

            // An empty punchcards array, or neither key present, leaves no punches, so null is
            // returned instead of an empty scan.
            if(ArrayUtil.length(punches) > 0) {
                punchcardScan = new CBPunchcardScan();
                punchcardScan.setPunchcardPunches(punches);
            }
        }

        return punchcardScan;
    }

    /**
     * AES in CBC mode with PKCS5 padding: the IV must be 16 bytes (32 hex characters), and the key
     * must be 16, 24 or 32 bytes. A wrong key or damaged ciphertext usually makes doFinal throw a
     * padding error, which propagates to handlePunchUri.
     */
    private static final byte[] decrypt(byte[] encryptedData,
                                        byte[] secretData,
                                        byte[] iv) throws Throwable {
        SecretKeySpec key = new SecretKeySpec(secretData, "AES");
        AlgorithmParameterSpec algorithmParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        cipher.init(Cipher.DECRYPT_MODE, key, algorithmParameterSpec);

        return cipher.doFinal(encryptedData);
    }

    /**
     * Job path from API 21 on. Returning true from onStartJob tells the scheduler that work
     * continues on the worker thread, and that thread reports the end through jobFinished.
     */
    public static final class PunchcardScansPublisherJobService extends JobService {

        /**
         * This is the hash of the class name, so it is the same for every schedule call, in every
         * process.
         */
        public static final int JOB_ID = PunchcardScansPublisherJobService.class.getName().hashCode();

        /**
         * Guarded by the class lock; it is non-null while a run is in progress, and it is how
         * onStopJob reaches that run's publisher.
         */
        private static PunchcardScansPublisher sPunchcardScansPublisher;

        @Override
        public final boolean onStartJob(final JobParameters jobParameters) {
            synchronized(PunchcardScansPublisherJobService.class) {
                // Only one worker thread runs at a time. A start that arrives while one is running
                // returns false without starting another.
                if(sPunchcardScansPublisher == null) {
                    sPunchcardScansPublisher = new PunchcardScansPublisher();

                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PunchcardScansPublisher publisher;

                            // If onStopJob cleared the field before this thread got the lock, the
                            // job ends at once and asks to be rescheduled, without publishing.
                            synchronized(PunchcardScansPublisherJobService.class) {
                                publisher = sPunchcardScansPublisher;

                                if(publisher == null) {
                                    jobFinished(jobParameters, true);
                                    return;
                                }
                            }

                            // publish returns false only after forceStop, so a stopped run asks
                            // the scheduler to retry.
                            boolean wantsReschedule = !publisher.publish();

                            synchronized(PunchcardScansPublisherJobService.class) {
                                // Cleared only if the field still holds this run's publisher, so a
                                // publisher that a later onStartJob created after onStopJob is not
                                // wiped by this older thread.
                                if(sPunchcardScansPublisher == publisher) {
                                    sPunchcardScansPublisher = null;
                                }
                            }

                            jobFinished(jobParameters, wantsReschedule);
                        }
                    });

                    worker.setName(PunchcardScansPublisherJobService.class.getSimpleName());
                    worker.setPriority(Thread.NORM_PRIORITY);
                    worker.start();
                } else {
                    return false;
                }

                return true;
            }
        }

        @Override
        public final boolean onStopJob(JobParameters params) {
            synchronized(PunchcardScansPublisherJobService.class) {
                PunchcardScansPublisher publisher = sPunchcardScansPublisher;

                if(publisher != null) {
                    publisher.forceStop();
                    sPunchcardScansPublisher = null;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Service path below API 21, started by dispatchPunchcardScans through startService.
     */
    public static final class PunchcardScansPublisherService extends Service {

        private int mLastStartId;
        private Thread mDispatcherThread;

        public PunchcardScansPublisherService() {
            super();
        }

        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            // Written before the lock, so a running dispatcher thread picks up the newest start id
            // on its next loop pass.
            mLastStartId = startId;

            synchronized(this) {
                if(mDispatcherThread == null) {
                    mDispatcherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PunchcardScansPublisher publisher = new PunchcardScansPublisher();
                            boolean allDone;
                            int lastId;

                            /*
                                Keep publishing until the service stops for the latest start-ID.
                             */
                            do {
                                // The publisher here is local and never force-stopped, so the loop
                                // ends only when stopSelfResult succeeds. Example: ids 1 and 2
                                // arrive during the first pass, so stopSelfResult(1) fails, the
                                // next pass runs with 2, and stopSelfResult(2) stops the service.
                                lastId = mLastStartId;
                                allDone = publisher.publish();
                            } while(allDone && !stopSelfResult(lastId));

                            synchronized(PunchcardScansPublisherService.this) {
                                mDispatcherThread = null;
                            }
                        }
                    });

                    mDispatcherThread.setName(PunchcardScansPublisherService.class.getSimpleName());
                    mDispatcherThread.setPriority(Thread.MAX_PRIORITY);
                    mDispatcherThread.start();
                }

                // START_STICKY lets the system recreate the service after its process is killed;
                // the intent passed in is never read, so a null one makes no difference.
                return Service.START_STICKY;
            }
        }
    }

    /**
     * Uploads stored scans user by user; the job service and the plain service both use it.
     */
    private static final class PunchcardScansPublisher {

        /**
         * Volatile because forceStop is called from onStopJob's thread while publish reads the
         * flag on the worker thread.
         */
        private volatile boolean mForceStop;

        private final boolean publish() {
            CBDatabase database = CBDatabase.getInstance();
            CBApiManager apiManager = CBApiManager.getInstance();
            CBCacheManager cacheManager = CBCacheManager.getInstance();
            List<CBPunchcardScan> punchcardScans = new ArrayList<>();
            String[] usersIds = database.getPunchcardScansUsersIds();

            if(ArrayUtil.length(usersIds) > 0) {
                for(String userId : usersIds) {
                    // Users with no stored session or an empty login token are skipped, and their
                    // scans stay stored for a later run.
                    UserSession userSession = (userId != null) ? database.getUserSession(userId): null;
                    String loginToken = (userSession != null) ? userSession.getLoginToken(): null;

                    if(StringUtil.length(loginToken) == 0) {
                        continue;
                    }

                    punchcardScans.clear();
                    database.getPunchcardScans(userId, punchcardScans);

                    int len = punchcardScans.size();

                    if(len > 0) {
                        PublishPunchcardScansParams requestParams = new PublishPunchcardScansParams();
                        PunchcardScan[] punchcardScansArray =
                                punchcardScans.toArray(new PunchcardScan[len]);
                        Punchcard[] updatedPunchcards;

                        requestParams.setPunchcardScans(punchcardScansArray);

                        try {
                            // Each user's scans go out in one request with that user's own stored
                            // token, not the current session's, so scans of another stored account
                            // are uploaded too.
                            HttpResponse response = apiManager.publishPunchcardScans(requestParams, loginToken);

                            // Rows are deleted only on HTTP 200. Any other code, a null response
                            // or an exception leaves them for a later run, and the loop goes on to
                            // the next user.
                            if(response != null && response.getCode() == 200) {
                                /*
                                    Since the scans were successfully published, we don't need
                                    to journal them anymore.
                                 */
                                String[] idsToDelete = new String[len];
                                for(int i=0; i<len; i++) {
                                    idsToDelete[i] = String.valueOf(punchcardScans.get(i).getId());
                                }
                                database.deletePunchcardScans(idsToDelete);

                                /*
                                    Flag the punchcards in the cache manager.
                                 */
                                updatedPunchcards = (Punchcard[])response.getObject();

                                if(ArrayUtil.length(updatedPunchcards) > 0) {
                                    long now = System.currentTimeMillis();

                                    for(Punchcard punchcard : updatedPunchcards) {
                                        if(cacheManager.hasPunchcard(punchcard.getId())) {
                                            CBCachedPunchcard cachedPunchcard = new CBCachedPunchcard(punchcard);
                                            cachedPunchcard.setCachedTimestamp(now);
                                            cachedPunchcard.setDirty(true);
                                            cacheManager.putPunchcard(cachedPunchcard);
                                        }

                                        String partialPunchcardId =
                                                Punchcard.getId(punchcard.getPunchcardId(), null);

                                        if(cacheManager.hasPunchcard(partialPunchcardId)) {
                                            CBCachedPunchcard cachedPunchcard =
                                                    cacheManager.getPunchcard(partialPunchcardId);
                                            cachedPunchcard.setDirty(true);
                                            cacheManager.putPunchcard(cachedPunchcard);
                                        }
                                    }
                                }
                            }
                        } catch(Throwable e) {
                            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                        }
                    }

                    // Checked only after a user's request, so a stop never cuts an upload short.
                    if(mForceStop) {
                        break;
                    }
                }
            }

            // This is cleared at the end of each run so that a stop from an earlier run does not
            // end a later one.
            boolean stopped = mForceStop;
            mForceStop = false;

            // true after a full pass even if some uploads failed; false only when forceStop was
            // called during this run.
            return !stopped;
        }

        final void forceStop() {
            mForceStop = true;
        }
    }

    /**
     * The JVM initializes this holder class only when getInstance first reads INSTANCE, which
     * creates the singleton lazily and only once across threads.
     */
    private static final class SingletonHolder {
        private static final CBPunchingService INSTANCE = new CBPunchingService();
    }
}

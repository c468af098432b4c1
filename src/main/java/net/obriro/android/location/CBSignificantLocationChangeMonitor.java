/*
 * Maintains one 250 m geofence centered on the device's last significant location and reacts when
 * the device crosses it. setup() can be called directly, by a 24 h alarm, or as a retry after a
 * permission denial. It hands the work to a JobService on API 21+ or to a started Service below
 * that, and both run setupMonitorGeofenceInternal on their own HandlerThread. That method finds
 * coordinates (given ones, a recent last-known fix, or a one-shot request), then removes the old
 * geofence and adds a new one. Geofence broadcasts reach GenericBroadcastReceiver: an entry stores
 * a timestamp and rebroadcasts the location, and an exit may log a visit and re-centers the
 * geofence at the exit point.
 */
package net.obriro.android.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBPermissionRequestEvent;
import net.obriro.android.location.model.CBGeofence;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserSession;

/**
 * Tracks significant location changes based on a monitoring geofence located at the last recorded significant location change (SLC).
 *
 *
 * Once the device moves out of the monitoring geofence, a new SLC is recorded and the monitor
 * geofence is reset at the new location.
 */
public final class CBSignificantLocationChangeMonitor
{

    // Notification action values
    // Action broadcast when a device location change is recorded. Object denoting the current
    // new location is embedded in the EXTRA_LOCATION intent extra.
    public static final String ACTION_SIGNIFICANT_LOCATION_CHANGE = "net.obriro.android.action.slc.SIGNIFICANT_LOCATION_CHANGE";
    /**
     * Intent extra key under which the broadcast carries the triggering android.location.Location,
     * a Parcelable.
     */
    public static final String EXTRA_LOCATION = "LOCATION";

    // Maximum time to use a location from the location provider. If the location returned by the location
    // provider is older than this value, a new location will be requested.
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 60000;

    // Monitor geofence area radius
    public static final float MONITORED_AREA_RADIUS = 250.0f;

    // Monitor geofence ID
    private static final String SIGNIFICANT_LOCATION_CHANGE_GEOFENCE_ID = "SIGNIFICANT_LOCATION_CHANGE_GEOFENCE";

    // Events handled
    private static final Class<? extends Event> EVENTS[] = new Class[]
    {
        CBPermissionRequestEvent.class,
    };

    // Status values
    private static final int STATUS_UNINITIALIZED         = 0;
    /**
     * mStatus moves from UNINITIALIZED to INITIALIZING on every setup(), then to
     * PERMISSION_DENIED, or to INITIALIZED or UNINITIALIZED depending on whether adding the
     * geofence succeeded; if the session is missing or alerts are off, it stays INITIALIZING.
     */
    private static final int STATUS_INITIALIZING          = 1;
    private static final int STATUS_PERMISSION_DENIED     = 2;
    private static final int STATUS_INITIALIZED           = 3;

    // Visits event property names
    private static final String EVENT_PROPERTY_START = "start";
    /**
     * Keys of the unstructured data attached to the VISITS_LOCATION event logged on a geofence
     * exit.
     */
    private static final String EVENT_PROPERTY_END = "end";
    private static final String EVENT_PROPERTY_DURATION = "duration";
    private static final String EVENT_PROPERTY_VISIT_LATITUDE = "visit_latitude";
    private static final String EVENT_PROPERTY_VISIT_LONGITUDE = "visit_longitude";
    private static final String EVENT_PROPERTY_VISIT_ACCURACY = "visit_accuracy";
    /**
     * Pattern for the start and end values; SimpleDateFormat applies the device's default time
     * zone.
     */
    private static final String EVENT_PROPERTY_VALUE_VISITS_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // Config defaults
    private static final int DEFAULT_VISITS_MINIMUM_DURATION_SECONDS = 300;

    // Delay before the recurring setup alarm fires, in milliseconds
    private static final long RECURRING_SETUP_DELAY = 1000 * 60 * 60 * 24; // 24h

    // Singleton instance
    private static final class SingletonHolder
    {
        /**
         * The holder idiom defers construction to the first getInstance() call, and JVM class
         * initialization makes that construction happen once even under concurrent calls.
         */
        private static final CBSignificantLocationChangeMonitor INSTANCE = new CBSignificantLocationChangeMonitor();
    }

    private static final CBDebugManager DEBUG = CBDebugManager.getInstance();


    /**
     * The application object, so the context and the listeners registered in the constructor stay
     * valid for the whole process.
     */
    private final Context mContext;
    private final CBApiManager mApiManager;
    private final CBLocationManager mLocationManager;
    private final AlarmManager mAlarmManager;
    private final CBPreferencesManager mPreferencesManager;

    private final DateFormat mVisitsDateFormat;
    /**
     * Minimum stay in seconds, between the geofence entry and exit timestamps, for a visit to be
     * logged; read once at construction.
     */
    private final int mVisitsMinimumDuration;

    // JobService API, used for API 21 and above
    private final Object mJobScheduler;
    /**
     * Identifies the job service for JobInfo; like mJobScheduler (held as Object and cast only on
     * the API 21+ branch), it is null below API 21.
     */
    private final ComponentName mSetupMonitorGeofenceJobServiceComponentName;

    /**
     * At most one outstanding single-shot location request; reads and writes happen under the
     * mLocationManager lock, both in setupMonitorGeofenceInternal and in the listener's own
     * callback.
     */
    private LocationListener mPendingLocationListener;
    /**
     * Fires the daily setup alarm; the same instance is passed to cancel() and set(), so at most
     * one setup alarm is pending.
     */
    private final PendingIntent mSetupPendingIntent;
    private final PendingIntent mLocationChangePendingIntent;

    // Tracks the current monitoring status
    private int mStatus;

    /**
     * Forwards events from CBEventManager to onEvent; it is registered once in the constructor for
     * the EVENTS classes.
     */
    private final EventListener mEventListener = new EventListener()
    {
        @Override
        public final void onEvent(final Event event)
        {
            CBSignificantLocationChangeMonitor.this.onEvent(event);
        }
    };

    /**
     * Forwards app visibility changes so that a setup blocked by a missing permission is retried.
     */
    private final CBApplication.ApplicationVisibilityListener mApplicationVisibilityListener = new CBApplication.ApplicationVisibilityListener()
    {

        @Override
        public final void onApplicationInForeground(final Activity activity)
        {
            CBSignificantLocationChangeMonitor.this.onApplicationInForeground();
        }

        @Override
        public final void onApplicationInBackground()
        {
            CBSignificantLocationChangeMonitor.this.onApplicationInBackground();
        }

    };

    /**
     * Runs once, through SingletonHolder. It collects system services and managers, builds both
     * PendingIntents aimed at GenericBroadcastReceiver, and registers for events and visibility
     * changes.
     */
    private CBSignificantLocationChangeMonitor()
    {

        final CBApplication app = (CBApplication)CBApplication.getInstance();
        mContext = app;

        mApiManager = CBApiManager.getInstance();
        mLocationManager = CBLocationManager.getInstance();
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        // Only need JobService references for API 21 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            mJobScheduler = null;
            mSetupMonitorGeofenceJobServiceComponentName = null;
        }
        else
        {
            mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mSetupMonitorGeofenceJobServiceComponentName = new ComponentName(mContext, SetupMonitorGeofenceJobService.class);
        }

        mPreferencesManager = CBPreferencesManager.getInstance();
        mVisitsDateFormat = new SimpleDateFormat(EVENT_PROPERTY_VALUE_VISITS_DATE_TIME_FORMAT, Locale.US);
        // Config key falls back to 300 seconds, that is, 5 minutes.
        mVisitsMinimumDuration = CBConfigsManager.getInstance().getInt("visits_minimum_duration_seconds", DEFAULT_VISITS_MINIMUM_DURATION_SECONDS);

        final Intent setupIntent = new Intent(mContext, GenericBroadcastReceiver.class).setAction(GenericBroadcastReceiver.ACTION_SETUP);
        // Only the system alarm fires this intent and nothing needs to be added to it, so it is
        // immutable on Android 12+.
        mSetupPendingIntent = PendingIntent.getBroadcast(mContext, 0, setupIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        final Intent geofenceEventIntent = new Intent(mContext, GenericBroadcastReceiver.class).setAction(GenericBroadcastReceiver.ACTION_GEOFENCE_EVENT);
        // Mutable on Android 12+ so that location services can fill the geofencing event into the
        // intent; GeofencingEvent.fromIntent later reads it from there.
        mLocationChangePendingIntent = PendingIntent.getBroadcast(mContext, 0, geofenceEventIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

        // Nothing runs until setup() is called; the status only decides whether permission and
        // visibility events trigger a retry.
        mStatus = STATUS_UNINITIALIZED;

        CBEventManager.getInstance().registerListener(mEventListener, EVENTS);
        app.addVisibilityListener(mApplicationVisibilityListener);

    }

    /**
     * @return Singleton instance of {@link CBSignificantLocationChangeMonitor}
     */
    public static final CBSignificantLocationChangeMonitor getInstance()
    {
        // Lazily creates the monitor, which also registers its listeners, on first use.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sets up the monitoring geofence, if location monitoring is enabled, and schedules
     * the next recurring setup.
     */
    public final void setup()
    {

        // Marked first, so any PERMISSION_DENIED value from an earlier attempt is cleared until
        // this attempt finishes.
        mStatus = STATUS_INITIALIZING;

        // Cancel-then-set keeps one alarm and pushes it 86,400,000 ms (24 h, which fits in an int)
        // past now on every call; ELAPSED_REALTIME_WAKEUP counts time in sleep and wakes the
        // device.
        mAlarmManager.cancel(mSetupPendingIntent);
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RECURRING_SETUP_DELAY, mSetupPendingIntent);

        // NaN coordinates tell setupMonitorGeofenceInternal to find a location itself rather than
        // use given ones.
        setupMonitorGeofence(Double.NaN, Double.NaN);

    }

    /**
     * Picks the background mechanism by API level and hands it the coordinates; NaN values pass
     * through the Intent or PersistableBundle unchanged.
     */
    private final void setupMonitorGeofence(final double latitude, final double longitude)
    {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {

            // Run the setup in a background Service
            final Intent serviceIntent = new Intent(mContext, SetupMonitorGeofenceService.class);
            serviceIntent.putExtra(SetupMonitorGeofenceService.EXTRA_LATITUDE, latitude);
            serviceIntent.putExtra(SetupMonitorGeofenceService.EXTRA_LONGITUDE, longitude);

            mContext.startService(serviceIntent);

        }
        else
        {

            // Run the setup in a background Job
            final PersistableBundle extras = new PersistableBundle();
            // The job service reads these back with NaN as default, so a missing extra also means
            // 'find a location'.
            extras.putDouble(SetupMonitorGeofenceJobService.EXTRA_LATITUDE, latitude);
            extras.putDouble(SetupMonitorGeofenceJobService.EXTRA_LONGITUDE, longitude);

            ((JobScheduler)mJobScheduler).schedule(new JobInfo.Builder(SetupMonitorGeofenceJobService.JOB_ID,  mSetupMonitorGeofenceJobServiceComponentName).
                    setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).
                    setExtras(extras).
                    build());

        }

    }

    /**
     * Runs a completion callback on the given handler's thread when there is one, otherwise
     * inline; a null callback is ignored.
     */
    private static void runCallback(final Handler handler, final Runnable callback)
    {
        if (callback == null)
            return;
        if (handler != null)
            handler.post(callback);
        else
            callback.run();
    }

    /**
     * Does the actual geofence work on the caller's handler thread. Both exit checks and the
     * geofence path run callback once; the location-request path returns without it and defers it
     * to the recursive call made when a fix arrives. Callers release their job or service from
     * that callback, so it must be reached on every finished path.
     */
    private final void setupMonitorGeofenceInternal(final double latitude, final double longitude, final Handler handler, final Runnable callback)
    {

        // Exit immediately if the permission is not granted
        if (!GeoUtils.hasBackgroundLocationPermission())
        {
            // Leaving the status at PERMISSION_DENIED is what lets onPermissionRequestEvent and
            // the visibility callbacks call setup() again later.
            mStatus = STATUS_PERMISSION_DENIED;
            runCallback(handler, callback);
            return;
        }

        // Immediately remove the monitoring geofence if SLC monitoring
        // is disabled or the user's session is null
        final UserSession userSession = mApiManager.getUserSession();
        // With no session or alerts disabled, any SLC-type geofence is removed, so a later
        // crossing produces no events.
        if (userSession == null || !userSession.getUserDetails().isLocationAlertEnabled())
        {

            mLocationManager.clearGeofences(mLocationChangePendingIntent, CBGeofence.TYPE_SIGNIFICANT_LOCATION_CHANGE, null);
            runCallback(handler, callback);
            return;

        }

        final StringBuilder buffer = new StringBuilder("[SLC] Setup");
        buffer.append('\n');

        // Mutable copies, because they may be replaced below by the last known location.
        double gfLat = latitude;
        double gfLon = longitude;

        // Location was not given - Query or request a location
        if (Double.isNaN(gfLat) || Double.isNaN(gfLon))
        {

            buffer.append("[lat: NaN, lon: NaN] - Location required");
            buffer.append('\n');

            // Get last known location if not too old
            Location lastLocation = mLocationManager.getLastLocation();
            // A fix younger than 60,000 ms is reused: one 45 s old is taken, one 60 s or older
            // starts a new request.
            if (lastLocation != null && GeoUtils.getLocationAgeMs(lastLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS)
            {

                buffer.append("Using last known location");
                buffer.append('\n');
                gfLat = lastLocation.getLatitude();
                gfLon = lastLocation.getLongitude();

            }
            else
            {

                // Request a single new high-accuracy location
                buffer.append("Requesting new location");
                buffer.append('\n');

                // Locks on mLocationManager so that replacing the pending listener here and
                // consuming it in onLocationChanged cannot interleave.
                synchronized (mLocationManager)
                {

                    // A newer setup supersedes an older one still waiting for a fix, so the older
                    // request is stopped before the field is replaced.
                    if (mPendingLocationListener != null)
                    {
                        mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                        mPendingLocationListener = null;
                    }

                    // One-shot listener. On its first fix it stops its own updates, clears the
                    // pending field, and reruns this method with the fix's coordinates and the
                    // same handler and callback.
                    mPendingLocationListener = new LocationListener()
                    {

                        @Override
                        public final void onLocationChanged(final Location location)
                        {

                            synchronized (mLocationManager)
                            {

                                // Remove the update since it's no longer needed after this
                                mLocationManager.stopLocationUpdatesAsync(this);

                                // Something else canceled the pending request while the location update was pending
                                if (mPendingLocationListener == null)
                                    return;
                                mPendingLocationListener = null;

                                final CBDebugManager debugManager = CBDebugManager.getInstance();
                                if (debugManager.isLogSLCDebugData())
                                {
                                    debugManager.saveDebugData(new CBDebugData().
                                            setMessage("[SLC] Setup - Received new location"));
                                }

                                // Recurse
                                setupMonitorGeofenceInternal(location.getLatitude(), location.getLongitude(), handler, callback);

                            }

                        }

                    };

                    // One high-accuracy fix as soon as possible: no interval, no displacement
                    // filter, a single update.
                    final LocationRequest locationRequest = new LocationRequest().
                            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                            setInterval(0).
                            setFastestInterval(0).
                            setSmallestDisplacement(0f).
                            setNumUpdates(1);
                    GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, 2000, Float.POSITIVE_INFINITY, true, true, handler);

                }

                final CBDebugManager debugManager = CBDebugManager.getInstance();
                debugManager.saveDebugData(new CBDebugData().
                        setMessage(buffer.toString()));
                // Returns early: the geofence is built, and the callback run, only in the
                // recursive call triggered by the new location.
                return;

            }

        }

        final double finalGfLat = gfLat;
        final double finalGfLon = gfLon;

        // Create geofence and setup asynchronously
        final CBGeofence gf = new CBGeofence();
        gf.setId(SIGNIFICANT_LOCATION_CHANGE_GEOFENCE_ID);
        gf.setType(CBGeofence.TYPE_SIGNIFICANT_LOCATION_CHANGE);
        gf.setLatitude(finalGfLat);
        gf.setLongitude(finalGfLon);
        gf.setRadius(MONITORED_AREA_RADIUS);
        gf.setEvents(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        gf.setDuration(Geofence.NEVER_EXPIRE);
        gf.setNotificationDelay(0);
        buffer.append("Removing monitor geofence async");
        buffer.append('\n');
        // The old geofence with this ID is removed first, and the new one is added only in the
        // removal's completion, so the re-add follows the removal.
        mLocationManager.removeGeofences(Arrays.asList(SIGNIFICANT_LOCATION_CHANGE_GEOFENCE_ID), new OnCompleteListener<Void>() {

            @Override
            public final void onComplete(final Task<Void> task)
            {

                final CBDebugManager debugManager = CBDebugManager.getInstance();
                if (debugManager.isLogSLCDebugData())
                {
                    debugManager.saveDebugData(new CBDebugData().
                            setMessage("[SLC] Setup - Removed monitor geofence"));
                }

                // Adding sets mStatus from the task result, so a failed add leaves UNINITIALIZED
                // rather than INITIALIZED.
                mLocationManager.addGeofence(gf, mLocationChangePendingIntent, 3, true, new OnCompleteListener<Void>() {

                    @Override
                    public final void onComplete(final Task<Void> task)
                    {

                        mStatus = task.isSuccessful() ? STATUS_INITIALIZED : STATUS_UNINITIALIZED;

                        final CBDebugManager debugManager = CBDebugManager.getInstance();
                        if (debugManager.isLogSLCDebugData())
                        {
                            debugManager.saveDebugData(new CBDebugData().
                                    setMessage(String.format("[SLC] Setup - Add monitor geofence: (%1$s)", task.isSuccessful() ? "SUCCESS" : "FAIL")));
                        }

                    }

                });

            }

        });

        // The callback runs once removal has been requested, without waiting for the asynchronous
        // removal or add to complete.
        if (callback != null)
        {

            buffer.append("Running callback");

            if (handler != null)
                handler.post(callback);
            else
                callback.run();

        }

        final CBDebugManager debugManager = CBDebugManager.getInstance();
        if (debugManager.isLogSLCDebugData())
        {
            debugManager.saveDebugData(new CBDebugData().
                    setMessage(buffer.toString()));
        }

    }

    /**
     * Dispatches by event class; only CBPermissionRequestEvent is registered, through EVENTS.
     */
    private final void onEvent(final Event event)
    {

        if (event instanceof CBPermissionRequestEvent)
            onPermissionRequestEvent((CBPermissionRequestEvent)event);

    }

    /**
     * Retries only when the last setup stopped for lack of permission and this event reports
     * ACCESS_BACKGROUND_LOCATION as granted.
     */
    private final void onPermissionRequestEvent(final CBPermissionRequestEvent event)
    {

        if (mStatus == STATUS_PERMISSION_DENIED && Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(event.permission) && event.granted)
            setup();

    }

    /**
     * Coming to the foreground re-runs setup() only from PERMISSION_DENIED; every other status is
     * left alone.
     */
    private final void onApplicationInForeground()
    {

        // Retry the setup if it previously failed for lack of permission
        if (mStatus == STATUS_PERMISSION_DENIED)
            setup();

    }

    /**
     * Same check on going to the background, so a permission granted outside the app is picked up
     * on either transition.
     */
    private final void onApplicationInBackground()
    {

        // Retry the setup if it previously failed for lack of permission
        if (mStatus == STATUS_PERMISSION_DENIED)
            setup();

    }

    /**
     * Handles one geofencing broadcast. An ENTER with a location records the time and rebroadcasts
     * the location. An EXIT with a location may log a visit and re-centers the geofence at the
     * exit point. Without a location, only the debug text is saved.
     */
    private final void onSignificantLocationChange(final GeofencingEvent event)
    {

        final StringBuilder buffer = new StringBuilder();

        final int gfTransition = event.getGeofenceTransition();
        // Any transition other than EXIT or ENTER is labeled DWELL in the debug text.
        buffer.append(String.format("[SLC] Geofence %1$s",
                gfTransition == Geofence.GEOFENCE_TRANSITION_EXIT ? "EXIT" : gfTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER" : "DWELL"));
        buffer.append('\n');

        final Location location = event.getTriggeringLocation();

        final List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
        // The triggering geofence IDs are collected only for the debug text and do not affect
        // handling.
        if (triggeredGeofences != null && triggeredGeofences.size() > 0)
        {

            for (final Geofence gf : triggeredGeofences)
            {
                buffer.append(String.format("Geofence ID: %1$s", gf.getRequestId()));
                buffer.append('\n');
            }

        }

        if (location != null)
        {

            // Handle the location change
            if (gfTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            {

                // Log geofence entry time
                mPreferencesManager.setSlcGeofenceEnterTimestamp(System.currentTimeMillis());

                // Broadcast action
                final Intent intent = new Intent(CBSignificantLocationChangeMonitor.ACTION_SIGNIFICANT_LOCATION_CHANGE).putExtra(CBSignificantLocationChangeMonitor.EXTRA_LOCATION, location);
                // Each receiver that resolves for the action gets its own copy of the intent,
                // addressed explicitly by this app's package name and the receiver's class name.
                final PackageManager packageManager = mContext.getPackageManager();
                final List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
                for (final ResolveInfo receiverInfo : broadcastReceivers)
                {

                    buffer.append(String.format("Broadcast: %1$s", receiverInfo.activityInfo.name));
                    buffer.append('\n');

                    mContext.sendBroadcast(new Intent(intent).setComponent(new ComponentName(mContext.getPackageName(), receiverInfo.activityInfo.name)));

                }

            }
            else if (gfTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            {

                // A stored value of 0 or less is treated as no recorded entry, and no visit is
                // logged.
                final long enterTimestamp = mPreferencesManager.getSlcGeofenceEnterTimestamp();

                // Log the Visits event, if applicable
                if (enterTimestamp > 0)
                {

                    final long exitTimestamp = System.currentTimeMillis();
                    // Integer division truncates: an entry at 10:00:00.000 and an exit at
                    // 10:04:59.900 give 299,900 ms, so 299 s, under the default 300, and nothing
                    // is logged.
                    final long duration = (exitTimestamp - enterTimestamp) / 1000;
                    if (duration >= mVisitsMinimumDuration)
                    {

                        final CBLogger logger = CBLogger.getInstance();
                        logger.log(new CBEvent(
                                EventType.VISITS_LOCATION).
                                setUnstructuredData(new CBUnstructuredEventData().
                                        put(EVENT_PROPERTY_START, mVisitsDateFormat.format(new Date(enterTimestamp))).
                                        put(EVENT_PROPERTY_END, mVisitsDateFormat.format(new Date(exitTimestamp))).
                                        put(EVENT_PROPERTY_VISIT_LATITUDE, String.format(Locale.US, "%1$.6f", location.getLatitude())).
                                        put(EVENT_PROPERTY_VISIT_LONGITUDE, String.format(Locale.US, "%1$.6f", location.getLongitude())).
                                        put(EVENT_PROPERTY_VISIT_ACCURACY, String.format(Locale.US, "%1$.2f", location.getAccuracy())).
                                        put(EVENT_PROPERTY_DURATION, String.valueOf(duration))
                                ));

                    }

                }

                // Setup a new geofence at the new location
                buffer.append("Setup geofence");
                // Goes through the job or service path, with the exit coordinates passed in, so no
                // location lookup is needed.
                setupMonitorGeofence(location.getLatitude(), location.getLongitude());

            }

        }

        final CBDebugManager debugManager = CBDebugManager.getInstance();
        if (debugManager.isLogSLCDebugData())
        {
            debugManager.saveDebugData(new CBDebugData().
                    setMessage(buffer.toString()));
        }

    }

    /**
     * Manifest-declared receiver targeted by both PendingIntents; it gets the singleton and routes
     * the two private actions.
     */
    public static final class GenericBroadcastReceiver extends BroadcastReceiver
    {

        /**
         * Kept private because they are used only in the explicit intents built in the
         * constructor.
         */
        private static final String ACTION_SETUP = "net.obriro.android.action.slc.SETUP";
        private static final String ACTION_GEOFENCE_EVENT = "net.obriro.android.action.slc.GEOFENCE_EVENT";

        @Override
        public final void onReceive(final Context context, final Intent intent)
        {

            final CBSignificantLocationChangeMonitor instance = CBSignificantLocationChangeMonitor.getInstance();

            final String action = intent.getAction();

            final CBDebugManager debugManager = CBDebugManager.getInstance();
            if (debugManager.isLogSLCDebugData())
            {
                debugManager.saveDebugData(new CBDebugData().
                        setMessage(String.format("[SLC] GenericBroadcastReceiver - Received Action: %1$s", action)));
            }

            if (ACTION_SETUP.equals(action))
                instance.setup();
            else if (ACTION_GEOFENCE_EVENT.equals(action))
            {

                // Events that report an error are dropped without changing the enter timestamp or
                // the geofence.
                final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                if (event.hasError())
                    return;

                instance.onSignificantLocationChange(event);

            }

        }

    }

    /**
     * API 21+ path. At most one setup runs at a time, tracked by the static handler, and the job
     * finishes when setupMonitorGeofenceInternal runs its callback.
     */
    public static final class SetupMonitorGeofenceJobService extends JobService
    {

        /**
         * Derived from the class name, so it is the same on every run; JobScheduler replaces a
         * pending job that has the same ID, leaving one queued setup.
         */
        public static final int JOB_ID = SetupMonitorGeofenceJobService.class.getName().hashCode();

        public static final String EXTRA_LATITUDE = "latitude";
        public static final String EXTRA_LONGITUDE = "longitude";

        /**
         * Non-null while a setup is running; it is static, so every instance of this service sees
         * it.
         */
        private static Handler sSetupHandler;

        @Override
        public final boolean onStartJob(final JobParameters params)
        {

            // Defaults to NaN when an extra is absent, which means 'find a location'.
            final PersistableBundle extras = params.getExtras();
            final double latitude = extras.getDouble(EXTRA_LATITUDE, Double.NaN);
            final double longitude = extras.getDouble(EXTRA_LONGITUDE, Double.NaN);

            synchronized (this)
            {

                // A second start while one is in progress is ignored, and its coordinates are not
                // used.
                if (sSetupHandler == null)
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceJobService STARTED"));
                    }

                    final HandlerThread thread = new HandlerThread(SetupMonitorGeofenceJobService.class.getSimpleName());
                    thread.start();
                    sSetupHandler = new Handler(thread.getLooper());

                    sSetupHandler.post(new Runnable() {

                        @Override
                        public final void run()
                        {

                            // Passing sSetupHandler makes the completion callback run on this
                            // HandlerThread, and the one-shot location request receives the same
                            // handler.
                            getInstance().setupMonitorGeofenceInternal(latitude, longitude, sSetupHandler, new Runnable() {

                                @Override
                                public final void run()
                                {

                                    // Checks for null because onStopJob may already have quit the
                                    // looper and cleared the field.
                                    synchronized (SetupMonitorGeofenceJobService.this)
                                    {

                                        if (sSetupHandler != null)
                                        {

                                            sSetupHandler.getLooper().quit();
                                            sSetupHandler = null;

                                        }

                                    }

                                    // The job is finished without asking for a reschedule.
                                    SetupMonitorGeofenceJobService.this.jobFinished(params, false);

                                }

                            });

                        }

                    });

                    // Returning true keeps the job active until jobFinished is called from the
                    // completion callback.
                    return true;

                }
                else
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceJobService START IGNORED"));
                    }

                    // Returning false means this start has no pending work, so the system may
                    // treat the job as done.
                    return false;

                }

            }

        }

        @Override
        public final boolean onStopJob(final JobParameters params)
        {

            synchronized (this)
            {

                if (sSetupHandler != null)
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceJobService STOPPED while in progress"));
                    }

                    // quitSafely lets messages already due finish before the looper stops; pending
                    // delayed ones are dropped.
                    sSetupHandler.getLooper().quitSafely();
                    sSetupHandler = null;

                    // Returning true asks JobScheduler to reschedule the interrupted setup.
                    return true;

                }
                else
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceJobService STOP"));
                    }

                    // Nothing was running, so no reschedule is requested.
                    return false;

                }

            }

        }

    }

    /**
     * Pre-API 21 path as a started Service. Only the first start creates the HandlerThread, and
     * the service stops itself once stopSelfResult accepts the start ID seen by the setup run.
     */
    public static final class SetupMonitorGeofenceService extends Service
    {

        public static final String EXTRA_LATITUDE = "latitude";
        public static final String EXTRA_LONGITUDE = "longitude";

        /**
         * mSetupHandler is non-null while a setup is running; mSetupRunnable is kept so the same
         * work can be reposted.
         */
        private Handler mSetupHandler;
        private Runnable mSetupRunnable;
        private int mLastStartId;

        @Override
        public final int onStartCommand(final Intent intent, final int flags, final int startId)
        {

            // Updated on every start, including ignored ones, so the running setup compares
            // against the newest ID.
            mLastStartId = startId;

            final double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN);
            final double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN);

            synchronized (this)
            {

                // Like the job path, a start during a running setup is ignored, apart from its
                // start ID.
                if (mSetupHandler == null)
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceService STARTED"));
                    }

                    // Fetched outside the runnable so the setup thread uses the singleton
                    // directly.
                    final CBSignificantLocationChangeMonitor locationChangeMonitor = CBSignificantLocationChangeMonitor.getInstance();

                    final HandlerThread thread = new HandlerThread(SetupMonitorGeofenceService.class.getSimpleName());
                    thread.start();
                    mSetupHandler = new Handler(thread.getLooper());

                    mSetupRunnable = new Runnable() {

                        @Override
                        public final void run()
                        {

                            // Snapshot this because mLastStartId could be reassigned by a different start command before this callback runs
                            final int currentStartId = mLastStartId;

                            locationChangeMonitor.setupMonitorGeofenceInternal(latitude, longitude, mSetupHandler, new Runnable() {

                                @Override
                                public final void run()
                                {

                                    // Keep retrying the setup until the service can be stopped
                                    if (!SetupMonitorGeofenceService.this.stopSelfResult(currentStartId))
                                    {
                                        // stopSelfResult returns false when a newer start ID has
                                        // arrived. The reposted runnable reruns setup with the
                                        // coordinates captured from the start that created the
                                        // handler and reads the newest ID again.
                                        mSetupHandler.post(mSetupRunnable);
                                        return;
                                    }

                                    // Reached only once the service has been stopped, so the
                                    // thread and the retry runnable are released together.
                                    mSetupHandler.getLooper().quit();
                                    mSetupHandler = null;
                                    mSetupRunnable = null;

                                }

                            });

                        }

                    };

                    // The first attempt runs on the new thread, not the main thread that called
                    // onStartCommand.
                    mSetupHandler.post(mSetupRunnable);

                }
                else
                {

                    final CBDebugManager debugManager = CBDebugManager.getInstance();
                    if (debugManager.isLogSLCDebugData())
                    {
                        debugManager.saveDebugData(new CBDebugData().
                                setMessage("[SLC] SetupMonitorGeofenceService START IGNORED"));
                    }

                }

            }

            // If the process is killed, the system restarts the service and redelivers the last
            // intent, so a later onStartCommand sees a non-null intent.
            return START_REDELIVER_INTENT;

        }

        @Override
        public IBinder onBind(final Intent intent)
        {
            // Only started, never bound, so binding returns null.
            return null;
        }

    }

}

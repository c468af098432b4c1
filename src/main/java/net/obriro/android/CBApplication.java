/*
 * Acts as the process-wide Android application object: on creation it checks Google Play Services,
 * registers for a fixed set of app events and runs the startup sequence on a dedicated worker
 * thread. An inner lifecycle observer pairs process start and stop with the first started activity
 * and drives onForeground and onBackground. Those methods update session counters, log a session
 * event whose source is read from the launching activity, refresh user data in the background and
 * may lead into a rate-the-app prompt. Events from the event manager rebuild launcher shortcuts or
 * set up location reminders. The networking mode and session source live here and are rebroadcast
 * on the worker thread whenever they are set, and visibility listeners are notified from snapshot
 * copies so they can unregister themselves while being called.
 */
package net.obriro.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.calrebex.android.app.Application;
import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.network.NetworkManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.obriro.android.activity.ActivityLifecycleCallbacksAdapter;
import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.activity.CBBaseAuthenticatedActivity;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBNotificationActivity;
import net.obriro.android.activity.CBOfflineDashboardActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBApiUserDetailsChangedEvent;
import net.obriro.android.event.CBApiUserSessionEvent;
import net.obriro.android.event.CBBranchInitializedEvent;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBLocationServicesAvailableEvent;
import net.obriro.android.event.CBNetworkingModeEvent;
import net.obriro.android.event.CBSessionSourceEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationRemindersManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.monitor.CBApplicationMonitor;
import net.obriro.android.startup.CBStartupManager;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;

/**
 * Other code reaches the worker and main handlers through getWorkerHandler and getMainHandler;
 * both return null after onTerminate has run.
 */
public final class CBApplication extends Application implements LifecycleObserver {

    /**
     * ONLINE is the value set in onCreate. setNetworkingMode only tests for ONLINE, so every
     * offline value sends the user to the offline dashboard when a context is given.
     */
    public enum NetworkingMode {ONLINE, OFFLINE_USER_REQUEST, OFFLINE_NOT_CONNECTED, OFFLINE_API_ERROR};
    /**
     * Reported through CBSessionSourceEvent. onForeground picks one from the activity that brought
     * the process to the foreground, onBranchInitializedEvent can override it with DEEP_LINK, and
     * onBackground resets it to DEFAULT.
     */
    public enum SessionSource {DEFAULT, PUSH_ALERT, FAVORITE_LOCATION_REMINDER, COUPON_REMINDER, COLLECTION_REMINDER, GOOGLE_APP_SEARCH, APP_SHORTCUT, DEEP_LINK};

    /**
     * Event types passed to CBEventManager.registerListener in initialize. handleEvent dispatches
     * on exactly these four, so a type added here also needs a branch there.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[]{
            CBLocationServicesAvailableEvent.class,
            CBApiUserSessionEvent.class,
            CBApiUserDetailsChangedEvent.class,
            CBBranchInitializedEvent.class
    };

    /**
     * Empty implementations let an anonymous listener override only the callback it needs, as
     * onForeground does with onApplicationInBackground.
     */
    public abstract static class ApplicationVisibilityAdapter implements ApplicationVisibilityListener {
        @Override
        public void onApplicationInForeground(Activity activity) {}
        @Override
        public void onApplicationInBackground() {}
    }

    /**
     * Called from onForeground and onBackground using a copy of the listener collection, so a
     * listener may remove itself from inside its own callback.
     */
    public interface ApplicationVisibilityListener {
        void onApplicationInForeground(Activity activity);
        void onApplicationInBackground();
    }

    /**
     * Set once in the static initializer; true only when the Espresso test class can be loaded
     * from the class path.
     */
    public static final boolean IS_TESTING;

    public static final String LOG_TAG = "CBApplication";

    // One week
    private static final int RATE_APPLICATION_TIME_THRESHOLD = 604800000;
    /**
     * Minimum number of logged-in sessions, counted in onForeground, before the rate prompt can
     * appear.
     */
    private static final int RATE_APPLICATION_SESSIONS_THRESHOLD = 5;
    /**
     * The preference counter must be at least this value. onRateApplication resets it to zero
     * after showing the prompt, so if the prompt is cancelled without a button press the counter
     * has to climb back to 3 before it shows again.
     */
    private static final int RATE_APPLICATION_COUNTER_LIMIT = 3;

    // Four hours
    private static final int COUPON_FILTERS_TTL = 14400000;

    /**
     * Intent extra put on every dynamic shortcut intent. onForeground reads it from
     * CBApplicationSchemaActivity to tell a shortcut launch apart from a plain deep link.
     */
    private static final String EXTRA_SHORTCUT_ID = "SHORTCUT_ID";

    /**
     * Shortcut ids. setDynamicShortcuts replaces the whole dynamic set on each call, and the id is
     * also logged as the action value when a session starts from a shortcut.
     */
    private static final String SHORTCUT_ID_SCAN = "Scan";
    private static final String SHORTCUT_ID_NEARBY = "Nearby";
    private static final String SHORTCUT_ID_NEW = "New";
    private static final String SHORTCUT_ID_EXPIRING = "Expiring";
    private static final String SHORTCUT_ID_SEARCH = "Search";

    /**
     * Keys of the unstructured data attached to logged events. The source key is made the primary
     * data key of every session event that carries data.
     */
    private static final String EVENT_PROPERTY_ACTION = "action";
    private static final String EVENT_PROPERTY_ALERT_TEXT = "alert_text";
    private static final String EVENT_PROPERTY_COLLECTION_ID = "collection_id";
    private static final String EVENT_PROPERTY_COUPON_ID = "coupon_id";
    private static final String EVENT_PROPERTY_COLLECTION_TYPE = "collection_type";
    private static final String EVENT_PROPERTY_DEEP_LINK = "deep_link";
    private static final String EVENT_PROPERTY_FEEDBACK = "feedback";
    private static final String EVENT_PROPERTY_LOCATION_ID = "location_id";
    private static final String EVENT_PROPERTY_REVIEW = "review";
    private static final String EVENT_PROPERTY_SEARCH_TEXT = "search text";
    private static final String EVENT_PROPERTY_SOURCE = "source";

    /**
     * Values stored under the source key, one per non-default session source, plus the two
     * collection type values.
     */
    private static final String EVENT_PROPERTY_VALUE_APP_SHORTCUT = "Android App Shortcut";
    private static final String EVENT_PROPERTY_VALUE_COLLECTION_REMINDER = "Collection Reminder";
    private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED = "curated_collection";
    private static final String EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER = "user_collection";
    private static final String EVENT_PROPERTY_VALUE_COUPON_REMINDER = "Coupon Reminder";
    private static final String EVENT_PROPERTY_VALUE_DEEP_LINK = "deep_link";
    private static final String EVENT_PROPERTY_VALUE_FAVORITE_LOCATION_REMINDER = "favorite_location_reminder";
    private static final String EVENT_PROPERTY_VALUE_GOOGLE_APP_SEARCH = "Google App Search";
    private static final String EVENT_PROPERTY_VALUE_PUSH_ALERT = "Push Alert";

    /**
     * Assigned at the end of the static initializer, so it marks when this class was loaded, not
     * when onCreate ran.
     */
    public static final long TIMESTAMP;

    static {
        boolean isTesting = false;
        try {
            // Class.forName either returns a class or throws, so reaching the assignment means
            // Espresso is loadable; a missing class leaves isTesting false.
            if (Class.forName("androidx.test.espresso.Espresso") != null) {
                isTesting = true;
            }
        } catch (ClassNotFoundException e) {
            // Do nothing
        }

        IS_TESTING = isTesting;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Enable vector drawables from resources on pre-Lollipop platforms
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        // Time at which the application class was loaded
        TIMESTAMP = System.currentTimeMillis();
    }

    // Application state
    private ApplicationForegroundObserver mApplicationForegroundObserver;
    /**
     * Every access goes through a synchronized block on this collection, in the add, remove and
     * both notify methods.
     */
    private final Collection<ApplicationVisibilityListener> mVisibilityListeners = new ArrayList<>();
    /**
     * Mirrors the observer state: set true in onForeground and false in onBackground.
     */
    private boolean mInForeground;

    // Support stack
    private HandlerThread mWorkerHandlerThread;
    /**
     * Runs startup, event broadcasts and network refreshes one at a time in posting order, off the
     * main thread. Created in onCreate and quit in onTerminate.
     */
    private Handler mWorkerHandler;
    /**
     * Built with the no-argument Handler constructor inside onCreate, so it is bound to the main
     * looper. It re-runs initialize after Play Services recovery.
     */
    private Handler mMainHandler;

    // Utilities
    private CBPreferencesManager mPreferencesManager;
    private CBCacheManager mCacheManager;
    private CBLogger mLogger;
    private CBContextHelpManager mContextHelpManager;

    // Event handling
    private EventListener mEventListener;

    /**
     * Read through getNetworkingMode and written only by setNetworkingMode after onCreate.
     */
    private NetworkingMode mNetworkingMode;
    /**
     * Null until the first foreground transition calls setSessionSource.
     */
    private SessionSource mSessionSource;

    /**
     * Parsed from versionName in onCreate, so it is null before the application object is created.
     */
    public CBVersion version;

    @Override
    public void onCreate() {
        super.onCreate();

        // Loading the class here runs its static setup on the main thread rather than on whichever
        // thread would first touch it.
        try {
            // Force the AsyncTask class to be loaded on the main thread
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // Do nothing
        }

        version = CBVersion.parse(versionName);

        mInForeground = false;
        // The observer constructor registers its activity listener right away, so creating it
        // here, before any activity starts, lets it catch the very first one.
        mApplicationForegroundObserver = new ApplicationForegroundObserver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(mApplicationForegroundObserver);

        // The session source is set straight to null here, without setSessionSource, so no event
        // is broadcast until the first foreground transition.
        mNetworkingMode = NetworkingMode.ONLINE;
        mSessionSource = null;

        mWorkerHandlerThread = new HandlerThread("WorkerHandlerThread");
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that hasn't started.
        mWorkerHandlerThread.start();
        mWorkerHandler = new Handler(mWorkerHandlerThread.getLooper());
        mMainHandler = new Handler();

        mPreferencesManager = CBPreferencesManager.getInstance();
        // Sponsors are shown again on every process start, and onBackground sets the same flag
        // each time the app leaves the foreground.
        mPreferencesManager.setShowSponsors(true);

        mCacheManager = CBCacheManager.getInstance();
        mLogger = CBLogger.getInstance();
        mContextHelpManager = CBContextHelpManager.getInstance();

        // One listener instance is kept and registered; it forwards every received event to
        // handleEvent.
        mEventListener = new EventListener() {
            @Override
            public final void onEvent(Event event) {CBApplication.this.handleEvent(event);}
        };

        // Both flags true: check Play Services, and on failure defer recovery to the next resumed
        // CBBaseActivity instead of exiting at once.
        initialize(true, true);
    }

    @Override
    protected final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex support for API level 20 devices and below
        MultiDex.install(this);
    }

    /**
     * checkServices false skips the Play Services check. With canRecover false, any result other
     * than SUCCESS exits the process at once. The recovery path returns early, so event
     * registration and startup only happen later, in the initialize(true, false) call made once
     * recovery finishes and the check passes.
     */
    private final void initialize(final boolean checkServices, final boolean canRecover) {
        if (checkServices) {
            // Check/verify Google Play Services
            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int playServicesConnectionResult = googleApiAvailability.isGooglePlayServicesAvailable(this);

            if (playServicesConnectionResult != ConnectionResult.SUCCESS) {
                if (canRecover) {
                    // The resolution UI may need to be shown the next time the user is on a CBBaseActivity
                    registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                        // Self-reference so the inner click listener can register this same
                        // callback object again after it launches the resolution.
                        private final android.app.Application.ActivityLifecycleCallbacks mThis = this;
                        // Separates the first resume, which shows the dialog, from the resume
                        // after the resolution activity returns, which re-runs the check.
                        private boolean mStartedPlayServicesRecovery = false;

                        @Override
                        public final void onActivityResumed(Activity activity) {
                            // Only handle CBBaseActivity subclasses
                            if (activity instanceof CBBaseActivity) {
                                // Remove the listener (so it is not registered multiple times if returning to the main
                                // screen)
                                unregisterActivityLifecycleCallbacks(mThis);

                                // The re-check is posted rather than called directly, so it runs
                                // after this lifecycle callback returns. Because canRecover is
                                // false there, a result that is still failing exits the process.
                                if (mStartedPlayServicesRecovery) {
                                    // The recovery activity has returned...launch the proper resolution UI
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // No longer need a recovery listener
                                            initialize(true, false);
                                        }
                                    });
                                } else {
                                    // Request code 0. A null result means the error has no
                                    // resolution activity, which leads to the exit-only dialog in
                                    // the else branch.
                                    final PendingIntent errorPendingIntent = googleApiAvailability.getErrorResolutionPendingIntent(
                                            activity,
                                            playServicesConnectionResult,
                                            0
                                    );

                                    if (errorPendingIntent != null) {
                                        // Show the Play Services recover dialog
                                        final AlertDialogFragment errorAlertDialogFragment = new AlertDialogFragment();

                                        // One listener serves both buttons and tells them apart by
                                        // view id.
                                        final View.OnClickListener errorClickListener = new View.OnClickListener() {
                                            @Override
                                            public final void onClick(View view) {
                                                final int id = view.getId();

                                                // Dismiss the dialog
                                                errorAlertDialogFragment.dismiss();

                                                if (id == R.id.button_negative) {
                                                    // 'Cancel' button, terminate the application
                                                    System.exit(1);
                                                } else {
                                                    // If the pending intent has already been cancelled,
                                                    // send throws and the process exits, just as with
                                                    // Cancel.
                                                    try {
                                                        errorPendingIntent.send();
                                                        // Install the recovery listener again
                                                        registerActivityLifecycleCallbacks(mThis);
                                                        // Set after registering again, and read when a
                                                        // CBBaseActivity next resumes, which then re-runs
                                                        // the check instead of showing this dialog a second
                                                        // time.
                                                        mStartedPlayServicesRecovery = true;
                                                    } catch (PendingIntent.CanceledException e) {
                                                        System.exit(1);
                                                    }
                                                }
                                            }
                                        };

                                        final String message;

                                        // Only two result codes have their own text; every other
                                        // code gets the generic message.
                                        switch (playServicesConnectionResult) {
                                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                                message = CBApplication.this.getString(R.string.KErrPlayServicesUpdate);
                                                break;
                                            case ConnectionResult.SERVICE_DISABLED:
                                                message = CBApplication.this.getString(R.string.KErrPlayServicesDisabled);
                                                break;
                                            case ConnectionResult.SUCCESS:
                                            default:
                                                // Should not happen
                                                message = CBApplication.this.getString(R.string.KErrPlayServicesUnknown);
                                                break;
                                        }

                                        errorAlertDialogFragment.setTitle(null);
                                        errorAlertDialogFragment.setMessage(message);
                                        errorAlertDialogFragment.setNegativeButton(CBApplication.this.getString(R.string.KCancel), errorClickListener);
                                        errorAlertDialogFragment.setPositiveButton(CBApplication.this.getString(R.string.KOk), errorClickListener);
                                        // Not cancelable, so the user has to pick a button: exit,
                                        // or try the resolution.
                                        errorAlertDialogFragment.setCancelable(false);
                                        // The cast holds because of the instanceof check that
                                        // guards this branch.
                                        errorAlertDialogFragment.show(((CBBaseActivity) activity).getSupportFragmentManager(), null);
                                    } else {
                                        // Proceed into the activity and force an exit when the user confirms
                                        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                                        alertDialogFragment.setTitle(null);
                                        // Shown when the error has no resolution; it only lets the
                                        // user acknowledge the message before the process ends.
                                        alertDialogFragment.setMessage(CBApplication.this.getString(R.string.KErrPlayServicesIncompatible));
                                        alertDialogFragment.setPositiveButton(
                                                CBApplication.this.getString(R.string.KOk),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Dismisses the dialog, forcing a process termination
                                                        alertDialogFragment.dismiss();
                                                    }
                                                }
                                        );
                                        // Any dismissal reaches this listener, whether it comes
                                        // from the OK button or some other route, and ends the
                                        // process with status 1.
                                        alertDialogFragment.setOnDismissListener(
                                                new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                        // Terminate the application
                                                        System.exit(1);
                                                    }
                                                }
                                        );
                                        alertDialogFragment.show(((CBBaseActivity) activity).getSupportFragmentManager(), null);
                                    }
                                }
                            }
                        }
                    });

                    // Skips listener registration and startup; both run in the later call to
                    // initialize once recovery completes.
                    return;
                } else {
                    // Reached on the re-check after recovery, or for any caller passing canRecover
                    // false, when Play Services is still unavailable.
                    System.exit(1);
                }
            }
        }

        // Register as a listener
        CBEventManager.getInstance().registerListener(mEventListener, EVENTS);

        // Run the startup sequence on the worker handler thread
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Initialize the application APIs asynchronously
                final CBStartupManager startupManager = CBStartupManager.getInstance();
                // The listener is attached before startup() is called, so onStartupComplete is in
                // place before the sequence begins.
                startupManager.addStartupListener(new CBStartupManager.OnStartupListener() {
                    @Override
                    public final void onStartupComplete() {CBApplication.this.onStartupComplete();}
                });
                startupManager.startup();
            }
        });
    }

    /**
     * Adds one to the app start counter held by CBApplicationMonitor each time the startup
     * listener fires.
     */
    private final void onStartupComplete() {
        CBApplicationMonitor.getInstance().incAppStartCount(1);
    }

    /**
     * The mode is stored at once, so getNetworkingMode reflects it immediately, while the
     * CBNetworkingModeEvent broadcast waits in the worker queue. A null context changes the mode
     * without navigating. Otherwise the root activity is started with a forward intent: the feed
     * for ONLINE, the offline dashboard for any offline value.
     */
    public final void setNetworkingMode(Context context, final NetworkingMode networkingMode) {
        mNetworkingMode = networkingMode;

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                CBEventManager.getInstance().broadcastEvent(new CBNetworkingModeEvent(networkingMode));
            }
        });

        if (context != null) {
            final Intent intent = new Intent(context, CBRootActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing CBRootActivity in
            // the task, so switching modes doesn't pile new screens on the old ones.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (networkingMode == NetworkingMode.ONLINE) {
                // The root activity receives the next screen as a nested intent under this literal
                // key.
                intent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", new Intent(context, CBFeedActivity.class));
            } else {
                intent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", new Intent(context, CBOfflineDashboardActivity.class));
            }

            context.startActivity(intent);
        }
    }

    public final NetworkingMode getNetworkingMode() {return mNetworkingMode;}

    /**
     * A null source is stored without a broadcast. Any non-null value is broadcast on the worker
     * thread, even if it equals the current one.
     */
    private final void setSessionSource(final SessionSource sessionSource) {
        mSessionSource = sessionSource;

        if (sessionSource != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    CBEventManager.getInstance().broadcastEvent(new CBSessionSourceEvent(sessionSource));
                }
            });
        }
    }

    public final SessionSource getSessionSource() {return mSessionSource;}

    /**
     * The observer calls this once per background-to-foreground transition, passing the first
     * activity that started. Counters only go up for a logged-in user, so sessions before login
     * don't count toward the rate prompt.
     */
    private final void onForeground(final Activity activity) {
        mInForeground = true;

        notifyApplicationInForeground(activity);

        final UserSession userSession = CBApiManager.getInstance().getUserSession();

        // Both the total and the current-version counters go up; the rate prompt compares the
        // total against its session threshold.
        if (userSession != null) {
            // Update session related counters/limits for a logged in user
            mPreferencesManager.setUserSessionsCount(mPreferencesManager.getUserSessionsCount() + 1);
            mPreferencesManager.setUserCurrentVersionSessionsCount(mPreferencesManager.getUserCurrentVersionSessionsCount() + 1);

            // Contextual support related settings updates
            mContextHelpManager.setMute(false);
            // The hint count is reset at the start of each session while the session count grows.
            // For example, a third logged-in foreground session leaves SESSIONS_COUNT at 3 and
            // SESSION_HINTS_COUNT at 0.
            mContextHelpManager.setProperty("SESSION_HINTS_COUNT", 0);
            mContextHelpManager.setProperty(
                    "SESSIONS_COUNT",
                    mContextHelpManager.getProperty("SESSIONS_COUNT", 0) + 1
            );
        }

        // Clear any expired/old cache files
        mCacheManager.scheduleCleanup();

        // Stays DEFAULT unless one of the branches below recognizes the launching activity. The
        // session event is logged even when no data is attached.
        SessionSource sessionSource = SessionSource.DEFAULT;
        // Assigned only in the matching branches; otherwise the event carries no unstructured
        // data.
        CBUnstructuredEventData eventData;

        // Log the appropriate session event
        final CBEvent event = new CBEvent(EventType.SESSION);

        // Application session tracking
        if (CBNotificationActivity.class.equals(activity.getClass())) {
            // The class test above is an exact match, not instanceof, so a subclass of
            // CBNotificationActivity counts as a default session.
            final CBNotificationActivity notificationActivity = (CBNotificationActivity)activity;
            final CBNotificationActivity.Source source = notificationActivity.getSource();
            String message = notificationActivity.getMessage();

            // A missing notification text is logged as an empty string, as is a missing deep link
            // below.
            if (message == null) {
                message = "";
            }

            final String deepLink = notificationActivity.getTarget();

            // Is this a push notification?
            if (source == CBNotificationActivity.Source.PUSH_MESSAGE) {
                sessionSource = SessionSource.PUSH_ALERT;

                // Log this information
                eventData = new CBUnstructuredEventData();
                eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_PUSH_ALERT);
                eventData.put(EVENT_PROPERTY_ALERT_TEXT, message);
                eventData.put(EVENT_PROPERTY_DEEP_LINK, (deepLink != null) ? deepLink : "");

                event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
            } else if (source == CBNotificationActivity.Source.LOCATION_REMINDER) {
                // Reminder notifications carry the next screen to open. The session source depends
                // on which detail activity that screen targets; any other target leaves the
                // session DEFAULT with no data.
                final Intent intent = notificationActivity.getForwardActivityIntent();

                // Is this a favorite location reminder notification?
                if (intent != null) {
                    final String className = intent.getComponent().getClassName();

                    if (className.equals(CBLocationDetailsActivity.class.getName())) {
                        sessionSource = SessionSource.FAVORITE_LOCATION_REMINDER;

                        // Need to set the classloader to access serialized types in the intent
                        intent.setExtrasClassLoader(CBLocation.class.getClassLoader());

                        // The extras class loader set just before lets the parcelable be rebuilt
                        // as a CBLocation. Its id is logged with the alert text and deep link, and
                        // the location itself is set on the event.
                        final CBLocation location = intent.getParcelableExtra("LOCATION");

                        event.setLocation(location);

                        eventData = new CBUnstructuredEventData();
                        eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_FAVORITE_LOCATION_REMINDER);
                        eventData.put(EVENT_PROPERTY_ALERT_TEXT, message);
                        eventData.put(EVENT_PROPERTY_DEEP_LINK, (deepLink != null) ? deepLink : "");
                        eventData.put(EVENT_PROPERTY_LOCATION_ID, location.getId());
                        event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
                    }
                }
            } else if (source == CBNotificationActivity.Source.COUPON_REMINDER) {
                Intent intent = notificationActivity.getForwardActivityIntent();

                if (intent != null) {
                    // Is this a coupon reminder notification?
                    String className = intent.getComponent().getClassName();

                    if (className.equals(CBCouponDetailsActivity.class.getName())) {
                        sessionSource = SessionSource.COUPON_REMINDER;

                        // Need to set the classloader to access serialized types in the intent
                        intent.setExtrasClassLoader(CBCoupon.class.getClassLoader());

                        // Same class-loader step as for locations. The coupon is attached both as
                        // the event's coupon and by its id in the data.
                        CBCoupon coupon = intent.getParcelableExtra("EXTRA_COUPON");

                        event.setCoupon(coupon);

                        eventData = new CBUnstructuredEventData();
                        eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_COUPON_REMINDER);
                        eventData.put(EVENT_PROPERTY_ALERT_TEXT, message);
                        eventData.put(EVENT_PROPERTY_DEEP_LINK, (deepLink != null) ? deepLink : "");
                        eventData.put(EVENT_PROPERTY_COUPON_ID, coupon.getId());
                        event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
                    }
                }
            } else if (source == CBNotificationActivity.Source.COLLECTION_REMINDER) {
                Intent intent = notificationActivity.getForwardActivityIntent();

                if (intent != null) {
                    // Is this a collection reminder notification?
                    String className = intent.getComponent().getClassName();

                    if (className.equals(CBCollectionDetailsActivity.class.getName())) {
                        sessionSource = SessionSource.COLLECTION_REMINDER;

                        // Need to set the classloader to access serialized types in the intent
                        intent.setExtrasClassLoader(CBCollection.class.getClassLoader());

                        // Unlike the other reminders, the collection is recorded only in the
                        // unstructured data and is not set on the event itself.
                        CBCollection collection = intent.getParcelableExtra("COLLECTION");

                        eventData = new CBUnstructuredEventData();
                        eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_COLLECTION_REMINDER);
                        eventData.put(EVENT_PROPERTY_ALERT_TEXT, message);
                        eventData.put(EVENT_PROPERTY_DEEP_LINK, (deepLink != null) ? deepLink : "");
                        eventData.put(EVENT_PROPERTY_COLLECTION_ID, collection.getId());
                        // Stays null when the collection is neither curated nor user type, and is
                        // put into the data as is.
                        String value = null;
                        
                        if (collection instanceof CuratedCollection) {
                            value = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_CURATED;
                        } else if (collection instanceof UserCollection) {
                            value = EVENT_PROPERTY_VALUE_COLLECTION_TYPE_USER;
                        }
                        
                        eventData.put(EVENT_PROPERTY_COLLECTION_TYPE, value);

                        // Log this information
                        event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
                    }
                }
            }
        } else if (CBLocationsActivity.class.equals(activity.getClass())) {
            CBLocationsActivity locationsActivity = (CBLocationsActivity)activity;
            Intent intent = locationsActivity.getIntent();
            // A null launch intent gives a null action, which fails the search check below.
            String action = (intent != null) ? intent.getAction() : null;

            // Only the Google app SEARCH_ACTION intent marks a Google App Search session; an
            // ordinary launch of the locations screen stays DEFAULT. The search text comes from
            // the query extra and is empty when absent.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
                // This is a search request
                sessionSource = SessionSource.GOOGLE_APP_SEARCH;
                String query = intent.getStringExtra("query");

                // Log the search request
                eventData = new CBUnstructuredEventData();
                eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_GOOGLE_APP_SEARCH);
                eventData.put(EVENT_PROPERTY_SEARCH_TEXT, (query != null) ? query : "");
                event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
            }
        } else if (CBApplicationSchemaActivity.class.equals(activity.getClass())) {
            CBApplicationSchemaActivity applicationSchemaActivity = (CBApplicationSchemaActivity)activity;
            Intent intent = applicationSchemaActivity.getIntent();
            // A schema launch with no data URI leaves the session DEFAULT.
            Uri uri = intent.getData();

            if (uri != null) {
                // Log this application shortcut use
                String action = intent.getStringExtra(EXTRA_SHORTCUT_ID);
                // A non-empty shortcut id means the URI came from one of the shortcuts built in
                // updateShortcuts. Otherwise the URI counts as a deep link and is logged in full.
                int length = StringUtil.length(action);

                if (length > 0) {
                    sessionSource = SessionSource.APP_SHORTCUT;
                    eventData = new CBUnstructuredEventData();
                    eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_APP_SHORTCUT);
                    eventData.put(EVENT_PROPERTY_ACTION, action);
                    event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
                } else {
                    sessionSource = SessionSource.DEEP_LINK;
                    eventData = new CBUnstructuredEventData();
                    eventData.put(EVENT_PROPERTY_SOURCE, EVENT_PROPERTY_VALUE_DEEP_LINK);
                    eventData.put(EVENT_PROPERTY_DEEP_LINK, uri.toString());
                    event.setUnstructuredData(eventData.setPrimaryDataKey(EVENT_PROPERTY_SOURCE));
                }
            }
        }

        // The source is broadcast before the session event is logged, and onBranchInitializedEvent
        // may replace it with DEEP_LINK afterwards.
        setSessionSource(sessionSource);
        mLogger.log(event);

        // Kick off background tasks
        // Refresh information for the current user on the worker handler thread
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked when the task runs, not when it was posted. Any
                // throwable from the API calls is logged and swallowed, so one failure doesn't end
                // the worker thread's looper.
                if (NetworkManager.getInstance().isConnected()) {
                    try {
                        final CBApiManager apiManager = CBApiManager.getInstance();
                        final UserSession userSession = apiManager.getUserSession();

                        if (userSession != null) {
                            // Refresh user information
                            apiManager.getUserDetails();
                            // Refresh sponsor information
                            apiManager.initializeSponsorsInfo(null);
                            // Refresh payment information
                            Location lastLocation = mPreferencesManager.getLastLocation();

                            // Payment details need coordinates, so they are only refreshed once a
                            // last location has been stored.
                            if (lastLocation != null) {
                                apiManager.getPaymentDetails(new GetPaymentDetailsParams().setLatitude(lastLocation.getLatitude()).setLongitude(lastLocation.getLongitude()));
                            }

                            // Refresh coupon filters every 4 hours
                            long timestamp = mPreferencesManager.getCouponFiltersTimestamp();

                            // For example, filters fetched five hours ago give 18000000 ms, which
                            // is above the 14400000 ms limit, so they are refreshed; filters
                            // fetched one hour ago are kept.
                            if ((System.currentTimeMillis() - timestamp) > COUPON_FILTERS_TTL) {
                                apiManager.initializeCouponFilters(null);
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.getMessage(), t);
                    }
                }
            }
        });

        // Check on "rate this application" prompt
        if (mPreferencesManager.isShowRateDialog()) {
            // Has the user been authenticated for a minimum amount of time?
            final Date firstAuthenticationDate = mPreferencesManager.getUserAuthenticationDate();
            // Has the user launched the application over multiple sessions?
            final int sessionsCount = mPreferencesManager.getUserSessionsCount();
            // Is the minimum threshold for displaying the feedback dialog reached?
            final int counter = mPreferencesManager.getRateApplicationCounter();
            // All four conditions must hold: a recorded first authentication, at least a week
            // since it, at least five sessions and a counter of three or more. For instance, a
            // user authenticated eight days ago with six sessions and a counter of 3 qualifies,
            // while the same user with a counter of 2 does not.
            final long timestamp = System.currentTimeMillis();

            if ((firstAuthenticationDate != null) && ((timestamp - firstAuthenticationDate.getTime()) >= RATE_APPLICATION_TIME_THRESHOLD) && (sessionsCount >= RATE_APPLICATION_SESSIONS_THRESHOLD) && (counter >= RATE_APPLICATION_COUNTER_LIMIT)) {
                // The prompt needs an authenticated activity's fragment manager. If the foreground
                // activity isn't one, the prompt waits for the next authenticated activity that
                // starts before the app goes to the background.
                if (activity instanceof CBBaseAuthenticatedActivity) {
                    onRateApplication((CBBaseAuthenticatedActivity) activity);
                } else {
                    // Register a listener for any authenticated activity and display the UI
                    // when the current activity changes state
                    final android.app.Application.ActivityLifecycleCallbacks activityLifecycleListener = new ActivityLifecycleCallbacksAdapter() {
                        @Override
                        public final void onActivityStarted(Activity activity) {
                            if (activity instanceof CBBaseAuthenticatedActivity) {
                                // Clean up listener
                                unregisterActivityLifecycleCallbacks(this);
                                // Trigger the prompt
                                onRateApplication((CBBaseAuthenticatedActivity)activity);
                            }
                        }
                    };

                    registerActivityLifecycleCallbacks(activityLifecycleListener);

                    // Whichever comes first, the app going to the background or an authenticated
                    // activity starting, removes the activity callback. If the activity callback
                    // fires first, this visibility listener stays registered until the next
                    // background transition removes it.
                    ApplicationVisibilityListener applicationVisibilityListener = new ApplicationVisibilityAdapter() {
                        @Override
                        public final void onApplicationInBackground() {
                            removeVisibilityListener(this);
                            // Clean up the activity listener
                            unregisterActivityLifecycleCallbacks(activityLifecycleListener);
                        }
                    };

                    // Set a listener to clean up activity listener if the application goes to background
                    addVisibilityListener(applicationVisibilityListener);
                }
            }
        }
    }

    /**
     * Runs once per foreground-to-background transition. The source goes back to DEFAULT and is
     * broadcast, so each foreground period starts from DEFAULT before onForeground sets its own
     * source.
     */
    private final void onBackground() {
        mInForeground = false;

        notifyApplicationInBackground();

        setSessionSource(SessionSource.DEFAULT);

        mPreferencesManager.setShowSponsors(true);
    }

    /**
     * Read from the calling thread without locking; it changes only on observer transitions.
     */
    public final boolean isInForeground() {return mInForeground;}

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove call takes
     * out one entry.
     */
    public final void addVisibilityListener(ApplicationVisibilityListener listener) {
        synchronized (mVisibilityListeners) {
            mVisibilityListeners.add(listener);
        }
    }

    public final void removeVisibilityListener(ApplicationVisibilityListener listener) {
        synchronized (mVisibilityListeners) {
            mVisibilityListeners.remove(listener);
        }
    }

    /**
     * Iterates over a copy taken under the lock, so listeners can add or remove themselves during
     * the callback without a ConcurrentModificationException, and the lock isn't held while
     * calling out.
     */
    private final void notifyApplicationInForeground(Activity activity) {
        final Collection<ApplicationVisibilityListener> listeners;

        synchronized (mVisibilityListeners) {
            listeners = new ArrayList<>(mVisibilityListeners);
        }

        for (ApplicationVisibilityListener listener : listeners) {
            listener.onApplicationInForeground(activity);
        }
    }

    /**
     * Same snapshot pattern as notifyApplicationInForeground. A listener removed during this pass
     * still gets the current call if it was in the copy.
     */
    private final void notifyApplicationInBackground() {
        final Collection<ApplicationVisibilityListener> listeners;

        synchronized (mVisibilityListeners) {
            listeners = new ArrayList<>(mVisibilityListeners);
        }

        for (ApplicationVisibilityListener listener : listeners) {
            listener.onApplicationInBackground();
        }
    }

    /**
     * App shortcuts need API 25 (N_MR1); on older devices this does nothing. With no session, all
     * dynamic shortcuts are removed. With a session but no user details, the current shortcuts are
     * left as they are. Otherwise four shortcuts are published: Scan or Nearby, then New, Expiring
     * and Search.
     */
    private final void updateShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Update the dynamic application scheme shortcuts
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            UserSession userSession = CBApiManager.getInstance().getUserSession();

            if (userSession == null) {
                // Clear all dynamic shortcuts
                shortcutManager.removeAllDynamicShortcuts();
            } else {
                List<ShortcutInfo> shortcuts = new ArrayList<>();
                UserDetails userDetails = userSession.getUserDetails();

                if (userDetails == null) {
                    return;
                }

                Intent intent;
                ShortcutInfo.Builder builder;
                // Formatted later with %d under Locale.US, so the radius digits stay ASCII
                // whatever the device locale.
                int radius = (int)userDetails.getMarketRadius();
                AccountType accountType = userDetails.getAccountType();

                // Scan or Nearby
                if (userDetails.isShowPunchcards()) {
                    // Users shown punchcards get Scan in this first slot; everyone else gets
                    // Nearby.
                    builder = new ShortcutInfo.Builder(this, SHORTCUT_ID_SCAN)
                            .setIcon(Icon.createWithResource(this, R.mipmap.icon_shortcut_scan))
                            .setShortLabel(getString(R.string.KScan));

                    // Scan
                    intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, CBDeepLink.Host.PUNCHCARD_SCAN.name))
                    ).putExtra(EXTRA_SHORTCUT_ID, SHORTCUT_ID_SCAN);

                    shortcuts.add(builder.setIntent(intent).build());
                } else {
                    builder = new ShortcutInfo.Builder(this, SHORTCUT_ID_NEARBY)
                            .setIcon(Icon.createWithResource(this, R.mipmap.icon_shortcut_nearby))
                            .setShortLabel(getString(R.string.KNearby));

                    // Nearby
                    final String format = "%1$s://%2$s?%3$s&%4$s&%5$s&%6$s";
                    // Four query parameters: radius, free access fixed at 1, full access 0 for
                    // FREE accounts and 1 otherwise, and the nearby sort. For example, a FREE
                    // account with a radius of 10 yields radius 10, free access 1, full access 0
                    // and the nearby sort value.
                    intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(String.format(
                                    format,
                                    CBDeepLink.APPLICATION_SCHEME,
                                    CBDeepLink.Host.LOCATIONS.name,
                                    String.format(Locale.US, "%1$s=%2$d", CBDeepLink.Parameter.RADIUS.value, radius),
                                    String.format("%1$s=1", CBDeepLink.Parameter.FREE_ACCESS.value),
                                    String.format("%1$s=%2$s", CBDeepLink.Parameter.FULL_ACCESS.value, (accountType == AccountType.FREE) ? "0" : "1"),
                                    String.format("%1$s=%2$s", CBDeepLink.Parameter.SORT_OPTION.value, SortOption.NEARBY.value)
                            ))
                    ).putExtra(EXTRA_SHORTCUT_ID, SHORTCUT_ID_NEARBY);

                    shortcuts.add(builder.setIntent(intent).build());
                }

                // New
                builder = new ShortcutInfo.Builder(this, SHORTCUT_ID_NEW)
                        .setIcon(Icon.createWithResource(this, R.mipmap.icon_shortcut_new))
                        .setShortLabel(getString(R.string.KNew));

                // Five-parameter template shared by New and Expiring; each adds its own flag
                // parameter to the Nearby set and uses its own sort value.
                final String format = "%1$s://%2$s?%3$s&%4$s&%5$s&%6$s&%7$s";
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format(
                                format,
                                CBDeepLink.APPLICATION_SCHEME,
                                CBDeepLink.Host.LOCATIONS.name,
                                String.format(Locale.US, "%1$s=%2$d", CBDeepLink.Parameter.RADIUS.value, radius),
                                String.format("%1$s=1", CBDeepLink.Parameter.FREE_ACCESS.value),
                                String.format("%1$s=%2$s", CBDeepLink.Parameter.FULL_ACCESS.value, (accountType == AccountType.FREE) ? "0" : "1"),
                                String.format("%1$s=1", CBDeepLink.Parameter.NEW.value),
                                String.format("%1$s=%2$s", CBDeepLink.Parameter.SORT_OPTION.value, SortOption.NEWEST.value)
                        ))
                ).putExtra(EXTRA_SHORTCUT_ID, SHORTCUT_ID_NEW);

                shortcuts.add(builder.setIntent(intent).build());

                // Expiring
                builder = new ShortcutInfo.Builder(this, SHORTCUT_ID_EXPIRING)
                        .setIcon(Icon.createWithResource(this, R.mipmap.icon_shortcut_expiring))
                        .setShortLabel(getString(R.string.KExpiring));

                // The full access test is written the other way round here, but it gives the same
                // 0 for FREE and 1 otherwise as the other shortcuts.
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format(
                                format,
                                CBDeepLink.APPLICATION_SCHEME,
                                CBDeepLink.Host.LOCATIONS.name,
                                String.format(Locale.US, "%1$s=%2$d", CBDeepLink.Parameter.RADIUS.value, radius),
                                String.format("%1$s=1", CBDeepLink.Parameter.FREE_ACCESS.value),
                                String.format("%1$s=%2$s", CBDeepLink.Parameter.FULL_ACCESS.value, (accountType != AccountType.FREE) ? "1" : "0"),
                                String.format("%1$s=1", CBDeepLink.Parameter.EXPIRING.value),
                                String.format("%1$s=%2$s", CBDeepLink.Parameter.SORT_OPTION.value, SortOption.EXPIRING.value)
                        ))
                ).putExtra(EXTRA_SHORTCUT_ID, SHORTCUT_ID_EXPIRING);

                shortcuts.add(builder.setIntent(intent).build());

                // Search
                builder = new ShortcutInfo.Builder(this, SHORTCUT_ID_SEARCH)
                        .setIcon(Icon.createWithResource(this, R.mipmap.icon_shortcut_search))
                        .setShortLabel(getString(R.string.KSearch));

                // Search takes no query parameters, only the scheme and host.
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, CBDeepLink.Host.SEARCH.name))
                ).putExtra(EXTRA_SHORTCUT_ID, SHORTCUT_ID_SEARCH);

                shortcuts.add(builder.setIntent(intent).build());

                // Replaces the whole dynamic set, so a shortcut left out of the list disappears;
                // for example, Scan replaces Nearby once punchcards are shown.
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
        }
    }

    /**
     * Dispatches by type to the matching handler. An event outside the four registered types falls
     * through every branch and is ignored.
     */
    private final void handleEvent(Event event) {
        if (event instanceof CBLocationServicesAvailableEvent) {
            onLocationServicesAvailableEvent((CBLocationServicesAvailableEvent)event);
        } else if (event instanceof CBApiUserSessionEvent) {
            onApiUserSessionEvent((CBApiUserSessionEvent)event);
        } else if (event instanceof CBApiUserDetailsChangedEvent) {
            onApiUserDetailsChangedEvent((CBApiUserDetailsChangedEvent)event);
        } else if (event instanceof CBBranchInitializedEvent) {
            onBranchInitializedEvent((CBBranchInitializedEvent)event);
        }
    }

    /**
     * Location reminders are only set up for a logged-in user whose details are loaded; otherwise
     * the event is ignored.
     */
    private final void onLocationServicesAvailableEvent(CBLocationServicesAvailableEvent event) {
        UserSession userSession = CBApiManager.getInstance().getUserSession();
        UserDetails userDetails = (userSession != null) ? userSession.getUserDetails() : null;

        // If there's a user session with user details, set up the location reminders
        if (userDetails != null) {
            CBLocationRemindersManager.getInstance().setup();
        }
    }

    /**
     * A session event rebuilds the shortcuts, which removes them all when updateShortcuts finds no
     * session.
     */
    private final void onApiUserSessionEvent(CBApiUserSessionEvent event) {
        updateShortcuts();
    }

    /**
     * Changed details can switch Scan and Nearby and change the radius or access values built into
     * the shortcut URIs.
     */
    private final void onApiUserDetailsChangedEvent(CBApiUserDetailsChangedEvent event) {
        updateShortcuts();
    }

    /**
     * A non-empty deep link overrides whatever source onForeground set and broadcasts it; an empty
     * one leaves the source unchanged.
     */
    private final void onBranchInitializedEvent(CBBranchInitializedEvent event) {
        if (StringUtil.length(event.getDeepLink()) > 0) {
            setSessionSource(SessionSource.DEEP_LINK);
        }
    }

    /**
     * Quitting the looper discards tasks still queued, and the handler getters return null
     * afterwards.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        mWorkerHandlerThread.quit();
        mWorkerHandlerThread = null;
        mWorkerHandler = null;
        mMainHandler = null;
    }

    /**
     * Reads the platform ANDROID_ID secure setting through the content resolver.
     */
    public final String getDeviceId_2() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final Handler getMainHandler() {return mMainHandler;}
    public final Handler getWorkerHandler() {return mWorkerHandler;}

    /**
     * Shows a two-step prompt. The first dialog asks whether the user enjoys the app, and the
     * answer leads to either a store rating question (yes) or a feedback question (no). Any button
     * press on the first dialog turns the prompt off for good; cancelling it leaves the prompt on,
     * though the counter reset below still applies.
     */
    private final void onRateApplication(final CBBaseAuthenticatedActivity activity) {
        final AlertDialogFragment experienceAlertDialog = new AlertDialogFragment();

        final View.OnClickListener experienceClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Dismiss the prompt
                experienceAlertDialog.dismiss();
                // Do not prompt the user again on the device
                CBApplication.this.mPreferencesManager.setShowRateDialog(false);

                final int id = view.getId();

                // Enjoying: the review answer is logged, and on yes the store page for this
                // package opens.
                if (id == R.id.button_positive) {
                    final AlertDialogFragment ratingAlertDialog = new AlertDialogFragment();

                    final View.OnClickListener ratingClickListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            final boolean positive = (view.getId() == R.id.button_positive);

                            // Log the result
                            CBApplication.this.mLogger.log(
                                    new CBEvent(EventType.RATE_OUR_APP_ENJOY).setUnstructuredData(
                                            new CBUnstructuredEventData().put(
                                                    EVENT_PROPERTY_REVIEW,
                                                    positive ? "yes" : "no"
                                            ).setPrimaryDataKey(EVENT_PROPERTY_REVIEW)
                                    )
                            );

                            // Dismiss the prompt
                            ratingAlertDialog.dismiss();

                            // Started from the passed activity rather than the application, so the
                            // intent needs no new-task flag.
                            if (positive) {
                                // Open the store listing
                                activity.startActivity(
                                        new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(
                                                        "market://details?id=" + CBApplication.this.packageName
                                                )
                                        )
                                );
                            }
                        }
                    };

                    // Prompt the user for a review
                    ratingAlertDialog.setMessage(CBApplication.this.getString(R.string.KRateAppQ));
                    ratingAlertDialog.setPositiveButton(CBApplication.this.getString(R.string.KYes), ratingClickListener);
                    ratingAlertDialog.setNegativeButton(CBApplication.this.getString(R.string.KNotNow), ratingClickListener);
                    ratingAlertDialog.setCancelable(true);
                    ratingAlertDialog.show(activity.getSupportFragmentManager(), null);
                } else if (id == R.id.button_negative) {
                    final AlertDialogFragment feedbackAlertDialog = new AlertDialogFragment();

                    final View.OnClickListener feedbackClickListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            final boolean positive = (view.getId() == R.id.button_positive);

                            // Log the result
                            CBApplication.this.mLogger.log(
                                    new CBEvent(EventType.RATE_OUR_APP_DONT_ENJOY).setUnstructuredData(
                                            new CBUnstructuredEventData().put(
                                                    EVENT_PROPERTY_FEEDBACK,
                                                    positive ? "yes" : "no"
                                            ).setPrimaryDataKey(EVENT_PROPERTY_FEEDBACK)
                                    )
                            );

                            // Dismiss the prompt
                            feedbackAlertDialog.dismiss();

                            // This URI takes its scheme from a string resource rather than
                            // CBDeepLink.APPLICATION_SCHEME, and it is handled with the
                            // application as context.
                            if (positive) {
                                // Let the user try and leave feedback
                                CBDeepLinkManager.getInstance().handle(
                                        CBApplication.this,
                                        Uri.parse(
                                                String.format(
                                                        "%1$s://%2$s",
                                                        CBApplication.this.getString(R.string.KApplicationScheme),
                                                        CBDeepLink.Host.CONTACT_US.name
                                                )
                                        )
                                );
                            }
                        }
                    };

                    // Prompt the user for feedback
                    feedbackAlertDialog.setMessage(CBApplication.this.getString(R.string.KShareFeedbackQ));
                    feedbackAlertDialog.setPositiveButton(CBApplication.this.getString(R.string.KGiveFeedback), feedbackClickListener);
                    feedbackAlertDialog.setNegativeButton(CBApplication.this.getString(R.string.KNo), feedbackClickListener);
                    feedbackAlertDialog.setCancelable(true);
                    feedbackAlertDialog.show(activity.getSupportFragmentManager(), null);
                }
            }
        };

        // Ask whether the user enjoys the application
        experienceAlertDialog.setMessage(getString(R.string.KEnjoyingObriRoExperienceQ));
        experienceAlertDialog.setPositiveButton(getString(R.string.KYesExclamation), experienceClickListener);
        experienceAlertDialog.setNegativeButton(getString(R.string.KNo), experienceClickListener);
        experienceAlertDialog.setCancelable(true);
        // The counter reset right after show applies whether or not the user ever answers.
        experienceAlertDialog.show(activity.getSupportFragmentManager(), null);

        // Reset the rate application counter
        mPreferencesManager.setRateApplicationCounter(0);
    }

    /**
     * Combines process lifecycle events with the first started activity, so onForeground never
     * receives null. There are three states: BACKGROUND; TO_FOREGROUND, when ON_START arrives
     * before any activity start has been seen; and FOREGROUND. The activity listener is registered
     * while in the background and removes itself at the first activity start, so it captures one
     * activity per foreground period.
     */
    private final class ApplicationForegroundObserver implements LifecycleObserver {

        private static final int STATE_BACKGROUND = 0;
        private static final int STATE_TO_FOREGROUND = 1;
        private static final int STATE_FOREGROUND = 2;

        private int mState = STATE_BACKGROUND;

        /**
         * The first activity started since the last ON_STOP; cleared on stop.
         */
        private Activity mForegroundActivity;

        private final ActivityLifecycleCallbacksAdapter mForegroundActivityListener = new ActivityLifecycleCallbacksAdapter() {
            @Override
            public final void onActivityStarted(Activity activity) {
                // Foreground activity
                mForegroundActivity = activity;
                // Remove the listener
                unregisterActivityLifecycleCallbacks(this);

                // Finishes a transition whose ON_START came first. If ON_START hasn't arrived yet,
                // the activity is only stored, and onLifecycleStart uses it when it does arrive.
                if (mState == STATE_TO_FOREGROUND) {
                    onLifecycleStart();
                }
            }
        };

        /**
         * Registered at construction, so the process's first activity is captured.
         */
        ApplicationForegroundObserver() {
            registerActivityLifecycleCallbacks(mForegroundActivityListener);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public final void onLifecycleStart() {
            // The state check makes a repeated call harmless: the listener's own call after a
            // deferred start finds TO_FOREGROUND and completes it, while a second ON_START in
            // FOREGROUND does nothing.
            if (mState != STATE_FOREGROUND) {
                if (mForegroundActivity == null) {
                    // No started activity known yet; wait for one
                    mState = STATE_TO_FOREGROUND;
                } else {
                    mState = STATE_FOREGROUND;
                    CBApplication.this.onForeground(mForegroundActivity);
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public final void onLifecycleStop() {
            // A stop while already in BACKGROUND does nothing. Otherwise the captured activity is
            // dropped and the listener registered again, so the next first-started activity is
            // caught.
            if (mState != STATE_BACKGROUND) {
                mState = STATE_BACKGROUND;
                mForegroundActivity = null;
                // Must re-register the listener
                registerActivityLifecycleCallbacks(mForegroundActivityListener);
                CBApplication.this.onBackground();
            }
        }
    }
}

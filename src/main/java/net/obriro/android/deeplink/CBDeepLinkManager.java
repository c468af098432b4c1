package net.obriro.android.deeplink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.calrebex.android.util.SafeComparator;

import java.lang.reflect.Modifier;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.activity.ActivityLifecycleCallbacksAdapter;
import net.obriro.android.activity.CBAppLinksActivity;
import net.obriro.android.activity.CBApplicationSchemaActivity;
import net.obriro.android.activity.CBBaseAuthenticatedActivity;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.activity.CBOnboardingActivity;
import net.obriro.android.activity.CBRootActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.UserSession;

/**
 * Singleton that dispatches app-scheme deep links. A link is stored as pending before any work is
 * done. It is kept until it is handed to CBDeepLinkHandler, cancelled, or dropped by a checkOnly
 * call, so a link that needs sign-in or a particular screen can be replayed when that screen
 * starts or when the app returns to the foreground.
 */
public final class CBDeepLinkManager {

    //**************************************************************************
    // INNER CLASSES
    //**************************************************************************

    /**
     * In some cases the back stack may be in a state prior to receiving the
     * deep link such that the current activity may not be "safe" for updating
     * the context.  In such cases this class should be used to make the
     * updates to the context unavailable during the handling of the deep link.
     */
    private final static class SafeContextWrapper extends ContextWrapper {

        //**********************************************************************
        // CONSTRUCTORS
        //**********************************************************************

        public SafeContextWrapper(Context base) {
            super(base);
        }

        //**********************************************************************
        // METHODS
        //**********************************************************************

        @Override
        public final void startActivity(Intent intent) {
            // Allow the operation only if the top context is safe.
            Context baseContext = getBaseContext();
            // Only the base context and one level of wrapping beneath it are inspected. If neither
            // is an Activity, the intent is dropped silently, with no exception and no return
            // value to signal it.
            if (baseContext instanceof Activity) {
                super.startActivity(intent);
            } else if (baseContext instanceof ContextWrapper) {
                baseContext = ((ContextWrapper) baseContext).getBaseContext();
                if (baseContext instanceof Activity) {
                    super.startActivity(intent);
                }
            }
        }
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, with thread safety coming
     * from class initialisation. Construction also fetches the other singletons, so they must be
     * available by then.
     */
    private static final class SingletonHolder {

        private static final CBDeepLinkManager INSTANCE = new CBDeepLinkManager();
    }
    
    //**************************************************************************
    // ATTRIBUTES
    //**************************************************************************
    
    private final CBApplication mApplication = (CBApplication) CBApplication.getInstance();
    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();
    private final CBDeepLinkHandler mDeepLinkHandler = CBDeepLinkHandler.getInstance();
    
    private final CBApplication.ApplicationVisibilityListener mApplicationVisibilityListener = new CBApplication.ApplicationVisibilityListener() {

        @Override
        public final void onApplicationInForeground(Activity resumedActivity) {
            CBDeepLinkManager.this.onApplicationInForeground(resumedActivity);
        }

        @Override
        public final void onApplicationInBackground() {
            CBDeepLinkManager.this.onApplicationInBackground();
        }
    };
    
    private final Application.ActivityLifecycleCallbacks mActivityLifecycleListener = new ActivityLifecycleCallbacksAdapter() {

        @Override
        public final void onActivityStarted(Activity activity) {
            CBDeepLinkManager.this.onActivityStart(activity);
        }
    };
    
    /**
     * Non-null exactly while the lifecycle callback is registered; only setExpectedActivityClass
     * changes it.
     */
    private Class<? extends Activity> mExpectedActivityClass = null;
    
    //**************************************************************************
    // CONSTRUCTORS
    //**************************************************************************

    /**
     * Private constructor to insure that construction of the singleton
     * instance is controlled by the singleton holder class.
     */
    private CBDeepLinkManager() {
    }

    //**************************************************************************
    // METHODS
    //**************************************************************************

    public final void initialize() {
        // Without this call, foreground replay of a pending link never happens. The lifecycle
        // callback is registered separately, and only while an activity is expected.
        mApplication.addVisibilityListener(mApplicationVisibilityListener);
    }

    private final void setExpectedActivityClass(final Class<? extends Activity> expectedActivityClass) {
        
        // Unregister first so the callback is never registered twice when one expectation replaces
        // another.
        if (mExpectedActivityClass != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleListener);
        }
        
        mExpectedActivityClass = expectedActivityClass;
        
        if (expectedActivityClass != null) {
            mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleListener);
        }
    }
    
    private final synchronized void onApplicationInForeground(final Activity resumedActivity) {
        // If there is a pending link when the app comes from the background
        // then handle it, unless it's the schema activity.
        if (!(resumedActivity instanceof CBApplicationSchemaActivity)) {
            String deepLinkString = mPreferencesManager.getPendingDeepLink();
            if (StringUtil.length(deepLinkString) > 0) {
                handle(resumedActivity, Uri.parse(deepLinkString));
            }
        }
    }

    private final void onApplicationInBackground() {
        // Only the expectation is dropped. The stored link survives and is replayed on the next
        // foreground.
        setExpectedActivityClass(null);
    }
    
    private final synchronized void onActivityStart(final Activity activity) {
        // If we are expecting the activity, then handle the deep link after
        // the activity is created.
        if (mExpectedActivityClass != null && mExpectedActivityClass.isAssignableFrom(activity.getClass())) {
            // isAssignableFrom lets subclasses of the expected type match. If the link was
            // consumed or cancelled in the meantime, stop listening.
            String deepLinkString = mPreferencesManager.getPendingDeepLink();
            if (StringUtil.length(deepLinkString) > 0) {
                handle(activity, Uri.parse(deepLinkString));
            } else {
                setExpectedActivityClass(null);
            }
        }
    }
    
    public final boolean canHandle(final Uri uri) {
        CBDeepLink.Host host = CBDeepLink.Host.findByName(uri.getHost());
        // findByName never returns null, so this checks for a known host. The scheme is not
        // checked here, whereas handle() ignores anything outside APPLICATION_SCHEME.
        return (host != null && host != CBDeepLink.Host.DEFAULT);
    }
    
    public final synchronized void handle(final Context context, final Uri uri) {
        handle(context, uri, false);
    }

    public final synchronized void handle(final Context context, final Uri uri, final boolean checkOnly) {

        String scheme = uri != null ? uri.getScheme() : null;
        if (SafeComparator.STRING.compare(scheme, CBDeepLink.APPLICATION_SCHEME) != 0) {
            // This particular method is only for app scheme deep links.
            return;
        }
        
        // Remove the existing expected activity.  If we need to navigate then
        // we may need to set that again.
        setExpectedActivityClass(null);

        // Record the pending deep link.  Certain host deep links may be deferred
        // due to not being logged in.
        mPreferencesManager.setPendingDeepLink(uri.toString());
        
        final CBDeepLink deepLink = new CBDeepLink(uri);
        final CBDeepLink.Host host = deepLink.getHost();
        
        Class<? extends Activity> requiredActivityClass = null;
        // Example: SEARCH without a session needs CBBaseAuthenticatedActivity, and UPDATE needs
        // CBBaseActivity either way. ACTION with a session needs nothing and goes straight to the
        // handler.
        if (host.requiresAuthentication && mApiManager.getUserSession() == null) {
            requiredActivityClass = CBBaseAuthenticatedActivity.class;
        }
        if (host.requiresActivityClass != null) {
            if (requiredActivityClass == null) {
                requiredActivityClass = host.requiresActivityClass;
            } else if (requiredActivityClass.isAssignableFrom(host.requiresActivityClass)) {
                // The argument represents a narrower authentication, ie. level
                // so use that.
                requiredActivityClass = host.requiresActivityClass;
            }
        }
        
        if (requiredActivityClass != null) {
            
            // checkOnly only changes the outcome when a screen is required; otherwise the link is
            // handled as in a normal call.
            if (checkOnly) {
                // We can't actually handle the link, so delete it.
                mPreferencesManager.setPendingDeepLink(null);
                return;
            }
            
            Class<? extends Activity> currentActivityClass = null;
            // Only one level of ContextWrapper is unwrapped. Any other context leaves the current
            // class null and forces the redirect branch.
            if (context != null) {
                if (context instanceof Activity) {
                    currentActivityClass = (Class<? extends Activity>) ((Activity) context).getClass();
                } else if (context instanceof ContextWrapper) {
                    Context baseContext = ((ContextWrapper) context).getBaseContext();
                    if (baseContext instanceof Activity) {
                        currentActivityClass = (Class<? extends Activity>) ((Activity) baseContext).getClass();
                    }
                }
            }
            
            if (currentActivityClass != null && requiredActivityClass.isAssignableFrom(currentActivityClass)) {
                // We have already handled the required activity class, so process
                // the deep link as per usual, with no activity forwarding.

            } else {
            
                // A new activity is required, so when it is created we'll set
                // the appropriate forward activity.
                setExpectedActivityClass(requiredActivityClass);
                
                // Only start the required activity from the entry activities.
                if ((CBApplicationSchemaActivity.class.equals(currentActivityClass) || CBAppLinksActivity.class.equals(currentActivityClass)
                        || CBWebBrowserActivity.class.equals(currentActivityClass))) {
                    // From any other activity nothing is started. The link waits until an activity
                    // of the required type starts and onActivityStart replays it, or until the
                    // next foreground.
                    Intent intent = getRequiredActivityIntent(context, deepLink, requiredActivityClass);
                    context.startActivity(intent);
                }
                return;
            }
        }
        
        // The pending link is cleared in finally, so if the handler throws, the link is dropped
        // instead of being replayed on the next foreground.
        try {
            // Wrap the context so that activity navigation must occur with the
            // handler in a safe context.
            mDeepLinkHandler.handle(context != null ? new SafeContextWrapper(context) : null, deepLink);
        } finally {
            // Once the app link has been handled in a happy state, we
            // can remove the cached value.
            mPreferencesManager.setPendingDeepLink(null);
        }
    }

    public final String getPendingDeepLink() {
        return mPreferencesManager.getPendingDeepLink();
    }
    
    /**
     * Clears both the stored link and the expectation, so neither the lifecycle path nor the
     * foreground path replays it.
     */
    public final void cancelPendingDeepLink() {
        mPreferencesManager.setPendingDeepLink(null);
        setExpectedActivityClass(null);
    }
    
    /**
     * For authenticated targets the chain is CBRootActivity, then CBOnboardingActivity when the
     * session is missing or invalid, then CBFeedActivity, then the target carrying the link as its
     * data. The extra key strings must match what those activities read.
     */
    private final Intent getRequiredActivityIntent(Context context, CBDeepLink deepLink, Class<? extends Activity> requiredActivityClass) {
        
        Intent baseIntent = null;
        
        if (!Modifier.isAbstract(requiredActivityClass.getModifiers())) {
            // An abstract class cannot be started directly.
            baseIntent = new Intent(context, requiredActivityClass);
            baseIntent.setData(deepLink.getUri());
        }
        
        Intent forwardIntent = null;

        if (CBBaseAuthenticatedActivity.class.isAssignableFrom(requiredActivityClass)) {

            // Construct the forwarding activity for authenticated activities.
            Intent feedActivityIntent = new Intent(context, CBFeedActivity.class);
            // For an abstract target baseIntent is still null here, so the feed receives a null
            // forward intent.
            feedActivityIntent.putExtra("FORWARD_ACTIVITY_INTENT", baseIntent);

            // Check that the current session is valid, if this is not the case
            // then re-authentication is required.
            UserSession userSession = mApiManager.getUserSession();
            if (userSession == null || !userSession.isValid()) {
                Intent onboardingActivity = new Intent(context, CBOnboardingActivity.class);
                onboardingActivity.putExtra("COMPLETION_INTENT", feedActivityIntent);
                feedActivityIntent = onboardingActivity;
            }
            
            forwardIntent = new Intent(context, CBRootActivity.class);
            forwardIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", feedActivityIntent);
            // CLEAR_TOP brings an existing root activity forward and finishes the activities above
            // it instead of stacking a second root.
            forwardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            baseIntent = forwardIntent;
        }
        
        if (baseIntent == null) {
            // Reached only for an abstract target that is not an authenticated activity.
            // PackageManager may return null here if the package has no launcher entry.
            baseIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        
        return baseIntent;
    }
    
    /**
     * Returns an instance of the singleton class.
     */
    public static final CBDeepLinkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
}

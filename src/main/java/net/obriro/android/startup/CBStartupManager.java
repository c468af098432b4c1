/*
 * Holds a singleton with a fixed, ordered queue of startup tasks that runs them one at a time on
 * the thread calling startup. A failing task goes to the back of the queue while it has retries
 * left. Once the queue drains, listeners registered so far are notified, and later listeners are
 * called at once.
 */
package net.obriro.android.startup;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import net.obriro.android.CBApplication;

public final class CBStartupManager {

    /**
     * The holder class defers building the instance and its task queue until the first call, and
     * class initialization creates it only once.
     */
    public static final CBStartupManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Collection<OnStartupListener> mStartupListeners;
    private final Queue<CBStartupTask> mStartupTasks;
    private boolean mComplete;

    /**
     * Insertion order is run order; for example, the configs task runs before the skin, Cognito
     * and cache-flush tasks added after it.
     */
    private CBStartupManager() {
        mStartupListeners = new ArrayList<>();
        mStartupTasks = new LinkedList<>();
        mStartupTasks.add(new CBInitializeApplicationMonitorTask());
        mStartupTasks.add(new CBInitializeSaveStateMonitor());
        mStartupTasks.add(new CBInitializeDebugManagerTask());
        mStartupTasks.add(new CBInitializeCrashlyticsTask());
        mStartupTasks.add(new CBInitializeDeepLinkManagerTask());
        mStartupTasks.add(new CBInitializeBranchTask());
        mStartupTasks.add(new CBInitializeLocationManagerTask());
        mStartupTasks.add(new CBInitializeLoggerTask());
        mStartupTasks.add(new CBUpdateTask());
        mStartupTasks.add(new CBInitializeDownloadManagerTask());
        mStartupTasks.add(new CBInitializeGoogleMapsTask());
        mStartupTasks.add(new CBInitializeMapMarkersTask());
        mStartupTasks.add(new CBInitializeNotificationsMangerTask());
        mStartupTasks.add(new CBInitializePushRegistrationTask());
        mStartupTasks.add(new CBInitializePushHandler());
        mStartupTasks.add(new CBInitializeRedeemService());
        mStartupTasks.add(new CBInitializePunchingService());
        mStartupTasks.add(new CBInitializeWorkManagerTask());
        mStartupTasks.add(new CBInitializeLocalizedStringsTask());
        mStartupTasks.add(new CBInitializeConfigsTask());
        mStartupTasks.add(new CBInitializeSkinManagerTask());
        mStartupTasks.add(new CBInitializeCognitoTask());
        mStartupTasks.add(new CBFlushCacheTask());
        mStartupTasks.add(new CBInitializeZendeskTask());
        mStartupTasks.add(new CBSetupSignificantLocationChangeMonitorTask());

        mComplete = false;
    }

    public final void startup() {
        // run all startup tasks serially
        while (! mStartupTasks.isEmpty()) {
            CBStartupTask task = mStartupTasks.poll();
            boolean success = false;
            try {
                success = task.executeSafe();
            } catch (Throwable e) {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
            // A task out of retries is dropped without notice, and startup still completes.
            if (! success) {
                if (task.shouldRetry()) {
                    // requeue so it'll be executed again
                    mStartupTasks.add(task);
                }
            }
        }
        // all startup tasks complete
        onStartupComplete();
    }

    private final void onStartupComplete() {
        Collection<OnStartupListener> listeners;
        synchronized (this) {
            mComplete = true;
            // Listeners are copied under the lock so they can be called after it is released.
            listeners = new ArrayList<>(mStartupListeners);
        }
        // clean up
        mStartupListeners.clear();
        mStartupListeners = null;
        // notify listeners
        for (OnStartupListener l : listeners) {
            // A listener that throws is logged and does not stop the remaining ones.
            try {
                l.onStartupComplete();
            } catch (Throwable e) {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
        }
    }

    public final synchronized void addStartupListener(OnStartupListener listener) {
        // After completion, the listener runs right away on the caller's thread while this
        // instance's lock is held.
        if (mComplete) {
            listener.onStartupComplete();
        } else {
            mStartupListeners.add(listener);
        }
    }

    private static final class SingletonHolder {
        private static final CBStartupManager INSTANCE = new CBStartupManager();
    }

    public interface OnStartupListener {
        public void onStartupComplete();
    }
}

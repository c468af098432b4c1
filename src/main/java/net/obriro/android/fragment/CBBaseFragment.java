/*
 * A base fragment that connects to the app's global event manager and forwards UI requests to its
 * host activity. In onCreate it asks the subclass for event types and registers for them, then
 * unregisters the same types in onDestroy. An event that arrives on another thread is re-posted to
 * the main looper. On the main thread the event goes to handleEvent if the fragment is visible;
 * otherwise it is queued until onResume or until the fragment is unhidden. Calls for progress and
 * context help are passed to a CBBaseActivity host and do nothing for any other host.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.event.CBEventManager;

/**
 * Uses the raw LoaderCallbacks type, so loader data reaches onLoadFinished as Object and
 * subclasses cast it themselves.
 */
public abstract class CBBaseFragment
    extends Fragment
    implements EventListener, LoaderManager.LoaderCallbacks {

    protected static final String LOG_TAG = CBApplication.LOG_TAG;

    protected static int REQUEST_CODE_GENERATOR = 0;

    /**
     * Taken once from the application singleton in the constructor, so every later access uses
     * these same instances.
     */
    private final CBApplication mApplication;
    private final Handler mMainHandler;
    private final Handler mWorkerHandler;

    /**
     * Lock for mPendingEvents, which onEvent adds to and processPendingEvents drains.
     */
    private final Object mEventsSync;
    /**
     * Created only when at least one event type is handled and stays null otherwise, which is why
     * every use checks for null first.
     */
    private List<Event> mPendingEvents;
    /**
     * Kept so that onDestroy unregisters exactly the types registered in onCreate, even if
     * getHandledEvents would later return something else.
     */
    private Class<? extends Event> [] mHandledEvents;

    public CBBaseFragment() {
        super();
        mApplication = (CBApplication) CBApplication.getInstance();
        mMainHandler = mApplication.getMainHandler();
        mWorkerHandler = mApplication.getWorkerHandler();
        mEventsSync = new Object();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getHandledEvents is read only here, so the set of handled types is fixed for the
        // fragment's lifetime.
        mHandledEvents = getHandledEvents();
        if (mHandledEvents != null && mHandledEvents.length > 0) {
            CBEventManager.getInstance().registerListener(this, mHandledEvents);
            mPendingEvents = new LinkedList<Event>();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers events that were queued while the fragment was not visible.
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            processPendingEvents();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Queued events are flushed only when the fragment becomes shown, not when it becomes
        // hidden.
        if (!hidden) {
            if (mPendingEvents != null && mPendingEvents.size() > 0) {
                processPendingEvents();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandledEvents != null && mHandledEvents.length > 0) {
            CBEventManager.getInstance().unregisterListener(this, mHandledEvents);
        }
    }

    protected final void showKeyboard(View view, int flags) {
        // The service is looked up through the application rather than the activity, so it does
        // not depend on an attached activity.
        InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, flags);
    }

    protected final void hideKeyboard(View view, int flags) {
        InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
    }

    protected final void showIndeterminateProgress(int mode) {
        FragmentActivity activity = getActivity();
        // When the host is missing or is not a CBBaseActivity, the request is dropped without
        // notice.
        if (activity != null && activity instanceof CBBaseActivity) {
            ((CBBaseActivity) activity).showIndeterminateProgress(mode);
        }
    }

    protected final void hideIndeterminateProgress(int mode) {
        FragmentActivity activity = getActivity();
        if (activity instanceof CBBaseActivity) {
            ((CBBaseActivity) activity).hideIndeterminateProgress(mode);
        }
    }

    protected final boolean isShowingIndeterminateProgress() {
        FragmentActivity activity = getActivity();
        // Returns false when the fragment is detached or the host is not a CBBaseActivity.
        return (activity instanceof CBBaseActivity &&
                ((CBBaseActivity) activity).isShowingIndeterminateProgress());
    }

    public final void showContextHelp(
            final CBContextHelpManager.Hint hint,
            final CBContextHelpFragment.DisplayParameters.Builder displayParametersBuilder) {
        // Same as the three-argument form with no callback to run on close.
        showContextHelp(hint, displayParametersBuilder, null);
    }

    public final void showContextHelp(
            final CBContextHelpManager.Hint hint,
            final CBContextHelpFragment.DisplayParameters.Builder displayParametersBuilder,
            final Runnable runOnClose) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof CBBaseActivity) {
            ((CBBaseActivity) activity).showContextHelp(
                    hint,
                    displayParametersBuilder,
                    runOnClose);
        }
    }

    public final void hideContextHelp() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof CBBaseActivity) {
            ((CBBaseActivity) activity).hideContextHelp();
        }
    }

    public final boolean isShowingContextHelp() {
        final FragmentActivity activity = getActivity();
        return (activity != null &&
                activity instanceof CBBaseActivity &&
                ((CBBaseActivity) activity).isShowingContextHelp());
    }

    protected final Handler getMainHandler() {
        return mMainHandler;
    }

    protected final Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    protected final CBApplication.NetworkingMode getNetworkingMode() {
        return mApplication.getNetworkingMode();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // By default no loader is created, so a subclass that starts a loader must override this.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The queue is copied and cleared under the lock, so events that arrive during delivery are
     * queued for the next flush instead of changing the list being walked. Each event is posted
     * separately to the main handler, so handling runs after the current lifecycle callback
     * returns and in queue order. For example, three queued events become three posts handled in
     * that order. Visibility is not checked again when a post runs.
     */
    private final void processPendingEvents() {
        List<Event> events = null;
        synchronized (mEventsSync) {
            if (mPendingEvents.size() > 0) {
                events = new ArrayList<>(mPendingEvents);
                mPendingEvents.clear();
            }
        }
        if (events != null && events.size() > 0) {
            for (final Event pendingEvent : events) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleEvent(pendingEvent);
                    }
                });
            }
        }
    }

    /**
     * Called by CBEventManager when an event fires that this class has
     * registered to receive via {@link #getHandledEvents()}
     *
     * @param event The event
     */
    @Override
    public void onEvent(final Event event) {
        // When the call comes from another thread it re-posts itself, so the second pass runs on
        // the main thread and takes the else branch.
        if (Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onEvent(event);
                }
            });
        }
        else {
            // isVisible is false while the fragment is not added, is hidden or has no attached
            // view. Such events wait in the queue for onResume or onHiddenChanged(false).
            if (!isVisible()) {
                synchronized (mEventsSync) {
                    mPendingEvents.add(event);
                }
            }
            else {
                handleEvent(event);
            }
        }
    }

    /**
     * If using {@link CBEventManager} to receive notification of global events, override
     * this method to return an array of
     * the event types you would like to receive.  By default, will
     * register to receive no events.
     *
     * @return An array of Event classes
     */
    protected Class<? extends Event> [] getHandledEvents() {
        // Returning null makes onCreate skip registration and leaves the pending queue uncreated.
        return null;
    }

    /**
     * Called on the main thread when a registered event is delivered while
     * this fragment is visible.
     * @param event The event
     */
    protected void handleEvent(Event event) {
    }

}

/*
 * Measures how large the saved-instance-state Bundles of activities and fragments get, and reports
 * those above a fixed size. As an activity lifecycle callback, it attaches fragment callbacks to
 * each created activity. It uses the AndroidX manager for a FragmentActivity and the framework
 * manager on API 26 and up. Each save callback only records the Bundle in a map keyed by the
 * owning activity or fragment; a later stop, detach or destroy callback removes the entry and
 * hands it to evaluateBundle. That method parcels the Bundle to get its byte size and, above the
 * threshold, builds a per-key breakdown that goes to Logcat and to CBLogger as an ad hoc event.
 */
package net.obriro.android.debug;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.obriro.android.CBApplication;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.EventType;

/**
 * Application.ActivityLifecycleCallbacks exists from API 14, which the annotation declares to
 * lint.
 */
@TargetApi(14)
public final class CBSaveStateMonitor
    implements Application.ActivityLifecycleCallbacks {

  private static final String LOG_TAG = CBApplication.LOG_TAG;

  /**
   * Property keys, and the alert type value, put into the unstructured data of the reported event.
   */
  private static final String EVENT_PROPERTY_THRESHOLD = "threshold";
  private static final String EVENT_PROPERTY_ALERT_TYPE = "alert_type";
  private static final String EVENT_PROPERTY_VALUE_ALERT_SAVED_STATE = "saved_state";
  private static final String EVENT_PROPERTY_MESSAGE = "message";

  /**
   * 384 KB, i.e. 393216 bytes; a Bundle is reported only when its parceled size is strictly larger
   * than this.
   */
  private static final int BUNDLE_BREAKDOWN_THRESHOLD_BYTES = 384 * 1024;

  /**
   * Typed as Object and cast where used, so the field declarations do not name the callback
   * classes; the framework one is null below API 26.
   */
  private final Object mFragmentLifecycleCallbacks;
  private final Object mSupportFragmentLifecycleCallbacks;


  /**
   * Keyed by the activity or fragment instance. An entry is added at save time and removed at the
   * next stop or at destroy/detach, so each saved Bundle is measured at most once.
   */
  private final Map<Object, Bundle> mSavedStates;

  /**
   * One instance of each callback class is made here and shared by every activity it is registered
   * with; onActivityDestroyed unregisters that same instance.
   */
  public CBSaveStateMonitor() {
    // Framework FragmentManager.FragmentLifecycleCallbacks is only available from API 26 (O).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mFragmentLifecycleCallbacks = new FragmentLifecycleCallbacks();
    }
    else {
      mFragmentLifecycleCallbacks = null;
    }
    mSupportFragmentLifecycleCallbacks = new SupportFragmentLifecycleCallbacks();
    mSavedStates = new HashMap<>();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // A FragmentActivity gets AndroidX fragment monitoring, and other activities get the framework
    // manager where it supports callbacks. Passing true also covers child fragments nested inside
    // those fragments.
    if (activity instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity) activity;
      fragmentActivity.getSupportFragmentManager()
          .registerFragmentLifecycleCallbacks(
              (SupportFragmentLifecycleCallbacks) mSupportFragmentLifecycleCallbacks,
              true);
    }
    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity.getFragmentManager()
          .registerFragmentLifecycleCallbacks(
              (FragmentLifecycleCallbacks) mFragmentLifecycleCallbacks,
              true);
    }
    else {
      // Below API 26 a plain Activity gets no fragment monitoring; only its own save and stop are
      // measured.
      Log.w(LOG_TAG, String.format(
          "Could not register fragment lifecycle callbacks for activity class %1$s",
          activity.getClass().getName()));
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Removing the entry means a stop with no save since the last one finds null, and
    // evaluateBundle then returns without measuring.
    Bundle state=mSavedStates.remove(activity);
     evaluateBundle(state,activity);
  }


  @Override
  public void onActivityDestroyed(Activity activity) {
    // State saved after the last stop has no later stop, so it is measured and dropped here.
    evaluateBundle(mSavedStates.remove(activity), activity);
    // Unregisters from the same kind of manager chosen in onActivityCreated, passing the shared
    // instance.
    if (activity instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity) activity;
      fragmentActivity.getSupportFragmentManager()
          .unregisterFragmentLifecycleCallbacks(
              (SupportFragmentLifecycleCallbacks) mSupportFragmentLifecycleCallbacks);
    }
    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity.getFragmentManager()
          .unregisterFragmentLifecycleCallbacks(
              (FragmentLifecycleCallbacks) mFragmentLifecycleCallbacks);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    // Only a reference is stored here. The size is measured at the next stop or at destroy.
    mSavedStates.put(activity,outState);
  }


  /**
   * The fm argument is not used; the fragment instance alone serves as the map key.
   */
  private final void onFragmentSaveInstanceState(
      FragmentManager fm, Fragment fragment, Bundle outState) {
    mSavedStates.put(fragment,outState);
  }

  /**
   * Same take-and-measure step as for activities; a missing entry makes it a no-op.
   */
  private final void onFragmentStopped(
          FragmentManager fm, Fragment fragment) {
      Bundle state=mSavedStates.remove(fragment);
      evaluateBundle(state,fragment);
  }

  /**
   * Overloads for AndroidX fragments; the parameter types select these over the framework
   * versions.
   */
  private final void onFragmentSaveInstanceState(
      androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment fragment, Bundle outState) {
    mSavedStates.put(fragment,outState);
  }

  /**
   * Also reached from support fragment detach, so state saved after the last stop is still
   * measured and its entry dropped.
   */
  private final void onFragmentStopped(
          androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment fragment) {
    Bundle state=mSavedStates.remove(fragment);
    evaluateBundle(state,fragment);
  }

  /**
   * debugDesignator only supplies the class name for the message. Example: a Bundle that parcels
   * to 400000 bytes exceeds 393216 and is logged as size 400000 bytes = ~390.63 KB; one of exactly
   * 393216 bytes is not reported.
   */
  private final void evaluateBundle(Bundle state, Object debugDesignator) {
    if (state == null) {
      return;
    }
    int dataSize = dataSize(state);
    if (dataSize > BUNDLE_BREAKDOWN_THRESHOLD_BYTES) {
      String className=debugDesignator.getClass().getName();
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append(String.format(Locale.US,
          "CBSaveStateLogger.evaluateBundle(%1$s): "+
              "Bundle@%2$d exceeds %3$d bytes threshold "+
              "(size %4$d bytes = ~%5$.2f KB)",
          className,
          System.identityHashCode(state),
          BUNDLE_BREAKDOWN_THRESHOLD_BYTES,
          dataSize,
          (float) dataSize / (float)1024));

      Set<String> keys = state.keySet();
      // Guards a null key set, so a Bundle without keys gets only the size line and no breakdown.
      int keyCount = keys != null ? keys.size() : 0;
      if (keyCount > 0) {
        messageBuilder.append(":");
        // Each key's share is the drop in parcel size after removing it from a copy
        Bundle workingBundle = new Bundle(state);
        int lastDataSize = dataSize(workingBundle);
        for (String key : keys) {
          workingBundle.remove(key);
          dataSize = dataSize(workingBundle);
          // Example: the copy parcels to 400000, and after removing key a it parcels to 300000, so
          // a is listed as 100000 bytes; the next key is measured against 300000. The loop
          // iterates the original's key set, which removals from the copy leave unchanged.
          int keySize = lastDataSize - dataSize;
          messageBuilder.append(String.format(Locale.US,
              "\n%1$s: %2$d bytes = ~%3$.2f KB", key, keySize, (float) keySize / (float)1024));
          lastDataSize = dataSize;

        }
        // dataSize now holds the size of the copy with every key removed, the parcel overhead not
        // attributed to any key.
        messageBuilder.append(String.format(Locale.US,
            "\nOther: %1$d bytes = ~%2$.2f KB", dataSize, (float) dataSize / (float)1024));
      }
      String message = messageBuilder.toString();
      Log.w(LOG_TAG, message);

      // The same message text also goes into the event, tagged with the saved_state alert type and
      // the threshold as a string.
      CBLogger cbLogger=CBLogger.getInstance();
      CBUnstructuredEventData cbUnstructuredEventData=new CBUnstructuredEventData();
      cbUnstructuredEventData
          .put(EVENT_PROPERTY_ALERT_TYPE,EVENT_PROPERTY_VALUE_ALERT_SAVED_STATE)
          .put(EVENT_PROPERTY_THRESHOLD,String.valueOf(BUNDLE_BREAKDOWN_THRESHOLD_BYTES))
          .put(EVENT_PROPERTY_MESSAGE,message);
      cbLogger.log(
          new CBEvent(EventType.AD_HOC)
          .setUnstructuredData(cbUnstructuredEventData));
    }
  }

  /**
   * Writes the Bundle into a pooled Parcel, reads how many bytes were written, then returns the
   * Parcel to the pool. Every value in the Bundle is parceled to get the figure.
   */
  private static final int dataSize(Bundle state) {
    Parcel p = Parcel.obtain();
    p.writeBundle(state);
    int dataSize = p.dataSize();
    p.recycle();
    return dataSize;
  }

  /**
   * Forwards only save, stop and detach to the outer class; all other callbacks are empty. Detach
   * is routed to onFragmentStopped so any entry still held for the fragment is measured and
   * removed.
   */
  private final class SupportFragmentLifecycleCallbacks
      extends androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks {
    @Override
    public void onFragmentPreAttached(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Context context) {
    }
    @Override
    public void onFragmentAttached(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Context context) {
    }
    @Override
    public void onFragmentPreCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentActivityCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, View v, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentStarted(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
    }
    @Override
    public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
    }
    @Override
    public void onFragmentPaused(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
    }
    @Override
    public void onFragmentSaveInstanceState(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, Bundle outState) {
      CBSaveStateMonitor.this.onFragmentSaveInstanceState(fm,f,outState);
    }
    @Override
    public void onFragmentStopped(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
      CBSaveStateMonitor.this.onFragmentStopped(fm, f);
    }
    @Override
    public void onFragmentViewDestroyed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
    }
    @Override
    public void onFragmentDestroyed(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
    }
    @Override
    public void onFragmentDetached(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f) {
      CBSaveStateMonitor.this.onFragmentStopped(fm, f);
    }
  }


  /**
   * Framework counterpart for API 26 and up; it forwards save and stop, and its detach callback is
   * empty.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private final class FragmentLifecycleCallbacks
      extends FragmentManager.FragmentLifecycleCallbacks {
    @Override
    public void onFragmentPreAttached(FragmentManager fm, Fragment f, Context context) {
    }
    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
    }
    @Override
    public void onFragmentPreCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
    }
    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
    }
    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
    }
    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
    }
    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
      CBSaveStateMonitor.this.onFragmentSaveInstanceState(fm,f,outState);
    }
    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
      CBSaveStateMonitor.this.onFragmentStopped(fm, f);
    }
    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
    }
    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
    }
    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
    }
  }
}

/*
 * Turns on Crashlytics collection and attaches the device id under the DEVICE_ID key. When the
 * previous run crashed, it raises the application monitor's crash count.
 */
package net.obriro.android.startup;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.obriro.android.CBApplication;
import net.obriro.android.monitor.CBApplicationMonitor;

final class CBInitializeCrashlyticsTask
extends CBStartupTask {

    private static final String CRASHLYTICS_PROPERTY_DEVICE_ID = "DEVICE_ID";

    @Override
    protected final boolean execute() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setCustomKey(CRASHLYTICS_PROPERTY_DEVICE_ID, ((CBApplication)CBApplication.getInstance()).getDeviceId_2());
        boolean crashed = crashlytics.didCrashOnPreviousExecution();
        // A crash in the previous run adds exactly one to the count, and the task reports success
        // either way.
        if (crashed) {
            CBApplicationMonitor.getInstance().incAppCrashCount(1);
        }
        return true;
    }
}

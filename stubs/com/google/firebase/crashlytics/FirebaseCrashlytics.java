// Stand-in for Firebase Crashlytics: the real client needs Play services and Google's servers, so
// this one keeps the custom keys, logs and exceptions in memory for the life of the process.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
    private final List<String> mLogs = new ArrayList<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
    private boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public synchronized void log(String message) {
        mLogs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        mExceptions.add(throwable);
    }

    /** Nothing is kept past the process, so no earlier run's crash is known. */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    @Override
    public synchronized String toString() {
        return "FirebaseCrashlytics{collection=" + mCollectionEnabled + ", keys=" + mCustomKeys
            + ", logs=" + mLogs.size() + ", exceptions=" + mExceptions.size() + "}";
    }
}

// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = 102;
    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private long mExpirationTime = Long.MAX_VALUE;
    private int mNumUpdates = Integer.MAX_VALUE;
    private float mSmallestDisplacement;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    /** An absolute time on the SystemClock.elapsedRealtime() clock. */
    public LocationRequest setExpirationTime(long millis) {
        mExpirationTime = millis;
        return this;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + mPriority + ", interval=" + mInterval + "}";
    }
}

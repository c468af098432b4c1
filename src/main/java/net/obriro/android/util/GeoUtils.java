package net.obriro.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.Collection;

import net.obriro.android.CBApplication;
import net.obriro.android.location.CBLocationManager;

/**
 * Location helpers: distances, fix age, permission and service checks, and a one-off location
 * request with a deadline.
 */
public final class GeoUtils {

    private GeoUtils() {}

    /**
     * The distance in meters between two points on the earth's surface.
     */
    public static final float distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        final float[] results = new float[1];
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * The distance in meters between two fixes.
     */
    public static final float distance(Location location1, Location location2) {
        return distance(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
    }

    /**
     * Sets each location's distance, in miles, from the last known fix; without a fix the
     * distances stay as they are.
     */
    public static final void distance(Collection<? extends net.obriro.sdk.model.Location> locations) {
        final Location lastLocation = CBLocationManager.getInstance().getLastLocation();
        if (lastLocation == null || locations == null) {
            return;
        }
        for (net.obriro.sdk.model.Location location : locations) {
            // meters to miles
            location.setDistance(distance(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude()) * 0.000621371f);
        }
    }

    /**
     * The straight-line distance in degrees, treating latitude and longitude as plane
     * coordinates; fine for comparing nearby points.
     */
    public static final double euclideanDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        final double dLatitude = latitude2 - latitude1;
        final double dLongitude = longitude2 - longitude1;
        return Math.sqrt(dLatitude * dLatitude + dLongitude * dLongitude);
    }

    /**
     * How long ago the fix was taken, in milliseconds.
     */
    public static final long getLocationAgeMs(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && location.getElapsedRealtimeNanos() > 0) {
            return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
        }
        return System.currentTimeMillis() - location.getTime();
    }

    public static final boolean hasLocationPermission() {
        final Context context = CBApplication.getInstance();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 10 the foreground permission covers the background too.
     */
    public static final boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission();
        }
        return ContextCompat.checkSelfPermission(CBApplication.getInstance(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether location is switched on in the device settings.
     */
    public static final boolean isLocationServiceAvailable(Context context) {
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return (locationManager != null) && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Asks the location manager for a fix for the listener, which is called on the main thread.
     */
    public static final void tryUpdateLocation(LocationRequest request, LocationListener listener, long maxWaitMs,
                                               float maxAccuracy, boolean useLastLocation, boolean notifyOnTimeout) {
        tryUpdateLocation(request, listener, maxWaitMs, maxAccuracy, useLastLocation, notifyOnTimeout,
                ((CBApplication)CBApplication.getInstance()).getMainHandler());
    }

    /**
     * Asks the location manager for a fix for the listener, which is called on handler's thread.
     * The first fix within maxAccuracy meters is handed on and the request ends. When none has
     * come after maxWaitMs the request ends too: the listener then gets the last known fix (with
     * useLastLocation, when there is one), or null with notifyOnTimeout; otherwise it is not
     * called.
     */
    public static final void tryUpdateLocation(LocationRequest request, LocationListener listener, long maxWaitMs,
                                               float maxAccuracy, boolean useLastLocation, boolean notifyOnTimeout, Handler handler) {
        final LocationUpdate update = new LocationUpdate(listener, maxAccuracy, useLastLocation, notifyOnTimeout, handler);
        // A wait too long for the clock (Long.MAX_VALUE) means no deadline
        if (maxWaitMs < Long.MAX_VALUE - SystemClock.uptimeMillis()) {
            handler.postDelayed(update, maxWaitMs);
        }
        CBLocationManager.getInstance().startLocationUpdatesAsync(request, update);
    }

    /**
     * One tryUpdateLocation call: the listener registered with the location manager, and the
     * deadline.
     */
    private static final class LocationUpdate implements LocationListener, Runnable {

        private final LocationListener mListener;
        private final float mMaxAccuracy;
        private final boolean mUseLastLocation;
        private final boolean mNotifyOnTimeout;
        private final Handler mHandler;
        private boolean mDone;

        LocationUpdate(LocationListener listener, float maxAccuracy, boolean useLastLocation, boolean notifyOnTimeout, Handler handler) {
            mListener = listener;
            mMaxAccuracy = maxAccuracy;
            mUseLastLocation = useLastLocation;
            mNotifyOnTimeout = notifyOnTimeout;
            mHandler = handler;
            mDone = false;
        }

        @Override
        public final void onLocationChanged(final Location location) {
            if (location == null || (location.hasAccuracy() && location.getAccuracy() > mMaxAccuracy) || !finish()) {
                return;
            }
            deliver(location);
        }

        /**
         * The deadline.
         */
        @Override
        public final void run() {
            if (!finish()) {
                return;
            }
            final Location lastLocation = mUseLastLocation ? CBLocationManager.getInstance().getLastLocation() : null;
            if (lastLocation != null || mNotifyOnTimeout) {
                deliver(lastLocation);
            }
        }

        private final void deliver(final Location location) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    mListener.onLocationChanged(location);
                }
            });
        }

        /**
         * Ends the request; false when it had already ended.
         */
        private final boolean finish() {
            synchronized (this) {
                if (mDone) {
                    return false;
                }
                mDone = true;
            }
            CBLocationManager.getInstance().stopLocationUpdatesAsync(this);
            mHandler.removeCallbacks(this);
            return true;
        }
    }
}

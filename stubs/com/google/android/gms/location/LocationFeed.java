// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine behind the fused provider and geofencing stand-ins. It listens on the passive
 * provider, so it hears every location any provider of the system LocationManager reports (with
 * Robolectric: each ShadowLocationManager.simulateLocation), forwards it to the fused listeners,
 * and checks it against the registered geofences. A fence crossed by a location fires its
 * PendingIntent with the transition, the location and the fences, which GeofencingEvent reads.
 */
final class LocationFeed {

    static final int INITIAL_TRIGGER_ENTER = 1;
    static final int INITIAL_TRIGGER_EXIT = 2;
    static final int INITIAL_TRIGGER_DWELL = 4;

    private static LocationFeed sInstance;

    static synchronized LocationFeed get(Context context) {
        if (sInstance == null) {
            sInstance = new LocationFeed(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** A registered fence, with whether the last location was inside it (null: not known yet). */
    private static final class Fence {
        final Geofence geofence;
        final int initialTrigger;
        final PendingIntent pendingIntent;
        Boolean inside;

        Fence(Geofence geofence, int initialTrigger, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.initialTrigger = initialTrigger;
            this.pendingIntent = pendingIntent;
        }
    }

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();
    private final Map<String, Fence> mFences = new LinkedHashMap<>();
    private final android.location.LocationListener mFenceListener = this::checkFences;
    private boolean mMockMode;
    private Location mMockLocation;

    private LocationFeed(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any provider knows, or the mock location in mock mode. */
    synchronized Location getLastLocation() {
        if (mMockMode) {
            return mMockLocation;
        }
        Location newest = null;
        for (String provider : mLocationManager.getAllProviders()) {
            final Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    synchronized void requestLocationUpdates(final LocationRequest request, final LocationListener listener, Looper looper) {
        removeLocationUpdates(listener);
        final android.location.LocationListener forwarder = new android.location.LocationListener() {
            private int mCount;
            private Location mLast;

            @Override
            public void onLocationChanged(Location location) {
                if (mMockMode && location != mMockLocation) {
                    return;
                }
                synchronized (LocationFeed.this) {
                    if (mListeners.get(listener) != this) {
                        return;
                    }
                    if (SystemClock.elapsedRealtime() > request.getExpirationTime()) {
                        removeLocationUpdates(listener);
                        return;
                    }
                    if (mLast != null && mLast.distanceTo(location) < request.getSmallestDisplacement()) {
                        return;
                    }
                    mLast = location;
                    if (++mCount >= request.getNumUpdates()) {
                        removeLocationUpdates(listener);
                    }
                }
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forwarder);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, forwarder, looper);
    }

    synchronized void removeLocationUpdates(LocationListener listener) {
        final android.location.LocationListener forwarder = mListeners.remove(listener);
        if (forwarder != null) {
            mLocationManager.removeUpdates(forwarder);
        }
    }

    /** The system sends these with the location under LocationManager.KEY_LOCATION_CHANGED. */
    void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, pendingIntent);
    }

    void removeLocationUpdates(PendingIntent pendingIntent) {
        mLocationManager.removeUpdates(pendingIntent);
    }

    /** In mock mode only the locations given to setMockLocation reach the listeners and fences. */
    synchronized void setMockMode(boolean mockMode) {
        mMockMode = mockMode;
        mMockLocation = null;
    }

    void setMockLocation(Location location) {
        final List<android.location.LocationListener> forwarders;
        synchronized (this) {
            if (!mMockMode) {
                return;
            }
            mMockLocation = location;
            forwarders = new ArrayList<>(mListeners.values());
        }
        for (android.location.LocationListener forwarder : forwarders) {
            forwarder.onLocationChanged(location);
        }
        checkFences(location);
    }

    /** A fence with the id of a registered one replaces it. */
    void addGeofences(List<Geofence> geofences, int initialTrigger, PendingIntent pendingIntent) {
        synchronized (this) {
            if (mFences.isEmpty()) {
                mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, mFenceListener, Looper.getMainLooper());
            }
            for (Geofence geofence : geofences) {
                mFences.put(geofence.mRequestId, new Fence(geofence, initialTrigger, pendingIntent));
            }
        }
        final Location location = getLastLocation();
        if (location != null) {
            checkFences(location);
        }
    }

    /** Removes the fences with these ids, or (ids null) those registered with this PendingIntent. */
    synchronized void removeGeofences(List<String> requestIds, PendingIntent pendingIntent) {
        for (Iterator<Fence> i = mFences.values().iterator(); i.hasNext();) {
            final Fence fence = i.next();
            if (requestIds != null ? requestIds.contains(fence.geofence.mRequestId) : fence.pendingIntent.equals(pendingIntent)) {
                i.remove();
            }
        }
        if (mFences.isEmpty()) {
            mLocationManager.removeUpdates(mFenceListener);
        }
    }

    private void checkFences(Location location) {
        if (mMockMode && location != mMockLocation) {
            return;
        }
        // Fences crossed by this location, grouped by PendingIntent and then by transition.
        final Map<PendingIntent, Map<Integer, List<Geofence>>> crossed = new LinkedHashMap<>();
        synchronized (this) {
            for (Fence fence : mFences.values()) {
                final Geofence geofence = fence.geofence;
                final float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.mLatitude, geofence.mLongitude, distance);
                final boolean inside = distance[0] <= geofence.mRadius;
                final int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                final boolean fire;
                if (fence.inside == null) {
                    // The first known location reports the state the request's initial trigger asks for.
                    fire = (fence.initialTrigger & (inside ? INITIAL_TRIGGER_ENTER : INITIAL_TRIGGER_EXIT)) != 0;
                } else {
                    fire = fence.inside != inside;
                }
                fence.inside = inside;
                if (fire && (geofence.mTransitionTypes & transition) != 0) {
                    crossed.computeIfAbsent(fence.pendingIntent, k -> new LinkedHashMap<>())
                        .computeIfAbsent(transition, k -> new ArrayList<>()).add(geofence);
                }
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<Geofence>>> entry : crossed.entrySet()) {
            for (Map.Entry<Integer, List<Geofence>> event : entry.getValue().entrySet()) {
                send(entry.getKey(), event.getKey(), event.getValue(), location);
            }
        }
    }

    private void send(PendingIntent pendingIntent, int transition, List<Geofence> geofences, Location location) {
        final String[] ids = new String[geofences.size()];
        final double[] regions = new double[ids.length * 3];
        for (int i = 0; i < ids.length; i++) {
            final Geofence geofence = geofences.get(i);
            ids[i] = geofence.mRequestId;
            regions[3 * i] = geofence.mLatitude;
            regions[3 * i + 1] = geofence.mLongitude;
            regions[3 * i + 2] = geofence.mRadius;
        }
        final Intent fillIn = new Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
            .putExtra(GeofencingEvent.EXTRA_LOCATION, location)
            .putExtra(GeofencingEvent.EXTRA_IDS, ids)
            .putExtra(GeofencingEvent.EXTRA_REGIONS, regions);
        try {
            pendingIntent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can't be told anything any more: drop its fences.
            removeGeofences(null, pendingIntent);
        }
    }
}

// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Reads back the transition that LocationFeed put into the geofence PendingIntent's intent. */
public final class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION";
    static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    static final String EXTRA_REGIONS = "com.google.android.gms.location.EXTRA_GEOFENCE_REGIONS";

    private final int mTransition;
    private final Location mLocation;
    private final List<Geofence> mGeofences;

    private GeofencingEvent(int transition, Location location, List<Geofence> geofences) {
        mTransition = transition;
        mLocation = location;
        mGeofences = geofences;
    }

    /** An intent without geofencing data gives an event that has an error. */
    public static GeofencingEvent fromIntent(Intent intent) {
        final int transition = intent != null ? intent.getIntExtra(EXTRA_TRANSITION, -1) : -1;
        final String[] ids = transition != -1 ? intent.getStringArrayExtra(EXTRA_IDS) : null;
        final double[] regions = ids != null ? intent.getDoubleArrayExtra(EXTRA_REGIONS) : null;
        if (regions == null || regions.length != ids.length * 3) {
            return new GeofencingEvent(-1, null, null);
        }
        final List<Geofence> geofences = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            geofences.add(new Geofence(ids[i], regions[3 * i], regions[3 * i + 1], (float) regions[3 * i + 2], transition));
        }
        return new GeofencingEvent(transition, intent.getParcelableExtra(EXTRA_LOCATION), geofences);
    }

    public boolean hasError() {
        return mGeofences == null;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public Location getTriggeringLocation() {
        return mLocation;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}

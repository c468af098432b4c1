// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/** The client-based geofencing calls; they share the fences of GeofencingClient. */
public final class GeofencingApi {

    GeofencingApi() {
    }

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        LocationFeed.get(client.getContext()).addGeofences(geofences, LocationFeed.INITIAL_TRIGGER_ENTER, pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        LocationFeed.get(client.getContext()).removeGeofences(requestIds, null);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        LocationFeed.get(client.getContext()).removeGeofences(null, pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}

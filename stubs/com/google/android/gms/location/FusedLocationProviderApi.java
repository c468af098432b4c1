// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationFeed.get(client.getContext()).getLastLocation();
    }

    /** A null looper delivers on the calling thread's looper (the main looper if it has none). */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener, Looper looper) {
        LocationFeed.get(client.getContext()).requestLocationUpdates(request, listener, looper);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            PendingIntent pendingIntent) {
        LocationFeed.get(client.getContext()).requestLocationUpdates(request, pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationFeed.get(client.getContext()).removeLocationUpdates(listener);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        LocationFeed.get(client.getContext()).removeLocationUpdates(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> setMockMode(GoogleApiClient client, boolean mockMode) {
        LocationFeed.get(client.getContext()).setMockMode(mockMode);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
        LocationFeed.get(client.getContext()).setMockLocation(location);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}

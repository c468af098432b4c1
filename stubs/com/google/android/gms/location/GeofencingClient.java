// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

public final class GeofencingClient {

    private final LocationFeed mFeed;

    GeofencingClient(Context context) {
        mFeed = LocationFeed.get(context);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        mFeed.addGeofences(request.mGeofences, request.mInitialTrigger, pendingIntent);
        return done();
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        mFeed.removeGeofences(requestIds, null);
        return done();
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        mFeed.removeGeofences(null, pendingIntent);
        return done();
    }

    private static Task<Void> done() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}

// Stand-in for Google Play services (play-services-location): no Robolectric device has the Play
// services app, so the fused location provider and geofencing are fed from Android's
// LocationManager (which Robolectric's ShadowLocationManager drives). Written from the app's calls.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

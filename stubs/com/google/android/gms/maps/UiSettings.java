// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps;

/**
 * The plain surface has no compass, zoom or my-location buttons and does not pan or zoom on
 * gestures, so these settings have nothing to change. Taps still reach the map's listeners.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}

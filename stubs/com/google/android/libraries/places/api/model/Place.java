// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field {
        LAT_LNG
    }

    public enum Type {
        AIRPORT,
        COLLOQUIAL_AREA,
        INTERSECTION,
        LOCALITY,
        POINT_OF_INTEREST,
        POLITICAL,
        POSTAL_CODE,
        PREMISE,
        ROUTE,
        STREET_ADDRESS,
        SUBPREMISE
    }

    private final LatLng mLatLng;

    public Place(LatLng latLng) {
        mLatLng = latLng;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}

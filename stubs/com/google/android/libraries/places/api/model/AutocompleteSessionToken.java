// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {

    private final String mId;

    private AutocompleteSessionToken(String id) {
        mId = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return mId;
    }
}

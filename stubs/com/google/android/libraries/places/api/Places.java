// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Locale;

public final class Places {

    private static Locale sLocale;

    private Places() {
    }

    public static synchronized boolean isInitialized() {
        return sLocale != null;
    }

    /** The API key is not needed: the Geocoder answers without one. */
    public static synchronized void initialize(Context context, String apiKey, Locale locale) {
        sLocale = locale;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (sLocale == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient(context, sLocale);
    }
}

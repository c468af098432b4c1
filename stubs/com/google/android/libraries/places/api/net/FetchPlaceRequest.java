// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId);
    }

    public static final class Builder {

        private final String mPlaceId;
        private CancellationToken mCancellationToken;

        private Builder(String placeId) {
            mPlaceId = placeId;
        }

        /** Requests are not billed by session here, so the token is not needed. */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public Builder setCancellationToken(CancellationToken token) {
            mCancellationToken = token;
            return this;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(mPlaceId, mCancellationToken);
        }
    }

    final String mPlaceId;
    final CancellationToken mCancellationToken;

    private FetchPlaceRequest(String placeId, CancellationToken cancellationToken) {
        mPlaceId = placeId;
        mCancellationToken = cancellationToken;
    }
}

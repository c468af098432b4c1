// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mQuery = "";
        private String mCountry;
        private CancellationToken mCancellationToken;

        /** Requests are not billed by session here, so the token is not needed. */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public Builder setCancellationToken(CancellationToken token) {
            mCancellationToken = token;
            return this;
        }

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        /** A two-letter country code; results in other countries are left out. */
        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(mQuery, mCountry, mCancellationToken);
        }
    }

    final String mQuery;
    final String mCountry;
    final CancellationToken mCancellationToken;

    private FindAutocompletePredictionsRequest(String query, String country, CancellationToken cancellationToken) {
        mQuery = query;
        mCountry = country;
        mCancellationToken = cancellationToken;
    }
}

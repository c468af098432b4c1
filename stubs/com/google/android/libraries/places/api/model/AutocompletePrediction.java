// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mFullText;
    private final String mQuery;
    private final List<Place.Type> mPlaceTypes;

    public AutocompletePrediction(String placeId, String fullText, String query, List<Place.Type> placeTypes) {
        mPlaceId = placeId;
        mFullText = fullText;
        mQuery = query;
        mPlaceTypes = placeTypes;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    /** The style, when given, marks where the query appears in the text. */
    public SpannableString getFullText(CharacterStyle matchStyle) {
        final SpannableString text = new SpannableString(mFullText);
        final int start = mFullText.toLowerCase().indexOf(mQuery.toLowerCase());
        if (matchStyle != null && start >= 0) {
            text.setSpan(CharacterStyle.wrap(matchStyle), start, start + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public List<Place.Type> getPlaceTypes() {
        return mPlaceTypes;
    }
}

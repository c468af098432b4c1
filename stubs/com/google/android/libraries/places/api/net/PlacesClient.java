// Stand-in for Google Places (only 6.x is served, and it lacks the API the app calls; the real
// service is on Google's servers): predictions and places come from Android's Geocoder, which
// Robolectric's ShadowGeocoder drives. Written from the app's calls.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks the query up with the Geocoder; each address found is a prediction whose place id holds
 * its coordinates, which fetchPlace reads back. Tasks finish on the main thread, after the caller
 * has attached its listeners; a cancelled token cancels them.
 */
public final class PlacesClient {

    private static final int MAX_PREDICTIONS = 5;

    private final Geocoder mGeocoder;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Made directly, with no API key, where the Places SDK hands out its client from
     * Places.createClient after Places.initialize.
     */
    public PlacesClient(Context context, Locale locale) {
        mGeocoder = new Geocoder(context, locale);
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        final TaskCompletionSource<FindAutocompletePredictionsResponse> source = newSource(request.mCancellationToken);
        final Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                final List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    if (address.hasLatitude() && address.hasLongitude()
                            && (request.mCountry == null || address.getCountryCode() == null || request.mCountry.equalsIgnoreCase(address.getCountryCode()))) {
                        predictions.add(new AutocompletePrediction(
                            String.format(Locale.US, "%.7f,%.7f", address.getLatitude(), address.getLongitude()),
                            fullText(address), request.mQuery, types(address)));
                    }
                }
                mMainHandler.post(() -> source.setResult(new FindAutocompletePredictionsResponse(predictions)));
            }

            @Override
            public void onError(String message) {
                // Geocoder errors fail the task with an IOException, where the Places SDK fails
                // its tasks with an ApiException.
                mMainHandler.post(() -> source.setException(new IOException(message)));
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mGeocoder.getFromLocationName(request.mQuery, MAX_PREDICTIONS, listener);
            } else {
                final List<Address> addresses = mGeocoder.getFromLocationName(request.mQuery, MAX_PREDICTIONS);
                listener.onGeocode(addresses != null ? addresses : new ArrayList<Address>());
            }
        } catch (IOException | IllegalArgumentException e) {
            listener.onError(e.getMessage());
        }
        return source.getTask();
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        final TaskCompletionSource<FetchPlaceResponse> source = newSource(request.mCancellationToken);
        final String[] coordinates = request.mPlaceId.split(",");
        try {
            // The place holds only coordinates, whatever fields were asked for, where the Places
            // SDK fills in the requested fields.
            final Place place = new Place(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
            mMainHandler.post(() -> source.setResult(new FetchPlaceResponse(place)));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // An id that is not two comma-separated numbers fails with an
            // IllegalArgumentException, not the ApiException the Places SDK gives.
            mMainHandler.post(() -> source.setException(new IllegalArgumentException("Unknown place id: " + request.mPlaceId)));
        }
        return source.getTask();
    }

    private static <T> TaskCompletionSource<T> newSource(CancellationToken token) {
        return token != null ? new TaskCompletionSource<T>(token) : new TaskCompletionSource<T>();
    }

    private static String fullText(Address address) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(text.length() > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        if (text.length() == 0) {
            for (String part : new String[] {address.getFeatureName(), address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
                if (part != null) {
                    text.append(text.length() > 0 ? ", " : "").append(part);
                }
            }
        }
        return text.toString();
    }

    /** The most precise kind of place the address names. */
    private static List<Place.Type> types(Address address) {
        final List<Place.Type> types = new ArrayList<>();
        if (address.getThoroughfare() != null) {
            types.add(address.getSubThoroughfare() != null ? Place.Type.STREET_ADDRESS : Place.Type.ROUTE);
        } else if (address.getLocality() != null) {
            types.add(Place.Type.LOCALITY);
            types.add(Place.Type.POLITICAL);
        } else if (address.getPostalCode() != null) {
            types.add(Place.Type.POSTAL_CODE);
        } else {
            types.add(Place.Type.POLITICAL);
        }
        return types;
    }
}

/*
 * Fetches specific locations by their ids in one authenticated GET. getParameters packs all ids
 * into a single ids query parameter. handleAuthenticatedRawResponse reads the locations array of a
 * 200 reply into a list. Unlike the paged location requests, it returns a plain HttpResponse with
 * no paging metadata.
 */
package net.obriro.sdk.requests.locations;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsByIdParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GetLocationsByIdRequest extends UserGetRequest<List<Location>> {

    private static final String REQUEST_PATH = "/locations/specific";

    private static final String PARAM_IDS = "ids";

    private static final String JSON_KEY_LOCATIONS = "locations";

    private final GetLocationsByIdParams mParams;

    public GetLocationsByIdRequest(@NonNull final ApiManager apiManager,
                                   @NonNull final GetLocationsByIdParams params) {
        super(apiManager, REQUEST_PATH);
        mParams = params;
    }

    /**
     * The ids go to buildSeparatedValues with "," as the separator, and the result is sent as one
     * encoded ids parameter rather than as a repeated parameter.
     */
    @NonNull
    @Override
    public final HttpParameter[] getParameters() {
        // build parameters
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_IDS,
                        HttpParameter.buildSeparatedValues(mParams.getLocationIds(), ",")),
        };
    }

    @NonNull
    @Override
    protected final HttpResponse<List<Location>> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        List<Location> locations = null;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // A zero-length body is treated like no body, so an empty 200 yields a null list
            // instead of a parse error.
            final String data = dataBytes != null && dataBytes.length > 0 ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            if (jsonData != null) {
                // parse array of locations
                final JSONArray jsonLocations = jsonData.optJSONArray(JSON_KEY_LOCATIONS);
                // No array, or an empty one, leaves the list null, so callers must treat null as
                // "no locations".
                final int count = jsonLocations != null ? jsonLocations.length() : 0;
                if (count > 0) {
                    locations = new ArrayList<>(count);
                    for (int i = 0; i < count; ++i) {
                        // A non-object element makes getJSONObject throw, so one bad entry fails
                        // the whole response.
                        final JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                        locations.add(new Location(jsonLocation));
                    }
                }
            }
        }

        // wrap in our generic response
        return new HttpResponse<>(response, locations);
    }
}

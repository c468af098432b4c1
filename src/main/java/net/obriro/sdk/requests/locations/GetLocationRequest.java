/*
 * Loads one location by id with an authenticated GET and, when the reply includes them, the user
 * details attached to it. The id only shapes the path, so the params object is not kept and no
 * query parameters are added. A 200 reply becomes an entry whose value is the Location and whose
 * key is the UserDetails or null.
 */
package net.obriro.sdk.requests.locations;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.Map;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.GetLocationParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetLocationRequest extends UserGetRequest<Map.Entry<UserDetails, Location>> {

    private static final String REQUEST_PATH = "/locations/%1$s";

    private static final String JSON_KEY_USER = "user";

    public GetLocationRequest(@NonNull final ApiManager apiManager,
                              @NonNull final GetLocationParams params) {
        // The location id fills the %1$s slot; "15" yields "/locations/15".
        super(apiManager, String.format(REQUEST_PATH, params.getLocationId()));
    }

    @NonNull
    @Override
    protected final HttpResponse<Map.Entry<UserDetails, Location>> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        Map.Entry<UserDetails, Location> locationUser = null;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // Only a null body is skipped here. An empty body reaches the JSON parser, and its
            // error propagates out of this method.
            final String data = dataBytes != null ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            if (jsonData != null) {
                // parse location
                final Location location = new Location(jsonData);

                // parse user if found
                UserDetails user = null;
                // A missing or non-object "user" value leaves the key null, and the location is
                // still returned.
                final JSONObject jsonUser = jsonData.optJSONObject(JSON_KEY_USER);
                if (jsonUser != null) {
                    user = new UserDetails(jsonUser);
                }

                // return parsed data
                locationUser = new AbstractMap.SimpleImmutableEntry<>(user, location);
            }
        }

        // wrap in our generic response
        return new HttpResponse<>(response, locationUser);
    }
}

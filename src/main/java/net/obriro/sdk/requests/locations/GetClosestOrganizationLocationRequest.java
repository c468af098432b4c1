/*
 * Asks the server for the one location of an organization that is closest to given coordinates,
 * optionally tied to a punchcard id. The organization id is fixed into the path at construction.
 * Coordinates and the punchcard id travel as query parameters built in getParameters. A 200 reply
 * with a body becomes a Location, while other statuses or an empty body give a null payload.
 */
package net.obriro.sdk.requests.locations;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;
import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetClosestOrganizationLocationParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetClosestOrganizationLocationRequest extends UserGetRequest<Location> {

    private static final String REQUEST_PATH = "/organizations/%1$s/closest-location";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_PUNCHCARD_ID = "punchcard_id";

    private final GetClosestOrganizationLocationParams mParams;

    public GetClosestOrganizationLocationRequest(@NonNull final ApiManager apiManager,
                                                    @NonNull final GetClosestOrganizationLocationParams params) {
        // The id fills the %1$s slot, so id 42 gives "/organizations/42/closest-location". Because
        // the path is fixed here, later changes to the params' organization id do not change the
        // request's path.
        super(apiManager, String.format(REQUEST_PATH, params.getOrganizationId()));
        mParams = params;
    }

    /**
     * Latitude and longitude use six decimals under Locale.US so the separator is always a dot;
     * -0.1278 becomes "-0.127800". NaN means "not set" and is passed as a null value.
     */
    @NonNull
    @Override
    public final HttpParameter[] getParameters() {
        // build parameters
        final HttpParameter httpParameters[] = {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE,
                        Double.isNaN(mParams.getLatitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE,
                        Double.isNaN(mParams.getLongitude()) ? null :
                                String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_PUNCHCARD_ID, mParams.getPunchcardId())
        };

        // return
        return httpParameters;
    }

    @NonNull
    @Override
    protected final HttpResponse<Location> handleAuthenticatedRawResponse(@NonNull final HttpRawResponse response) throws Throwable {
        // parse response
        Location location = null;
        final int httpStatusCode = response.getCode();
        if (httpStatusCode == HttpURLConnection.HTTP_OK) { // 200
            final byte[] dataBytes = response.getData();
            // A zero-length body is treated like no body, so the payload stays null rather than
            // failing in the JSON parser.
            final String data = dataBytes != null && dataBytes.length > 0 ? new String(dataBytes) : null;
            final JSONObject jsonData = data != null ? new JSONObject(data) : null;
            location = jsonData != null ? new Location(jsonData) : null;
        }

        // wrap in our generic response
        return new HttpResponse<>(response, location);
    }
}

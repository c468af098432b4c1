/*
 * Fetches sponsor information for an optional location with an authenticated GET. For a 200 reply
 * it builds a SponsorsInfo from the whole JSON body. Latitude and longitude are the only query
 * parameters, and each is null when unset.
 */
package net.obriro.sdk.requests.account;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.SponsorsInfo;
import net.obriro.sdk.requests.params.GetSponsorsInfoParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetSponsorsInfoRequest extends UserGetRequest<SponsorsInfo> {

    private static final String REQUEST_PATH = "/sponsors";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";

    /**
     * Read whenever parameters are built; a NaN coordinate means no value is supplied for that
     * axis.
     */
    private final GetSponsorsInfoParams mParams;

    public GetSponsorsInfoRequest(ApiManager manager, GetSponsorsInfoParams params) {
        super(manager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public final HttpParameter[] getParameters() {
        // Six decimals under Locale.US keep a dot separator regardless of the default locale, e.g.
        // -3.7 becomes "-3.700000"; NaN maps to a null value.
        return new HttpParameter[] {
            new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())
                ? null
                : String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
            new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())
                    ? null
                    : String.format(Locale.US, "%1$.6f", mParams.getLongitude()))
        };
    }

    @Override
    protected final HttpResponse<SponsorsInfo> handleAuthenticatedRawResponse(
            HttpRawResponse response) throws Throwable {
        // Null for any non-200 status or a null body; the raw response is wrapped and returned
        // either way.
        SponsorsInfo responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            final String json = (data != null) ? new String(data) : null;
            // A non-JSON body makes the JSONObject constructor throw JSONException, which
            // propagates rather than producing null data.
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                responseData = new SponsorsInfo(jsonObj);
            }
        }

        return new HttpResponse<SponsorsInfo>(response, responseData);
    }

}

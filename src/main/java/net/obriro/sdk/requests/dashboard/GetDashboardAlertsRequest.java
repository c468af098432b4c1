/*
 * Builds an authenticated GET to the dashboard-alerts path with optional location filters, and
 * turns a 200 JSON body into a DashboardAlertsResult. The constructor stores the params object,
 * and getParameters reads it each time parameters are built. handleAuthenticatedRawResponse parses
 * the reply, and any status other than 200 yields a response whose result is null.
 */
package net.obriro.sdk.requests.dashboard;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.DashboardAlertsResult;
import net.obriro.sdk.requests.params.GetDashboardAlertsParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Get dashboard alerts
 */

public final class GetDashboardAlertsRequest extends UserGetRequest<DashboardAlertsResult> {
    private static final String REQUEST_PATH = "/dashboard-alerts";

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";

    private final GetDashboardAlertsParams mParams;

    public GetDashboardAlertsRequest(ApiManager fbManager, GetDashboardAlertsParams params) {
        super(fbManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public HttpParameter[] getParameters() {
        // A params value of NaN marks an unset coordinate or radius, and null is passed for it.
        // Set values are formatted with Locale.US so the decimal separator is always a dot:
        // latitude 48.1234567 becomes "48.123457" and radius 1.5 becomes "1.50".
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())?null:String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())?null:String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_RADIUS, Float.isNaN(mParams.getRadius())?null:String.format(Locale.US, "%1$.2f", mParams.getRadius())),
        };
    }

    @Override
    protected HttpResponse<DashboardAlertsResult> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        DashboardAlertsResult result = null;
        if (response.getCode() == 200) {
            byte[] data = response.getData();
            String json = data != null ? new String(data) : null;
            // A body that is present but empty or malformed makes the JSONObject constructor throw
            // JSONException, which propagates out of this method instead of giving a null result.
            JSONObject jsonObject =  (json != null ? new JSONObject(json) : null);
            result = (jsonObject != null ? new DashboardAlertsResult(jsonObject) : null);
        }
        return new HttpResponse<>(response, result);
    }
}

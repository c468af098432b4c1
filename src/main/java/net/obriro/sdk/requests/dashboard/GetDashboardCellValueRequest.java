/*
 * Requests the value of one dashboard cell by authenticated GET, optionally narrowed by a cell
 * position and a location circle, and parses a 200 JSON reply into a DashboardCellValue. Query
 * parameters are read from the params object passed to the constructor. Any status other than 200
 * gives a null result.
 */
package net.obriro.sdk.requests.dashboard;

import java.util.Locale;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.calrebex.android.http.parameter.HttpParameter;
import net.calrebex.android.http.parameter.HttpUTF8EncodedParameter;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.DashboardCellValue;
import net.obriro.sdk.requests.params.GetDashboardCellValueParams;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

/**
 * Gets the value for a dashboard cell.
 */

public final class GetDashboardCellValueRequest extends UserGetRequest<DashboardCellValue> {
    private static final String REQUEST_PATH = "/dashboard-cells";

    private static final String PARAM_POSITION = "position";
    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_RADIUS = "radius";

    private final GetDashboardCellValueParams mParams;

    public GetDashboardCellValueRequest(ApiManager fbManager, GetDashboardCellValueParams params) {
        super(fbManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public HttpParameter[] getParameters() {
        return new HttpParameter[] {
                new HttpUTF8EncodedParameter(PARAM_POSITION, mParams.getPosition() == Integer.MIN_VALUE?null:String.valueOf(mParams.getPosition())),
                new HttpUTF8EncodedParameter(PARAM_LATITUDE, Double.isNaN(mParams.getLatitude())?null:String.format(Locale.US, "%1$.6f", mParams.getLatitude())),
                new HttpUTF8EncodedParameter(PARAM_LONGITUDE, Double.isNaN(mParams.getLongitude())?null:String.format(Locale.US, "%1$.6f", mParams.getLongitude())),
                new HttpUTF8EncodedParameter(PARAM_RADIUS, Float.isNaN(mParams.getRadius())?null:String.format(Locale.US, "%1$.2f", mParams.getRadius())),
        };
    }

    @Override
    protected HttpResponse<DashboardCellValue> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        DashboardCellValue cellValue = null;
        if (response.getCode() == 200) {
            byte[] data = response.getData();
            String json = data != null ? new String(data) : null;
            JSONObject jsonObject =  (json != null ? new JSONObject(json) : null);
            // Parsing matches SetDashboardCellOptionRequest, so both requests hand back the same
            // result type from a 200 reply.
            cellValue = (jsonObject != null ? new DashboardCellValue(jsonObject) : null);
        }
        return new HttpResponse<>(response, cellValue);
    }
}

/*
 * Sends a dashboard cell setting as an authenticated PUT whose body is the params object
 * serialized to JSON, and parses a 200 reply into the resulting DashboardCellValue. It uses the
 * same path as GetDashboardCellValueRequest and differs in its base request class.
 */
package net.obriro.sdk.requests.dashboard;

import java.io.UnsupportedEncodingException;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.DashboardCellValue;
import net.obriro.sdk.requests.params.SetDashboardCellOptionParams;
import net.obriro.sdk.requests.user.UserPutRequest;

import org.json.JSONObject;

/**
 * Sets a dashboard cell/value.
 */

public final class SetDashboardCellOptionRequest extends UserPutRequest<DashboardCellValue> {
    private static final String REQUEST_PATH = "/dashboard-cells";

    private final SetDashboardCellOptionParams mParams;

    public SetDashboardCellOptionRequest(ApiManager fbManager, SetDashboardCellOptionParams params) {
        super(fbManager, REQUEST_PATH);
        mParams = params;
    }

    @Override
    public byte[] getData() {
        // toJSONObject is called on every getData call rather than cached at construction.
        JSONObject json = mParams.toJSONObject();
        try {
            return json.toString().getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this wrap only turns the
            // checked exception into one that getData can throw without declaring.
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected HttpResponse<DashboardCellValue> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        DashboardCellValue cellValue = null;
        if (response.getCode() == 200) {
            byte[] data = response.getData();
            String json = data != null ? new String(data) : null;
            JSONObject jsonObject =  (json != null ? new JSONObject(json) : null);
            cellValue = (jsonObject != null ? new DashboardCellValue(jsonObject) : null);
        }
        return new HttpResponse<>(response, cellValue);
    }
}

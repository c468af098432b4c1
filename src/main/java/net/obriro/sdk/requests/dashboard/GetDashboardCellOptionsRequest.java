/*
 * Fetches the available dashboard cell options with an authenticated GET. It converts the "items"
 * array of a 200 reply into a DashboardCellOption array, one entry per JSON object, in the same
 * order.
 */
package net.obriro.sdk.requests.dashboard;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.DashboardCellOption;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets available options for the dashboard cells.
 */

public final class GetDashboardCellOptionsRequest extends UserGetRequest<DashboardCellOption[]> {
    private static final String REQUEST_PATH = "/dashboard-cell-options";

    private static final String JSON_KEY_ITEMS = "items";

    public GetDashboardCellOptionsRequest(ApiManager fbManager) {
        super(fbManager, REQUEST_PATH);
    }

    @Override
    protected HttpResponse<DashboardCellOption[]> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        DashboardCellOption[] values = null;
        if (response.getCode() == 200) {
            byte[] data = response.getData();
            String json = data != null ? new String(data) : null;
            JSONObject jsonObject =  (json != null ? new JSONObject(json) : null);
            if (jsonObject != null) {
                JSONArray itemsArray = jsonObject.optJSONArray(JSON_KEY_ITEMS);
                // A missing "items" key or an empty array leaves values null rather than a
                // zero-length array, so callers must check for null even on success.
                int nValues = itemsArray != null ? itemsArray.length() : 0;
                if (nValues > 0) {
                    values = new DashboardCellOption[nValues];
                    for (int iValue = 0; iValue < nValues; iValue++) {
                        // getJSONObject throws if an element is not a JSON object, which aborts
                        // the whole conversion rather than skipping that entry.
                        values[iValue] = new DashboardCellOption(itemsArray.getJSONObject(iValue));
                    }
                }
            }
        }
        return new HttpResponse<>(response, values);
    }
}

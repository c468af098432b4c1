/*
 * Issues a parameterless authenticated GET to the left-menu path. On a 200 reply it builds a
 * MenuStats from the whole JSON object; any other code leaves the data null inside the returned
 * HttpResponse.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.MenuStats;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetMenuStatsRequest extends UserGetRequest<MenuStats> {

    private static final String REQUEST_PATH = "/left-menu";

    public GetMenuStatsRequest(ApiManager manager) {
        super(manager, REQUEST_PATH);
    }

    @Override
    protected HttpResponse<MenuStats> handleAuthenticatedRawResponse(HttpRawResponse response) throws Throwable {
        MenuStats responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            // Only a null body counts as no data here; a zero-length body reaches the JSONObject
            // constructor, which throws JSONException on empty input.
            final String json = (data != null) ? new String(data) : null;
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                responseData = new MenuStats(jsonObj);
            }
        }

        return new HttpResponse<MenuStats>(response, responseData);
    }

}

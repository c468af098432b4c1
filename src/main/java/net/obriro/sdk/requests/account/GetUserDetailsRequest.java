/*
 * Fetches user details with a parameterless authenticated GET. It builds a UserDetails from the
 * JSON object of a 200 reply and leaves the data null for any other status or an empty body.
 */
package net.obriro.sdk.requests.account;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class GetUserDetailsRequest extends UserGetRequest<UserDetails> {

    private static final String REQUEST_PATH = "/users/details";

    public GetUserDetailsRequest(ApiManager manager) {
        super(manager, REQUEST_PATH);
    }

    @Override
    protected final HttpResponse<UserDetails> handleAuthenticatedRawResponse(HttpRawResponse response)
            throws Throwable {
        UserDetails responseData = null;

        if (response.getCode() == 200) {
            final byte[] data = response.getData();
            // The length check treats a zero-length body like a missing one, so the JSONObject
            // constructor never sees an empty string, which it would reject with JSONException.
            final String json = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject jsonObj = (json != null) ? new JSONObject(json) : null;
            if (jsonObj != null) {
                responseData = new UserDetails(jsonObj);
            }
        }

        return new HttpResponse<UserDetails>(response, responseData);
    }

}

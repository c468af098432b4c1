/*
 * Sends the user-detail changes as a UTF-8 JSON body in a PUT and, on a 200 reply, parses the
 * returned JSON into a UserDetails object as the typed result.
 */
package net.obriro.sdk.requests.account;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.UpdateUserDetailsParams;
import net.obriro.sdk.requests.user.UserPutRequest;

import org.json.JSONObject;

public final class UpdateUserDetailsRequest extends UserPutRequest<UserDetails> {
    
    private static final String REQUEST_PATH = "/users/details";
    
    private final UpdateUserDetailsParams mParams;
    
    public UpdateUserDetailsRequest(final ApiManager pManager, final UpdateUserDetailsParams pParams) {
        super(pManager, REQUEST_PATH);
        mParams = pParams;
    }

    @Override
    public final byte[] getData() {
        // The JSON is built fresh from the params on each call, so changes made to them before
        // sending are included.
        final JSONObject jsonObject = mParams.toJSONObject();
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected final HttpResponse<UserDetails> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        UserDetails result = null;
        // Any other status, or a missing or empty body, leaves the result null; malformed JSON
        // throws from the JSONObject constructor and leaves through the declared Throwable.
        if(pResponse.getCode() == HttpURLConnection.HTTP_OK) {
            
            final byte[] data = pResponse.getData();
            // Bytes are decoded with the platform default charset before parsing.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            result = json != null ? new UserDetails(json) : null;
        }
        return new HttpResponse<UserDetails>(pResponse, result);
    }
}

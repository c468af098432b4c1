/*
 * Fetches a Cognito sync token for the signed-in user with a GET and, on a 200 reply with a
 * non-empty JSON body, parses it into a CognitoSession. Every other outcome yields a null payload
 * inside the wrapped response, so callers should check both the code and the value.
 */
package net.obriro.sdk.requests.account;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.CognitoSession;
import net.obriro.sdk.requests.user.UserGetRequest;

import org.json.JSONObject;

public final class RefreshCognitoSessionRequest extends UserGetRequest<CognitoSession> {
    
    private static final String REQUEST_PATH = "/users/cognito_sync_token";
    
    public RefreshCognitoSessionRequest(final ApiManager pManager) {
        super(pManager, REQUEST_PATH);
    }

    @Override
    protected HttpResponse<CognitoSession> handleAuthenticatedRawResponse(final HttpRawResponse pResponse) throws Throwable {
        CognitoSession cognitoSession = null;
        if(pResponse.getCode() == HttpURLConnection.HTTP_OK) {
            final byte[] data = pResponse.getData();
            // The bytes are decoded with the platform default charset; a malformed body makes the
            // JSONObject constructor throw out of this method rather than returning null.
            final String dataString = (data != null && data.length > 0) ? new String(data) : null;
            final JSONObject json = dataString != null ? new JSONObject(dataString) : null;
            
            if(json != null) {
                cognitoSession = new CognitoSession(json);
            }
        }
        return new HttpResponse<CognitoSession>(pResponse, cognitoSession);
    }
}

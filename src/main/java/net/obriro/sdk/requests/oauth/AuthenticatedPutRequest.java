/*
 * Base for PUT requests that need a session. execute first has the ApiManager authenticate when
 * its session is missing or invalid. getHeaders puts the session's access token into an
 * Authorization header. handleRawResponse, on a 401, authenticates again and re-sends once, then
 * routes every other response to the subclass's handleAuthenticatedRawResponse.
 */
package net.obriro.sdk.requests.oauth;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.requests.PutRequest;

public abstract class AuthenticatedPutRequest<T> extends PutRequest<T> {

    private static final int MAX_AUTHENTICATION_RETRIES = 1;
    /**
     * Belongs to the request object and is never reset, so an instance gets one 401 retry in
     * total.
     */
    private int mAuthenticationRetriesCount = 0;

    /**
     * Protected constructor.
     * 
     * @param manager The ApiManager executing this request.
     * @param path The API path of this request.
     */
    protected AuthenticatedPutRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    @Override
    public HttpResponse<T> execute() throws Throwable {
        ApiManager manager = getManager();
        ApiSession apiSession = manager.getApiSession();
        // A missing or invalid session is replaced before sending, so the token header is normally
        // present on the first attempt.
        if (apiSession == null || !apiSession.isValid()) {
            manager.authenticate();
        }
        return super.execute();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // Replaces a null map from the parent so the token can always be put.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        ApiSession apiSession = getManager().getApiSession();
        String apiToken = apiSession != null ? apiSession.getAccessToken() : null;
        if (apiToken != null) {
            // The token becomes the full header value without any scheme prefix. With no session
            // or no token, no Authorization header is set.
            headers.put("Authorization", apiToken);
        }
        return headers;
    }

    @Override
    protected final HttpResponse<T> handleRawResponse(HttpRawResponse rawResponse) throws Throwable {
        if (rawResponse.getCode() == 401 && mAuthenticationRetriesCount < MAX_AUTHENTICATION_RETRIES) {
            mAuthenticationRetriesCount += 1;
            getManager().authenticate();
            // The resend uses the parent's execute, bypassing this class's session check. With the
            // counter raised to 1, any further 401 falls through to the subclass.
            return super.execute();
        }
        return handleAuthenticatedRawResponse(rawResponse);
    }

    /**
     * Gets each non-401 response, and a 401 once the single retry has been used.
     */
    protected abstract HttpResponse<T> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable;
}

package net.obriro.sdk.requests.user;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedPutRequest;

/**
 * Superclass for all user-based PUT requests
 */
public abstract class UserPutRequest<T> extends AuthenticatedPutRequest<T> implements UserRequest {

    /**
     * A constructor for the UserPutRequest class
     *
     * @param manager The manager to use executing the request
     * @param path The URL for the request
     */
    protected UserPutRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Get the headers to include with this request.  Will not return null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The superclass may return null. A fresh map keeps this method's result non-null.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String loginToken = null;
        final UserSession  loggedIn = getManager().getUserSession();
        // Without a session or token, the Login-Token header is omitted rather than sent blank.
        if (loggedIn != null) {
            loginToken = loggedIn.getLoginToken();
        }
        if (loginToken != null) {
            // Added after the superclass headers, so this token overrides any existing Login-Token
            // entry.
            headers.put(HEADER_LOGIN_TOKEN, loginToken);
        }
        return headers;
    }
}

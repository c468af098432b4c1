package net.obriro.sdk.requests.user;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedDeleteRequest;

/**
 * Superclass for all user-based DELETE requests
 */
public abstract class UserDeleteRequest<T> extends AuthenticatedDeleteRequest<T> implements UserRequest {

    /**
     * A constructor for the UserDeleteRequest class
     *
     * @param manager The manager to use executing the request
     * @param path The URL for the request
     */
    protected UserDeleteRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Get the headers to include with this request.  Will not return null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // The superclass may return null. A new map is used so the token can still be added.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String loginToken = null;
        final UserSession  loggedIn = getManager().getUserSession();
        // With no session or no token, no Login-Token header is added. The request then carries
        // only the superclass headers.
        if (loggedIn != null) {
            loginToken = loggedIn.getLoginToken();
        }
        if (loginToken != null) {
            // Put last, so this value replaces any Login-Token entry from the superclass headers.
            headers.put(HEADER_LOGIN_TOKEN, loginToken);
        }
        return headers;
    }
}

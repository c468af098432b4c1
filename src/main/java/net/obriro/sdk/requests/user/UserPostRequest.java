package net.obriro.sdk.requests.user;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedPostRequest;

/**
 * Superclass for all user-based POST requests
 */
public abstract class UserPostRequest<T> extends AuthenticatedPostRequest<T> implements UserRequest {

    /**
     * A constructor for the UserPostRequest class
     *
     * @param manager The manager to use executing the request
     * @param path The URL for the request
     */
    protected UserPostRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Get the headers to include with this request.  Will not return null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // A new map stands in for a null from the superclass so the token can be added.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String loginToken = null;
        final UserSession  loggedIn = getManager().getUserSession();
        // No session or no token leaves the header out and keeps only the superclass headers.
        if (loggedIn != null) {
            loginToken = loggedIn.getLoginToken();
        }
        if (loginToken != null) {
            // Written last, so it replaces any Login-Token the superclass headers carried.
            headers.put(HEADER_LOGIN_TOKEN, loginToken);
        }
        return headers;
    }
}

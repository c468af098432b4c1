package net.obriro.sdk.requests.user;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedGetRequest;

/**
 * Superclass for all user-based GET requests
 */
public abstract class UserGetRequest<T> extends AuthenticatedGetRequest<T> implements UserRequest{

    /**
     * A constructor for the UserGetRequest class
     *
     * @param manager The manager to use executing the request
     * @param path The URL for the request
     */
    protected UserGetRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Get the headers to include with this request.  Will not return null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // A null result from the superclass is replaced so this method never returns null.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String loginToken = null;
        final UserSession  loggedIn = getManager().getUserSession();
        // When nobody is logged in, the header is left out rather than sent empty.
        if (loggedIn != null) {
            loginToken = loggedIn.getLoginToken();
        }
        if (loginToken != null) {
            // Added after the superclass headers, so this token overrides any earlier Login-Token
            // value.
            headers.put(HEADER_LOGIN_TOKEN, loginToken);
        }
        return headers;
    }
}

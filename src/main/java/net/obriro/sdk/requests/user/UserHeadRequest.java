package net.obriro.sdk.requests.user;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.oauth.AuthenticatedHeadRequest;

/**
 * Superclass for all user-based HEAD requests
 */
public abstract class UserHeadRequest<T> extends AuthenticatedHeadRequest<T> implements UserRequest{

    /**
     * A constructor for the UserHeadRequest class
     *
     * @param manager The manager to use executing the request
     * @param path The URL for the request
     */
    protected UserHeadRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Get the headers to include with this request.  Will not return null.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        // A null from the superclass becomes a new map, keeping the never-null return.
        if (headers == null) {
            headers = new HashMap<>();
        }
        String loginToken = null;
        final UserSession  loggedIn = getManager().getUserSession();
        // A missing session or a null token means no Login-Token header is sent at all.
        if (loggedIn != null) {
            loginToken = loggedIn.getLoginToken();
        }
        if (loginToken != null) {
            // Put after the superclass headers, so this value wins over any Login-Token already
            // present.
            headers.put(HEADER_LOGIN_TOKEN, loginToken);
        }
        return headers;
    }
}

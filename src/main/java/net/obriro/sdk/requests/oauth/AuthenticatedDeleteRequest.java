package net.obriro.sdk.requests.oauth;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.requests.DeleteRequest;

/**
 * Abstract DELETE request that ensures that the API manager is in an authenticated state before executing and performs a user-agent authentication with the server if receives an unauthenticated response. The generic type is the type of object that a successful response will contain.
 * 
 * 
 * @param <T>
 *            the type of object that a successful response of this request will contain
 */
public abstract class AuthenticatedDeleteRequest<T> extends DeleteRequest<T> {

    /**
     * A 401 triggers at most one re-authentication and re-execution per request instance.
     */
    private static final int MAX_AUTHENTICATION_RETRIES = 1;
    /**
     * The count belongs to the instance and is never reset, so an instance that has already
     * retried gets no further retry.
     */
    private int mAuthenticationRetriesCount = 0;

    /**
     * Protected constructor.
     * 
     * @param manager The ApiManager executing this request.
     * @param path The API path of this request.
     */
    protected AuthenticatedDeleteRequest(ApiManager manager, String path) {
        super(manager, path);
    }

    /**
     * Executes the request against the path provided to the constructor. If the {@link net.obriro.sdk.model.ApiSession} instance is null or invalid, an authentication request will be executed first.
     * 
     * @return the server response to this request
     * 
     * @throws Throwable
     */
    @Override
    public HttpResponse<T> execute() throws Throwable {
        ApiManager manager = getManager();
        ApiSession apiSession = manager.getApiSession();
        // Authenticating up front when the session is missing or invalid lets the first attempt
        // carry a token, so a 401 stays the exception.
        if (apiSession == null || !apiSession.isValid()) {
            manager.authenticate();
        }
        return super.execute();
    }

    /**
     * Returns the HTTP Headers.  Subclasses can override to customize the headers set for this request.
     * @return a Map containing the HTTP headers that will be set in the request. Can be {@code empty} but not {@code null}.
     */
    @Override
    public Map<String, String> getHeaders() {
        // The parent's headers are kept and extended; a null map from the parent is replaced by a
        // new one.
        Map<String, String> headers = super.getHeaders();
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        ApiSession apiSession = getManager().getApiSession();
        String apiToken = apiSession != null ? apiSession.getAccessToken() : null;
        // Without a session or token the request goes out with no Authorization header. The token
        // is sent as is, with no scheme prefix added here.
        if (apiToken != null) {
            headers.put("Authorization", apiToken);
        }
        return headers;
    }

    /**
     * Immediately handles the raw response to this request. Inspects the response's status code and if it indicates that
     * the current {@link net.obriro.sdk.model.ApiSession} is invalid and the request can be retried, a new authentication
     * request is performed by the {@link net.obriro.sdk.ApiManager} associated with the receiver, then the request
     * is executed again and the result is returned. If the retries have been exhausted or the initial
     * response status code was not {@code 401}, the response is handled by delegating to the
     * {@link #handleAuthenticatedRawResponse(net.calrebex.android.http.HttpRawResponse)} method. Thus, all subclasses
     * should implement that method instead of this one.
     * 
     * @param rawResponse the {@link net.calrebex.android.http.HttpRawResponse} to handle
     * @return An error if the response could not be handled or a typed response instance if it was handled successfully.
     * @throws Throwable
     */
    @Override
    protected final HttpResponse<T> handleRawResponse(HttpRawResponse rawResponse) throws Throwable {
        if (rawResponse.getCode() == 401 && mAuthenticationRetriesCount < MAX_AUTHENTICATION_RETRIES) {
            // The count is raised before re-authenticating, so a later 401 handled here goes to
            // handleAuthenticatedRawResponse instead of starting another retry.
            mAuthenticationRetriesCount += 1;
            getManager().authenticate();
            // This runs the parent's execute and skips this class's session check, because
            // authenticate() has just run. getHeaders reads the session on each call, so it can
            // supply the refreshed token.
            return super.execute();
        }
        return handleAuthenticatedRawResponse(rawResponse);
    }

    /**
     * Handles a response that needs no further authentication retry, i.e. any response other than a {@code 401}
     * or a {@code 401} received after {@link #MAX_AUTHENTICATION_RETRIES} retries. Subclasses must implement this method
     * instead of {@link #handleRawResponse(net.calrebex.android.http.HttpRawResponse)}.
     * 
     * @param rawResponse the {@link net.calrebex.android.http.HttpRawResponse} to handle
     * @return An error if the response could not be handled or a typed response instance if it was handled successfully.
     * @throws Throwable
     */
    protected abstract HttpResponse<T> handleAuthenticatedRawResponse(HttpRawResponse rawResponse) throws Throwable;
}

/*
 * Base class for GET calls against the API. It builds the URL from the manager's base path plus a
 * relative path and attaches per-call headers. While replies come back as 5xx and the retry window
 * is still open, it calls the HTTP layer again. The listener always sees the outcome, including a
 * failure, before execute returns or rethrows.
 */
package net.obriro.sdk.requests;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpGetRequest;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.security.NonceGenerator;

public abstract class GetRequest<T> extends HttpGetRequest<T> implements Request {

    private final ApiManager mManager;
    private final RequestExecutionListener mListener;

    protected GetRequest(ApiManager manager, String path) {
        // Passing the manager as the listener makes ApiManager the receiver of execution callbacks
        // unless a caller supplies another listener.
        this(manager, path, manager);
    }

    protected GetRequest(ApiManager manager, String path, RequestExecutionListener listener) {
        super(manager.getBasePath() + path);
        mManager = manager;
        mListener = listener;
    }

    protected final ApiManager getManager() {
        return mManager;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The parent may return no map, so a new one is created before the SDK headers are added.
        Map<String, String> result = super.getHeaders();
        if (result == null) {
            result = new HashMap<>();
        }
        result.put("Nonce", NonceGenerator.getInstance().generate());
        result.put("User-Agent", mManager.getUserAgent());
        if (mManager.isUsingCompression()) {
            result.put("Accept-Encoding", "gzip");
        }
        return result;
    }

    @Override
    public HttpResponse<T> execute() throws Throwable {
        HttpResponse<T> result = null;
        Throwable throwable = null;
        long startTimestamp = System.currentTimeMillis();
        try {
            // Server errors (5xx) are retried until the retry timeout elapses
            do {
                // Attempts run back to back. For example, 500 at 0 s, 502 at 4 s and 200 at 6 s
                // returns the 200; a 5xx still arriving at 11 s is returned unchanged.
                result = super.execute();
            } while (result != null && result.getCode() / 100 == 5 && System.currentTimeMillis() - startTimestamp < SERVER_ERROR_RETRY_TIMEOUT);
        } catch (Throwable t) {
            throwable = t;
        }
        if (mListener != null) {
            // The callback runs before the rethrow, so it also fires for failed calls, with
            // whatever response was last obtained.
            mListener.onGetRequestExecuted(this, result, throwable);
        }
        if (throwable != null) {
            throw throwable;
        }
        return result;
    }

    @Override
    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT;
    }

}

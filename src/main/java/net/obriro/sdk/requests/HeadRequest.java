/*
 * Base class for HEAD calls. It joins the manager's base path with the given path and sends nonce,
 * user-agent and optional gzip headers. Calls that answer 5xx are retried until the 10 s window
 * closes. The listener is told about every execution, successful or not, and any caught throwable
 * is then rethrown to the caller.
 */
package net.obriro.sdk.requests;

import java.util.HashMap;
import java.util.Map;

import net.calrebex.android.http.HttpHeadRequest;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.security.NonceGenerator;

public abstract class HeadRequest <T> extends HttpHeadRequest<T> implements Request {

    private final ApiManager mManager;
    private final RequestExecutionListener mListener;

    protected HeadRequest(ApiManager manager, String path) {
        // Without an explicit listener, callbacks go to the manager, which therefore has to
        // implement RequestExecutionListener.
        this(manager, path, manager);
    }

    protected HeadRequest(ApiManager manager, String path, RequestExecutionListener listener) {
        super(manager.getBasePath() + path);
        mManager = manager;
        mListener = listener;
    }

    protected final ApiManager getManager() {
        return mManager;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> result = super.getHeaders();
        if (result == null) {
            result = new HashMap<>();
        }
        // The nonce is regenerated on each header build rather than stored per request.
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
                // Only codes 500 to 599 repeat, since code / 100 equals 5 just for them. A 404 or
                // a 200 ends the loop after one attempt.
                result = super.execute();
            } while (result != null && result.getCode() / 100 == 5 && System.currentTimeMillis() - startTimestamp < SERVER_ERROR_RETRY_TIMEOUT);
        } catch (Throwable t) {
            // The loop stops on the first throwable. The catch keeps it so the listener is
            // notified before it propagates.
            throwable = t;
        }
        if (mListener != null) {
            // The response passed here may be null when the very first attempt threw.
            mListener.onHeadRequestExecuted(this, result, throwable);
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

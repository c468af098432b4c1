/*
 * Base for one HTTP call. Subclasses supply parameters, auth, headers, body and trust managers
 * through overridable getters, and turn the raw reply into a typed response in handleRawResponse.
 * execute gets an executor for each attempt and converts its result. It repeats while an attempt
 * threw, yielded null or was unsuccessful and retries remain, waiting longer before each retry.
 */
package net.calrebex.android.http;

import java.util.Map;

import javax.net.ssl.TrustManager;

import net.calrebex.android.http.auth.HttpAuth;
import net.calrebex.android.http.executor.HttpRequestExecutor;
import net.calrebex.android.http.executor.HttpRequestExecutorFactory;
import net.calrebex.android.http.parameter.HttpParameter;

public abstract class HttpRequest<T> {

    private final String mMethod;
    
    private final String mPath;

    private long mBytesSent;
    private long mBytesReceived;

    private int mRetries;

    public HttpRequest(final String method, final String path) {
        mMethod = method;
        mPath = path;
        mBytesSent = 0;
        mBytesReceived = 0;
        mRetries = 0;
    }

    public final String getMethod() {
        return mMethod;
    }

    public final String getPath() {
        return mPath;
    }

    public int getConnectionTimeout() {
        return 0;
    }
    
    public int getReadTimeout() {
        return 0;
    }

    public HttpParameter[] getParameters() {
        return null;
    }

    public HttpAuth getAuth() {
        return null;
    }

    public Map<String, String> getHeaders() {
        return null;
    }

    public byte[] getData() {
        return null;
    }

    /**
     * Any 2xx code counts: 204 / 100 is 2, while 304 / 100 is 3.
     */
    protected boolean isSuccessful(final HttpResponse<T> response) {
        return response.getCode() / 100 == 2;
    }

    public TrustManager[] getTrustManagers() {
        return null;
    }

    /**
     * Called once per attempt inside execute, so every retry asks the default factory for a new
     * executor.
     */
    protected HttpRequestExecutor getExecutor() {
        return HttpRequestExecutorFactory.getDefault().newExecutor(this);
    }

    protected abstract HttpResponse<T> handleRawResponse(final HttpRawResponse response) throws Throwable;

    /**
     * Returns the last converted response even when it is unsuccessful or null. It throws only
     * when the final attempt threw, because a later successful conversion resets exception to
     * null.
     */
    public HttpResponse<T> execute() throws Throwable {
        HttpResponse<T> response = null;
        Throwable exception = null;
        while (true) {
            try {
                final HttpRawResponse rawResponse = getExecutor().execute();
                final HttpResponse<T> httpResponse = handleRawResponse(rawResponse);
                response = httpResponse;
                exception = null;
                if (httpResponse != null && isSuccessful(httpResponse)) {
                    break;
                }
            } catch (final Throwable ex) {
                response = null;
                exception = ex;
            }
            // With the default getRetriesCount of 0 there is exactly one attempt; with 2, up to
            // three attempts run.
            if (mRetries >= getRetriesCount()) {
                break;
            }
            // Exponential back-off before the next attempt
            Thread.sleep(getRetryTimeout());
            mRetries += 1;
        }
        if (exception != null) {
            throw exception;
        }
        return response;
    }

    public int getRetriesCount() {
        return 0;
    }

    public int getRetryTimeout() {
        // Gives 1000 ms before the first retry, then 2000, then 4000, because mRetries is
        // incremented only after the sleep.
        return (int)Math.pow(2.0, (double)mRetries) * 1000;
    }

    public final int getRetries() {
        return mRetries;
    }
    
    /**
     * Nothing in this class updates the byte counters; they stay 0 unless a caller sets them.
     */
    public long getBytesSent() {
        return mBytesSent;
    }

    public void setBytesSent(final long value) {
        mBytesSent = value;
    }

    public long getBytesReceived() {
        return mBytesReceived;
    }

    public void setBytesReceived(final long value) {
        mBytesReceived = value;
    }
    
}

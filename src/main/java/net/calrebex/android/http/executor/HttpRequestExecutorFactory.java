package net.calrebex.android.http.executor;

import net.calrebex.android.http.HttpRequest;

/**
 * Makes the executor that sends one attempt of a request.
 */
public class HttpRequestExecutorFactory {

    private static final HttpRequestExecutorFactory DEFAULT = new HttpRequestExecutorFactory();

    public static HttpRequestExecutorFactory getDefault() {
        return DEFAULT;
    }

    public HttpRequestExecutor newExecutor(final HttpRequest<?> request) {
        return new HttpRequestExecutor(request);
    }
}

/*
 * Base for GET requests, whose getData is final and always null, so subclasses cannot supply a
 * body.
 */
package net.calrebex.android.http;

public abstract class HttpGetRequest<T> extends HttpRequest<T> {

    public HttpGetRequest(final String path) {
        super("GET", path);
    }

    @Override
    public final byte[] getData() {
        return null;
    }
}

/*
 * Base for OPTIONS requests, whose getData is final and always null, so subclasses cannot supply a
 * body.
 */
package net.calrebex.android.http;

public abstract class HttpOptionsRequest<T> extends HttpRequest<T> {

    public HttpOptionsRequest(final String path) {
        super("OPTIONS", path);
    }

    @Override
    public final byte[] getData() {
        return null;
    }
}

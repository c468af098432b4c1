/*
 * Base for DELETE requests, whose getData is final and always null, so subclasses cannot supply a
 * body.
 */
package net.calrebex.android.http;

public abstract class HttpDeleteRequest<T> extends HttpRequest<T> {

    public HttpDeleteRequest(final String path) {
        super("DELETE", path);
    }

    @Override
    public final byte[] getData() {
        return null;
    }
}

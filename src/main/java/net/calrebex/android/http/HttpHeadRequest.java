/*
 * Base for HEAD requests, whose getData is final and always null, so subclasses cannot supply a
 * body.
 */
package net.calrebex.android.http;

public abstract class HttpHeadRequest<T> extends HttpRequest<T> {

    public HttpHeadRequest(final String path) {
        super("HEAD", path);
    }

    @Override
    public final byte[] getData() {
        return null;
    }
}

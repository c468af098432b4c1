/*
 * Base for PUT requests; getData stays overridable, so subclasses can send a body.
 */
package net.calrebex.android.http;

public abstract class HttpPutRequest<T> extends HttpRequest<T> {

    public HttpPutRequest(final String path) {
        super("PUT", path);
    }
}

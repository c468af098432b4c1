/*
 * Base for POST requests; getData stays overridable, so subclasses can send a body.
 */
package net.calrebex.android.http;

public abstract class HttpPostRequest<T> extends HttpRequest<T> {

    public HttpPostRequest(final String path) {
        super("POST", path);
    }
}

/*
 * Base for PATCH requests; getData stays overridable, so subclasses can send a body.
 */
package net.calrebex.android.http;

public abstract class HttpPatchRequest<T> extends HttpRequest<T> {

    public HttpPatchRequest(final String path) {
        super("PATCH", path);
    }
}

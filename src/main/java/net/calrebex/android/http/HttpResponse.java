/*
 * Typed response that takes the status code, message, body and headers of a raw response through
 * the inherited setters and adds a converted object, which may be null.
 */
package net.calrebex.android.http;

public class HttpResponse<T> extends HttpRawResponse {

    private T mObject;

    public HttpResponse() {
    }

    public HttpResponse(final HttpRawResponse response) {
        this(response, null);
    }

    /**
     * A null raw response fails with a NullPointerException at the first getter call.
     */
    public HttpResponse(final HttpRawResponse response, final T object) {
        setCode(response.getCode());
        setMessage(response.getMessage());
        setData(response.getData());
        setHeaders(response.getHeaders());
        mObject = object;
    }

    public T getObject() {
        return mObject;
    }

    public void setObject(T value) {
        mObject = value;
    }
}

/*
 * Response that also carries paging figures. They start as index -1, size 0 and count 0, and
 * change only when a caller sets them, since nothing here derives them from the response.
 */
package net.calrebex.android.http;

public class HttpPagedResponse<T> extends HttpResponse<T> {

    private int mPageIndex;

    private int mPageSize;

    private int mPageCount;

    public HttpPagedResponse(final HttpRawResponse response) {
        this(response, null);
    }

    public HttpPagedResponse(final HttpRawResponse response, final T object) {
        super(response, object);
        // -1 keeps an unset index apart from page 0.
        mPageIndex = -1;
        mPageSize = 0;
        mPageCount = 0;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public void setPageIndex(final int value) {
        mPageIndex = value;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(final int value) {
        mPageSize = value;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setPageCount(final int value) {
        mPageCount = value;
    }
}

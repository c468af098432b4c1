/*
 * Holds a page index and a page size for a paged request, set through chainable setters.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class PageParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private int mPageIndex = Integer.MIN_VALUE;
    /**
     * Both fields start at Integer.MIN_VALUE, the value SetDashboardCellOptionParams in this
     * package treats as unset, so a size or index never set can be told from 0.
     */
    private int mPageSize = Integer.MIN_VALUE;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final int getPageIndex() {
        return mPageIndex;
    }

    public final PageParams setPageIndex(int value) {
        mPageIndex = value;
        return this;
    }

    public final int getPageSize() {
        return mPageSize;
    }

    public final PageParams setPageSize(int value) {
        mPageSize = value;
        return this;
    }
}

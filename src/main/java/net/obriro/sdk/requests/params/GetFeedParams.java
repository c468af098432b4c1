/*
 * Holds a sorting-score offset kept as a string, null until set through the chainable setter.
 */
package net.obriro.sdk.requests.params;

public class GetFeedParams {

    private String mSortingScoreOffset = null;

    public final String getSortingScoreOffset() {
        return mSortingScoreOffset;
    }

    public final GetFeedParams setSortingScoreOffset(String sortingScoreOffset) {
        mSortingScoreOffset = sortingScoreOffset;
        return this;
    }
}

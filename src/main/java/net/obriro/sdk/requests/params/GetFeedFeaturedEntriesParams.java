/*
 * Carries a count of featured entries, 0 until set; setCount returns void, so it cannot be
 * chained.
 */
package net.obriro.sdk.requests.params;

public class GetFeedFeaturedEntriesParams {

    private int mCount = 0;

    public final int getCount() {
        return mCount;
    }

    public final void setCount(int count) {
        mCount = count;
    }
}

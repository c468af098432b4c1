/*
 * Adds a market id and a category id to the paging values inherited from PageParams; both ids
 * start as null, and their setters return this for chaining.
 */
package net.obriro.sdk.requests.params;

public class GetFullAccessCategoryLoadParams extends PageParams {

    private String mMarketId = null;

    private String mCategoryId = null;

    public final String getMarketId() {
        return mMarketId;
    }

    public final GetFullAccessCategoryLoadParams setMarketId(String marketId) {
        mMarketId = marketId;
        return this;
    }

    public final String getCategoryId() {
        return mCategoryId;
    }

    public final GetFullAccessCategoryLoadParams setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        return this;
    }
}

/*
 * Holds one market id, null until set; its setter returns this, so it can be chained.
 */
package net.obriro.sdk.requests.params;

public class GetFullAccessLoadParams {

    private String mMarketId = null;

    public final String getMarketId() {
        return mMarketId;
    }

    public final GetFullAccessLoadParams setMarketId(String marketId) {
        mMarketId = marketId;
        return this;
    }
}

package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a tips request.
 */
public class GetTipsParams {

    /**
     * Defaults to 0. No range check is made, so negative values are stored as given.
     */
    private int mLimit;

    public GetTipsParams() {
        mLimit = 0;
    }

    public final int getLimit() {
        return mLimit;
    }

    public final GetTipsParams setLimit(int limit) {
        mLimit = limit;
        return this;
    }
}

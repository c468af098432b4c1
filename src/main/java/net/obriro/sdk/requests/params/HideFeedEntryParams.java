package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a request that hides a feed entry.
 */
public class HideFeedEntryParams {

    /**
     * Stays null until setId is called.
     */
    private String mId;

    public HideFeedEntryParams() {
        super();

        mId = null;
    }

    public final String getId() {
        return mId;
    }

    public final HideFeedEntryParams setId(String id) {
        mId = id;
        return this;
    }
}

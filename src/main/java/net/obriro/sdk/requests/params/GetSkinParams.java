package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a skin request.
 */
public class GetSkinParams {

    /**
     * Stays null until setId is called.
     */
    private String mId;

    public GetSkinParams() {
        super();

        mId = null;
    }

    public final String getId() {
        return mId;
    }

    public final GetSkinParams setId(String id) {
        mId = id;
        return this;
    }
}

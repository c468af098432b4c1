/*
 * Carries one article id, null until set; setId returns void, so it cannot be chained.
 */
package net.obriro.sdk.requests.params;

public class GetAdvertisementArticleParams {
    private String mId = null;

    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }
}

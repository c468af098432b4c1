/*
 * Carries one branded-content id, null until set; its setter returns void, so calls cannot be
 * chained on it.
 */
package net.obriro.sdk.requests.params;

public class GetBrandedContentParams {

    private String mBrandedContentId = null;

    public final String getBrandedContentId() {
        return mBrandedContentId;
    }

    public final void setBrandedContentId(String brandedContentId) {
        mBrandedContentId = brandedContentId;
    }

}

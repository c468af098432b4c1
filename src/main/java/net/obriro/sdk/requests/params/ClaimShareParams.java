/*
 * Carries a single share id, null until set; the setter returns void, so it cannot be chained.
 */
package net.obriro.sdk.requests.params;

public class ClaimShareParams {
    private String mShareId = null;

    public String getShareId() {
        return mShareId;
    }

    public void setShareId(String shareId) {
        mShareId = shareId;
    }
}

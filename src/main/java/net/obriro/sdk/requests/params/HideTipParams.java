package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a request that hides a tip.
 */
public class HideTipParams {

    /**
     * Stays null until setTipId is called.
     */
    private String mTipId;

    public HideTipParams() {
        mTipId = null;
    }

    public final String getTipId() {
        return mTipId;
    }

    public final HideTipParams setTipId(String tipId) {
        mTipId = tipId;
        return this;
    }
}

/*
 * Holds a channel and a coupon id, both null until set, with a copy constructor for duplicating a
 * holder. It has no JSON method, and its setters return nothing, so they cannot be chained.
 */
package net.obriro.sdk.requests.params;

/**
 * Chinook Book request.
 */
public class PostShareChannelParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private String mChannel;
    private String mCouponId;

    //=============================================================================================
    // Getters and setters
    //=============================================================================================

    public final String getChannel() {
        return mChannel;
    }

    public final void setChannel(String value) {
        mChannel = value;
    }

    public final String getCouponId() {
        return mCouponId;
    }

    public final void setCouponId(String value) {
        mCouponId = value;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public PostShareChannelParams() {
        mChannel = null;
        mCouponId = null;
    }

    /**
     * Copies both strings from copyFrom; since strings are immutable, later setter calls on either
     * holder leave the other unchanged. A null copyFrom throws NullPointerException.
     */
    public PostShareChannelParams(PostShareChannelParams copyFrom) {
        mChannel = copyFrom.mChannel;
        mCouponId = copyFrom.mCouponId;
    }
}

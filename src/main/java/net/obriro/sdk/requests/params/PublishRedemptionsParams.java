/*
 * Holds an array of Redemption items to publish; the array is null until set.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.Redemption;

/**
 * Chinook Book request.
 */
public class PublishRedemptionsParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private Redemption[] mRedemptions = null;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final Redemption[] getRedemptions() {
        return mRedemptions;
    }

    /**
     * Keeps the caller's array, not a copy, so edits to it afterwards show through getRedemptions;
     * it returns nothing and cannot be chained.
     */
    public final void setRedemptions(Redemption[] value) {
        mRedemptions = value;
    }
}

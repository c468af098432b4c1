/*
 * Holds an array of PunchcardScan items to publish; the array is null until set.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.PunchcardScan;

/**
 * Chinook Book request.
 */
public class PublishPunchcardScansParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private PunchcardScan[] mPunchcardScans = null;

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final PunchcardScan[] getPunchcardScans() {
        return mPunchcardScans;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to its elements show through
     * getPunchcardScans; it returns nothing, so it cannot be chained.
     */
    public final void setPunchcardScans(PunchcardScan[] value) {
        mPunchcardScans = value;
    }
}

/*
 * Extends CouponRedemptionLocation with a start date and an end date held as longs, both
 * defaulting to 0.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class DynamicCouponRedemptionLocation extends CouponRedemptionLocation {

    private long mStartDate;
    private long mEndDate;
    
    public DynamicCouponRedemptionLocation() {
        mStartDate = 0;
        mEndDate = 0;
    }
    
    /**
     * Copies the dates only when the argument is itself a DynamicCouponRedemptionLocation. Any
     * other RedemptionLocation leaves both dates at 0 after the superclass copies its own part.
     */
    public DynamicCouponRedemptionLocation(RedemptionLocation redemptionLocation) {
        super(redemptionLocation);
        if (redemptionLocation instanceof DynamicCouponRedemptionLocation) {
            DynamicCouponRedemptionLocation dynamicRedemptionLocation = (DynamicCouponRedemptionLocation)redemptionLocation;
            mStartDate = dynamicRedemptionLocation.mStartDate;
            mEndDate = dynamicRedemptionLocation.mEndDate;
        } else {
            mStartDate = 0;
            mEndDate = 0;
        }
    }

    /**
     * Only the superclass reads the JSON, so both dates keep the field default of 0.
     */
    public DynamicCouponRedemptionLocation(JSONObject source) {
        super(source);
    }

    public final long getStartDate() {
        return mStartDate;
    }
    
    public final void setStartDate(long startDate) {
        mStartDate = startDate;
    }
    
    public final long getEndDate() {
        return mEndDate;
    }
    
    public final void setEndDate(long endDate) {
        mEndDate = endDate;
    }
}

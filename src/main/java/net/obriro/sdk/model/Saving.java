/*
 * Holds one past redemption's saving record (id, date, offer and location name strings plus three
 * amounts) and converts it to and from org.json. Float amounts use NaN for absent. That drives
 * both which keys are written and whether getSavings reports the actual or the estimated amount.
 */
package net.obriro.sdk.model;

import java.math.BigDecimal;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class Saving {

    private static final String JSON_KEY_REDEMPTION_ID = "redemption_id";

    private static final String JSON_KEY_REDEMPTION_DATE = "redemption_date";

    private static final String JSON_KEY_OFFER = "offer";

    private static final String JSON_KEY_LOCATION_NAME = "location_name";

    private static final String JSON_KEY_ESTIMATED_SAVINGS = "estimated_saving";

    private static final String JSON_KEY_ACTUAL_SAVINGS = "actual_saving";

    private static final String JSON_KEY_TOTAL_TRANSACTION_VALUE = "total_transaction_value";

    private String mRedemptionId;
    public final String getRedemptionId() { return mRedemptionId; }
    public final void setRedemptionId(String value) { mRedemptionId = value; }

    private String mRedemptionDate;
    public final String getRedemptionDate() { return mRedemptionDate; }
    public final void setRedemptionDate(String value) { mRedemptionDate = value; }

    private String mOffer;
    public final String getOffer() { return mOffer; }
    public final void setOffer(String value) { mOffer = value; }

    private String mLocationName;
    public final String getLocationName() { return mLocationName; }
    public final void setLocationName(String value) { mLocationName = value; }

    private float mEstimatedSavings;
    public final float getEstimatedSavings() { return mEstimatedSavings; }
    public final void setEstimatedSavings(float value) { mEstimatedSavings = value; }

    private float mActualSavings;
    public final float getActualSavings() { return mActualSavings; }
    public final void setActualSavings(float value) { mActualSavings = value; }

    /**
     * A saving counts as estimated whenever there is no actual amount. For example, estimated 4.5
     * with no actual gives 4.5; actual 3.0 gives 3.0 whatever the estimate is; with neither, the
     * result is NaN.
     */
    public final boolean isEstimated() { return Float.isNaN(mActualSavings); }
    public final float getSavings() { return isEstimated() ? getEstimatedSavings() : getActualSavings(); }

    private float mTotalTransactionValue;
    public final float getTotalTransactionValue() { return mTotalTransactionValue; }
    public final void setTotalTransactionValue(float value) { mTotalTransactionValue = value; }

    /**
     * All strings null and all amounts NaN, which is the same state the JSON constructor gives for
     * an empty object.
     */
    public Saving() {

        mRedemptionId = null;
        mRedemptionDate = null;
        mOffer = null;
        mLocationName = null;
        mEstimatedSavings = Float.NaN;
        mActualSavings = Float.NaN;
        mTotalTransactionValue = Float.NaN;
    }

    public Saving(final Saving other) {
        mRedemptionId = other.mRedemptionId;
        mRedemptionDate = other.mRedemptionDate;
        mOffer = other.mOffer;
        mLocationName = other.mLocationName;
        mEstimatedSavings = other.mEstimatedSavings;
        mActualSavings = other.mActualSavings;
        mTotalTransactionValue = other.mTotalTransactionValue;
    }

    @SneakyThrows
    public Saving(final JSONObject json) {

        // optString with a null default returns null for a missing or JSON-null key.
        mRedemptionId = json.optString(JSON_KEY_REDEMPTION_ID, null);
        mRedemptionDate = json.optString(JSON_KEY_REDEMPTION_DATE, null);
        mOffer = json.optString(JSON_KEY_OFFER, null);
        mLocationName = json.optString(JSON_KEY_LOCATION_NAME, null);

        // has() is also true for a JSON-null value, and then getDouble throws, as it does for any
        // non-numeric value, rather than yielding NaN.
        if (json.has(JSON_KEY_ESTIMATED_SAVINGS)) {
            // BigDecimal.valueOf goes through the double's shortest decimal string before
            // narrowing; for example, 1.1 passes as "1.1" and becomes 1.1f.
            mEstimatedSavings = BigDecimal.valueOf(json.getDouble(JSON_KEY_ESTIMATED_SAVINGS)).floatValue();
        } else {
            mEstimatedSavings = Float.NaN;
        }

        if (json.has(JSON_KEY_ACTUAL_SAVINGS)) {
            mActualSavings = BigDecimal.valueOf(json.getDouble(JSON_KEY_ACTUAL_SAVINGS)).floatValue();
        } else {
            mActualSavings = Float.NaN;
        }

        if (json.has(JSON_KEY_TOTAL_TRANSACTION_VALUE)) {
            mTotalTransactionValue = BigDecimal.valueOf(json.getDouble(JSON_KEY_TOTAL_TRANSACTION_VALUE)).floatValue();
        } else {
            mTotalTransactionValue = Float.NaN;
        }
    }

    @SneakyThrows
    public JSONObject toJSONObject() {

        final JSONObject json = new JSONObject();

        // A null string removes its key instead of writing JSON null.
        json.put(JSON_KEY_REDEMPTION_ID, mRedemptionId);
        json.put(JSON_KEY_REDEMPTION_DATE, mRedemptionDate);
        json.put(JSON_KEY_OFFER, mOffer);
        json.put(JSON_KEY_LOCATION_NAME, mLocationName);

        // NaN amounts are left out, so a record parsed without actual_saving is written back
        // without it and still reads as estimated.
        if (!Float.isNaN(mEstimatedSavings))
            json.put(JSON_KEY_ESTIMATED_SAVINGS, mEstimatedSavings);

        if (!Float.isNaN(mActualSavings))
            json.put(JSON_KEY_ACTUAL_SAVINGS, mActualSavings);

        if (!Float.isNaN(mTotalTransactionValue))
            json.put(JSON_KEY_TOTAL_TRANSACTION_VALUE, mTotalTransactionValue);

        return json;
    }
}

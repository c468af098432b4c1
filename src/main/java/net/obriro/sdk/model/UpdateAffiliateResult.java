/*
 * Holds the reply to an affiliate update: the number of trial days and the affiliate's name, read
 * from JSON or copied.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class UpdateAffiliateResult {
    private static final String JSON_KEY_TRIAL_DAYS = "trial_days";
    private static final String JSON_KEY_NAME = "name";

    private int mTrialDays = 0;
    /**
     * Filled from the JSON key "name", not from a key that matches the field name.
     */
    private String mAffiliateName = null;

    public UpdateAffiliateResult() {}

    public UpdateAffiliateResult(UpdateAffiliateResult other) {
        mTrialDays = other.mTrialDays;
        mAffiliateName = other.mAffiliateName;
    }

    public UpdateAffiliateResult(JSONObject json) {
        // A missing "trial_days" gives 0 and a missing "name" gives null.
        mTrialDays = json.optInt(JSON_KEY_TRIAL_DAYS, 0);
        mAffiliateName = json.optString(JSON_KEY_NAME, null);
    }

    public final int getTrialDays() {
        return mTrialDays;
    }

    public final void setTrialDays(int trialDays) {
        mTrialDays = trialDays;
    }

    public final String getAffiliateName() {
        return mAffiliateName;
    }

    public final void setAffiliateName(String affiliateName) {
        mAffiliateName = affiliateName;
    }

}

/*
 * Holds the outcome of a subscription: an optional celebration, built from its JSON object, and a
 * deep link to redirect to.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class SubscriptionResult {
    private static final String JSON_KEY_CELEBRATION = "celebration";
    private static final String JSON_KEY_REDIRECT_DEEP_LINK = "redirect_deep_link";

    private Celebration mCelebration = null;
    private String mRedirectDeepLink = null;

    public SubscriptionResult() {}

    public SubscriptionResult(SubscriptionResult other) {
        // The copy refers to the same Celebration object as the original.
        mCelebration = other.mCelebration;
        mRedirectDeepLink = other.mRedirectDeepLink;
    }

    public SubscriptionResult(JSONObject json) throws ReflectiveOperationException
    {
        JSONObject jsonCelebration = json.optJSONObject(JSON_KEY_CELEBRATION);
        // A missing or empty "celebration" object leaves mCelebration null, so
        // Celebration.fromJSONObject only sees non-empty input.
        if (jsonCelebration != null && jsonCelebration.length() > 0) {
            mCelebration = Celebration.fromJSONObject(jsonCelebration);
        }
        // With no fallback given, optString returns an empty string when the key is missing, so
        // this field is not null after parsing.
        mRedirectDeepLink = json.optString(JSON_KEY_REDIRECT_DEEP_LINK);
    }

    public final Celebration getCelebration() {
        return mCelebration;
    }

    public final void setCelebration(Celebration value) {
        mCelebration = value;
    }

    public final String getRedirectDeepLink() {
        return mRedirectDeepLink;
    }

    public final void setRedirectDeepLink(String value) {
        mRedirectDeepLink = value;
    }

}

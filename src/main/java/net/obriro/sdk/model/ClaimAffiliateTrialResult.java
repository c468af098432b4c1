package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the results of a claim affiliate trial request
 */
public class ClaimAffiliateTrialResult {

    private static final String JSON_KEY_CELEBRATION = "celebration";
    private static final String JSON_KEY_REDIRECT_DEEP_LINK = "redirect_deep_link";

    private Celebration mCelebration;
    private String mRedirectDeepLink;

    /**
     * Default constructor.
     */
    public ClaimAffiliateTrialResult() {
        mCelebration = null;
        mRedirectDeepLink = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public ClaimAffiliateTrialResult(final ClaimAffiliateTrialResult other) {
        // The copy shares the same Celebration instance with the original.
        mCelebration = other.mCelebration;
        mRedirectDeepLink = other.mRedirectDeepLink;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     * @throws ReflectiveOperationException
     *             if the celebration could not be instantiated
     */
    public ClaimAffiliateTrialResult(final JSONObject object) throws ReflectiveOperationException {
        JSONObject celebrationObject = object.optJSONObject(JSON_KEY_CELEBRATION);
        // An absent, non-object or empty celebration gives null without calling fromJSONObject. An
        // unknown celebration type also ends as null.
        mCelebration = celebrationObject != null && celebrationObject.length() > 0 ? Celebration
                .fromJSONObject(celebrationObject) : null;
        // No fallback is passed, so a missing redirect_deep_link becomes an empty string rather
        // than null.
        mRedirectDeepLink = object.optString(JSON_KEY_REDIRECT_DEEP_LINK);
    }

    /**
     * Returns the celebration object.
     * 
     * @return celebration object
     */
    public final Celebration getCelebration() {
        return mCelebration;
    }

    /**
     * Sets the celebration object.
     * 
     * @param celebration
     *            new celebration object
     */
    public final void setCelebration(final Celebration celebration) {
        mCelebration = celebration;
    }

    /**
     * Returns the redirect deep link.
     * 
     * @return redirect deep link
     */
    public final String getRedirectDeepLink() {
        return mRedirectDeepLink;
    }

    /**
     * Sets the redirect deep link.
     * 
     * @param redirectDeepLink
     *            new redirect deep link
     */
    public final void setRedirectDeepLink(final String redirectDeepLink) {
        mRedirectDeepLink = redirectDeepLink;
    }

}

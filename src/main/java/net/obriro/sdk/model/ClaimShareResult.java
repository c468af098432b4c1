package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the results of a claim share request.
 */
public class ClaimShareResult {

    /**
     * Enum listing the supported claim types.
     */
    public static enum ClaimType {

        /** Full access trial. */
        FULL_ACCESS_TRIAL("full_access_trial");

        /** Claim name. */
        public final String name;

        /**
         * The public field name holds the wire value, such as full_access_trial. It differs from
         * Enum.name(), which returns the constant name.
         */
        private ClaimType(final String name) {
            this.name = name;
        }

        /**
         * Returns the claim type whose name matches the one provided.
         * 
         * @param name
         *            claim type name to match
         * @return {@link ClaimType} matching the provided claim type name, or {@code null} if it
         *         could not be determined
         */
        public static final ClaimType findByName(final String name) {
            for (ClaimType type : values()) {
                // The match ignores case. equalsIgnoreCase(null) is false, so a null name returns
                // null.
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }

    }

    private static final String JSON_KEY_CELEBRATION = "celebration";
    private static final String JSON_KEY_CLAIM_TYPE = "claim_type";
    private static final String JSON_KEY_REDIRECT_DEEP_LINK = "redirect_deep_link";

    private ClaimType mType;
    private Celebration mCelebration;
    private String mRedirectDeepLink;

    /**
     * Default constructor.
     */
    public ClaimShareResult() {
        mType = null;
        mCelebration = null;
        mRedirectDeepLink = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public ClaimShareResult(final ClaimShareResult other) {
        mType = other.mType;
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
    public ClaimShareResult(final JSONObject object) throws ReflectiveOperationException {
        // A missing or unrecognised claim_type leaves the type null.
        mType = ClaimType.findByName(object.optString(JSON_KEY_CLAIM_TYPE, null));
        JSONObject celebrationObject = object.optJSONObject(JSON_KEY_CELEBRATION);
        // An absent, non-object or empty celebration is skipped and the field stays null. An
        // unknown celebration type also yields null.
        if (celebrationObject != null && celebrationObject.length() > 0) {
            mCelebration = Celebration.fromJSONObject(celebrationObject);
        }
        // No fallback is passed, so a missing redirect_deep_link becomes an empty string rather
        // than null.
        mRedirectDeepLink = object.optString(JSON_KEY_REDIRECT_DEEP_LINK);
    }

    /**
     * Returns the type of claim.
     * 
     * @return type of claim
     */
    public final ClaimType getType() {
        return mType;
    }

    /**
     * Sets the type of claim.
     * 
     * @param type
     *            new type of claim
     */
    public final void setType(final ClaimType type) {
        mType = type;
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

package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing the response to an action that can be "celebrated".
 */
public abstract class Celebration {

    /**
     * Every subclass must be listed in Type and have a public constructor taking a JSONObject,
     * because fromJSONObject builds it by reflection.
     */
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_SUBTITLE = "subtitle";
    private static final String JSON_KEY_BUTTON = "button";

    private String mTitle;
    private String mSubtitle;
    private String mButtonLabel;

    /**
     * Default constructor.
     */
    protected Celebration() {
        mTitle = null;
        mSubtitle = null;
        mButtonLabel = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    protected Celebration(final Celebration other) {
        mTitle = other.mTitle;
        mSubtitle = other.mSubtitle;
        mButtonLabel = other.mButtonLabel;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    protected Celebration(final JSONObject object) {
        // Missing keys give null. The type key is not read here; it only selects the subclass in
        // fromJSONObject.
        mTitle = object.optString(JSON_KEY_TITLE, null);
        mSubtitle = object.optString(JSON_KEY_SUBTITLE, null);
        mButtonLabel = object.optString(JSON_KEY_BUTTON, null);
    }

    /**
     * Returns the alert title.
     * 
     * @return alert title
     */
    public final String getTitle() {
        return mTitle;
    }

    /**
     * Sets the alert title
     * 
     * @param title
     *            new alert title
     */
    public void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * Returns the alert subtitle (or message).
     * 
     * @return alert subtitle (or message)
     */
    public final String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Sets the alert subtitle (or message).
     * 
     * @param subtitle
     *            new alert subtitle (or message)
     */
    public final void setSubtitle(final String subtitle) {
        mSubtitle = subtitle;
    }

    /**
     * Returns the label the alert button.
     * 
     * @return the label the alert button
     */
    public final String getButtonLabel() {
        return mButtonLabel;
    }

    /**
     * Sets the label the alert button.
     * 
     * @param buttonLabel
     *            new label the alert button
     */
    public final void setButtonLabel(final String buttonLabel) {
        mButtonLabel = buttonLabel;
    }

   /**
     * Creates the {@code Celebration} instance matching the JSON representation described by the
     * provided object.
     * 
     * @param object
     *            JSON representation describing the target {@code Celebration}
     * @return {@code Celebration} instance matching the JSON representation described by the
     *         provided object, or {@code null} if the type is unknown
     * @throws ReflectiveOperationException
     *             if the matching class could not be instantiated
     * @throws IllegalArgumentException
     *             if deserialization from JSON fails
     */
    public static final Celebration fromJSONObject(final JSONObject object)
            throws ReflectiveOperationException, IllegalArgumentException {
        // A missing or unrecognised type returns null rather than throwing. A class with no public
        // (JSONObject) constructor raises NoSuchMethodException. An exception thrown inside that
        // constructor arrives wrapped in InvocationTargetException.
        final Type type = Type.findByValue(object.optString(JSON_KEY_TYPE, null));
        return type == null ? null : type.clazz.getConstructor(JSONObject.class)
                .newInstance(object);
    }

    /**
     * Enum listing the supported celebration types.
     */
    public static enum Type {
        
        /** Representation for {@link CouponUnlockCelebration}. */
        COUPON_UNLOCK("coupon_unlock", CouponUnlockCelebration.class);

        /** Type name. */
        public final String value;
        /** Type representation. */
        public final Class<? extends Celebration> clazz;

        private Type(final String value, Class<? extends Celebration> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        /**
         * Returns the type whose name matches the one provided.
         * 
         * @param value
         *            type name to match
         * @return {@link Type} matching the provided type name, or {@code null} if it could not be
         *         determined
         */
        public static final Type findByValue(final String value) {
            if (value != null) {
                for (Type type : values()) {
                    // The match is exact and case-sensitive. A null value skips the loop and
                    // returns null.
                    if (type.value.equals(value)) {
                        return type;
                    }
                }
            }
            return null;
        }

    }

}

/*
 * Selects which static content type a request asks for, using the nested ContentType enum, whose
 * constants each carry the string value for their type.
 */
package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a static content request.
 */
public class GetStaticContentParams {

    private ContentType mType;

    public GetStaticContentParams() {
        super();

        mType = null;
    }

    public final ContentType getType() {
        return mType;
    }

    /**
     * This setter returns void, so it cannot be chained; null leaves the type unset.
     */
    public final void setType(ContentType type) {
        mType = type;
    }

    public enum ContentType {
        MERCHANT_CRITERIA("merchant_criteria"),
        FUNDRAISING("fundraising"),
        ABOUT_US("about_us"),
        PRIVACY("privacy");

        public final String value;

        private ContentType(String value) {
            this.value = value;
        }

        /**
         * Returns the constant whose value matches the input ignoring case, so "ABOUT_US" and
         * "about_us" both give ABOUT_US. Null input returns null before the loop, and a string
         * with no match also returns null.
         */
        public static ContentType findByValue(String value) {
            if (value == null) {
                return null;
            }

            for (ContentType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}

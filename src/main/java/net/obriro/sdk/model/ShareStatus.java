/*
 * Holds a set of share counters and an optional nested block of display strings, and converts them
 * to and from org.json objects. Data enters through the JSON constructor, which reads three
 * integer counts and an optional "labels" object into a nested ShareLabels. It can also enter
 * through the no-argument or copy constructor plus the setters. It leaves through toJSONObject,
 * which writes the same keys back, so a parsed object can be serialized again. ShareLabels follows
 * the same pattern for nine string fields, and both types use the outer class's sneakyThrow to
 * turn exceptions from the JSON library into unchecked throws.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class ShareStatus {

// ********************************* FIELDS *****************************************************

    private static final String JSON_KEY_POSTS_COUNT        = "posts_count";
    /**
     * These keys, together with posts_count just above, are used by both the JSON constructor and
     * toJSONObject, so changing one changes both the parsed and the written format.
     */
    private static final String JSON_KEY_CLAIMS_COUNT       = "claims_count";
    private static final String JSON_KEY_BONUS_DAYS_COUNT   = "bonus_days_count";
    private static final String JSON_KEY_LABELS             = "labels";

    /**
     * Counts are 0 after the no-argument constructor and also when a key is missing or not
     * convertible to an int, so 0 cannot tell an absent count from a real zero.
     */
    private int mPostsCount;
    private int mClaimsCount;
    private int mBonusDaysCount;

    /**
     * Null when no labels object was given; toJSONObject then leaves the labels key out entirely.
     */
    private ShareLabels mShareLabels;

// ********************************* CONSTRUCTOR ************************************************

    public ShareStatus() {
        mPostsCount     = 0;
        mClaimsCount    = 0;
        mBonusDaysCount = 0;
        mShareLabels    = null;
    }

    public ShareStatus(ShareStatus shareStatus) {
        mPostsCount     = shareStatus.mPostsCount;
        mClaimsCount    = shareStatus.mClaimsCount;
        mBonusDaysCount = shareStatus.mBonusDaysCount;
        // Only the reference is copied, so both objects share one ShareLabels and a label setter
        // called through one copy is seen through the other; use the ShareLabels copy constructor
        // for an independent copy.
        mShareLabels    = shareStatus.mShareLabels;
    }

    /**
     * Never fails on missing keys, because optInt falls back to 0 and optJSONObject to null; the
     * jsonObject argument itself must be non-null. For example
     * {"posts_count":3,"labels":{"title":"Hi"}} gives 3 posts, 0 claims, 0 bonus days and labels
     * whose title is "Hi" with every other label null.
     */
    public ShareStatus(JSONObject jsonObject) {
        // <editor-fold desc="Method Implementation">
        mPostsCount     = jsonObject
                .optInt(JSON_KEY_POSTS_COUNT, 0);
        mClaimsCount    = jsonObject
                .optInt(JSON_KEY_CLAIMS_COUNT, 0);
        mBonusDaysCount = jsonObject
                .optInt(JSON_KEY_BONUS_DAYS_COUNT, 0);
        JSONObject shareLabelsJson = jsonObject
                .optJSONObject(JSON_KEY_LABELS);
        // A labels value that is present but not a JSON object, such as a string, makes
        // optJSONObject return null, so no labels are kept.
        mShareLabels = null != shareLabelsJson
                ? new ShareLabels(shareLabelsJson)
                : null;
        // </editor-fold>
    }

// ********************************* GETTER - SETTER ********************************************

    public final int getPostsCount() {
        return mPostsCount;
    }

    /**
     * Setters store any int, including negative values; nothing here checks the counts.
     */
    public final void setPostsCount(int value) {
        mPostsCount = value;
    }

    public final int getClaimsCount() {
        return mClaimsCount;
    }

    public final void setClaimsCount(int value) {
        mClaimsCount = value;
    }

    public final int getBonusDaysCount() {
        return mBonusDaysCount;
    }

    public final void setBonusDaysCount(int value) {
        mBonusDaysCount = value;
    }

    public final ShareLabels getShareLabels() {
        return mShareLabels;
    }

    public final void setShareLabels(ShareLabels value) {
        mShareLabels = value;
    }

// ********************************* PUBLIC METHODS *********************************************

    public JSONObject toJSONObject() {
        // <editor-fold desc="Method Implementation">
        JSONObject jsonObject;
        // Any throwable from building the object, including a checked JSONException that put can
        // declare, is rethrown unchanged through sneakyThrow, so this method needs no throws
        // clause.
        try {
            jsonObject = new JSONObject();
            jsonObject.put(JSON_KEY_POSTS_COUNT,        mPostsCount);
            jsonObject.put(JSON_KEY_CLAIMS_COUNT,       mClaimsCount);
            jsonObject.put(JSON_KEY_BONUS_DAYS_COUNT,   mBonusDaysCount);
            // Putting null removes the key, so an object without labels serializes with no labels
            // entry, which the JSON constructor reads back as null labels.
            jsonObject.put(JSON_KEY_LABELS,             null != mShareLabels
                    ? mShareLabels.toJSONObject()
                    : null);
        } catch (Throwable e) {
            // sneakyThrow never returns; its RuntimeException return type only lets this be
            // written as a throw, so the compiler treats the branch as ended and jsonObject as
            // assigned on the path to the return.
            throw sneakyThrow(e);
        }
        return jsonObject;
        // </editor-fold>
    }

// ********************************* PRIVATE METHODS ********************************************

    // Rethrows any throwable unchecked, so callers need no throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased, so no check happens at run time and the original
        // throwable, checked or not, propagates with its own type and stack trace.
        throw (T) thrown;
    }

// ********************************* INNER AND ANONYMOUS CLASSES ********************************

    public static class ShareLabels {

    // ******************************* FIELDS *****************************************************

        private static final String JSON_KEY_TITLE              = "title";
        /**
         * The nine label keys, starting with title above, map one to one onto the string fields
         * below and serve both parsing and writing.
         */
        private static final String JSON_KEY_HEADER             = "header";
        private static final String JSON_KEY_GIVE_TRIAL_BUTTON  = "give_trial_button";
        private static final String JSON_KEY_SHARE_OPTIONS      = "share_options";
        private static final String JSON_KEY_TRIALS_GIVEN       = "trials_given";
        private static final String JSON_KEY_TRIALS_CLAIMED     = "trials_claimed";
        private static final String JSON_KEY_BONUS_DAYS         = "bonus_days";
        private static final String JSON_KEY_SHARE_SUBJECT      = "share_subject";
        private static final String JSON_KEY_SHARE_MESSAGE      = "share_message";

        /**
         * Every label may be null; null means the key was absent when parsing and leads to the key
         * being left out when writing.
         */
        private String mTitle;
        private String mHeader;
        private String mGiveTrialButton;
        private String mShareOptions;
        private String mTrialsGiven;
        private String mTrialsClaimed;
        private String mBonusDays;
        private String mShareSubject;
        private String mShareMessage;

    // ******************************* CONSTRUCTOR ************************************************

        public ShareLabels() {
            mTitle          = null;
            mHeader         = null;
            mGiveTrialButton    = null;
            mShareOptions   = null;
            mTrialsGiven    = null;
            mTrialsClaimed  = null;
            mBonusDays      = null;
            mShareSubject   = null;
            mShareMessage   = null;
        }

        /**
         * Copies every field; since the fields are immutable strings, the result is fully
         * independent of the source.
         */
        public ShareLabels(ShareLabels shareLabels) {
            mTitle          = shareLabels.mTitle;
            mHeader         = shareLabels.mHeader;
            mGiveTrialButton    = shareLabels.mGiveTrialButton;
            mShareOptions   = shareLabels.mShareOptions;
            mTrialsGiven    = shareLabels.mTrialsGiven;
            mTrialsClaimed  = shareLabels.mTrialsClaimed;
            mBonusDays      = shareLabels.mBonusDays;
            mShareSubject   = shareLabels.mShareSubject;
            mShareMessage   = shareLabels.mShareMessage;
        }

        /**
         * optString with a null fallback gives null for a missing key rather than an empty string,
         * and a non-string value such as a number comes back as its text form.
         */
        public ShareLabels(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            mTitle          = jsonObject
                    .optString(JSON_KEY_TITLE, null);
            mHeader         = jsonObject
                    .optString(JSON_KEY_HEADER, null);
            mGiveTrialButton    = jsonObject
                    .optString(JSON_KEY_GIVE_TRIAL_BUTTON, null);
            mShareOptions   = jsonObject
                    .optString(JSON_KEY_SHARE_OPTIONS, null);
            mTrialsGiven    = jsonObject
                    .optString(JSON_KEY_TRIALS_GIVEN, null);
            mTrialsClaimed  = jsonObject
                    .optString(JSON_KEY_TRIALS_CLAIMED, null);
            mBonusDays      = jsonObject
                    .optString(JSON_KEY_BONUS_DAYS, null);
            mShareSubject   = jsonObject
                    .optString(JSON_KEY_SHARE_SUBJECT, null);
            mShareMessage   = jsonObject
                    .optString(JSON_KEY_SHARE_MESSAGE, null);
            // </editor-fold>
        }

    // ******************************* GETTER - SETTER ********************************************

        public final String getTitle() {
            return mTitle;
        }

        /**
         * Setters accept null, which drops the matching key from the next toJSONObject result.
         */
        public final void setTitle(String value) {
            mTitle = value;
        }

        public final String getHeader() {
            return mHeader;
        }

        public final void setHeader(String value) {
            mHeader = value;
        }

        public final String getGiveTrialButton() {
            return mGiveTrialButton;
        }

        public final void setGiveTrialButton(String value) {
            mGiveTrialButton = value;
        }

        public final String getShareOptions() {
            return mShareOptions;
        }

        public final void setShareOptions(String value) {
            mShareOptions = value;
        }

        public final String getTrialsGiven() {
            return mTrialsGiven;
        }

        public final void setTrialsGiven(String value) {
            mTrialsGiven = value;
        }

        public final String getTrialsClaimed() {
            return mTrialsClaimed;
        }

        public final void setTrialsClaimed(String value) {
            mTrialsClaimed = value;
        }

        public final String getBonusDays() {
            return mBonusDays;
        }

        public final void setBonusDays(String value) {
            mBonusDays = value;
        }

        public final String getShareSubject() {
            return mShareSubject;
        }

        public final void setShareSubject(String value) {
            mShareSubject = value;
        }

        public final String getShareMessage() {
            return mShareMessage;
        }

        public final void setShareMessage(String value) {
            mShareMessage = value;
        }

    // ******************************* PUBLIC METHODS *********************************************

        public JSONObject toJSONObject() {
            // <editor-fold desc="Method Implementation">
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                // As in the outer class, each null field is left out of the output rather than
                // written as a JSON null.
                jsonObject.put(JSON_KEY_TITLE,              mTitle);
                jsonObject.put(JSON_KEY_HEADER,             mHeader);
                jsonObject.put(JSON_KEY_GIVE_TRIAL_BUTTON,      mGiveTrialButton);
                jsonObject.put(JSON_KEY_SHARE_OPTIONS,      mShareOptions);
                jsonObject.put(JSON_KEY_TRIALS_GIVEN,       mTrialsGiven);
                jsonObject.put(JSON_KEY_TRIALS_CLAIMED,     mTrialsClaimed);
                jsonObject.put(JSON_KEY_BONUS_DAYS,         mBonusDays);
                jsonObject.put(JSON_KEY_SHARE_SUBJECT,      mShareSubject);
                jsonObject.put(JSON_KEY_SHARE_MESSAGE,      mShareMessage);
            } catch (Throwable e) {
                // Uses the outer class's private sneakyThrow, which this static nested class may
                // call directly.
                throw sneakyThrow(e);
            }
            return jsonObject;
            // </editor-fold>
        }

    }
}

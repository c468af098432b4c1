/*
 * Abstract base for feed items; it parses the shared id, type, layout, publish time and sorting
 * score from JSON and writes them back. The static parse method reads the "type" string first and
 * uses it to choose which subclass constructor runs, and that subclass receives the whole JSON
 * object. Type and layout are stored as int codes, which private static helpers translate in both
 * directions. Any string or code they do not recognize maps to an UNKNOWN sentinel or to null.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public abstract class FeedEntry {

    /**
     * Integer.MIN_VALUE cannot collide with the small positive codes below, so it marks an unset
     * or unrecognized type.
     */
    public static final int TYPE_UNKNOWN = Integer.MIN_VALUE;
    public static final int TYPE_PUSH_ALERT = 1;
    public static final int TYPE_BRANDED_CONTENT = 2;
    public static final int TYPE_CURATED_COLLECTION = 3;
    
    public static final int LAYOUT_UNKNOWN = Integer.MIN_VALUE;
    /**
     * Layout codes reuse the numbers of the matching type codes, so a layout int and a type int
     * can compare equal. For example, LAYOUT_DEFAULT_PUSH_ALERT and TYPE_PUSH_ALERT are both 1.
     */
    public static final int LAYOUT_DEFAULT_BRANDED_CONTENT = TYPE_BRANDED_CONTENT;
    public static final int LAYOUT_DEFAULT_CURATED_COLLECTION = TYPE_CURATED_COLLECTION;
    public static final int LAYOUT_DEFAULT_PUSH_ALERT = TYPE_PUSH_ALERT;
    
    private static final String JSON_VALUE_TYPE_PUSH_ALERT = "push_alert";
    private static final String JSON_VALUE_TYPE_BRANDED_CONTENT = "branded_content";
    private static final String JSON_VALUE_TYPE_CURATED_COLLECTION = "curated_collection";
    
    private static final String JSON_VALUE_LAYOUT_DEFAULT_PUSH_ALERT = "default_push_alert";
    private static final String JSON_VALUE_LAYOUT_DEFAULT_BRANDED_CONTENT = "default_branded_content";
    private static final String JSON_VALUE_LAYOUT_DEFAULT_CURATED_COLLECTION = "default_curated_collection";
    
    private static final String JSON_KEY_ID                                     = "id";
    private static final String JSON_KEY_TYPE                                   = "type";
    private static final String JSON_KEY_LAYOUT                                 = "layout";
    private static final String JSON_KEY_PUBLISHED_AT                           = "published_at";
    private static final String JSON_KEY_SORTING_SCORE                          = "sorting_score";

    private String mId;
    private int mType;
    private int mLayout;
    private String mPublishedAt;
    private String mSortingScore;
    
    public FeedEntry() {
        mId = null;
        mType = TYPE_UNKNOWN;
        mLayout = LAYOUT_UNKNOWN;
        mPublishedAt = null;
        mSortingScore = null;
    }
    
    public FeedEntry(FeedEntry copy) {
        mId = copy.mId;
        mType = copy.mType;
        mLayout = copy.mLayout;
        mPublishedAt = copy.mPublishedAt;
        mSortingScore = copy.mSortingScore;
    }
    
    /**
     * optString without a fallback never returns null, so after parsing the string fields are
     * non-null even when their keys are missing, unlike after the default constructor.
     */
    public FeedEntry(JSONObject source) {
        mId = source.optString(JSON_KEY_ID);
        mType = typeFromString(source.optString(JSON_KEY_TYPE));
        mLayout = layoutFromString(source.optString(JSON_KEY_LAYOUT));
        mPublishedAt = source.optString(JSON_KEY_PUBLISHED_AT);
        mSortingScore = source.optString(JSON_KEY_SORTING_SCORE);
    }

    public final String getId() {
        return mId;
    }
    
    public final void setId(String id) {
        mId = id;
    }
    
    public final int getType() {
        return mType;
    }
    
    public final void setType(int type) {
        mType = type;
    }
    
    public final int getLayout() {
        return mLayout;
    }
    
    public final void setLayout(int layout) {
        mLayout = layout;
    }
    
    public final String getPublishedAt() {
        return mPublishedAt;
    }
    
    public final void setPublishedAt(String publishedAt) {
        mPublishedAt = publishedAt;
    }
    
    public final String getSortingScore() {
        return mSortingScore;
    }
    
    public final void setSortingScore(String sortingScore) {
        mSortingScore = sortingScore;
    }
    
    /**
     * An unknown type or layout code converts to null, and org.json's put then leaves that key
     * out.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        result.put(JSON_KEY_ID, mId);
        result.put(JSON_KEY_TYPE, typeToString(mType));
        result.put(JSON_KEY_LAYOUT, layoutToString(mLayout));
        result.put(JSON_KEY_PUBLISHED_AT, mPublishedAt);
        result.put(JSON_KEY_SORTING_SCORE, mSortingScore);
        return result;
    }
    
    /**
     * Returns null when the type string is missing or not recognized. For example,
     * {"type":"branded_content"} resolves to code 2 and produces a BrandedContentFeedEntry.
     */
    public static final FeedEntry parse(final JSONObject feedEntry) {
        FeedEntry result = null;
        final int type = typeFromString(feedEntry.optString(JSON_KEY_TYPE));
        if (type == TYPE_PUSH_ALERT) {
            result = new PushAlertFeedEntry(feedEntry);
        } else if (type == TYPE_BRANDED_CONTENT) {
            result = new BrandedContentFeedEntry(feedEntry);
        } else if (type == TYPE_CURATED_COLLECTION) {
            result = new CuratedCollectionFeedEntry(feedEntry);
        }
        return result;
    }

    /**
     * Compares case-sensitively with the constant on the left, so a null argument simply falls
     * through to TYPE_UNKNOWN.
     */
    private static final int typeFromString(final String type) {
        int result = TYPE_UNKNOWN;
        if (JSON_VALUE_TYPE_PUSH_ALERT.equals(type)) {
            result = TYPE_PUSH_ALERT;
        } else if (JSON_VALUE_TYPE_BRANDED_CONTENT.equals(type)) {
            result = TYPE_BRANDED_CONTENT;
        } else if (JSON_VALUE_TYPE_CURATED_COLLECTION.equals(type)) {
            result = TYPE_CURATED_COLLECTION;
        }
        return result;
    }
    
    /**
     * Accepts only the three default layout names: "default_curated_collection" maps to 3, and
     * anything else gives LAYOUT_UNKNOWN.
     */
    private static final int layoutFromString(final String layout) {
        int result = LAYOUT_UNKNOWN;
        if (JSON_VALUE_LAYOUT_DEFAULT_PUSH_ALERT.equals(layout)) {
            result = LAYOUT_DEFAULT_PUSH_ALERT;
        } else if (JSON_VALUE_LAYOUT_DEFAULT_BRANDED_CONTENT.equals(layout)) {
            result = LAYOUT_DEFAULT_BRANDED_CONTENT;
        } else if (JSON_VALUE_LAYOUT_DEFAULT_CURATED_COLLECTION.equals(layout)) {
            result = LAYOUT_DEFAULT_CURATED_COLLECTION;
        }
        return result;
    }
    
    /**
     * Inverse of layoutFromString for the three known codes; LAYOUT_UNKNOWN or any other int
     * yields null.
     */
    private static final String layoutToString(final int layout) {
        String result = null;
        if (layout == LAYOUT_DEFAULT_PUSH_ALERT) {
            result = JSON_VALUE_LAYOUT_DEFAULT_PUSH_ALERT;
        } else if (layout == LAYOUT_DEFAULT_BRANDED_CONTENT) {
            result = JSON_VALUE_LAYOUT_DEFAULT_BRANDED_CONTENT;
        } else if (layout == LAYOUT_DEFAULT_CURATED_COLLECTION) {
            result = JSON_VALUE_LAYOUT_DEFAULT_CURATED_COLLECTION;
        }
        return result;
    }
    
    /**
     * Inverse of typeFromString; any code other than 1, 2 or 3 gives null, including TYPE_UNKNOWN.
     */
    private static final String typeToString(final int type) {
        String result = null;
        if (type == TYPE_PUSH_ALERT) {
            result = JSON_VALUE_TYPE_PUSH_ALERT;
        } else if (type == TYPE_BRANDED_CONTENT) {
            result = JSON_VALUE_TYPE_BRANDED_CONTENT;
        } else if (type == TYPE_CURATED_COLLECTION) {
            result = JSON_VALUE_TYPE_CURATED_COLLECTION;
        }
        return result;
    }
}

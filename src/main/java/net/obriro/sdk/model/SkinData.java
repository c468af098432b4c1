/*
 * Parses a JSON object into four optional sections (splash images, a discover animation, a list of
 * category items and a common block) and can write them back. The section classes have private
 * constructors, so sections come only from SkinData's parsing; afterwards their fields can still
 * change through the setters some sections have. Each toJSONObject takes an optional target
 * object, fills it, or a new one when given null, and returns it. SkinData's own version passes
 * null to every section, so each section gets a fresh object. Exceptions from the JSON library are
 * rethrown unchecked by sneakyThrow.
 */
package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinData {

    // ******************************* FIELDS *****************************************************

    private static final String JSON_KEY_SPLASH         = "splash";
    private static final String JSON_KEY_DISCOVER       = "discover";
    private static final String JSON_KEY_CATEGORIES     = "categories";
    private static final String JSON_KEY_COMMON         = "common";

    /**
     * The section references are final and have no setters, so which sections exist is fixed at
     * construction; a null section means its key was missing or not a JSON object.
     */
    private final Splash mSplash;
    private final Discover mDiscover;
    private final Categories mCategories;
    private final Common mCommon;

// ********************************* CONSTRUCTOR ************************************************

    public SkinData(JSONObject jsonObject) {
        // <editor-fold desc="Method Implementation">
        JSONObject splashJson = jsonObject
                .optJSONObject(JSON_KEY_SPLASH);
        mSplash = splashJson != null
                ? new Splash(splashJson)
                : null;
        JSONObject discoverJson = jsonObject
                .optJSONObject(JSON_KEY_DISCOVER);
        mDiscover = discoverJson != null
                ? new Discover(discoverJson)
                : null;
        JSONObject categoriesJson = jsonObject
                .optJSONObject(JSON_KEY_CATEGORIES);
        mCategories = categoriesJson != null
                ? new Categories(categoriesJson)
                : null;
        JSONObject commonJson = jsonObject
                .optJSONObject(JSON_KEY_COMMON);
        mCommon = commonJson != null
                ? new Common(commonJson)
                : null;
        // </editor-fold>
    }

// ********************************* GETTER - SETTER ********************************************

    public final Splash getSplash() {
        return mSplash;
    }

    public final Discover getDiscover() {
        return mDiscover;
    }

    public final Categories getCategories() {
        return mCategories;
    }

    public final Common getCommon() {
        return mCommon;
    }

// ********************************* PUBLIC METHODS *********************************************

    public final JSONObject toJSONObject(JSONObject jsonObject) {
        // <editor-fold desc="Method Implementation">
        try {
            // A caller may pass an existing object to merge the skin keys into it. Its other keys
            // are kept, and an existing skin key is replaced, or removed for a null section,
            // because put with null removes the mapping.
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }
            // Each section writes into a new object of its own, never into the caller's target.
            jsonObject.put(
                    JSON_KEY_SPLASH,
                    mSplash != null
                            ? mSplash.toJSONObject(null)
                            : null);
            jsonObject.put(
                    JSON_KEY_DISCOVER,
                    mDiscover != null
                            ? mDiscover.toJSONObject(null)
                            : null);
            jsonObject.put(
                    JSON_KEY_CATEGORIES,
                    mCategories != null
                            ? mCategories.toJSONObject(null)
                            : null);
            jsonObject.put(
                    JSON_KEY_COMMON,
                    mCommon != null
                            ? mCommon.toJSONObject(null)
                            : null);
        } catch (Throwable e) {
            // Any failure from the library is rethrown unchanged and unchecked; sneakyThrow never
            // returns.
            throw sneakyThrow(e);
        }
        return jsonObject;
        // </editor-fold>
    }

// ********************************* PRIVATE METHODS ********************************************

    // Rethrows any throwable unchecked, so callers need no throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates as is, with its own type and
        // stack trace.
        throw (T) thrown;
    }

// ********************************* INNER AND ANONYMOUS CLASSES ********************************

    public static final class Splash {

        private static final String JSON_KEY_IMAGE          = "image";
        private static final String JSON_KEY_SLOGAN_IMAGE   = "slogan_image";

        private String mImageUrl;
        private String mSloganImageUrl;

        /**
         * Private, so only SkinData's constructor creates a Splash; missing keys leave the URLs
         * null.
         */
        private Splash(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            mImageUrl       = jsonObject
                    .optString(JSON_KEY_IMAGE, null);
            mSloganImageUrl = jsonObject
                    .optString(JSON_KEY_SLOGAN_IMAGE, null);
            // </editor-fold>
        }

        public final String getImageUrl() {
            return mImageUrl;
        }

        public final void setImageUrl(String value) {
            mImageUrl = value;
        }

        public final String getSloganImageUrl() {
            return mSloganImageUrl;
        }

        public final void setSloganImageUrl(String value) {
            mSloganImageUrl = value;
        }

        public final JSONObject toJSONObject(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            try {
                if (null == jsonObject) {
                    jsonObject = new JSONObject();
                }
                // Null URLs are left out of the output because put with null removes the key.
                jsonObject.put(JSON_KEY_IMAGE,          mImageUrl);
                jsonObject.put(JSON_KEY_SLOGAN_IMAGE,   mSloganImageUrl);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            return jsonObject;
            // </editor-fold>
        }
    }

    public static final class Discover {

        private static final String JSON_KEY_ANIMATION = "animation";

        private String mAnimationUrl;

        /**
         * A missing animation key leaves mAnimationUrl null.
         */
        private Discover(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            mAnimationUrl = jsonObject
                    .optString(JSON_KEY_ANIMATION, null);
            // </editor-fold>
        }

        public final String getAnimationUrl() {
            return mAnimationUrl;
        }

        public final void setAnimationUrl(String value) {
            mAnimationUrl = value;
        }

        public final JSONObject toJSONObject(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            try {
                if (null == jsonObject) {
                    jsonObject = new JSONObject();
                }
                jsonObject.put(JSON_KEY_ANIMATION, mAnimationUrl);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            return jsonObject;
            // </editor-fold>
        }
    }

    public static final class Categories {

        private static final String JSON_KEY_ITEMS = "items";

        private Item[] mItems;

        /**
         * Builds mItems from the items array. A missing, non-array or empty items value leaves
         * mItems null rather than an empty array, so callers must check for null. For example, an
         * items array of two objects gives an array of length 2 in the same order.
         */
        private Categories(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            try {
                JSONArray itemsJson = jsonObject
                        .optJSONArray(JSON_KEY_ITEMS);
                int count = null != itemsJson
                        ? itemsJson.length()
                        : 0;
                if (count > 0) {
                    mItems = new Item[count];
                    for (int i = 0; i < count; ++i) {
                        // getJSONObject throws if an element is not a JSON object, such as a
                        // string or JSON null; the catch below rethrows it, so one bad element
                        // makes the whole SkinData constructor fail.
                        mItems[i] = new Item(itemsJson.getJSONObject(i));
                    }
                } else {
                    mItems = null;
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            // </editor-fold>
        }

        /**
         * Returns the internal array itself, so changes made to it by the caller are seen by this
         * object and by later toJSONObject calls.
         */
        public final Item[] getItems() {
            return mItems;
        }

        public final void setItems(Item[] value) {
            mItems = value;
        }

        public final JSONObject toJSONObject(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            try {
                if (null == jsonObject) {
                    jsonObject = new JSONObject();
                }
                int count = null != mItems
                        ? mItems.length
                        : 0;
                // The items key is written only when there is at least one item. With a null or
                // empty array, a passed target keeps any items entry it already had, and a new
                // target has none, so a list parsed from an empty array writes back with no items
                // key.
                if (count > 0) {
                    JSONArray itemsJson = new JSONArray();
                    for (int i = 0; i < count; ++i) {
                        // Each item gets a new object, in the same order as the array.
                        itemsJson.put(mItems[i].toJSONObject(null));
                    }
                    jsonObject.put(JSON_KEY_ITEMS, itemsJson);
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
            return jsonObject;
            // </editor-fold>
        }

        public static final class Item {

            private static final String JSON_KEY_ID = "id";
            private static final String JSON_KEY_TYPE = "type";
            private static final String JSON_KEY_ICON = "icon";
            private static final String JSON_KEY_TEXT = "text";

            /**
             * Known values for the type field; Item itself never checks mType against them and
             * stores any string.
             */
            public static final String TYPE_COLLECTION  = "collection";
            public static final String TYPE_CATEGORY    = "category";
            public static final String TYPE_BRANDING    = "branding";
            public static final String TYPE_COMMUNITY   = "community";

            private String mId;
            private String mType;
            private String mIconUrl;
            private String mText;

            /**
             * Public, unlike the section constructors, so items can be built outside parsing and
             * handed to setItems.
             */
            public Item(JSONObject jsonObject) {
                // <editor-fold desc="Method Implementation">
                mId         = jsonObject
                        .optString(JSON_KEY_ID, null);
                mType       = jsonObject
                        .optString(JSON_KEY_TYPE, null);
                mIconUrl    = jsonObject
                        .optString(JSON_KEY_ICON, null);
                mText       = jsonObject
                        .optString(JSON_KEY_TEXT, null);
                // </editor-fold>
            }

            public final String getId() {
                return mId;
            }

            public final void setId(String value) {
                mId = value;
            }

            public final String getType() {
                return mType;
            }

            public final void setType(String value) {
                mType = value;
            }

            public final String getIconUrl() {
                return mIconUrl;
            }

            public final void setIconUrl(String value) {
                mIconUrl = value;
            }

            public final String getText() {
                return mText;
            }

            public final void setText(String value) {
                mText = value;
            }

            public final JSONObject toJSONObject(JSONObject jsonObject) {
                // <editor-fold desc="Method Implementation">
                try {
                    if (null == jsonObject) {
                        jsonObject = new JSONObject();
                    }
                    jsonObject.put(JSON_KEY_ID,     mId);
                    jsonObject.put(JSON_KEY_TYPE,   mType);
                    jsonObject.put(JSON_KEY_ICON,   mIconUrl);
                    jsonObject.put(JSON_KEY_TEXT,   mText);
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
                return jsonObject;
                // </editor-fold>
            }
        }
    }

    public static final class Common {

        /**
         * Keeps no fields: the common JSON is accepted and ignored.
         */
        @SuppressWarnings("UnusedParameters")
        private Common(JSONObject jsonObject) {
        }

        /**
         * Writes nothing and returns the passed object unchanged, or a new empty one, so SkinData
         * writes common as an empty object whenever the section exists.
         */
        public final JSONObject toJSONObject(JSONObject jsonObject) {
            // <editor-fold desc="Method Implementation">
            if (null == jsonObject) {
                jsonObject = new JSONObject();
            }
            return jsonObject;
            // </editor-fold>
        }
    }
}

package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing a collection of locations.
 */
public abstract class Collection {

    /**
     * The collection id keys below are read only by fromJSONObject, to choose the concrete
     * subclass.
     */
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_DESCRIPTION = "description";
    private static final String JSON_KEY_IMAGE_URL = "image_url";
    private static final String JSON_KEY_COUPON_COUNT = "coupon_count";
    private static final String JSON_KEY_PUNCHCARD_COUNT = "punchcard_count";
    private static final String JSON_KEY_HAS_LOCATION_REMINDERS = "has_location_reminder";
    private static final String JSON_KEY_LOCATIONS = "locations";
    private static final String JSON_KEY_CURATED_COLLECTION_ID = "curated_collection_id";

    private static final String JSON_KEY_USER_COLLECTION_ID = "user_collection_id";

    private String mName;
    private String mDescription;
    private ImageUrls mImageUrl;
    private int mCouponsCount;
    private int mPunchcardsCount;
    private boolean mHasLocationReminders;
    private Location[] mLocations;

    /**
     * Default constructor.
     */
    public Collection() {
        mName = null;
        mDescription = null;
        mImageUrl = null;
        mCouponsCount = 0;
        mPunchcardsCount = 0;
        mHasLocationReminders = false;
        mLocations = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public Collection(final Collection other) {
        mName = other.mName;
        mDescription = other.mDescription;
        mImageUrl = other.mImageUrl;
        mCouponsCount = other.mCouponsCount;
        mPunchcardsCount = other.mPunchcardsCount;
        mHasLocationReminders = other.mHasLocationReminders;
        // Locations are copied one by one, but the image URLs are shared with the original. An
        // empty array in the original becomes null here.
        final int length = other.mLocations != null ? other.mLocations.length : 0;
        if (length > 0) {
            mLocations = new Location[length];
            for (int _i = 0; _i < length; _i++) {
                mLocations[_i] = new Location(other.mLocations[_i]);
            }
        } else {
            mLocations = null;
        }
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public Collection(final JSONObject object) {
        // Any exception, including a checked JSONException from getJSONObject, is rethrown
        // unchanged and unchecked.
        try {
            mName = object.optString(JSON_KEY_NAME, null);
            mDescription = object.optString(JSON_KEY_DESCRIPTION, null);
            final JSONObject imageObject = object.optJSONObject(JSON_KEY_IMAGE_URL);
            mImageUrl = imageObject != null ? new ImageUrls(imageObject) : null;
            mCouponsCount = object.optInt(JSON_KEY_COUPON_COUNT, 0);
            mPunchcardsCount = object.optInt(JSON_KEY_PUNCHCARD_COUNT, 0);
            // The flag arrives as a number: nonzero means true. toJSONObject writes it back as 1
            // or 0.
            mHasLocationReminders = object.optInt(JSON_KEY_HAS_LOCATION_REMINDERS, 0) != 0;
            final JSONArray array = object.optJSONArray(JSON_KEY_LOCATIONS);
            final int length = array != null ? array.length() : 0;
            // A missing, non-array or empty locations value becomes null, never an empty array.
            if (length > 0) {
                mLocations = new Location[length];
                for (int _i = 0; _i < length; _i++) {
                    // getJSONObject throws if an element is not an object, and that aborts the
                    // whole construction.
                    mLocations[_i] = new Location(array.getJSONObject(_i));
                }
            } else {
                mLocations = null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the name.
     * 
     * @return name
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the name.
     * 
     * @param name
     *            new name
     */
    public final void setName(final String name) {
        mName = name;
    }

    /**
     * Returns the description.
     * 
     * @return description
     */
    public final String getDescription() {
        return mDescription;
    }

    /**
     * Sets the description.
     * 
     * @param description
     *            new description
     */
    public final void setDescription(final String description) {
        mDescription = description;
    }

    /**
     * Returns the list of image URLs.
     * 
     * @return list of image URLs
     */
    public final ImageUrls getImageUrl() {
        return mImageUrl;
    }

    /**
     * Sets the list of image URLs.
     * 
     * @param imageUrls
     *            new list of image URLs
     */
    public final void setImageUrl(final ImageUrls imageUrls) {
        mImageUrl = imageUrls;
    }

    /**
     * Returns the count of coupons in this collection.
     * 
     * @return count of coupons in this collections
     */
    public final int getCouponsCount() {
        return mCouponsCount;
    }

    /**
     * Sets the count of coupons in this collection.
     * 
     * @param couponsCount
     *            new count of coupons in this collection
     */
    public final void setCouponsCount(final int couponsCount) {
        mCouponsCount = couponsCount;
    }

    /**
     * Returns the count of punchcard advertised.
     * 
     * @return count of punchcards advertised
     */
    public final int getPunchcardsCount() {
        return mPunchcardsCount;
    }

    /**
     * Sets the count of punchcard advertised.
     * 
     * @param punchcardsCount
     *            new count of punchcards advertised
     */
    public final void setPunchcardsCount(final int punchcardsCount) {
        mPunchcardsCount = punchcardsCount;
    }

    /**
     * Returns whether this collection of locations sends location-based reminders.
     * 
     * @return {@code true} if this collection of locations sends location-based reminders,
     *         {@code false} if not
     */
    public final boolean hasLocationReminders() {
        return mHasLocationReminders;
    }

    /**
     * Sets whether this collection of locations sends location-based reminders.
     * 
     * @param hasLocationReminders
     *            {@code true} if this collection of locations sends location-based reminders,
     *            {@code false} if not
     */
    public final void setHasLocationReminders(final boolean hasLocationReminders) {
        mHasLocationReminders = hasLocationReminders;
    }

    /**
     * Returns the array of locations in this collection.
     * 
     * @return array of locations in this collection
     */
    public final Location[] getLocations() {
        // Returns the internal array itself, so changes made by the caller affect this collection.
        return mLocations;
    }

    /**
     * Sets the array of locations in this collection.
     * 
     * @param locations
     *            new array of locations in this collection
     */
    public final void setLocations(final Location[] locations) {
        // Stores the given array without copying it.
        mLocations = locations;
    }

    /**
     * Returns the ID.
     * 
     * @return ID
     */
    public abstract String getId();

    /**
     * Sets the ID.
     * 
     * @param id
     *            new ID
     */
    public abstract void setId(final String id);

    /**
     * Internal JSON-based converter.
     * 
     * @return JSON object built out of this class
     */
    public JSONObject toJSONObject() {
        try {
            final JSONObject object = new JSONObject();
            object.put(JSON_KEY_NAME, mName);
            object.put(JSON_KEY_DESCRIPTION, mDescription);
            object.put(JSON_KEY_IMAGE_URL, mImageUrl != null ? mImageUrl.toJSONObject() : null);
            object.put(JSON_KEY_COUPON_COUNT, mCouponsCount);
            object.put(JSON_KEY_PUNCHCARD_COUNT, mPunchcardsCount);
            object.put(JSON_KEY_HAS_LOCATION_REMINDERS, mHasLocationReminders ? 1 : 0);
            // Both a null and an empty array write no key, since put with null removes it. This
            // matches the constructor, which reads both back as null.
            final int size = mLocations != null ? mLocations.length : 0;
            JSONArray array = null;
            if (size > 0) {
                array = new JSONArray();
                for (int _i = 0; _i < size; _i++) {
                    // Every element must be non-null for this call to succeed.
                    array.put(mLocations[_i].toJSONObject());
                }
            }
            object.put(JSON_KEY_LOCATIONS, array);
            return object;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates the {@code Collection} instance matching the JSON representation described by the
     * provided object.
     * 
     * @param object
     *            JSON representation describing the target {@code Collection}
     * @return {@code Collection} instance matching the JSON representation described by the
     *         provided object
     */
    public static final Collection fromJSONObject(final JSONObject object) {
        // The curated id is checked first, so an object with both keys becomes a
        // CuratedCollection. has() is true even when the value is JSON null. An object with
        // neither key returns null.
        if (object.has(JSON_KEY_CURATED_COLLECTION_ID)) {
            return new CuratedCollection(object);
        } else if (object.has(JSON_KEY_USER_COLLECTION_ID)) {
            return new UserCollection(object);
        }
        return null;
    }

    /**
     * Rethrows the given throwable as is, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Lets a checked exception propagate unchecked. This never returns normally.
        throw (T) thrown;
    }

}

/*
 * Holds one location record, with its organization, address, coordinates, flags, counters and
 * nested arrays of photos, story items, categories, coupons, punchcards, links and user
 * collections, and converts it to and from org.json objects. The JSON constructor reads each key
 * with opt accessors, so missing keys fall back to null, NaN, false or 0, and it builds each
 * nested array from its elements' JSONObject constructors. toJSONObject writes the same keys back
 * out, with flags as 1 or 0 and with null or NaN values dropped, and the JSON constructor can read
 * its output again. copy overwrites every field from another instance and rebuilds most nested
 * arrays through copy constructors. Any JSONException raised while parsing or building is rethrown
 * unchecked through sneakyThrow.
 */
package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every accessor is final, so a subclass cannot change how a field is read or written, while copy
 * and toJSONObject stay overridable.
 */
public class Location {

    /**
     * Wire names shared by the JSON constructor and toJSONObject; changing one changes both the
     * key that is parsed and the key that is emitted.
     */
    private static final String JSON_KEY_LOCATION_ID = "location_id";
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";
    private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";
    private static final String JSON_KEY_ORGANIZATION_LOGO = "organization_logo";
    private static final String JSON_KEY_LOCATION_NAME = "location_name";
    private static final String JSON_KEY_LOCATION_NAME_LIST = "location_name_list";
    private static final String JSON_KEY_LOCATION_ADDRESS = "location_address";
    private static final String JSON_KEY_LOCATION_STREET = "location_street";
    private static final String JSON_KEY_LOCATION_CITY = "location_city";
    private static final String JSON_KEY_LOCATION_STATE = "location_state";
    private static final String JSON_KEY_LOCATION_ZIP = "location_zip";
    private static final String JSON_KEY_STAIC_MAP_URL = "static_map_url";
    private static final String JSON_KEY_PHONE_NUMBER = "phone_number";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_LOGO = "logo";
    private static final String JSON_KEY_PHOTO_URL = "photo_url";
    private static final String JSON_KEY_PHOTOS = "photos";
    private static final String JSON_KEY_TAKEOVER_ITEMS = "takeover_items";
    private static final String JSON_KEY_WEBSITE_URL = "website_url";
    private static final String JSON_KEY_ABOUT_US = "about_us";
    private static final String JSON_KEY_WHY_WE_LOVE_THEM = "whywelovethem";
    private static final String JSON_KEY_CRITERIA = "criteria";
    private static final String JSON_KEY_IS_FAVORITE = "is_favorite";
    private static final String JSON_KEY_IS_RETAIL = "is_retail";
    private static final String JSON_KEY_IS_POPULAR = "is_popular";
    private static final String JSON_KEY_IS_NEW = "is_new";
    private static final String JSON_KEY_IS_EXPIRING = "is_expiring";
    private static final String JSON_KEY_IS_ONLINE = "is_online";
    private static final String JSON_KEY_HAS_LISTS = "has_lists";
    private static final String JSON_KEY_PRIMARY_TAG = "primary_tag";
    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_CATEGORIES = "categories";
    private static final String JSON_KEY_COUPON_COUNT = "coupon_count";
    private static final String JSON_KEY_PUNCHCARD_COUNT = "punchcard_count";
    private static final String JSON_KEY_STARTED_PUNCHCARD_COUNT = "started_punchcard_count";
    private static final String JSON_KEY_POPULAR_COUPONS_COUNT = "popular_coupons_count";
    private static final String JSON_KEY_NEWSFEED_COUNT = "newsfeed_count";
    private static final String JSON_KEY_DISTANCE = "distance";
    /**
     * Read into mOffer and written back from mOffer.
     */
    private static final String JSON_KEY_OFFER_VARIABLE_COLOR = "offer_vari_color";
    /**
     * Read into mExpirationDate and written back from mExpirationDate.
     */
    private static final String JSON_KEY_EXPIRING_VARIABLE_COLOR = "expiring_vari_color";
    private static final String JSON_KEY_COUPONS_NEW_START_DATE = "coupons_new_start_date";
    private static final String JSON_KEY_COUPONS_EXPIRING_END_DATE = "coupons_expiring_end_date";
    private static final String JSON_KEY_COUPON_PACK_NAME = "coupon_pack_name";
    private static final String JSON_KEY_COUPONS = "coupons";
    private static final String JSON_KEY_PUNCHCARDS = "punchcards";
    private static final String JSON_KEY_LINKS = "links";
    private static final String JSON_KEY_ORGANIZATION_LOCATIONS_COUNT = "organization_locations_count";
    private static final String JSON_KEY_USER_COLLECTIONS = "user_collections";

    /**
     * Fields start at the same values a missing key gives in the JSON constructor, except
     * mDistance: it starts at NaN, while a parsed object gets 0 when distance is absent.
     */
    private String mId = null;
    private String mOrganizationId = null;
    private String mOrganizationName = null;
    private String mOrganizationLogo = null;
    private String mName = null;
    private String mListName = null;
    private String mAddress = null;
    private String mStreet = null;
    private String mCity = null;
    private String mState = null;
    private String mZip = null;
    private String mStaticMapUrlFormat = null;
    private String mPhoneNumber = null;
    /**
     * NaN marks an unknown coordinate. toJSONObject leaves the key out for NaN instead of writing
     * a number.
     */
    private double mLatitude = Double.NaN;
    private double mLongitude = Double.NaN;
    private String mLogo = null;
    private ImageUrls mPhotoUrl = null;
    /**
     * After parsing or copy this is null rather than zero-length when there are no photos, so
     * callers must null-check before iterating. The same holds for the other nested arrays below.
     */
    private ImageUrls[] mPhotos = null;
    private LocationStoryItem[] mStoryItems = null;
    private String mWebsiteUrl = null;
    private String mAbout = null;
    private String mWhyWeHeartThem = null;
    private String mCriteria = null;
    private boolean mFavorite = false;
    private boolean mRetail = false;
    private boolean mPopular = false;
    private boolean mNew = false;
    private boolean mExpiring = false;
    private boolean mOnline = false;
    private boolean mHasLists = false;
    private String mPrimaryTag = null;
    /**
     * Kept as a single raw string. Because it is read with optString, a JSON array under tags
     * arrives as its JSON text.
     */
    private String mTags = null;
    /**
     * copy assigns this reference directly, so a copied Location shares the same array and
     * elements with its source.
     */
    private CategoryCouponFilter[] mCategories = null;
    private int mCouponsCount = 0;
    private int mPunchcardsCount = 0;
    private int mStartedPunchcardsCount = 0;
    private int mPopularCouponsCount = 0;
    private int mNewsFeedCount = 0;
    /**
     * NaN only on a default-constructed instance or after a setter stores NaN; the JSON
     * constructor turns a missing distance into 0.
     */
    private float mDistance = Float.NaN;
    private String mOffer = null;
    private String mExpirationDate = null;
    private String mNewCouponsStartDate = null;
    private String mExpiringCouponsEndDate = null;
    private String mCouponPackName = null;
    private Coupon[] mCoupons = null;
    private Punchcard[] mPunchcards = null;
    private Link[] mLinks = null;
    private int mOrganizationLocationsCount = 0;
    private UserCollection[] mUserCollections = null;

    /**
     * Leaves every field at its initializer: null strings and arrays, NaN coordinates and
     * distance, false flags and zero counts.
     */
    public Location() {

    }

    /**
     * Delegates to copy, so the new object gets its own nested arrays, except for mPhotoUrl and
     * mCategories, which refer to the source's objects. A null argument throws
     * NullPointerException inside copy.
     */
    public Location(Location copyfrom) {
        copy(copyfrom);
    }

    /**
     * Fills every field from the given object in one pass. A null json throws NullPointerException
     * at the first read. A non-object element inside any nested array makes getJSONObject throw
     * JSONException, which escapes unchecked through sneakyThrow, so no Location is returned.
     */
    public Location(JSONObject json) {
        try {
            mId = json.optString(JSON_KEY_LOCATION_ID, null);
            mOrganizationId = json.optString(JSON_KEY_ORGANIZATION_ID, null);
            mOrganizationName = json.optString(JSON_KEY_ORGANIZATION_NAME, null);
            mOrganizationLogo = json.optString(JSON_KEY_ORGANIZATION_LOGO, null);
            mName = json.optString(JSON_KEY_LOCATION_NAME, null);
            mListName = json.optString(JSON_KEY_LOCATION_NAME_LIST, null);
            // isNull is true both for a missing key and for an explicit JSON null, so the five
            // address parts become Java null in either case without depending on how optString
            // renders a JSON null.
            mAddress = json.isNull(JSON_KEY_LOCATION_ADDRESS) ? null : json.optString(
                    JSON_KEY_LOCATION_ADDRESS, null);
            mStreet = json.isNull(JSON_KEY_LOCATION_STREET) ? null : json.optString(
                    JSON_KEY_LOCATION_STREET, null);
            mCity = json.isNull(JSON_KEY_LOCATION_CITY) ? null : json.optString(JSON_KEY_LOCATION_CITY,
                    null);
            mState = json.isNull(JSON_KEY_LOCATION_STATE) ? null : json.optString(
                    JSON_KEY_LOCATION_STATE, null);
            mZip = json.isNull(JSON_KEY_LOCATION_ZIP) ? null : json.optString(JSON_KEY_LOCATION_ZIP,
                    null);
            // These plain optString reads have no isNull guard, so an explicit JSON null here is
            // handled by optString alone.
            mStaticMapUrlFormat = json.optString(JSON_KEY_STAIC_MAP_URL, null);
            mPhoneNumber = json.optString(JSON_KEY_PHONE_NUMBER, null);
            // A missing key or a non-numeric value gives NaN. A numeric string such as "40.7" is
            // parsed to 40.7.
            mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
            mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
            mLogo = json.optString(JSON_KEY_LOGO, null);
            // optJSONObject returns null when the key is absent or holds something other than an
            // object, so a plain string under photo_url leaves mPhotoUrl null.
            final JSONObject photoUrlObject = json.optJSONObject(JSON_KEY_PHOTO_URL);
            mPhotoUrl = photoUrlObject != null ? new ImageUrls(photoUrlObject) : null;
            // optJSONArray returns null for a missing key or a non-array value, and length 0 is
            // treated the same way. For example, "photos": [] leaves mPhotos null, not an empty
            // array.
            final JSONArray photosArray = json.optJSONArray(JSON_KEY_PHOTOS);
            final int photosArrayLength = photosArray != null ? photosArray.length() : 0;
            if (photosArrayLength > 0) {
                mPhotos = new ImageUrls[photosArrayLength];
                for (int i = 0; i < photosArrayLength; i++) {
                    // getJSONObject throws JSONException if element i is not an object, such as a
                    // bare URL string, and that aborts the whole constructor.
                    mPhotos[i] = new ImageUrls(photosArray.getJSONObject(i));
                }
            } else {
                mPhotos = null;
            }
            // The takeover_items key fills mStoryItems, with the same null-for-empty rule.
            final JSONArray takeoverItemsArray = json.optJSONArray(JSON_KEY_TAKEOVER_ITEMS);
            final int takeoverItemsArrayLength = takeoverItemsArray != null ? takeoverItemsArray
                    .length() : 0;
            if (takeoverItemsArrayLength > 0) {
                mStoryItems = new LocationStoryItem[takeoverItemsArrayLength];
                for (int i = 0; i < takeoverItemsArrayLength; i++) {
                    mStoryItems[i] = new LocationStoryItem(takeoverItemsArray.getJSONObject(i));
                }
            } else {
                mStoryItems = null;
            }
            mWebsiteUrl = json.optString(JSON_KEY_WEBSITE_URL, null);
            mAbout = json.optString(JSON_KEY_ABOUT_US, null);
            mWhyWeHeartThem = json.optString(JSON_KEY_WHY_WE_LOVE_THEM, null);
            mCriteria = json.optString(JSON_KEY_CRITERIA, null);
            // Any non-zero integer counts as true: "is_favorite": 1 or 2 gives true, and 0 or a
            // missing key gives false. toJSONObject writes these flags back as 1 or 0.
            mFavorite = json.optInt(JSON_KEY_IS_FAVORITE, 0) != 0;
            mRetail = json.optInt(JSON_KEY_IS_RETAIL, 0) != 0;
            mPopular = json.optInt(JSON_KEY_IS_POPULAR, 0) != 0;
            mNew = json.optInt(JSON_KEY_IS_NEW, 0) != 0;
            mExpiring = json.optInt(JSON_KEY_IS_EXPIRING, 0) != 0;
            mOnline = json.optInt(JSON_KEY_IS_ONLINE, 0) != 0;
            mHasLists = json.optInt(JSON_KEY_HAS_LISTS, 0) != 0;
            mPrimaryTag = json.optString(JSON_KEY_PRIMARY_TAG, null);
            mTags = json.optString(JSON_KEY_TAGS, null);

            // Category objects parsed here are later shared, not rebuilt, by copy.
            final JSONArray jsonCategories = json.optJSONArray(JSON_KEY_CATEGORIES);
            final int categoriesCount = jsonCategories != null ? jsonCategories.length() : 0;
            if (categoriesCount > 0) {
                mCategories = new CategoryCouponFilter[categoriesCount];
                for (int i = 0; i < categoriesCount; i++) {
                    mCategories[i] = new CategoryCouponFilter(jsonCategories.getJSONObject(i));
                }
            } else {
                mCategories = null;
            }

            mCouponsCount = json.optInt(JSON_KEY_COUPON_COUNT, 0);
            // optInt without a fallback returns 0 for a missing or non-numeric value, the same
            // result as the explicit 0 fallback on the neighbouring counters.
            mPunchcardsCount = json.optInt(JSON_KEY_PUNCHCARD_COUNT);
            mStartedPunchcardsCount = json.optInt(JSON_KEY_STARTED_PUNCHCARD_COUNT);
            mPopularCouponsCount = json.optInt(JSON_KEY_POPULAR_COUPONS_COUNT, 0);
            mNewsFeedCount = json.optInt(JSON_KEY_NEWSFEED_COUNT, 0);
            // The fallback is 0, not NaN, so an absent distance reads as 0f. The double is
            // narrowed to float, so precision beyond float's is lost.
            mDistance = (float) json.optDouble(JSON_KEY_DISTANCE, 0);
            mOffer = json.optString(JSON_KEY_OFFER_VARIABLE_COLOR, null);
            // The expiring_vari_color key fills mExpirationDate as an unparsed string.
            mExpirationDate = json.optString(JSON_KEY_EXPIRING_VARIABLE_COLOR, null);
            mNewCouponsStartDate = json.optString(JSON_KEY_COUPONS_NEW_START_DATE, null);
            mExpiringCouponsEndDate = json.optString(JSON_KEY_COUPONS_EXPIRING_END_DATE, null);
            mCouponPackName = json.optString(JSON_KEY_COUPON_PACK_NAME, null);

            // Coupons, punchcards, links and user collections below follow the photos pattern:
            // null for missing or empty, otherwise one model object per element, in array order.
            final JSONArray couponsArray = json.optJSONArray(JSON_KEY_COUPONS);
            final int couponsArrayLength = couponsArray != null ? couponsArray.length() : 0;
            if (couponsArrayLength > 0) {
                mCoupons = new Coupon[couponsArrayLength];
                for (int i = 0; i < couponsArrayLength; i++) {
                    mCoupons[i] = new Coupon(couponsArray.getJSONObject(i));
                }
            } else {
                mCoupons = null;
            }

            final JSONArray punchcardsArray = json.optJSONArray(JSON_KEY_PUNCHCARDS);
            final int punchcardsArrayLength = punchcardsArray != null ? punchcardsArray.length() : 0;
            if (punchcardsArrayLength > 0) {
                mPunchcards = new Punchcard[punchcardsArrayLength];
                for (int i = 0; i < punchcardsArrayLength; i++) {
                    mPunchcards[i] = new Punchcard(punchcardsArray.getJSONObject(i));
                }
            } else {
                mPunchcards = null;
            }

            final JSONArray linksArray = json.optJSONArray(JSON_KEY_LINKS);
            final int linksArrayLength = linksArray != null ? linksArray.length() : 0;
            if (linksArrayLength > 0) {
                mLinks = new Link[linksArrayLength];
                for (int i = 0; i < linksArrayLength; i++) {
                    mLinks[i] = new Link(linksArray.getJSONObject(i));
                }
            } else {
                mLinks = null;
            }

            // A missing count reads as 0, the same as the field's initial value.
            mOrganizationLocationsCount = json.optInt(JSON_KEY_ORGANIZATION_LOCATIONS_COUNT, 0);

            final JSONArray userCollectionsArray = json.optJSONArray(JSON_KEY_USER_COLLECTIONS);
            final int userCollectionsArrayLength = userCollectionsArray != null ? userCollectionsArray
                    .length() : 0;
            if (userCollectionsArrayLength > 0) {
                mUserCollections = new UserCollection[userCollectionsArrayLength];
                for (int i = 0; i < userCollectionsArrayLength; i++) {
                    mUserCollections[i] = new UserCollection(userCollectionsArray.getJSONObject(i));
                }
            } else {
                mUserCollections = null;
            }
        } catch (JSONException e) {
            // sneakyThrow never returns; writing throw before it lets the compiler accept that the
            // constructor ends here, even though JSONException is not declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Null when location_id was absent.
     */
    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }

    public final String getOrganizationId() {
        return mOrganizationId;
    }

    public final void setOrganizationId(String organizationId) {
        mOrganizationId = organizationId;
    }

    public final String getOrganizationName() {
        return mOrganizationName;
    }

    public final void setOrganizationName(String organizationName) {
        mOrganizationName = organizationName;
    }

    public final String getOrganizationLogo() {
        return mOrganizationLogo;
    }

    public final void setOrganizationLogo(String organizationLogo) {
        mOrganizationLogo = organizationLogo;
    }

    public final String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = name;
    }

    public final String getListName() {
        return mListName;
    }

    public final void setListName(String listName) {
        mListName = listName;
    }

    public final String getAddress() {
        return mAddress;
    }

    public final void setAddress(String address) {
        mAddress = address;
    }

    public final String getStreet() {
        return mStreet;
    }

    public final void setStreet(String street) {
        mStreet = street;
    }

    public final String getCity() {
        return mCity;
    }

    public final void setCity(String city) {
        mCity = city;
    }

    public final String getState() {
        return mState;
    }

    public final void setState(String state) {
        mState = state;
    }

    public final String getZip() {
        return mZip;
    }

    public final void setZip(String zip) {
        mZip = zip;
    }

    public final String getStaticMapUrlFormat() {
        return mStaticMapUrlFormat;
    }

    public final void setStaticMapUrlFormat(String staticMapUrlFormat) {
        mStaticMapUrlFormat = staticMapUrlFormat;
    }

    public final String getPhoneNumber() {
        return mPhoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * NaN when the latitude is unknown, so callers should test with Double.isNaN rather than
     * compare with a sentinel.
     */
    public final double getLatitude() {
        return mLatitude;
    }

    /**
     * Storing NaN makes toJSONObject leave the latitude key out.
     */
    public final void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public final String getLogo() {
        return mLogo;
    }

    public final void setLogo(String logo) {
        mLogo = logo;
    }

    public final ImageUrls getPhotoUrl() {
        return mPhotoUrl;
    }

    public final void setPhotoUrl(ImageUrls photoUrl) {
        mPhotoUrl = photoUrl;
    }

    /**
     * Returns the internal array itself, not a copy, so replacing an element through it changes
     * this Location. May be null.
     */
    public final ImageUrls[] getPhotos() {
        return mPhotos;
    }

    /**
     * Stores the caller's array reference. A zero-length array here is written by toJSONObject as
     * an absent key and reads back as null.
     */
    public final void setPhotos(ImageUrls[] photos) {
        mPhotos = photos;
    }

    public final LocationStoryItem[] getStoryItems() {
        return mStoryItems;
    }

    public final void setStoryItems(LocationStoryItem[] storyItems) {
        mStoryItems = storyItems;
    }

    public final String getWebsiteUrl() {
        return mWebsiteUrl;
    }

    public final void setWebsiteUrl(String websiteUrl) {
        mWebsiteUrl = websiteUrl;
    }

    public final String getAbout() {
        return mAbout;
    }

    public final void setAbout(String about) {
        mAbout = about;
    }

    public final String getWhyWeHeartThem() {
        return mWhyWeHeartThem;
    }

    public final void setWhyWeHeartThem(String whyWeHeartThem) {
        mWhyWeHeartThem = whyWeHeartThem;
    }

    public final String getCriteria() {
        return mCriteria;
    }

    public final void setCriteria(String criteria) {
        mCriteria = criteria;
    }

    /**
     * Parsed from is_favorite as non-zero, and written back as 1 or 0.
     */
    public final boolean isFavorite() {
        return mFavorite;
    }

    public final void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    public final boolean isRetail() {
        return mRetail;
    }

    public final void setRetail(boolean retail) {
        mRetail = retail;
    }

    public final boolean isPopular() {
        return mPopular;
    }

    public final void setPopular(boolean popular) {
        mPopular = popular;
    }

    public final boolean isNew() {
        return mNew;
    }

    public final void setNew(boolean isNew) {
        mNew = isNew;
    }

    public final boolean isExpiring() {
        return mExpiring;
    }

    public final void setExpiring(boolean expiring) {
        mExpiring = expiring;
    }

    public final boolean isOnline() {
        return mOnline;
    }

    public final void setOnline(boolean online) {
        mOnline = online;
    }

    /**
     * Parsed from has_lists as non-zero, and written back as 1 or 0.
     */
    public final boolean hasLists() {
        return mHasLists;
    }

    public final void setHasLists(boolean hasLists) {
        mHasLists = hasLists;
    }

    public final String getPrimaryTag() {
        return mPrimaryTag;
    }

    public final void setPrimaryTag(String primaryTag) {
        mPrimaryTag = primaryTag;
    }

    public final String getTags() {
        return mTags;
    }

    public final void setTags(String tags) {
        mTags = tags;
    }

    /**
     * The returned array may be shared with other Locations made by copy, so changes to its
     * elements show in all of them.
     */
    public final CategoryCouponFilter[] getCategories() {
        return mCategories;
    }

    public final void setCategories(CategoryCouponFilter[] categories) {
        mCategories = categories;
    }

    public final int getCouponsCount() {
        return mCouponsCount;
    }

    public final void setCouponsCount(int couponsCount) {
        mCouponsCount = couponsCount;
    }

    public final int getPunchcardsCount() {
        return mPunchcardsCount;
    }

    public final void setPunchcardsCount(int punchcardsCount) {
        mPunchcardsCount = punchcardsCount;
    }

    public final int getStartedPunchcardsCount() {
        return mStartedPunchcardsCount;
    }

    public final void setStartedPunchcardsCount(int startedPunchcardsCount) {
        mStartedPunchcardsCount = startedPunchcardsCount;
    }

    public final int getPopularCouponsCount() {
        return mPopularCouponsCount;
    }

    public final void setPopularCouponsCount(int popularCouponsCount) {
        mPopularCouponsCount = popularCouponsCount;
    }

    public final int getNewsFeedCount() {
        return mNewsFeedCount;
    }

    public final void setNewsFeedCount(int newsFeedCount) {
        mNewsFeedCount = newsFeedCount;
    }

    /**
     * Returns 0 for a parsed location with no distance key, and NaN only if NaN was set explicitly
     * or never overwritten.
     */
    public final float getDistance() {
        return mDistance;
    }

    public final void setDistance(float distance) {
        mDistance = distance;
    }

    public final String getOffer() {
        return mOffer;
    }

    public final void setOffer(String offer) {
        mOffer = offer;
    }

    /**
     * The value comes from the expiring_vari_color key and is returned as the raw string.
     */
    public final String getExpirationDate() {
        return mExpirationDate;
    }

    public final void setExpirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
    }

    public final String getNewCouponsStartDate() {
        return mNewCouponsStartDate;
    }

    public final void setNewCouponsStartDate(String newCouponsStartDate) {
        mNewCouponsStartDate = newCouponsStartDate;
    }

    public final String getExpiringCouponsEndDate() {
        return mExpiringCouponsEndDate;
    }

    public final void setExpiringCouponsEndDate(String expiringCouponsEndDate) {
        mExpiringCouponsEndDate = expiringCouponsEndDate;
    }

    public final String getCouponPackName() {
        return mCouponPackName;
    }

    public final void setCouponPackName(String couponPackName) {
        mCouponPackName = couponPackName;
    }

    /**
     * May be null; the internal array is returned, not a copy.
     */
    public final Coupon[] getCoupons() {
        return mCoupons;
    }

    public final void setCoupons(Coupon[] coupons) {
        mCoupons = coupons;
    }

    public final Punchcard[] getPunchcards() {
        return mPunchcards;
    }

    public final void setPunchcards(Punchcard[] punchcards) {
        mPunchcards = punchcards;
    }

    public final Link[] getLinks() {
        return mLinks;
    }

    public final void setLinks(Link[] links) {
        mLinks = links;
    }

    public final int getOrganizationLocationsCount() {
        return mOrganizationLocationsCount;
    }

    public final void setOrganizationLocationsCount(int organizationLocationsCount) {
        mOrganizationLocationsCount = organizationLocationsCount;
    }

    /**
     * May be null; the internal array is returned, not a copy.
     */
    public final UserCollection[] getUserCollections() {
        return mUserCollections;
    }

    /**
     * Stores the caller's array reference; copy and toJSONObject read it later.
     */
    public final void setUserCollections(UserCollection[] userCollections) {
        mUserCollections = userCollections;
    }

    /**
     * Overwrites every field of this instance from copyfrom. Strings, numbers and flags are
     * assigned. mPhotoUrl and mCategories are assigned by reference. The other six arrays are
     * rebuilt through each element type's copy constructor, so replacing an element in one
     * Location's coupon array does not touch the other's. A null copyfrom throws
     * NullPointerException on the first line.
     */
    public void copy(Location copyfrom) {
        mId = copyfrom.mId;
        mOrganizationId = copyfrom.mOrganizationId;
        mOrganizationName = copyfrom.mOrganizationName;
        mOrganizationLogo = copyfrom.mOrganizationLogo;
        mName = copyfrom.mName;
        mListName = copyfrom.mListName;
        mAddress = copyfrom.mAddress;
        mStreet = copyfrom.mStreet;
        mCity = copyfrom.mCity;
        mState = copyfrom.mState;
        mZip = copyfrom.mZip;
        mStaticMapUrlFormat = copyfrom.mStaticMapUrlFormat;
        mPhoneNumber = copyfrom.mPhoneNumber;
        mLatitude = copyfrom.mLatitude;
        mLongitude = copyfrom.mLongitude;
        mLogo = copyfrom.mLogo;
        // Reference assignment: both Locations now point at the same ImageUrls object.
        mPhotoUrl = copyfrom.mPhotoUrl;

        // Empty or null source arrays both give null here, matching what the JSON constructor
        // produces.
        final int photosCount = copyfrom.mPhotos != null ? copyfrom.mPhotos.length : 0;
        if (photosCount > 0) {
            mPhotos = new ImageUrls[photosCount];
            for (int i = 0; i < photosCount; i++) {
                mPhotos[i] = new ImageUrls(copyfrom.mPhotos[i]);
            }
        } else {
            mPhotos = null;
        }
        final int storyItemsCount = copyfrom.mStoryItems != null ? copyfrom.mStoryItems.length : 0;
        if (storyItemsCount > 0) {
            mStoryItems = new LocationStoryItem[storyItemsCount];
            for (int i = 0; i < storyItemsCount; i++) {
                mStoryItems[i] = new LocationStoryItem(copyfrom.mStoryItems[i]);
            }
        } else {
            mStoryItems = null;
        }
        mWebsiteUrl = copyfrom.mWebsiteUrl;
        mAbout = copyfrom.mAbout;
        mWhyWeHeartThem = copyfrom.mWhyWeHeartThem;
        mCriteria = copyfrom.mCriteria;
        mFavorite = copyfrom.mFavorite;
        mRetail = copyfrom.mRetail;
        mPopular = copyfrom.mPopular;
        mNew = copyfrom.mNew;
        mExpiring = copyfrom.mExpiring;
        mOnline = copyfrom.mOnline;
        mHasLists = copyfrom.mHasLists;
        mPrimaryTag = copyfrom.mPrimaryTag;
        mTags = copyfrom.mTags;
        // Reference assignment, unlike the rebuilt arrays around it: the two Locations share one
        // categories array.
        mCategories = copyfrom.mCategories;
        mCouponsCount = copyfrom.mCouponsCount;
        mPunchcardsCount = copyfrom.mPunchcardsCount;
        mStartedPunchcardsCount = copyfrom.mStartedPunchcardsCount;
        mPopularCouponsCount = copyfrom.mPopularCouponsCount;
        mNewsFeedCount = copyfrom.mNewsFeedCount;
        mDistance = copyfrom.mDistance;
        mOffer = copyfrom.mOffer;
        mExpirationDate = copyfrom.mExpirationDate;
        mNewCouponsStartDate = copyfrom.mNewCouponsStartDate;
        mExpiringCouponsEndDate = copyfrom.mExpiringCouponsEndDate;
        mCouponPackName = copyfrom.mCouponPackName;

        // Each coupon is rebuilt through Coupon's copy constructor, so the new array holds new
        // element objects in the same order.
        final int couponsCount = copyfrom.mCoupons != null ? copyfrom.mCoupons.length : 0;
        if (couponsCount > 0) {
            mCoupons = new Coupon[couponsCount];
            for (int i = 0; i < couponsCount; i++) {
                mCoupons[i] = new Coupon(copyfrom.mCoupons[i]);
            }
        } else {
            mCoupons = null;
        }

        final int punchcardsCount = copyfrom.mPunchcards != null ? copyfrom.mPunchcards.length : 0;
        if (punchcardsCount > 0) {
            mPunchcards = new Punchcard[punchcardsCount];
            for (int i = 0; i < punchcardsCount; i++) {
                mPunchcards[i] = new Punchcard(copyfrom.mPunchcards[i]);
            }
        } else {
            mPunchcards = null;
        }

        final int linksCount = copyfrom.mLinks != null ? copyfrom.mLinks.length : 0;
        if (linksCount > 0) {
            mLinks = new Link[linksCount];
            for (int i = 0; i < linksCount; i++) {
                mLinks[i] = new Link(copyfrom.mLinks[i]);
            }
        } else {
            mLinks = null;
        }

        // Plain int copy.
        mOrganizationLocationsCount = copyfrom.mOrganizationLocationsCount;

        final int userCollectionCount = copyfrom.mUserCollections != null ? copyfrom.mUserCollections.length
                : 0;
        if (userCollectionCount > 0) {
            mUserCollections = new UserCollection[userCollectionCount];
            for (int i = 0; i < userCollectionCount; i++) {
                mUserCollections[i] = new UserCollection(copyfrom.mUserCollections[i]);
            }
        } else {
            mUserCollections = null;
        }
    }

    /**
     * Builds a new JSONObject on each call; nothing is cached. Fields that are null or NaN are
     * left out rather than written as JSON null, so feeding the result back to the JSON
     * constructor gives null, NaN or defaults for them.
     */
    public JSONObject toJSONObject() {
        try {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null mId simply leaves
            // location_id out.
            json.put(JSON_KEY_LOCATION_ID, mId);
            json.put(JSON_KEY_ORGANIZATION_ID, mOrganizationId);
            json.put(JSON_KEY_ORGANIZATION_NAME, mOrganizationName);
            json.put(JSON_KEY_ORGANIZATION_LOGO, mOrganizationLogo);
            json.put(JSON_KEY_LOCATION_NAME, mName);
            json.put(JSON_KEY_LOCATION_NAME_LIST, mListName);
            json.put(JSON_KEY_LOCATION_ADDRESS, mAddress);
            json.put(JSON_KEY_LOCATION_STREET, mStreet);
            json.put(JSON_KEY_LOCATION_CITY, mCity);
            json.put(JSON_KEY_LOCATION_STATE, mState);
            json.put(JSON_KEY_LOCATION_ZIP, mZip);
            json.put(JSON_KEY_STAIC_MAP_URL, mStaticMapUrlFormat);
            json.put(JSON_KEY_PHONE_NUMBER, mPhoneNumber);
            // org.json rejects NaN numbers with JSONException, so NaN is mapped to null, which
            // drops the key. The JSON constructor then reads the missing key back as NaN.
            json.put(JSON_KEY_LATITUDE, Double.isNaN(mLatitude) ? null : mLatitude);
            json.put(JSON_KEY_LONGITUDE, Double.isNaN(mLongitude) ? null : mLongitude);
            json.put(JSON_KEY_LOGO, mLogo);
            // The nested photo is serialized through its own toJSONObject.
            json.put(JSON_KEY_PHOTO_URL, mPhotoUrl != null ? mPhotoUrl.toJSONObject() : null);

            // photosArray stays null for a null or empty array, so the photos key is left out. For
            // example, three photos give a three-element JSONArray in field order.
            final int photosCount = mPhotos != null ? mPhotos.length : 0;
            JSONArray photosArray = null;
            if (photosCount > 0) {
                photosArray = new JSONArray();
                for (int i = 0; i < photosCount; i++) {
                    photosArray.put(mPhotos[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_PHOTOS, photosArray);

            final int takeoverItemsCount = mStoryItems != null ? mStoryItems.length : 0;
            JSONArray takeoverItemsArray = null;
            if (takeoverItemsCount > 0) {
                takeoverItemsArray = new JSONArray();
                for (int i = 0; i < takeoverItemsCount; i++) {
                    takeoverItemsArray.put(mStoryItems[i].toJSONObject());
                }
            }
            // Story items are written under takeover_items, the same key the constructor reads
            // them from.
            json.put(JSON_KEY_TAKEOVER_ITEMS, takeoverItemsArray);

            json.put(JSON_KEY_WEBSITE_URL, mWebsiteUrl);
            json.put(JSON_KEY_ABOUT_US, mAbout);
            json.put(JSON_KEY_WHY_WE_LOVE_THEM, mWhyWeHeartThem);
            json.put(JSON_KEY_CRITERIA, mCriteria);
            // Flags go out as 1 or 0, which the constructor's non-zero test turns back into the
            // same booleans.
            json.put(JSON_KEY_IS_FAVORITE, mFavorite ? 1 : 0);
            json.put(JSON_KEY_IS_RETAIL, mRetail ? 1 : 0);
            json.put(JSON_KEY_IS_POPULAR, mPopular ? 1 : 0);
            json.put(JSON_KEY_IS_NEW, mNew ? 1 : 0);
            json.put(JSON_KEY_IS_EXPIRING, mExpiring ? 1 : 0);
            json.put(JSON_KEY_IS_ONLINE, mOnline ? 1 : 0);
            json.put(JSON_KEY_HAS_LISTS, mHasLists ? 1 : 0);
            json.put(JSON_KEY_PRIMARY_TAG, mPrimaryTag);
            json.put(JSON_KEY_TAGS, mTags);

            // Categories are serialized element by element even though copy shares the array
            // itself.
            final int categoriesCount = mCategories != null ? mCategories.length : 0;
            JSONArray categoriesArray = null;
            if (categoriesCount > 0) {
                categoriesArray = new JSONArray();
                for (int i = 0; i < categoriesCount; i++) {
                    categoriesArray.put(mCategories[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_CATEGORIES, categoriesArray);

            // Counters are always written, including zeros.
            json.put(JSON_KEY_COUPON_COUNT, mCouponsCount);
            json.put(JSON_KEY_PUNCHCARD_COUNT, mPunchcardsCount);
            json.put(JSON_KEY_STARTED_PUNCHCARD_COUNT, mStartedPunchcardsCount);
            json.put(JSON_KEY_POPULAR_COUPONS_COUNT, mPopularCouponsCount);
            json.put(JSON_KEY_NEWSFEED_COUNT, mNewsFeedCount);
            // The float is widened to double for the NaN test, and a real value such as 1.5f is
            // written as a number. A parsed location never holds NaN here, because the
            // constructor's fallback is 0.
            json.put(JSON_KEY_DISTANCE, Double.isNaN(mDistance) ? null : mDistance);
            json.put(JSON_KEY_OFFER_VARIABLE_COLOR, mOffer);
            // mExpirationDate is written under expiring_vari_color, the key it was read from.
            json.put(JSON_KEY_EXPIRING_VARIABLE_COLOR, mExpirationDate);
            json.put(JSON_KEY_COUPONS_NEW_START_DATE, mNewCouponsStartDate);
            json.put(JSON_KEY_COUPONS_EXPIRING_END_DATE, mExpiringCouponsEndDate);
            json.put(JSON_KEY_COUPON_PACK_NAME, mCouponPackName);

            final int couponsCount = mCoupons != null ? mCoupons.length : 0;
            JSONArray couponsArray = null;
            if (couponsCount > 0) {
                couponsArray = new JSONArray();
                for (int i = 0; i < couponsCount; i++) {
                    couponsArray.put(mCoupons[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_COUPONS, couponsArray);

            final int punchcardsCount = mPunchcards != null ? mPunchcards.length : 0;
            JSONArray punchcardsArray = null;
            if (punchcardsCount > 0) {
                punchcardsArray = new JSONArray();
                for (int i = 0; i < punchcardsCount; i++) {
                    punchcardsArray.put(mPunchcards[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_PUNCHCARDS, punchcardsArray);

            final int linksCount = mLinks != null ? mLinks.length : 0;
            JSONArray linksArray = null;
            if (linksCount > 0) {
                linksArray = new JSONArray();
                for (int i = 0; i < linksCount; i++) {
                    linksArray.put(mLinks[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_LINKS, linksArray);

            // Always written, even when 0.
            json.put(JSON_KEY_ORGANIZATION_LOCATIONS_COUNT, mOrganizationLocationsCount);

            // User collections follow the same rule: an empty or null array means the key is left
            // out.
            final int userCollectionsCount = mUserCollections != null ? mUserCollections.length : 0;
            JSONArray userCollectionsArray = null;
            if (userCollectionsCount > 0) {
                userCollectionsArray = new JSONArray();
                for (int i = 0; i < userCollectionsCount; i++) {
                    userCollectionsArray.put(mUserCollections[i].toJSONObject());
                }
            }
            json.put(JSON_KEY_USER_COLLECTIONS, userCollectionsArray);

            // The caller owns the returned object; later changes to this Location do not alter it.
            return json;
        } catch (JSONException e) {
            // Same unchecked rethrow as in the constructor; any JSONException from a nested
            // toJSONObject also passes through here.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, and the cast is erased, so there is
        // no runtime check: the original JSONException is thrown unchanged. The declared
        // RuntimeException return type exists only so callers can write throw in front of the
        // call.
        throw (T) thrown;
    }

}

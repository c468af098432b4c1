/*
 * Models a coupon as plain fields that are filled from a JSONObject, edited through setters, and
 * written back by toJSONObject under the same keys. Boolean flags travel as 0/1 integers, the type
 * as an enum looked up by its wire string, and redemption locations as a JSON array parsed into
 * CouponRedemptionLocation objects. copy() duplicates every field and builds new location objects,
 * and the copy constructor delegates to it. Through the Redeemable interface, the branding URL,
 * redemption type and locations are available to code that handles coupons generically.
 */
package net.obriro.sdk.model;

import java.util.Calendar;
import java.util.Date;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coupon implements Redeemable {

    /**
     * The JSON constructor and toJSONObject both use these key names, so renaming one changes
     * parsing and output together.
     */
    private static final String JSON_KEY_COUPON_ID = "coupon_id";
    private static final String JSON_KEY_LIST_ID = "list_id";
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";
    private static final String JSON_KEY_LOGO = "logo";
    private static final String JSON_KEY_BRANDING_URL = "branding_url";
    private static final String JSON_KEY_OFFER = "offer";
    private static final String JSON_KEY_OFFER_DETAILS = "offer_details";
    private static final String JSON_KEY_DISCOUNT = "discount";
    private static final String JSON_KEY_START_DATE = "start_date";
    private static final String JSON_KEY_END_DATE = "end_date";
    private static final String JSON_KEY_EXPIRATION = "expiration";
    private static final String JSON_KEY_TYPE = "type";
    private static final String JSON_KEY_LAST_REDEEMED = "last_redeemed";
    private static final String JSON_KEY_IS_REDEEMED = "is_redeemed";
    private static final String JSON_KEY_IS_REDEEMABLE = "is_redeemable";
    private static final String JSON_KEY_IS_MANUFACTURER = "is_manufacturer";
    private static final String JSON_KEY_IS_NEW = "is_new";
    private static final String JSON_KEY_IS_POPULAR = "is_popular";
    private static final String JSON_KEY_IS_EXPIRING = "is_expiring";
    private static final String JSON_KEY_IS_ONLINE = "is_online";
    private static final String JSON_KEY_HAS_RETAIL = "has_retail";
    private static final String JSON_KEY_LOCATION_COUPON = "location_coupon";
    private static final String JSON_KEY_REDEMPTION_TYPE = "redemption_type";
    private static final String JSON_KEY_ONLINE_REDEMPTION_CODE = "online_redemption_code";
    private static final String JSON_KEY_ONLINE_REDEMPTION_INSTRUCTIONS =
            "online_redemption_instructions";
    private static final String JSON_KEY_ONLINE_REDEMPTION_URL = "online_redemption_url";

    /**
     * Coupon category paired with the exact uppercase string used in JSON; FULL_ACCESS is written
     * as "FULLACCESS", without an underscore.
     */
    public static enum Type {
        FREE("FREE"),
        FULL_ACCESS("FULLACCESS"),
        COMMUNITY("COMMUNITY");

        /**
         * Wire string for the constant; toJSONObject writes it and findByValue matches against it.
         */
        final String value;

        private Type(String spec) {
            this.value = spec;
        }

        /**
         * Maps a wire string to a constant, or returns null for null, empty or unknown input. The
         * input is uppercased first, so "fullaccess" finds FULL_ACCESS. "full_access" finds
         * nothing, because the stored value has no underscore.
         */
        public static final Type findByValue(String s) {
            if ((s == null) || (s.length() == 0)) {
                return null;
            }

            s = s.toUpperCase();
            for (Type specInstance: Type.values()) {
                if (specInstance.value.equals(s)) {
                    return specInstance;
                }
            }

            return null;
        }
    }

    private String mId;
    private String mOrganizationName;
    private String mLogoUrl;

    @Override
    public final String getBrandingUrl() {
        return mBrandingUrl;
    }

    public final void setBrandingUrl(String brandingUrl) {
        mBrandingUrl = brandingUrl;
    }

    private String mBrandingUrl;
    private String mOffer;
    private String mOfferDetails;
    private String mDiscount;
    private String mStartDate;
    private String mEndDate;
    private String mExpiration;
    /**
     * Null when the JSON type was missing or not recognised by findByValue.
     */
    private Type mType;
    private String mLastRedeemed;
    /**
     * These flags are parsed from integers, and any nonzero number counts as true.
     */
    private boolean mIsRedeemed;
    private boolean mIsRedeemable;
    private boolean mIsManufacturer;
    private boolean mIsPopular;
    private boolean mIsNew;
    private boolean mIsExpiring;
    private boolean mIsOnline;
    private boolean mHasRetail;
    /**
     * A plain int code with no enum mapping; it is 0 when the key is absent.
     */
    private int mRedemptionType;
    /**
     * Holds null rather than an empty array when there are no locations; the JSON constructor,
     * setRedemptionLocations and copy all keep this rule.
     */
    private RedemptionLocation[] mRedemptionLocations;
    private String mListId;
    private String mOnlineRedemptionCode;

    public final String getOnlineRedemptionUrl() {
        return mOnlineRedemptionUrl;
    }

    public final void setOnlineRedemptionUrl(String onlineRedemptionUrl) {
        mOnlineRedemptionUrl = onlineRedemptionUrl;
    }

    public final String getOnlineRedemptionInstructions() {
        return mOnlineRedemptionInstructions;
    }

    public final void setOnlineRedemptionInstructions(String onlineRedemptionInstructions) {
        mOnlineRedemptionInstructions = onlineRedemptionInstructions;
    }

    private String mOnlineRedemptionUrl;
    private String mOnlineRedemptionInstructions;

    /**
     * Builds an empty coupon: every reference is null, every flag false, the redemption type 0 and
     * there is no location array.
     */
    public Coupon() {
        mId = null;
        mOrganizationName = null;
        mLogoUrl = null;
        mBrandingUrl = null;
        mOffer = null;
        mOfferDetails = null;
        mDiscount = null;
        mStartDate = null;
        mEndDate = null;
        mExpiration = null;
        mType = null;
        mLastRedeemed = null;
        mIsRedeemed = false;
        mIsRedeemable = false;
        mIsManufacturer = false;
        mIsPopular = false;
        mIsNew = false;
        mIsExpiring = false;
        mIsOnline = false;
        mHasRetail = false;
        mRedemptionType = 0;
        mRedemptionLocations = null;
        mListId = null;
        mOnlineRedemptionCode = null;
        mOnlineRedemptionUrl = null;
        mOnlineRedemptionInstructions = null;
    }

    /**
     * Delegates to copy(), so all duplication rules, including building new location objects, live
     * in one place.
     */
    public Coupon(Coupon other) {
        copy(other);
    }

    /**
     * SneakyThrows lets a JSONException from getJSONObject escape without a throws clause, for
     * example when an element of the location array is not an object.
     */
    @SneakyThrows
    public Coupon(JSONObject jsonObject) {
        // The null fallback makes a missing key read as null for these fields, unlike the list ID
        // and online redemption fields further down.
        mId = jsonObject.optString(JSON_KEY_COUPON_ID, null);
        mOrganizationName = jsonObject.optString(JSON_KEY_ORGANIZATION_NAME, null);
        mLogoUrl = jsonObject.optString(JSON_KEY_LOGO, null);
        mBrandingUrl = jsonObject.optString(JSON_KEY_BRANDING_URL, null);
        mOffer = jsonObject.optString(JSON_KEY_OFFER, null);
        mOfferDetails = jsonObject.optString(JSON_KEY_OFFER_DETAILS, null);
        mDiscount = jsonObject.optString(JSON_KEY_DISCOUNT, null);
        mStartDate = jsonObject.optString(JSON_KEY_START_DATE, null);
        mEndDate = jsonObject.optString(JSON_KEY_END_DATE, null);
        mExpiration = jsonObject.optString(JSON_KEY_EXPIRATION, null);
        // An unknown or missing type string leaves mType null instead of failing.
        mType = Type.findByValue(jsonObject.optString(JSON_KEY_TYPE, null));
        mLastRedeemed = jsonObject.optString(JSON_KEY_LAST_REDEEMED, null);
        // For example, 1 gives true, while 0 or a missing key gives false.
        mIsRedeemed = jsonObject.optInt(JSON_KEY_IS_REDEEMED, 0) != 0;
        mIsRedeemable = jsonObject.optInt(JSON_KEY_IS_REDEEMABLE, 0) != 0;
        mIsManufacturer = jsonObject.optInt(JSON_KEY_IS_MANUFACTURER, 0) != 0;
        mIsPopular = jsonObject.optInt(JSON_KEY_IS_POPULAR, 0) != 0;
        mIsNew = jsonObject.optInt(JSON_KEY_IS_NEW, 0) != 0;
        mIsExpiring = jsonObject.optInt(JSON_KEY_IS_EXPIRING, 0) != 0;
        mIsOnline = jsonObject.optInt(JSON_KEY_IS_ONLINE, 0) != 0;
        mHasRetail = jsonObject.optInt(JSON_KEY_HAS_RETAIL, 0) != 0;
        mRedemptionType = jsonObject.optInt(JSON_KEY_REDEMPTION_TYPE, 0);

        final JSONArray jsonArray =
            jsonObject.optJSONArray(JSON_KEY_LOCATION_COUPON);
        // optJSONArray returns null for a missing key or a non-array value. That is counted as
        // zero elements, so it takes the null branch below.
        final int jsonArrayCount = (jsonArray != null) ? jsonArray.length() : 0;
        if (jsonArrayCount > 0) {
            mRedemptionLocations = new RedemptionLocation[jsonArrayCount];
            for (int i = 0; i < jsonArrayCount; ++i) {
                // Each element is parsed as a CouponRedemptionLocation, so right after parsing the
                // array holds only that type.
                mRedemptionLocations[i] =
                    new CouponRedemptionLocation(jsonArray.getJSONObject(i));
            }
        } else {
            // An empty array is stored as null, the same as a missing key.
            mRedemptionLocations = null;
        }

        // No fallback is given here, so these four fields become empty strings, not null, when
        // their keys are missing.
        mListId = jsonObject.optString(JSON_KEY_LIST_ID);
        mOnlineRedemptionCode = jsonObject.optString(JSON_KEY_ONLINE_REDEMPTION_CODE);
        mOnlineRedemptionUrl = jsonObject.optString(JSON_KEY_ONLINE_REDEMPTION_URL);
        mOnlineRedemptionInstructions =
                jsonObject.optString(JSON_KEY_ONLINE_REDEMPTION_INSTRUCTIONS);
    }

    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }

    public final String getOrganizationName() {
        return mOrganizationName;
    }

    public final void setOrganizationName(String organizationName) {
        mOrganizationName = organizationName;
    }

    public final String getLogoUrl() {
        return mLogoUrl;
    }

    public final void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public final String getOffer() {
        return mOffer;
    }

    public final void setOffer(String offer) {
        mOffer = offer;
    }

    public final String getOfferDetails() {
        return mOfferDetails;
    }

    public final void setOfferDetails(String offerDetails) {
        mOfferDetails = offerDetails;
    }

    public final String getDiscount() {
        return mDiscount;
    }

    public final void setDiscount(String discount) {
        mDiscount = discount;
    }

    public final String getStartDate() {
        return mStartDate;
    }

    public final void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public final String getEndDate() {
        return mEndDate;
    }

    public final void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    // Reads the end date as year-month-day and returns the last millisecond of that day.
    public final Date getEndDateAsDate() {
        // A null or empty end date means there is no date.
        if ((mEndDate == null) || (mEndDate.length() <= 0)) {
            return null;
        }

        // A string that does not split into exactly three dash-separated parts yields null. A part
        // that is not an integer makes parseInt throw NumberFormatException.
        String[] chunks = mEndDate.split("-");
        if (chunks.length != 3) {
            return null;
        }

        // The calendar starts at the current time in the default time zone. Every date and time
        // field is then overwritten, so only the zone carries over.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
        // Calendar months count from zero, so a month part of 3 is stored as 2. The calendar is
        // lenient by default, so an out-of-range part such as day 32 rolls into the next month
        // instead of failing.
        calendar.set(Calendar.MONTH, Integer.parseInt(chunks[1]) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
        // Setting 23:59:59.999 puts the result at the very end of the day, so any moment on that
        // day compares as not after it.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

    public final String getExpiration() {
        return mExpiration;
    }

    public final void setExpiration(String expiration) {
        mExpiration = expiration;
    }

    public final Coupon.Type getType() {
        return mType;
    }

    public final void setType(Coupon.Type type) {
        mType = type;
    }

    public final String getLastRedeemed() {
        return mLastRedeemed;
    }

    public final void setLastRedeemed(String lastRedeemed) {
        mLastRedeemed = lastRedeemed;
    }

    public final boolean isRedeemed() {
        return mIsRedeemed;
    }

    public final void setIsRedeemed(boolean isRedeemed) {
        mIsRedeemed = isRedeemed;
    }

    public final boolean isRedeemable() {
        return mIsRedeemable;
    }

    public final void setIsRedeemable(boolean isRedeemable) {
        mIsRedeemable = isRedeemable;
    }

    public final boolean isManufacturer() {
        return mIsManufacturer;
    }

    public final void setIsManufacturer(boolean isManufacturer) {
        mIsManufacturer = isManufacturer;
    }

    public final boolean isPopular() {
        return mIsPopular;
    }

    public final void setIsPopular(boolean isPopular) {
        mIsPopular = isPopular;
    }

    public final boolean isNew() {
        return mIsNew;
    }

    public final void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public final boolean isExpiring() {
        return mIsExpiring;
    }

    public final void setIsExpiring(boolean isExpiring) {
        mIsExpiring = isExpiring;
    }

    public final boolean isOnline() {
        return mIsOnline;
    }

    public final void setIsOnline(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public final boolean hasRetail() {
        return mHasRetail;
    }

    public final void setHasRetail(boolean hasRetail) {
        mHasRetail = hasRetail;
    }

    @Override
    public final int getRedemptionType() {
        return mRedemptionType;
    }

    public final void setRedemptionType(int type) {
        mRedemptionType = type;
    }

    @Override
    public final RedemptionLocation[] getRedemptionLocations() {
        return mRedemptionLocations;
    }

    /**
     * Stores a new array. Elements that are already CouponRedemptionLocation are kept as the same
     * objects, and any other element is wrapped by the CouponRedemptionLocation constructor. Null
     * or empty input stores null.
     */
    @Override
    public final void setRedemptionLocations(
            RedemptionLocation[] redemptionLocations) {
        final int locationCount =
            ((redemptionLocations != null) ? redemptionLocations.length : 0);

        if (locationCount > 0) {
            mRedemptionLocations = new RedemptionLocation[locationCount];
            for (int i = 0; i < locationCount; ++i) {
                RedemptionLocation location = redemptionLocations[i];
                // The cast only narrows the static type and makes no copy. Later changes made
                // through the caller's reference to that location therefore show up in this coupon
                // too.
                mRedemptionLocations[i] =
                    (location instanceof CouponRedemptionLocation) ?
                        (CouponRedemptionLocation)location :
                        new CouponRedemptionLocation(location);
            }
        } else {
            mRedemptionLocations = null;
        }
    }

    public final String getListId() {
        return mListId;
    }

    public final void setListId(String listId) {
        mListId = listId;
    }

    public final String getOnlineRedemptionCode() {
        return mOnlineRedemptionCode;
    }

    public final void setOnlineRedemptionCode(String onlineRedemptionCode) {
        mOnlineRedemptionCode = onlineRedemptionCode;
    }

    /**
     * Overwrites every field with the other coupon's values. Strings and the enum are shared by
     * reference, while each location is rebuilt as a new object.
     */
    public final void copy(Coupon other) {
        mId = other.mId;
        mOrganizationName = other.mOrganizationName;
        mLogoUrl = other.mLogoUrl;
        mBrandingUrl = other.mBrandingUrl;
        mOffer = other.mOffer;
        mOfferDetails = other.mOfferDetails;
        mDiscount = other.mDiscount;
        mStartDate = other.mStartDate;
        mEndDate = other.mEndDate;
        mExpiration = other.mExpiration;
        mType = other.mType;
        mLastRedeemed = other.mLastRedeemed;
        mIsRedeemed = other.mIsRedeemed;
        mIsRedeemable = other.mIsRedeemable;
        mIsManufacturer = other.mIsManufacturer;
        mIsPopular = other.mIsPopular;
        mIsNew = other.mIsNew;
        mIsExpiring = other.mIsExpiring;
        mIsOnline = other.mIsOnline;
        mHasRetail = other.mHasRetail;
        mRedemptionType = other.mRedemptionType;

        final RedemptionLocation[] otherRedemptionLocations =
            other.getRedemptionLocations();
        final int otherRedemptionLocationCount =
            (otherRedemptionLocations != null) ?
                otherRedemptionLocations.length : 0;
        if (otherRedemptionLocationCount > 0) {
            mRedemptionLocations = new RedemptionLocation[otherRedemptionLocationCount];
            for (int i = 0; i < otherRedemptionLocationCount; ++i) {
                RedemptionLocation location = otherRedemptionLocations[i];
                // DynamicCouponRedemptionLocation is tested first, so such an element is rebuilt
                // with its own constructor rather than the CouponRedemptionLocation one. An
                // element of neither type leaves its slot null.
                if (location instanceof DynamicCouponRedemptionLocation) {
                    mRedemptionLocations[i] =
                        new DynamicCouponRedemptionLocation(location);
                } else if (location instanceof CouponRedemptionLocation) {
                    mRedemptionLocations[i] =
                            new CouponRedemptionLocation(location);
                }
            }
        } else {
            mRedemptionLocations = null;
        }

        mListId = other.mListId;
        mOnlineRedemptionCode = other.mOnlineRedemptionCode;
        mOnlineRedemptionUrl = other.mOnlineRedemptionUrl;
        mOnlineRedemptionInstructions = other.mOnlineRedemptionInstructions;
    }

    /**
     * Writes each field under the key the JSON constructor reads. JSONObject.put with a null value
     * removes the key, so null fields are left out of the result.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_KEY_COUPON_ID, mId);
        jsonObject.put(JSON_KEY_ORGANIZATION_NAME, mOrganizationName);
        jsonObject.put(JSON_KEY_LOGO, mLogoUrl);
        jsonObject.put(JSON_KEY_BRANDING_URL, mBrandingUrl);
        jsonObject.put(JSON_KEY_OFFER, mOffer);
        jsonObject.put(JSON_KEY_OFFER_DETAILS, mOfferDetails);
        jsonObject.put(JSON_KEY_DISCOUNT, mDiscount);
        jsonObject.put(JSON_KEY_START_DATE, mStartDate);
        jsonObject.put(JSON_KEY_END_DATE, mEndDate);
        jsonObject.put(JSON_KEY_EXPIRATION, mExpiration);
        // The enum's wire string is written, so FULL_ACCESS becomes "FULLACCESS", which
        // findByValue maps back; a null type leaves the key out.
        jsonObject.put(JSON_KEY_TYPE, (mType != null) ? mType.value : null);
        jsonObject.put(JSON_KEY_LAST_REDEEMED, mLastRedeemed);
        // Booleans go back to the 1/0 integer form that the JSON constructor expects.
        jsonObject.put(JSON_KEY_IS_REDEEMED, mIsRedeemed ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_REDEEMABLE, mIsRedeemable ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_MANUFACTURER, mIsManufacturer ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_POPULAR, mIsPopular ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_NEW, mIsNew ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_EXPIRING, mIsExpiring ? 1 : 0);
        jsonObject.put(JSON_KEY_IS_ONLINE, mIsOnline ? 1 : 0);
        jsonObject.put(JSON_KEY_HAS_RETAIL, mHasRetail ? 1 : 0);
        jsonObject.put(JSON_KEY_REDEMPTION_TYPE, mRedemptionType);

        final int locationCount =
                ((mRedemptionLocations != null) ? mRedemptionLocations.length : 0);
        // With no locations the array stays null, so the key is omitted rather than written as an
        // empty array. When the JSON is read back, both cases give null.
        JSONArray locationsJsonArray = null;
        if (locationCount > 0) {
            locationsJsonArray = new JSONArray();
            for (int i = 0; i < locationCount; ++i) {
                // Each location converts itself through its own toJSONObject.
                locationsJsonArray.put(mRedemptionLocations[i].toJSONObject());
            }
        }
        jsonObject.put(JSON_KEY_LOCATION_COUPON, locationsJsonArray);

        jsonObject.put(JSON_KEY_LIST_ID, mListId);
        jsonObject.put(JSON_KEY_ONLINE_REDEMPTION_CODE, mOnlineRedemptionCode);
        jsonObject.put(JSON_KEY_ONLINE_REDEMPTION_URL, mOnlineRedemptionUrl);
        jsonObject.put(JSON_KEY_ONLINE_REDEMPTION_INSTRUCTIONS, mOnlineRedemptionInstructions);

        return jsonObject;
    }
}

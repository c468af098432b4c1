/*
 * Holds one location record from a Cognito dataset, flattened into plain fields. It is built
 * either from a dataset record, whose key becomes the location id and whose JSON value fills the
 * other fields, or from a Parcel written by writeToParcel. When a key is absent, text fields
 * become null, coordinates become 0.0 and flags become false. The static map URL is derived from a
 * format string through CBLocation.formatStaticMapUrl, once at construction and again whenever the
 * stored URL is null. The Parcel constructor and writeToParcel share one fixed field order after
 * the base class's own fields, so a field added to one must go at the same position in the other.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import net.obriro.android.api.model.CBLocation;
import net.obriro.android.location.model.CBGeofenceLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBCognitoLocationData extends CBCognitoData implements Parcelable, CBGeofenceLocation {
    public static final Parcelable.Creator<CBCognitoLocationData> CREATOR = new Parcelable.Creator<CBCognitoLocationData>() {
        @Override
        public final CBCognitoLocationData createFromParcel(Parcel source) {
            return new CBCognitoLocationData(source);
        }

        @Override
        public final CBCognitoLocationData[] newArray(int size) {
            return new CBCognitoLocationData[size];
        }
    };

    /**
     * Keys used in the record's JSON value
     */
    private static final String JSON_KEY_LOCATION_ID = "location_id";
    private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";
    private static final String JSON_KEY_ORGANIZATION_LOGO = "organization_logo";
    private static final String JSON_KEY_LOCATION_NAME = "location_name";
    private static final String JSON_KEY_LOCATION_STREET = "location_street";
    private static final String JSON_KEY_LOCATION_CITY = "location_city";
    private static final String JSON_KEY_LOCATION_STATE = "location_state";
    private static final String JSON_KEY_LOCATION_ZIP = "location_zip";
    private static final String JSON_KEY_PHONE_NUMBER = "phone_number";
    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";
    private static final String JSON_KEY_LOGO = "logo";
    private static final String JSON_KEY_LOCATION_CROPPED_URL = "location_cropped_url";
    private static final String JSON_KEY_WEBSITE_URL = "website_url";
    private static final String JSON_KEY_WHY_WE_LOVE_THEM = "whywelovethem";
    private static final String JSON_KEY_CRITERIA = "criteria";
    private static final String JSON_KEY_IS_RETAIL = "is_retail";
    private static final String JSON_KEY_PRIMARY_TAG = "primary_tag";
    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_STATIC_MAP_URL = "static_map_url";
    private static final String JSON_KEY_HAS_LOCATION_REMINDER = "has_location_reminder";

    /**
     * When built from a record, this is the record key, because the constructor copies the key
     * into the JSON before reading it.
     */
    private String mId;
    private String mOrganizationId;
    private String mOrganizationName;
    private String mOrganizationLogo;
    private String mName;
    private String mStreet;
    private String mCity;
    private String mState;
    private String mZipCode;
    private String mPhoneNumber;
    /**
     * 0.0 when the key is absent, which cannot be told apart from a real zero coordinate.
     */
    private double mLatitude;
    private double mLongitude;
    private String mLogoUrl;
    private String mCroppedImageUrl;
    private String mWebsiteUrl;
    private String mWhyWeHeartThem;
    private String mCriteria;
    private boolean mRetail;
    private String mPrimaryTag;
    private String mTags;
    /**
     * Raw format string from the JSON; the usable URL is derived from it and stored separately
     * below.
     */
    private String mStaticMapUrlFormat;
    /**
     * Cached result of formatting mStaticMapUrlFormat; null makes getStaticMapUrl build it again.
     */
    private String mStaticMapUrl;
    private boolean mHasLocationReminder;

    public CBCognitoLocationData(Dataset dataset, Record record) throws JSONException {
        super(dataset, record);

        // Throws JSONException when the record value is not a valid JSON object.
        JSONObject json = new JSONObject(record.getValue());

        // The record key is the location id, so add it to the JSON
        json.put(JSON_KEY_LOCATION_ID, record.getKey());

        // Text fields use a null fallback, so an absent key yields null rather than the empty
        // string that one-argument optString would give.
        mId = json.optString(JSON_KEY_LOCATION_ID, null);
        mOrganizationId = json.optString(JSON_KEY_ORGANIZATION_ID, null);
        mOrganizationName = json.optString(JSON_KEY_ORGANIZATION_NAME, null);
        mOrganizationLogo = json.optString(JSON_KEY_ORGANIZATION_LOGO, null);
        mName = json.optString(JSON_KEY_LOCATION_NAME, null);
        mStreet = json.optString(JSON_KEY_LOCATION_STREET, null);
        mCity = json.optString(JSON_KEY_LOCATION_CITY, null);
        mState = json.optString(JSON_KEY_LOCATION_STATE, null);
        mZipCode = json.optString(JSON_KEY_LOCATION_ZIP, null);
        mPhoneNumber = json.optString(JSON_KEY_PHONE_NUMBER, null);
        // Coordinates go through optString so that both JSON numbers and numeric strings parse:
        // 37.5 and "37.5" both become 37.5, and an absent key becomes "0" and so 0.0. Any
        // non-numeric text makes parseDouble throw NumberFormatException out of the constructor.
        mLatitude = Double.parseDouble(json.optString(JSON_KEY_LATITUDE, "0"));
        mLongitude = Double.parseDouble(json.optString(JSON_KEY_LONGITUDE, "0"));
        mLogoUrl = json.optString(JSON_KEY_LOGO, null);
        mCroppedImageUrl = json.optString(JSON_KEY_LOCATION_CROPPED_URL, null);
        mWebsiteUrl = json.optString(JSON_KEY_WEBSITE_URL, null);
        mWhyWeHeartThem = json.optString(JSON_KEY_WHY_WE_LOVE_THEM, null);
        mCriteria = json.optString(JSON_KEY_CRITERIA, null);
        // Flags are stored as integers: any non-zero value such as 1 gives true, and 0 or an
        // absent key gives false.
        mRetail = (json.optInt(JSON_KEY_IS_RETAIL, 0) != 0);
        mPrimaryTag = json.optString(JSON_KEY_PRIMARY_TAG, null);
        mTags = json.optString(JSON_KEY_TAGS, null);
        mStaticMapUrlFormat = json.optString(JSON_KEY_STATIC_MAP_URL, null);
        // Formatted once here; getStaticMapUrl tries again later only if this returns null.
        mStaticMapUrl = CBLocation.formatStaticMapUrl(mStaticMapUrlFormat);
        mHasLocationReminder = (json.optInt(JSON_KEY_HAS_LOCATION_REMINDER, 0) != 0);
    }

    private CBCognitoLocationData(Parcel in) {
        super(in);

        mId = in.readString();
        mOrganizationId = in.readString();
        mOrganizationName = in.readString();
        mOrganizationLogo = in.readString();
        mName = in.readString();
        mStreet = in.readString();
        mCity = in.readString();
        mState = in.readString();
        mZipCode = in.readString();
        mPhoneNumber = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mLogoUrl = in.readString();
        mCroppedImageUrl = in.readString();
        mWebsiteUrl = in.readString();
        mWhyWeHeartThem = in.readString();
        mCriteria = in.readString();
        // Booleans travel as one byte each, 1 for true and 0 for false, matching writeToParcel.
        mRetail = (in.readByte() != 0);
        mPrimaryTag = in.readString();
        mTags = in.readString();
        mStaticMapUrlFormat = in.readString();
        // The derived URL is restored as it was written, not rebuilt from the format.
        mStaticMapUrl = in.readString();
        mHasLocationReminder = (in.readByte() != 0);
    }

    /**
     * Declared by a supertype, as are getName, getLatitude and getLongitude, so these four values
     * can be read through that supertype.
     */
    @Override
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

    @Override
    public final String getName() {
        return mName;
    }

    public final void setName(String name) {
        mName = name;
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

    public final String getZipCode() {
        return mZipCode;
    }

    public final void setZipCode(String zipCode) {
        mZipCode = zipCode;
    }

    public final String getPhoneNumber() {
        return mPhoneNumber;
    }

    public final void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public final double getLatitude() {
        return mLatitude;
    }

    public final void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    @Override
    public final double getLongitude() {
        return mLongitude;
    }

    public final void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public final String getLogoUrl() {
        return mLogoUrl;
    }

    public final void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    public final String getCroppedImageUrl() {
        return mCroppedImageUrl;
    }

    public final void setCroppedImageUrl(String croppedImageUrl) {
        mCroppedImageUrl = croppedImageUrl;
    }

    public final String getWebsiteUrl() {
        return mWebsiteUrl;
    }

    public final void setWebsiteUrl(String websiteUrl) {
        mWebsiteUrl = websiteUrl;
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

    public final boolean isRetail() {
        return mRetail;
    }

    public final void setRetail(boolean retail) {
        mRetail = retail;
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

    public final String getStaticMapUrlFormat() {
        return mStaticMapUrlFormat;
    }

    /**
     * Changing the format leaves any stored URL in place, so getStaticMapUrl uses the new format
     * only after the URL has been set to null.
     */
    public final void setStaticMapUrlFormat(String staticMapUrlFormat) {
        mStaticMapUrlFormat = staticMapUrlFormat;
    }

    public final String getStaticMapUrl() {
        // Rebuilt on demand when null, for example after setStaticMapUrl(null) or when formatting
        // at construction returned null. A non-null result is then cached for later calls.
        if (mStaticMapUrl == null) {
            mStaticMapUrl = CBLocation.formatStaticMapUrl(getStaticMapUrlFormat());
        }
        return mStaticMapUrl;
    }

    public final void setStaticMapUrl(String staticMapUrl) {
        mStaticMapUrl = staticMapUrl;
    }

    public final boolean hasLocationReminder() {
        return mHasLocationReminder;
    }

    public final void setHasLocationReminder(boolean hasLocationReminder) {
        mHasLocationReminder = hasLocationReminder;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Base class fields go first because the Parcel constructor calls super(in) before it
        // reads anything else.
        super.writeToParcel(dest, flags);

        // The order below must match the Parcel constructor field for field: 23 values follow the
        // base class's data, and a mismatch shifts every later read.
        dest.writeString(mId);
        dest.writeString(mOrganizationId);
        dest.writeString(mOrganizationName);
        dest.writeString(mOrganizationLogo);
        dest.writeString(mName);
        dest.writeString(mStreet);
        dest.writeString(mCity);
        dest.writeString(mState);
        dest.writeString(mZipCode);
        dest.writeString(mPhoneNumber);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mLogoUrl);
        dest.writeString(mCroppedImageUrl);
        dest.writeString(mWebsiteUrl);
        dest.writeString(mWhyWeHeartThem);
        dest.writeString(mCriteria);
        // Written as 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte((byte) (mRetail ? 1 : 0));
        dest.writeString(mPrimaryTag);
        dest.writeString(mTags);
        dest.writeString(mStaticMapUrlFormat);
        dest.writeString(mStaticMapUrl);
        // Last value in the stream; a new field belongs after this one, with its read placed at
        // the same position in the Parcel constructor.
        dest.writeByte((byte) (mHasLocationReminder ? 1 : 0));
    }
}

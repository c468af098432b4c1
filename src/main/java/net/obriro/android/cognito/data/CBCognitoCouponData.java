/*
 * Turns one Cognito record into a coupon's display fields and carries them across an Android
 * Parcel through CREATOR. The constructor parses the record's JSON value and forces the coupon id
 * to the record key. It reads every other field with a null fallback, so absent keys leave fields
 * null instead of failing. writeToParcel and the private Parcel constructor must keep the same
 * field order, after the superclass's dataset name and record key.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the data associated with a coupon sourced from Cognito.
 */
public final class CBCognitoCouponData
		extends CBCognitoData
		implements Parcelable {

	private static final String JSON_KEY_COUPON_ID = "coupon_id";
	private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";
	private static final String JSON_KEY_LOGO = "logo";
	private static final String JSON_KEY_BRANDING_URL = "branding_url";
	private static final String JSON_KEY_OFFER = "offer";
	private static final String JSON_KEY_OFFER_DETAILS = "offer_details";
	private static final String JSON_KEY_START_DATE = "start_date";
	private static final String JSON_KEY_END_DATE = "end_date";
	private static final String JSON_KEY_TYPE = "type";
	private static final String JSON_KEY_IS_MANUFACTURER = "is_manufacturer";
	private static final String JSON_KEY_DISCOUNT = "discount";
	private static final String JSON_KEY_ESTIMATED_VALUE = "estimated_value";
	

	private String mId;
	private String mOrganizationName;
	private String mLogoUrl;
	private String mBrandingUrl;
	private String mOffer;
	private String mOfferDetails;
	private String mStartDate;
	private String mEndDate;
	private String mType;
	private boolean mIsManufacturer;
	private String mDiscount;
	private String mEstimatedValue;
	

	public CBCognitoCouponData(final Dataset dataset, final Record record)
			throws JSONException {
		
		super(dataset, record);
		
		// mId comes from the record key rather than the JSON, because put replaces any coupon_id
		// already in the value: for key "c1" and a value holding coupon_id "x", mId is "c1". A
		// malformed value string throws JSONException, which the caller must handle.
		final JSONObject data = new JSONObject(record.getValue()).put(JSON_KEY_COUPON_ID, record.getKey());
		
		mId = data.optString(JSON_KEY_COUPON_ID, null);
		mOrganizationName = data.optString(JSON_KEY_ORGANIZATION_NAME, null);
		mLogoUrl = data.optString(JSON_KEY_LOGO, null);
		mBrandingUrl = data.optString(JSON_KEY_BRANDING_URL, null);
		mOffer = data.optString(JSON_KEY_OFFER, null);
		mOfferDetails = data.optString(JSON_KEY_OFFER_DETAILS, null);
		// Dates are kept as the raw strings from the JSON; no parsing or validation happens here.
		mStartDate = data.optString(JSON_KEY_START_DATE, null);
		mEndDate = data.optString(JSON_KEY_END_DATE, null);
		mType = data.optString(JSON_KEY_TYPE, null);
		// Any non-zero number gives true, so 1 and 2 both do; 0 or a missing key gives false.
		mIsManufacturer = (data.optInt(JSON_KEY_IS_MANUFACTURER, 0) != 0);
		mDiscount = data.optString(JSON_KEY_DISCOUNT, null);
		mEstimatedValue = data.optString(JSON_KEY_ESTIMATED_VALUE, null);
	}
	
	/**
	 * Private because objects are rebuilt from a Parcel only through CREATOR; it reads the
	 * superclass fields first, then the same sequence that writeToParcel emits.
	 */
	private CBCognitoCouponData(final Parcel in) {
		super(in);
		mId = in.readString();
		mOrganizationName = in.readString();
		mLogoUrl = in.readString();
		mBrandingUrl = in.readString();
		mOffer = in.readString();
		mOfferDetails = in.readString();
		mStartDate = in.readString();
		mEndDate = in.readString();
		mType = in.readString();
		// The flag travels as a single byte, matching the 1 or 0 written in writeToParcel.
		mIsManufacturer = (in.readByte() != 0);
		mDiscount = in.readString();
		mEstimatedValue = in.readString();
	}

	
	public final String getId() {
		return mId;
	}
	/**
	 * The setters change only this in-memory copy; nothing here writes back to the Cognito record.
	 */
	public final void setId(final String id) {
		mId = id;
	}

	public final String getOrganizationName() {
		return mOrganizationName;
	}
	public final void setOrganizationName(final String organizationName) {
		mOrganizationName = organizationName;
	}

	public final String getLogoUrl() {
		return mLogoUrl;
	}
	public final void setLogoUrl (final String logoUrl) {
		mLogoUrl = logoUrl;
	}

	public final String getBrandingUrl() {
		return mBrandingUrl;
	}
	public final void setBrandingUrl (final String brandingUrl) {
		mBrandingUrl = brandingUrl;
	}
	
	public final String getOffer() {
		return mOffer;
	}
	public final void setOffer(final String offer) {
		mOffer = offer;
	}
	
	public final String getOfferDetails() {
		return mOfferDetails;
	}
	public final void setOfferDetails(final String offerDetails) {
		mOfferDetails = offerDetails;
	}
	
	public final String getStartDate() {
		return mStartDate;
	}
	public final void setStartDate(final String startDate) {
		mStartDate = startDate;
	}
	
	public final String getEndDate() {
		return mEndDate;
	}
	public final void setEndDate(final String endDate) {
		mEndDate = endDate;
	}
	
	public final String getType() {
		return mType;
	}
	public final void setType(final String type) {
		mType = type;
	}
	
	public final boolean isManufacturer() {
		return mIsManufacturer;
	}
	public final void setIsManufacturer(final boolean isManufacturer) {
		mIsManufacturer = isManufacturer;
	}
	
	public final String getDiscount() {
		return mDiscount;
	}
	public final void setDiscount(final String discount) {
		mDiscount = discount;
	}
	
	public final String getEstimatedValue() {
		return mEstimatedValue;
	}
	public final void setEstimatedValue(final String estimatedValue) {
		mEstimatedValue = estimatedValue;
	}
	

	//
	// Parcelable
	//

	@Override
	public final void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mId);
		out.writeString(mOrganizationName);
		out.writeString(mLogoUrl);
		out.writeString(mBrandingUrl);
		out.writeString(mOffer);
		out.writeString(mOfferDetails);
		out.writeString(mStartDate);
		out.writeString(mEndDate);
		out.writeString(mType);
		// Packs the flag as 1 or 0 so the Parcel constructor can recover it with a non-zero test.
		out.writeByte((byte)(mIsManufacturer ? 1: 0));
		out.writeString(mDiscount);
		out.writeString(mEstimatedValue);
	}
	
	
	@Override
	public final int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}
	
	/**
	 * Android requires this public static field to recreate the class from a Parcel;
	 * createFromParcel delegates to the private constructor, and newArray returns an array of
	 * nulls of the requested size.
	 */
	public static final Parcelable.Creator<CBCognitoCouponData> CREATOR = new Parcelable.Creator<CBCognitoCouponData>() {
		
		@Override
		public final CBCognitoCouponData createFromParcel(final Parcel in) {
			return new CBCognitoCouponData(in);
		}
		
		@Override
		public final CBCognitoCouponData[] newArray(final int size) {
			return new CBCognitoCouponData[size];
		}
	};
}

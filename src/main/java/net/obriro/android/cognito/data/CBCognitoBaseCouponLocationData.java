/*
 * Parses one Cognito record's JSON value into a coupon-location pairing (location id, coupon id,
 * latitude, longitude) and carries it across an Android Parcel. The public constructor parses the
 * record text once and hands the JSONObject to the protected constructor. Subclasses call that
 * constructor too, so they read their own extra keys from the same parsed object. The Parcel
 * constructor must read fields in the order writeToParcel writes them, after the superclass's
 * dataset name and record key.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for coupon-location data.
 */
public abstract class CBCognitoBaseCouponLocationData
		extends CBCognitoData
		implements Parcelable {
	
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	private static final String JSON_KEY_COUPON_ID = "coupon_id";
	private static final String JSON_KEY_LATITUDE = "latitude";
	private static final String JSON_KEY_LONGITUDE = "longitude";
	

	private String mLocationId;
	private String mCouponId;
	private double mLatitude;
	private double mLongitude;
	

	public CBCognitoBaseCouponLocationData(final Dataset dataset, final Record record)
			throws JSONException {
		this(dataset, record, new JSONObject(record.getValue()));
	}
	
	protected CBCognitoBaseCouponLocationData(final Dataset dataset, final Record record, final JSONObject data)
			throws JSONException {
		super(dataset, record);
		
		// A missing key gives null rather than an exception, so either id may be null.
		mLocationId = data.optString(JSON_KEY_LOCATION_ID, null);
		mCouponId = data.optString(JSON_KEY_COUPON_ID, null);
		// A missing or non-numeric coordinate becomes NaN, so callers should test with
		// Double.isNaN rather than compare to zero.
		mLatitude = data.optDouble(JSON_KEY_LATITUDE, Double.NaN);
		mLongitude = data.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
	}
	
	/**
	 * Reads in the same order writeToParcel writes; changing one without the other shifts every
	 * later field.
	 */
	protected CBCognitoBaseCouponLocationData(final Parcel in) {
		super(in);
		mLocationId = in.readString();
		mCouponId = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
	}
	

	public final String getLocationId() {
		return mLocationId;
	}
	public final void setLocationId(final String id) {
		mLocationId = id;
	}

	public final String getCouponId() {
		return mCouponId;
	}
	public final void setCouponId(final String id) {
		mCouponId = id;
	}
	
	public final double getLatitude() {
		return mLatitude;
	}
	public final void setLatitude(final double latitude) {
		mLatitude = latitude;
	}
	
	public final double getLongitude() {
		return mLongitude;
	}
	public final void setLongitude(final double longitude) {
		mLongitude = longitude;
	}
	
	
	//
	// Parcelable
	//

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mLocationId);
		out.writeString(mCouponId);
		out.writeDouble(mLatitude);
		out.writeDouble(mLongitude);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
}

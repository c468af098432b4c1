/*
 * Extends the base coupon-location fields with a redemption code and its type, read from the same
 * record JSON and carried across a Parcel through CREATOR. The public constructor parses the
 * record value once and passes that object up, so the base class and this class both read from it.
 */
package net.obriro.android.cognito.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple data object wrapping the Cognito dataset record that associates a
 * specific coupon with a specific location.
 */
public class CBCognitoCouponLocationData
		extends CBCognitoBaseCouponLocationData
		implements Parcelable {
	
	private static final String JSON_KEY_REDEMPTION_CODE = "redemption_code";
	private static final String JSON_KEY_REDEMPTION_CODE_TYPE = "redemption_code_type";
	
	
	private String mRedemptionCode;
	private String mRedemptionCodeType;
	

	public CBCognitoCouponLocationData(final Dataset dataset, final Record record)
			throws JSONException {
		this(dataset, record, new JSONObject(record.getValue()));
	}
	
	/**
	 * Protected so subclasses can pass in their own parsed object; absent redemption keys leave
	 * both fields null.
	 */
	protected CBCognitoCouponLocationData(final Dataset dataset, final Record record, final JSONObject data)
			throws JSONException {
		super(dataset, record, data);
		
		mRedemptionCode = data.optString(JSON_KEY_REDEMPTION_CODE, null);
		mRedemptionCodeType = data.optString(JSON_KEY_REDEMPTION_CODE_TYPE, null);
	}
	
	/**
	 * Reads the base fields first, then the two redemption strings, in the order writeToParcel
	 * writes them.
	 */
	private CBCognitoCouponLocationData(final Parcel in) {
		super(in);
		mRedemptionCode = in.readString();
		mRedemptionCodeType = in.readString();
	}
	

	public final String getRedemptionCode() {
		return mRedemptionCode;
	}
	public final void setRedemptionCode(final String value) {
		mRedemptionCode = value;
	}

	public final String getRedemptionCodeType() {
		return mRedemptionCodeType;
	}
	public final void setRedemptionCodeType(final String value) {
		mRedemptionCodeType = value;
	}
	
	
	//
	// Parcelable
	//
	
	@Override
	public final void writeToParcel(final Parcel out, final int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mRedemptionCode);
		out.writeString(mRedemptionCodeType);
	}
	
	
	/**
	 * createFromParcel always builds this exact class, so a subclass needs its own CREATOR to come
	 * back as itself.
	 */
	public static final Parcelable.Creator<CBCognitoCouponLocationData> CREATOR = new Parcelable.Creator<CBCognitoCouponLocationData>() {
		
		@Override
		public final CBCognitoCouponLocationData createFromParcel(final Parcel in) {
			return new CBCognitoCouponLocationData(in);
		}
		
		@Override
		public final CBCognitoCouponLocationData[] newArray(final int size) {
			return new CBCognitoCouponLocationData[size];
		}
	};
}

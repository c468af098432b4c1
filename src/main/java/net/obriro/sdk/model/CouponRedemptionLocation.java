/*
 * A redemption location that also carries a redemption code and the code's type. Both the JSON
 * constructor and toJSONObject run the superclass version first and then handle the two extra
 * keys. The code type travels in JSON as a string and is kept here as a RedemptionCodeType value.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class CouponRedemptionLocation extends RedemptionLocation {
	private static final String JSON_KEY_REDEMPTION_CODE_TYPE = "redemption_code_type";
	private static final String JSON_KEY_REDEMPTION_CODE = "redemption_code";
	
	private RedemptionCodeType mRedemptionCodeType;
	private String mRedemptionCode;
	
	public CouponRedemptionLocation() {
		super();
		mRedemptionCodeType = null;
		mRedemptionCode = null;
	}
	
	/**
	 * Accepts any RedemptionLocation, so a plain location can be widened into this type. The two
	 * code fields are copied only when the source is itself a CouponRedemptionLocation; otherwise
	 * they start as null.
	 */
	public CouponRedemptionLocation(RedemptionLocation orig) {
		super(orig);

		if (orig instanceof CouponRedemptionLocation) {
			final CouponRedemptionLocation crl = (CouponRedemptionLocation) orig;
			mRedemptionCodeType = crl.mRedemptionCodeType;
			mRedemptionCode = crl.mRedemptionCode;
		} else {
			mRedemptionCodeType = null;
			mRedemptionCode = null;
		}
	}
	
	public CouponRedemptionLocation(JSONObject json) {
		super(json);
		// The type string from JSON is turned into the enum by findByValue; a missing key passes
		// null to it.
		mRedemptionCodeType = RedemptionCodeType.findByValue(json.optString(JSON_KEY_REDEMPTION_CODE_TYPE, null));
		mRedemptionCode = json.optString(JSON_KEY_REDEMPTION_CODE, null);
	}

	public RedemptionCodeType getRedemptionCodeType() {
		return mRedemptionCodeType;
	}

	public final void setRedemptionCodeType(RedemptionCodeType redemptionCodeType) {
		mRedemptionCodeType = redemptionCodeType;
	}

	public final String getRedemptionCode() {
		return mRedemptionCode;
	}

	public final void setRedemptionCode(String redemptionCode) {
		mRedemptionCode = redemptionCode;
	}

	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = super.toJSONObject();
		// Writes the enum's value string, the same form the constructor reads back; a null type
		// writes null.
		json.put(JSON_KEY_REDEMPTION_CODE_TYPE, (mRedemptionCodeType != null) ? mRedemptionCodeType.value : null);
		json.put(JSON_KEY_REDEMPTION_CODE, mRedemptionCode);
		return json;
	}
}

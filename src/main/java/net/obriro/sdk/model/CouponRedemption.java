/*
 * Holds one coupon redemption and converts it to and from a flat JSON object. The redeemable id
 * and location id live in the superclass but are written here under "coupon_id" and "location_id".
 * The other four values are kept in this class as plain strings. The JSON constructor and
 * toJSONObject use the same six keys, so an object survives a write and read back, and a key
 * missing on read becomes null.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class CouponRedemption extends RedeemableRedemption {
	private static final String JSON_KEY_COUPON_ID = "coupon_id";
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	private static final String JSON_KEY_IS_ONLINE = "is_online";
	private static final String JSON_KEY_CODE_SHOWN = "redemption_code_shown";
	private static final String JSON_KEY_ONLINE_REDEMPTION_URL = "online_redemption_url";
	private static final String JSON_KEY_ONLINE_REDEMPTION_CODE = "online_redemption_code";
	
	/**
	 * Kept as the raw JSON string and never parsed to a boolean, so isOnline returns whatever text
	 * was received, or null.
	 */
	private String mIsOnline;
	private String mCodeShown;
	private String mOnlineRedemptionUrl;
	private String mOnlineRedemptionCode;
	
	public CouponRedemption() {
		mIsOnline = null;
		mCodeShown = null;
		mOnlineRedemptionUrl = null;
		mOnlineRedemptionCode = null;
	}
	
	/**
	 * Copies the four string fields after the superclass copy; strings are immutable, so sharing
	 * the references is enough.
	 */
	public CouponRedemption(CouponRedemption orig) {
		super(orig);
		mIsOnline = orig.mIsOnline;
		mCodeShown = orig.mCodeShown;
		mOnlineRedemptionUrl = orig.mOnlineRedemptionUrl;
		mOnlineRedemptionCode = orig.mOnlineRedemptionCode;
	}
	
	/**
	 * Calls the no-argument superclass constructor, not a JSON one, so the only base fields filled
	 * from JSON are the two set just below.
	 */
	public CouponRedemption(JSONObject json) {
		super();
		setRedeemableId(json.optString(JSON_KEY_COUPON_ID, null));
		setLocationId(json.optString(JSON_KEY_LOCATION_ID, null));
		mIsOnline = json.optString(JSON_KEY_IS_ONLINE, null);
		mCodeShown = json.optString(JSON_KEY_CODE_SHOWN, null);
		mOnlineRedemptionUrl = json.optString(JSON_KEY_ONLINE_REDEMPTION_URL, null);
		mOnlineRedemptionCode = json.optString(JSON_KEY_ONLINE_REDEMPTION_CODE, null);
	}

	public final String isOnline() {
		return mIsOnline;
	}

	public final void setIsOnline(String isOnline) {
		mIsOnline = isOnline;
	}

	public final String getCodeShown() {
		return mCodeShown;
	}

	public final void setCodeShown(String codeShown) {
		mCodeShown = codeShown;
	}

	public final String getOnlineRedemptionUrl() {
		return mOnlineRedemptionUrl;
	}

	public final void setOnlineRedemptionUrl(String onlineRedemptionUrl) {
		mOnlineRedemptionUrl = onlineRedemptionUrl;
	}

	public final String getOnlineRedemptionCode() {
		return mOnlineRedemptionCode;
	}

	public final void setOnlineRedemptionCode(String onlineRedemptionCode) {
		mOnlineRedemptionCode = onlineRedemptionCode;
	}
	
	/**
	 * Starts from a new JSONObject rather than the superclass output, so exactly these six keys
	 * are written; putting a null value leaves that key out. SneakyThrows lets JSONException from
	 * put escape without a throws clause.
	 */
	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = new JSONObject();
		json.put(JSON_KEY_COUPON_ID, getRedeemableId());
		json.put(JSON_KEY_LOCATION_ID, getLocationId());
		json.put(JSON_KEY_IS_ONLINE, mIsOnline);
		json.put(JSON_KEY_CODE_SHOWN, mCodeShown);
		json.put(JSON_KEY_ONLINE_REDEMPTION_URL, mOnlineRedemptionUrl);
		json.put(JSON_KEY_ONLINE_REDEMPTION_CODE, mOnlineRedemptionCode);
		return json;
	}
}

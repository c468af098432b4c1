/*
 * Holds an affiliate code and a promoter code, set through chainable setters, and writes them into
 * a JSON object under the two public key constants.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

public class UpdateUserAffiliateParams {

	public static final String JSON_KEY_AFFILIATE_CODE = "affiliate_code";
	public static final String JSON_KEY_PROTMOTER_CODE = "promoter_code";
	
	private String mAffiliateCode = null;
	private String mPromoterCode = null;
	
	
	public final String getAffiliateCode() {
		return mAffiliateCode;
	}
	
	public final UpdateUserAffiliateParams setAffiliateCode(String affiliateCode) {
		mAffiliateCode = affiliateCode;
		return this;
	}
	
	
	public final String getPromoterCode() {
		return mPromoterCode;
	}
	
	public final UpdateUserAffiliateParams setPromoterCode(String promoterCode) {
		mPromoterCode = promoterCode;
		return this;
	}
	
	
	public JSONObject toJSONObject() {
		try {
			
			JSONObject params = new JSONObject();
			
			// A code left null is not written, since put with a null value removes the key; with
			// both codes null the result is an empty object.
			params.put(JSON_KEY_AFFILIATE_CODE, mAffiliateCode);
			params.put(JSON_KEY_PROTMOTER_CODE, mPromoterCode);
			
			return params;
			
		} catch (Throwable e) {
			// rethrow lets a JSONException from put escape without a throws clause.
			throw rethrow(e);
		}
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

/*
 * Collects a redemption id, a saved amount and a total transaction value and writes them into a
 * JSON object for a saving update.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

public class UpdateSavingParams {

	private static final String JSON_KEY_REDEMPTION_ID = "redemption_id";
	private static final String JSON_KEY_NEW_AMOUNT = "new_amount";
	private static final String JSON_KEY_TOTAL_TRANSACTION_VALUE = "total_transaction_value";
	
	private String mRedemptionId = null;
	/**
	 * Sent under the "new_amount" key, not a key named after the field.
	 */
	private String mSavedAmount = null;
	private String mTotalTransactionValue = null;
	
	
	public final String getRedemptionId() {
		return mRedemptionId;
	}
	
	public final void setRedemptionId(String redemptionId) {
		mRedemptionId = redemptionId;
	}
	
	
	public final String getSavedAmount() {
		return mSavedAmount;
	}
	
	public final void setSavedAmount(String savedAmount) {
		mSavedAmount = savedAmount;
	}
	
	
	public final String getTotalTransactionValue() {
		return mTotalTransactionValue;
	}
	
	public final void setTotalTransactionValue(String totalTransactionValue) {
		mTotalTransactionValue = totalTransactionValue;
	}
	
	
	public JSONObject toJSONObject() {
		try {
			
			JSONObject params = new JSONObject();
			
			// org.json's put removes the key when the value is null, so an unset redemption id or
			// amount is left out of the object.
			params.put(JSON_KEY_REDEMPTION_ID, mRedemptionId);
			params.put(JSON_KEY_NEW_AMOUNT, mSavedAmount);
			// The total, by contrast, is always present: null becomes an empty string, e.g.
			// {"total_transaction_value":""}.
			params.put(JSON_KEY_TOTAL_TRANSACTION_VALUE, (mTotalTransactionValue == null) ? "" : mTotalTransactionValue);
			
			return params;
			
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

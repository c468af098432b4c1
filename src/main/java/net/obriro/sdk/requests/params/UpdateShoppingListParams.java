/*
 * Holds a location id, a coupon id and an add-or-remove flag for a shopping list update, with
 * chainable setters; toJSONObject reads them back through the getters into a JSON object.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

public class UpdateShoppingListParams {

	private static final String JSON_KEY_ADD_TO_LIST = "add_to_list";
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	private static final String JSON_KEY_COUPON_ID = "coupon_id";
	
	private String mLocationId = null;
	private String mCouponId = null;
	private boolean mAddToList = false;
	
	
	public final String getLocationId() {
		return mLocationId;
	}
	
	
	public final UpdateShoppingListParams setLocationId(String locationId) {
		this.mLocationId = locationId;
		return this;
	}
	
	
	public final String getCouponId() {
		return mCouponId;
	}
	
	
	public final UpdateShoppingListParams setCouponId(String couponId) {
		this.mCouponId = couponId;
		return this;
	}
	
	
	public final boolean isAddToList() {
		return mAddToList;
	}
	
	
	public final UpdateShoppingListParams setAddToList(boolean addToList) {
		this.mAddToList = addToList;
		return this;
	}
	
	
	public JSONObject toJSONObject() {
		try {
			
			JSONObject params = new JSONObject();
			
			// A null id is dropped by put rather than written as JSON null.
			params.put(JSON_KEY_LOCATION_ID, getLocationId());
			params.put(JSON_KEY_COUPON_ID, getCouponId());
			// Unlike the 1/0 flags in the other params classes here, this one is written as a JSON
			// boolean, e.g. "add_to_list": true.
			params.put(JSON_KEY_ADD_TO_LIST, isAddToList());
			
			return params;
			
		} catch (Throwable e) {
			// Any JSONException from put reaches the caller unchecked through rethrow.
			throw rethrow(e);
		}
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

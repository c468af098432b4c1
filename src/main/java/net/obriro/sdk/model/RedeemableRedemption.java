package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Base class for redemption classes that can redeem redeemable objects.
 */
public abstract class RedeemableRedemption {
	/**
	 * ID of object to redeem.
	 */
	private String mRedeemableId;
	/**
	 * ID of location where the object is redeemed. May be null.
	 */
	private String mLocationId;
	
	/**
	 * Create a {@code RedeemableRedemption}.
	 */
	RedeemableRedemption() {
		// The constructors are package-private, so only classes in this package can subclass this
		// one.
		mRedeemableId = null;
		mLocationId = null;
	}
	
	/**
	 * Create a copy of a {@code RedeemableRedemption}.
	 * @param redemption Redemption to copy.
	 */
	RedeemableRedemption(RedeemableRedemption redemption) {
		mRedeemableId = redemption.mRedeemableId;
		mLocationId = redemption.mLocationId;
	}
	
	/**
	 * Get the redeemable ID.
	 * @return Redeemable ID.
	 */
	public final String getRedeemableId() {
		return mRedeemableId;
	}
	
	/**
	 * Set the redeemable ID.
	 * @param id Redeemable ID.
	 */
	public final void setRedeemableId(String id) {
		mRedeemableId = id;
	}
	
	/**
	 * Get the location ID. This may be null.
	 * @return Location ID. This may be null.
	 */
	public final String getLocationId() {
		return mLocationId;
	}
	
	/**
	 * Set the location ID.
	 * @param id Location ID. May be null.
	 */
	public final void setLocationId(String id) {
		mLocationId = id;
	}
	
	/**
	 * Serialize the redeemable redemption as a JSON object.
	 * @return JSON object representing the redeemable redemption.
	 */
	public abstract JSONObject toJSONObject();
}

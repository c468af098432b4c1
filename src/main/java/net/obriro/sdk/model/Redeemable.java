package net.obriro.sdk.model;

/**
 * Interface for objects that can be redeemed.
 */
public interface Redeemable {
	/**
	 * Redemption type: Unknown.
	 */
	int TYPE_UNKNOWN = 0;
	/**
	 * Redemption type: Redeem in-store.
	 */
	int TYPE_IN_STORE = 1;
	/**
	 * Redemption type: Redeem online.
	 */
	int TYPE_ONLINE = 2;
	
	/**
	 * Get the redeemable branding URL.
	 * @return Redeemable branding URL.
	 */
	String getBrandingUrl();
	/**
	 * Gets the redemption type.
	 * @return Redemption type.
	 */
	int getRedemptionType();
	/**
	 * Gets the redemption locations list.
	 * @return Redemption locations list.
	 */
	RedemptionLocation[] getRedemptionLocations();
	
	/**
	 * Replaces the redemption locations list with the given list.
	 * @param locations New redemption locations list.
	 */
	void setRedemptionLocations(RedemptionLocation[] locations);
}

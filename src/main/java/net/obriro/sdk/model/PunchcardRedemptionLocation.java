package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * A punchcard redemption location.
 */
public class PunchcardRedemptionLocation extends RedemptionLocation {
	/**
	 * Create a {@code PunchcardRedemptionLocation}.
	 */
	public PunchcardRedemptionLocation() {
		// Do nothing.
	}
	
	/**
	 * Create a copy of a {@code PunchcardRedemptionLocation}.
	 * @param location Location to copy.
	 */
	public PunchcardRedemptionLocation(RedemptionLocation location) {
		// This takes any RedemptionLocation, not only a punchcard one, so another location type
		// can be converted by copying.
		super(location);
	}
	
	/**
	 * Create a {@code PunchcardRedemptionLocation} from a JSON object.
	 * @param json JSON object representing a punchcard redemption location.
	 */
	public PunchcardRedemptionLocation(JSONObject json) {
		super(json);
	}
}

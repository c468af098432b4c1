package net.obriro.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a punchcard redemption.
 */
public class PunchcardRedemption extends RedeemableRedemption {
	/**
	 * JSON key for user punchcard ID.
	 */
	private static final String JSON_KEY_USER_PUNCHCARD_ID = "user_punchcard_id";
	/**
	 * JSON key for location ID.
	 */
	private static final String JSON_KEY_LOCATION_ID = "location_id";
	
	/**
	 * Create a {@code PunchcardRedemption}.
	 */
	public PunchcardRedemption() {
		// Do nothing.
	}
	
	/**
	 * Create a copy of a {@code PunchcardRedemption}.
	 * @param redemption Redemption to copy.
	 */
	public PunchcardRedemption(PunchcardRedemption redemption) {
		super(redemption);
	}
	
	/**
	 * Create a {@code PunchcardRedemption} from a JSON object.
	 * @param json JSON object representing a punchcard redemption.
	 */
	public PunchcardRedemption(JSONObject json) {
		// The null defaults keep absent keys null. user_punchcard_id is stored as the base class's
		// redeemable ID.
		setRedeemableId(json.optString(JSON_KEY_USER_PUNCHCARD_ID, null));
		setLocationId(json.optString(JSON_KEY_LOCATION_ID, null));
	}
	
	/**
	 * Serialize the punchcard redemption as a JSON object.
	 * @return JSON object representing the punchcard redemption.
	 */
	@Override
	public JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			// A null ID or location leaves its key out of the output, because put with null
			// removes the key.
			json.put(JSON_KEY_USER_PUNCHCARD_ID, getRedeemableId());
			json.put(JSON_KEY_LOCATION_ID, getLocationId());
			return json;
		} catch (JSONException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Rethrow a checked exception without declaring it.
	 * @param thrown Exception to rethrow.
	 * @return Never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

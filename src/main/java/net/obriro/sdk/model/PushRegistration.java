package net.obriro.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a bundle of information used to register for push
 * notifications.
 */
public class PushRegistration {
	/**
	 * JSON key for user ID.
	 */
	private static final String JSON_KEY_USER_ID = "user_id";
	/**
	 * JSON key for push token.
	 */
	private static final String JSON_KEY_PUSH_TOKEN = "push_token";
	/**
	 * JSON key for Cognito device ID.
	 */
	private static final String JSON_KEY_COGNITO_DEVICE_ID = "cognito_device_id";
	
	/**
	 * User ID.
	 */
	private final String mUserId;
	/**
	 * Push token.
	 */
	private final String mPushToken;
	/**
	 * Cognito device ID.
	 */
	private final String mCognitoDeviceId;
	
	/**
	 * Create a copy of a {@code PushRegistration}.
	 * @param registration Push registration to copy.
	 */
	public PushRegistration(PushRegistration registration) {
		// All fields are final Strings, so the copy shares nothing that can change.
		mUserId = registration.mUserId;
		mPushToken = registration.mPushToken;
		mCognitoDeviceId = registration.mCognitoDeviceId;
	}
	
	/**
	 * Create a {@code PushRegistration}. The user ID and push token are
	 * written into the given device data object.
	 * @param userId User ID.
	 * @param pushToken Push token.
	 * @param deviceData Device data dictionary.
	 * @throws JSONException If the values cannot be added to the device data.
	 */
	public PushRegistration(String userId, String pushToken, JSONObject deviceData) throws JSONException {
		// The caller's deviceData is changed in place. user_id and push_token overwrite any
		// existing values, and then all three fields, including cognito_device_id if present, are
		// read back from it.
		this(deviceData.put(JSON_KEY_USER_ID, userId).put(JSON_KEY_PUSH_TOKEN, pushToken));
	}
	
	/**
	 * Create a {@code PushRegistration} from a JSON object.
	 * @param json JSON object representing a push registration.
	 */
	public PushRegistration(JSONObject json) {
		// The null defaults keep missing keys null. A null userId passed above removes its key, so
		// it also ends up null.
		mUserId = json.optString(JSON_KEY_USER_ID, null);
		mPushToken = json.optString(JSON_KEY_PUSH_TOKEN, null);
		mCognitoDeviceId = json.optString(JSON_KEY_COGNITO_DEVICE_ID, null);
	}
	
	/**
	 * Get the user ID.
	 * @return User ID.
	 */
	public final String getUserId() {
		return mUserId;
	}
	
	/**
	 * Get the push token.
	 * @return Push token.
	 */
	public final String getPushToken() {
		return mPushToken;
	}
	
	/**
	 * Get the Cognito device ID.
	 * @return Cognito device ID.
	 */
	public final String getCognitoDeviceId() {
		return mCognitoDeviceId;
	}
	
	/**
	 * Serialize the push registration as a JSON object.
	 * @return JSON object representing the push registration.
	 */
	public final JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			// Null fields are left out of the output, because put with null removes the key.
			json.put(JSON_KEY_USER_ID, mUserId);
			json.put(JSON_KEY_PUSH_TOKEN, mPushToken);
			json.put(JSON_KEY_COGNITO_DEVICE_ID, mCognitoDeviceId);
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

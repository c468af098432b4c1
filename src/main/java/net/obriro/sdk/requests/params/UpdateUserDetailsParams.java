/*
 * Stores user setting changes directly in a JSONObject, so only fields that were set are carried.
 * Setters write into mParams and return this for chaining. Getters read with opt methods and fall
 * back to a default when a key is absent, and the has methods report whether a key is present.
 * Both copying constructors and toJSONObject keep only the keys listed in JSON_KEYS. Checked
 * JSONExceptions from org.json are passed on unchecked by rethrow.
 */
package net.obriro.sdk.requests.params;

import net.obriro.sdk.model.LocationAlertMode;

import org.json.JSONObject;

public class UpdateUserDetailsParams {

	private static final String JSON_KEY_EMAIL = "email";
	private static final String JSON_KEY_NICKNAME = "nickname";
	private static final String JSON_KEY_ALERT_FAVORITE_LOCATION = "alert_favorite_location";
	private static final String JSON_KEY_ALERT_NEW_COUPONS = "alert_new_coupons";
	private static final String JSON_KEY_ALERT_COOL_SUGGESTIONS = "alert_cool_suggestions";
	private static final String JSON_KEY_FAVORITE_EXPIRATION_ALERT = "favorite_expiration_alert";
	private static final String JSON_KEY_ALERT_MARKET_CHANGE = "alert_market_change";
	private static final String JSON_KEY_ALERT_TRIAL_CLAIM = "alert_trial_claim";
	private static final String JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE = "alert_promoter_received_purchase";
	private static final String JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS = "alert_subscription_reminders";
	private static final String JSON_KEY_EXPIRATION_ALERT_DAYS = "expiration_alert_days";
	private static final String JSON_KEY_NOTIFICATION_TIME_HOURS = "notification_time_hours";
	private static final String JSON_KEY_NOTIFICATION_TIME_MINUTES = "notification_time_minutes";
	private static final String JSON_KEY_IS_NOTIFICATIONS_ACTIVE = "is_notifications_active";
	private static final String JSON_KEY_PRIMARY_GROCERY_STORE = "primary_grocery_store";
	private static final String JSON_KEY_DEVICE_RADIUS = "device_radius";
	
	/**
	 * Acts as the whitelist for copying: a key added to the class but not to this array would be
	 * lost by the constructors and by toJSONObject.
	 */
	private static final String[] JSON_KEYS = new String[] { JSON_KEY_EMAIL, JSON_KEY_NICKNAME, JSON_KEY_ALERT_FAVORITE_LOCATION, JSON_KEY_ALERT_NEW_COUPONS, JSON_KEY_ALERT_COOL_SUGGESTIONS,
															  JSON_KEY_FAVORITE_EXPIRATION_ALERT, JSON_KEY_ALERT_MARKET_CHANGE, JSON_KEY_ALERT_TRIAL_CLAIM, JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE, JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS,
															  JSON_KEY_EXPIRATION_ALERT_DAYS, JSON_KEY_NOTIFICATION_TIME_HOURS, JSON_KEY_NOTIFICATION_TIME_MINUTES, JSON_KEY_IS_NOTIFICATIONS_ACTIVE, JSON_KEY_PRIMARY_GROCERY_STORE,
															  JSON_KEY_DEVICE_RADIUS };
	
	
	/**
	 * Holds only fields that were set, so its length is the number of pending changes.
	 */
	private JSONObject mParams;
	
	
	public UpdateUserDetailsParams() {
		mParams = new JSONObject();
	}
	
	/**
	 * Builds from the other instance's object through the JSONObject constructor, so each instance
	 * ends up with its own object and later setters on one don't reach the other.
	 */
	public UpdateUserDetailsParams(UpdateUserDetailsParams params) {
		this(params.mParams);
	}
	
	
	/**
	 * The JSONObject(JSONObject, String[]) constructor copies each listed key the source has and
	 * skips the rest, e.g. {"nickname":"x","foo":1} becomes {"nickname":"x"}.
	 */
	public UpdateUserDetailsParams(JSONObject params) {	
		try {
			mParams = new JSONObject(params, JSON_KEYS);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	
	/**
	 * put with a null value removes the key, so setEmail(null) clears the email and hasEmail then
	 * returns false.
	 */
	public final UpdateUserDetailsParams setEmail(String email) {		
		try {
			mParams.put(JSON_KEY_EMAIL, email);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final String getEmail() {
		// Returns null when no email is set.
		return mParams.optString(JSON_KEY_EMAIL, null);
	}
	
	public final boolean hasEmail() {
		return mParams.has(JSON_KEY_EMAIL);
	}
	
	
	/**
	 * Same null rule as setEmail: a null nickname removes the key.
	 */
	public final UpdateUserDetailsParams setNickname(String nickname) {
		try {
			mParams.put(JSON_KEY_NICKNAME, nickname);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final String getNickname() {
		return mParams.optString(JSON_KEY_NICKNAME, null);
	}
	
	public final boolean hasNickname() {
		return mParams.has(JSON_KEY_NICKNAME);
	}
	
	
	/**
	 * A null mode removes the key outright; otherwise the mode's value field is stored.
	 */
	public final UpdateUserDetailsParams setLocationAlertMode(LocationAlertMode locationAlertMode) {
		try {
			
			if (locationAlertMode != null) {
				mParams.put(JSON_KEY_ALERT_FAVORITE_LOCATION, locationAlertMode.value);
			} else {
				mParams.remove(JSON_KEY_ALERT_FAVORITE_LOCATION);
			}
			
			return this;
			
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final LocationAlertMode getLocationAlertMode() {
		// When the key is absent, Integer.MIN_VALUE is passed to findByValue.
		return LocationAlertMode.findByValue(mParams.optInt(JSON_KEY_ALERT_FAVORITE_LOCATION, Integer.MIN_VALUE));
	}
	
	public final boolean hasLocationAlertMode() {
		return mParams.has(JSON_KEY_ALERT_FAVORITE_LOCATION);
	}
	
	
	/**
	 * Flags are stored as 1 or 0 rather than JSON booleans, e.g. setAlertNewCoupons(true) stores
	 * "alert_new_coupons": 1.
	 */
	public final UpdateUserDetailsParams setAlertNewCoupons(boolean alertNewCoupons) {
		try {
			mParams.put(JSON_KEY_ALERT_NEW_COUPONS, (alertNewCoupons ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertNewCoupons() {
		// Any non-zero number reads as true, and an absent key reads as false; use
		// hasAlertNewCoupons to tell unset from false.
		return mParams.optInt(JSON_KEY_ALERT_NEW_COUPONS, 0) != 0;
	}
	
	public final boolean hasAlertNewCoupons() {
		return mParams.has(JSON_KEY_ALERT_NEW_COUPONS);
	}
	
	
	public final UpdateUserDetailsParams setAlertCoolSuggestions(boolean alertCoolSuggestions) {
		try {
			mParams.put(JSON_KEY_ALERT_COOL_SUGGESTIONS, (alertCoolSuggestions ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertCoolSuggestions() {
		return mParams.optInt(JSON_KEY_ALERT_COOL_SUGGESTIONS, 0) != 0;
	}
	
	public final boolean hasAlertCoolSuggestions() {
		return mParams.has(JSON_KEY_ALERT_COOL_SUGGESTIONS);
	}
	
	
	/**
	 * Stored under "favorite_expiration_alert", whose word order differs from the method name.
	 */
	public final UpdateUserDetailsParams setAlertFavoriteExpiration(boolean alertFavoriteExpiration) {
		try {
			mParams.put(JSON_KEY_FAVORITE_EXPIRATION_ALERT, (alertFavoriteExpiration ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertFavoriteExpiration() {
		return mParams.optInt(JSON_KEY_FAVORITE_EXPIRATION_ALERT, 0) != 0;
	}
	
	public final boolean hasAlertFavoriteExpiration() {
		return mParams.has(JSON_KEY_FAVORITE_EXPIRATION_ALERT);
	}
	
	
	public final UpdateUserDetailsParams setAlertMarketChange(boolean alertMarketChange) {
		try {
			mParams.put(JSON_KEY_ALERT_MARKET_CHANGE, (alertMarketChange ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertMarketChange() {
		return mParams.optInt(JSON_KEY_ALERT_MARKET_CHANGE, 0) != 0;
	}
	
	public final boolean hasAlertMarketChange() {
		return mParams.has(JSON_KEY_ALERT_MARKET_CHANGE);
	}
	
	
	public final UpdateUserDetailsParams setAlertTrialClaim(boolean alertTrialClaim) {
		try {
			mParams.put(JSON_KEY_ALERT_TRIAL_CLAIM, (alertTrialClaim ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertTrialClaim() {
		return mParams.optInt(JSON_KEY_ALERT_TRIAL_CLAIM, 0) != 0;
	}
	
	public final boolean hasAlertTrialClaim() {
		return mParams.has(JSON_KEY_ALERT_TRIAL_CLAIM);
	}
	
	
	public final UpdateUserDetailsParams setAlertPromoterReceivedPurchase(boolean alertPromoterReceivedPurchase) {
		try {
			mParams.put(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE, (alertPromoterReceivedPurchase ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertPromoterReceivedPurchase() {
		return mParams.optInt(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE, 0) != 0;
	}
	
	public final boolean hasAlertPromoterReceivedPurchase() {
		return mParams.has(JSON_KEY_ALERT_PROMOTER_RECEIVED_PURCHASE);
	}
	
	
	public final UpdateUserDetailsParams setAlertSubscriptionReminders(boolean alertSubscriptionReminders) {
		try {
			mParams.put(JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS, (alertSubscriptionReminders ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final boolean isAlertSubscriptionReminders() {
		return mParams.optInt(JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS, 0) != 0;
	}
	
	public final boolean hasAlertSubscriptionReminders() {
		return mParams.has(JSON_KEY_ALERT_SUBSCRIPTION_REMINDERS);
	}
	
	
	/**
	 * Stores any int as given, including zero and negatives.
	 */
	public final UpdateUserDetailsParams setExpirationAlertDays(int expirationAlertDays) {
		try {
			mParams.put(JSON_KEY_EXPIRATION_ALERT_DAYS, expirationAlertDays);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final int getExpirationAlertDays() {
		// Integer.MIN_VALUE is the absent value here and in the other int getters, so a stored
		// MIN_VALUE can only be told from unset through hasExpirationAlertDays.
		return mParams.optInt(JSON_KEY_EXPIRATION_ALERT_DAYS, Integer.MIN_VALUE);
	}
	
	public final boolean hasExpirationAlertDays() {
		return mParams.has(JSON_KEY_EXPIRATION_ALERT_DAYS);
	}
	
	
	/**
	 * Hours and minutes are separate keys that nothing ties together, so either can be set alone.
	 */
	public final UpdateUserDetailsParams setNotificationTimeHours(int notificationTimeHours) {
		try {
			mParams.put(JSON_KEY_NOTIFICATION_TIME_HOURS, notificationTimeHours);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final int getNotificationTimeHours() {
		return mParams.optInt(JSON_KEY_NOTIFICATION_TIME_HOURS, Integer.MIN_VALUE);
	}
	
	public final boolean hasNotificationTimeHours() {
		return mParams.has(JSON_KEY_NOTIFICATION_TIME_HOURS);
	}
	
	
	public final UpdateUserDetailsParams setNotificationTimeMinutes(int notificationTimeMinutes) {
		try {
			mParams.put(JSON_KEY_NOTIFICATION_TIME_MINUTES, notificationTimeMinutes);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final int getNotificationTimeMinutes() {
		return mParams.optInt(JSON_KEY_NOTIFICATION_TIME_MINUTES, Integer.MIN_VALUE);
	}
	
	public final boolean hasNotificationTimeMinutes() {
		return mParams.has(JSON_KEY_NOTIFICATION_TIME_MINUTES);
	}
	
	
	/**
	 * Written under "is_notifications_active" as 1 or 0.
	 */
	public final UpdateUserDetailsParams setDeviceNotificationsActive(boolean deviceNotificationsActive) {
		try {
			mParams.put(JSON_KEY_IS_NOTIFICATIONS_ACTIVE, (deviceNotificationsActive ? 1 : 0));
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * The getter and its has method say "Notification" while the setter says "Notifications"; all
	 * three use the same key.
	 */
	public final boolean isDeviceNotificationActive() {
		return mParams.optInt(JSON_KEY_IS_NOTIFICATIONS_ACTIVE, 0) != 0;
	}
	
	public final boolean hasDeviceNotificationActive() {
		return mParams.has(JSON_KEY_IS_NOTIFICATIONS_ACTIVE);
	}
	
	
	/**
	 * Takes a store id string; null removes the key, as with setEmail.
	 */
	public final UpdateUserDetailsParams setPrimaryGroceryStore(String primaryGroceryStoreId) {
		try {
			mParams.put(JSON_KEY_PRIMARY_GROCERY_STORE, primaryGroceryStoreId);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final String getPrimaryGroceryStoreId() {
		return mParams.optString(JSON_KEY_PRIMARY_GROCERY_STORE, null);
	}
	
	public final boolean hasPrimaryGroceryStore() {
		return mParams.has(JSON_KEY_PRIMARY_GROCERY_STORE);
	}
	
	
	/**
	 * Stored as an int like the other numeric fields; getDeviceRadius returns Integer.MIN_VALUE
	 * when it is unset.
	 */
	public final UpdateUserDetailsParams setDeviceRadius(int deviceRadius) {
		try {
			mParams.put(JSON_KEY_DEVICE_RADIUS, deviceRadius);
			return this;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final int getDeviceRadius() {
		return mParams.optInt(JSON_KEY_DEVICE_RADIUS, Integer.MIN_VALUE);
	}
	
	public final boolean hasDeviceRadius() {
		return mParams.has(JSON_KEY_DEVICE_RADIUS);
	}
	
	
	/**
	 * True until a setter stores a value; setting a String or the alert mode to null removes its
	 * key and can make the object empty again.
	 */
	public boolean isEmpty() {
		return mParams.length() == 0;
	}
	
	
	public JSONObject toJSONObject() {
		try {
			// Returns a fresh filtered copy on each call, so changes to the result don't reach
			// mParams.
			return new JSONObject(mParams, JSON_KEYS);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original throwable is thrown as it is.
		// At call sites T is inferred as RuntimeException, which is why callers need no throws
		// clause.
		throw (T) thrown;
	}
	
}

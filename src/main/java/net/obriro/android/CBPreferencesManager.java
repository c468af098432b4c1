/*
 * Stores the app's settings, counters, cached server models and coupon-filter state in one
 * key-value store, reached through a lazily created singleton that fetches the shared
 * PreferencesManager once. Each getter and setter pair owns one key: primitives pass straight
 * through with a default on the getter, dates are kept as epoch milliseconds with Long.MIN_VALUE
 * meaning unset, and model objects are kept as JSON text built by their toJSONObject and rebuilt
 * by their JSONObject constructor. Arrays and lists are kept as JSON arrays; null or empty input
 * writes null, and a missing or empty array reads back as null. Locations go through two private
 * helpers, and two getters, the show-coupons mask and the daily alarm time, write a value the
 * first time they find none.
 */
package net.obriro.android;

import android.location.Location;
import android.net.Uri;

import com.calrebex.android.preferences.PreferencesManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import net.obriro.android.api.model.CBHomeScreenData;
import net.obriro.android.api.model.CBPromoterStatus;
import net.obriro.android.api.model.CBShareStatus;
import net.obriro.android.api.model.CBShowCouponsFilter;
import net.obriro.android.api.model.CBSortMethod;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.monitor.CBMonitorData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AWSConfig;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.CognitoSession;
import net.obriro.sdk.model.CommunityCouponFilter;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.model.CouponFilter;
import net.obriro.sdk.model.CouponPackBrandingCouponFilter;
import net.obriro.sdk.model.MapLabel;
import net.obriro.sdk.model.MenuStats;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.PushRegistration;
import net.obriro.sdk.model.SkinData;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.SponsorsInfo;
import net.obriro.sdk.model.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor, so the only instance is the one SingletonHolder creates.
 * Apart from the store handle it keeps no state of its own; every value lives in the store under
 * one of the keys below.
 */
public final class CBPreferencesManager {

	/**
	 * Keys of the JSON object that locationToJSONObject writes and jsonObjectToLocation reads. The
	 * mock-location methods reuse the provider, name, latitude, longitude and accuracy keys.
	 * Changing one of these values makes previously stored locations read back without that field.
	 */
	private static final String JSON_KEY_PROVIDER = "provider";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_LATITUDE = "latitude";
	private static final String JSON_KEY_LONGITUDE = "longitude";
	private static final String JSON_KEY_ALTITUDE = "altitude";
	private static final String JSON_KEY_ACCURACY = "accuracy";
	private static final String JSON_KEY_BEARING = "bearing";
	private static final String JSON_KEY_SPEED = "speed";
	private static final String JSON_KEY_TIME = "time";
	/**
	 * Added to each category filter's JSON to hold its runtime class name, which getCategories
	 * uses to choose the class to rebuild.
	 */
	private static final String JSON_KEY_CLASS = "class";
	/**
	 * Written as the provider by setMockLocation in place of the location's own provider, so each
	 * stored mock location reads back with this provider.
	 */
	private static final String JSON_VALUE_MOCK = "mock";

	/**
	 * Storage keys for prompt and timing bookkeeping. Each string is the name the value is stored
	 * under, so changing one makes existing installs read the getter's default, as if the value
	 * had never been set.
	 */
	private static final String KEY_TRIAL_UPGRADE_QUERY_DISPLAY_COUNT = "TRIAL_UPGRADE_QUERY_DISPLAY_COUNT";
	private static final String KEY_TRIAL_UPGRADE_QUERY_LAST_SHOWN = "TRIAL_UPGRADE_QUERY_LAST_SHOWN";
	private static final String KEY_APPLICATION_UPDATE_QUERY_DAILY_DISPLAY_COUNT = "APPLICATION_UPDATE_QUERY_DAILY_DISPLAY_COUNT";
	private static final String KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN = "APPLICATION_UPDATE_QUERY_LAST_SHOWN";
	private static final String KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN_SESSION = "APPLICATION_UPDATE_QUERY_LAST_SHOWN_SESSION";
	private static final String KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DISPLAY_COUNT = "DONT_LOSE_YOUR_COUPONS_QUERY_DISPLAY_COUNT";
	private static final String KEY_DONT_LOSE_YOUR_COUPONS_QUERY_LAST_SHOWN = "DONT_LOSE_YOUR_COUPONS_QUERY_LAST_SHOWN";
	private static final String KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DENIED = "DONT_LOSE_YOUR_COUPONS_QUERY_DENIED";
	private static final String KEY_FULL_ACCESS_ENDED_QUERY_DISPLAY_COUNT = "FULL_ACCESS_ENDED_QUERY_DISPLAY_COUNT";
	private static final String KEY_FULL_ACCESS_ENDED_QUERY_LAST_SHOWN = "FULL_ACCESS_ENDED_QUERY_LAST_SHOWN";
	private static final String KEY_FULL_ACCESS_ENDED_QUERY_DENIED = "FULL_ACCESS_ENDED_QUERY_DENIED";
	private static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_DISPLAY_COUNT = "CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_DISPLAY_COUNT";
	private static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN = "CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN";
	private static final String KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN_SESSION = "CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN_SESSION";
	private static final String KEY_COUPON_REMINDER_ATTEMPTS_COUNT = "COUPON_REMINDER_ATTEMPTS_COUNT";
	private static final String KEY_SLC_GEOFENCE_ENTER_TIMESTAMP = "SLC_GEOFENCE_ENTER_TIMESTAMP";
	private static final String KEY_CACHE_FLUSH_TIMESTAMP = "CACHE_FLUSH_TIMESTAMP";
	private static final String KEY_CACHE_FORCE_FLUSH_TIMESTAMP = "CACHE_FORCE_FLUSH_TIMESTAMP";
	private static final String KEY_ASK_BACKGROUND_LOCATION_PERMISSION = "ASK_BACKGROUND_LOCATION_PERMISSION";
	private static final String KEY_NOTIFICATION_SERVICES_LAST_SHOWN_VERSION = "NOTIFICATION_SERVICES_LAST_SHOWN_VERSION";
	private static final String KEY_SCAN_NEARBY_PUNCHARD_QUERY_LAST_SHOWN_SESSION = "SCAN_NEARBY_PUNCHARD_QUERY_LAST_SHOWN_SESSION";

	/**
	 * Keys for the debug logging switches; each of their getters defaults to false.
	 */
	private static final String KEY_LOG_API_REQUESTS = "LOG_API_REQUESTS";
	private static final String KEY_LOG_API_RESPONSE_DATA = "LOG_API_RESPONSE_DATA";
	private static final String KEY_LOG_SLC_DEBUG_DATA = "LOG_SLC_DEBUG_DATA";
	private static final String KEY_LOG_MARKET_MONITOR_DEBUG_DATA = "LOG_MARKET_MONITOR_DEBUG_DATA";
	private static final String KEY_LOG_COGNITO_DEBUG_DATA = "LOG_COGNITO_DEBUG_DATA";

	/**
	 * Shared store handle, set once in the constructor; every getter and setter in this class
	 * reads or writes through it.
	 */
	private final PreferencesManager mPreferencesManager;

	/**
	 * Keys for stored sessions, cached server data and user settings. The model-backed ones hold
	 * JSON text, not separate fields.
	 */
	private static final String KEY_USER_SESSION = "USER_SESSION";
	private static final String KEY_LAST_LOCATION = "LAST_LOCATION";
	private static final String KEY_API_USING_COMPRESSION = "API_USING_COMPRESSION";
	private static final String KEY_API_SESSION = "API_SESSION";
	private static final String KEY_MARKET_CENTERS_LAST_MODIFIED = "MARKET_CENTERS_LAST_MODIFIED";
	private static final String KEY_MARKET_CENTERS_LAST_MODIFIED_LAST_CHECK = "MARKET_CENTERS_LAST_MODIFIED_LAST_CHECK";
	/**
	 * The stored string differs from the constant's name, so search for both when tracing this
	 * value in saved data.
	 */
	private static final String KEY_MARKET_CENTERS_LAST_CHECK_LOCATION = "LAST_MARKET_CHANGE_CHECK_LOCATION";
	private static final String KEY_SPONSORS_INFO = "KEY_SPONSORS_INFO";
	private static final String KEY_HOME_SCREEN_DATA = "HOME_SCREEN_DATA";
	private static final String KEY_PENDING_DEEP_LINK = "PENDING_DEEP_LINK";
	private static final String KEY_SHARE_STATUS = "SHARE_STATUS";
	private static final String KEY_PROMOTER_STATUS = "PROMOTER_STATUS";
	private static final String KEY_LOCALIZED_STRINGS_LAST_MODIFIED = "LOCALIZED_STRINGS_LAST_MODIFIED";
	private static final String KEY_INSTALL_CONVERSION_DATA_LOADED = "INSTALL_CONVERSION_DATA_LOADED";
	private static final String KEY_SHOW_SPONSORS = "SHOW_SPONSORS";
	private static final String KEY_FORCE_LOCATION_REMINDERS_WINDOW = "FORCE_LOCATION_REMINDERS_WINDOW";
	private static final String KEY_DISABLE_NIGHT_LOCATION_REMINDERS = "DISABLE_NIGHT_LOCATION_REMINDERS";
	private static final String KEY_LIMIT_DAILY_LOCATION_REMINDER = "LIMIT_DAILY_LOCATION_REMINDER";
	private static final String KEY_CATEGORIES = "CATEGORIES";
	private static final String KEY_ACTIVE_SKIN_NAME = "ACTIVE_SKIN_NAME";
	private static final String KEY_ACTIVE_SKIN_DATA = "ACTIVE_SKIN_DATA";
	private static final String KEY_ACTIVE_SKIN_DATA_LAST_MODIFIED = "ACTIVE_SKIN_DATA_LAST_MODIFIED";
	private static final String KEY_DAILY_ALARM_TIME_IN_MINUTES = "DAILY_ALARM_TIME_IN_MINUTES";

	private static final String KEY_MOCK_LOCATION = "MOCK_LOCATION";
	private static final String KEY_MONITOR_DATA = "MONITOR_DATA";
	private static final String KEY_SHOW_RATE_DIALOG = "KEY_SHOW_RATE_DIALOG";
	private static final String KEY_USER_AUTHENTICATION_DATE = "USER_AUTHENTICATION_DATE";
	private static final String KEY_LAST_UPDATE_VERSION = "LAST_UPDATE_VERSION";
	private static final String KEY_AWS_CONFIG = "AWS_CONFIG";
	private static final String KEY_PUSH_TOKEN = "PUSH_TOKEN";
	private static final String KEY_PUSH_REGISTRATION = "PUSH_REGISTRATION";
	private static final String KEY_ONBOARDING_COMPLETE = "KEY_ONBOARDING_COMPLETE";
	private static final String KEY_SHOW_MERCHANT_PHOTO = "SHOW_MERCHANT_PHOTO";
	private static final String KEY_MENU_STATS = "MENU_STATS";
	private static final String KEY_COGNITO_SESSION = "COGNITO_SESSION";
	private static final String KEY_USER_SESSIONS_COUNT = "USER_SESSIONS_COUNT";
	private static final String KEY_USER_CURRENT_VERSION_SESSIONS_COUNT = "USER_CURRENT_VERSION_SESSIONS_COUNT";

	/**
	 * Keys for coupon sorting and filtering. The three filter types and their three selected-id
	 * lists each have their own key, and getCouponFilters joins the filter lists on read.
	 */
	private static final String KEY_MAP_LABELS = "KEY_MAP_LABELS";
	private static final String KEY_SORT_OPTION = "KEY_SORT_OPTION";
	private static final String KEY_COUPON_FILTERS_TIMESTAMP = "COUPON_FILTERS_TIMESTAMP";
	private static final String KEY_COMMUNITY_COUPON_FILTERS = "KEY_COMMUNITY_COUPON_FILTERS";
	private static final String KEY_COUPON_PACK_BRANDING_COUPON_FILTERS = "KEY_COUPON_PACK_BRANDING_COUPON_FILTERS";
	private static final String KEY_CATEGORY_COUPON_FILTERS = "KEY_CATEGORY_COUPON_FILTERS";
	private static final String KEY_SELECTED_COMMUNITY_COUPON_FILTER_IDS = "KEY_SELECTED_COMMUNITY_COUPON_FILTER_IDS";
	private static final String KEY_SELECTED_COUPON_PACK_BRANDING_COUPON_FILTER_IDS = "KEY_SELECTED_COUPON_PACK_BRANDING_COUPON_FILTER_IDS";
	private static final String KEY_SELECTED_CATEGORY_COUPON_FILTER_IDS = "KEY_SELECTED_CATEGORY_COUPON_FILTER_IDS";
	private static final String KEY_SHOW_COUPONS_FILTER_MASK = "KEY_SHOW_COUPONS_FILTER_MASK";
	private static final String KEY_COUPON_REDEMPTIONS_COUNT = "KEY_COUPON_REDEMPTIONS_COUNT";
	private static final String KEY_COUPON_LIST_REDEMPTIONS_COUNT = "KEY_COUPON_LIST_REDEMPTIONS_COUNT";
	private static final String KEY_RATE_APPLICATION_COUNTER = "KEY_RATE_APPLICATION_COUNTER";
	private static final String KEY_PAYMENT_DETAILS = "KEY_PAYMENT_DETAILS";
	private static final String KEY_PERSISTENT_ACTIVITY = "PERSISTENT_ACTIVITY";
	private static final String KEY_DISCOVER_COUNTS = "DISCOVER_COUNTS";

	/**
	 * Get Singleton Instance.
	 */
	public static final CBPreferencesManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * This holder class is not initialized until getInstance touches it, so the manager and its
	 * PreferencesManager lookup are created lazily, on first use.
	 */
	private static final class SingletonHolder {

		private static final CBPreferencesManager INSTANCE = new CBPreferencesManager();
	}

	/**
	 * Private, so instances come only from SingletonHolder. The store handle is fetched here once
	 * and kept for the life of the process.
	 */
	private CBPreferencesManager() {

		mPreferencesManager = PreferencesManager.getInstance();
	}

	public final Date getUserAuthenticationDate() {

		// Long.MIN_VALUE marks "not set": the setter writes it for a null date, so null
		// round-trips as null. A Date whose getTime is exactly Long.MIN_VALUE would also read back
		// as null.
		long value = mPreferencesManager.get(KEY_USER_AUTHENTICATION_DATE, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setUserAuthenticationDate(Date d) {

		mPreferencesManager.set(KEY_USER_AUTHENTICATION_DATE, d != null ? d.getTime() : Long.MIN_VALUE);
	}

	public final CBVersion getLastUpdateVersion() {

		// Null when never set; the raw stored text is handed to CBVersion.parse unchanged.
		String s = mPreferencesManager.get(KEY_LAST_UPDATE_VERSION, null);
		return CBVersion.parse(s);
	}

	public final void setLastUpdateVersion(CBVersion version) {

		// Only the version name is stored, and getLastUpdateVersion parses it back into a
		// CBVersion.
		mPreferencesManager.set(KEY_LAST_UPDATE_VERSION, version.getVersionName());
	}

	public final Location getLastLocation() {

		Location code = null;

		// The text comes from setLastLocation through locationToJSONObject. Unparsable text yields
		// null here instead of an exception, unlike the model getters further down.
		String json = mPreferencesManager.get(KEY_LAST_LOCATION, null);
		// Parsing is skipped unless StringUtil.length reports at least one character.
		if (StringUtil.length(json) > 0) {
			try {
				JSONObject jo = new JSONObject(json);
				code = jsonObjectToLocation(jo);
			}
			catch (JSONException ex) {
				code = null;
			}
		}
		return code;
	}

	public final void setLastLocation(Location location) {

		String json = null;

		// A null location leaves json null, and so does one whose values org.json rejects, since
		// JSONObject.put throws for NaN or infinite doubles. Either way the null is written, which
		// clears any earlier stored location.
		if (location != null) {
			try {
				JSONObject jo = locationToJSONObject(location);
				json = jo.toString();
			}
			catch (JSONException ex) {
			}
		}
		mPreferencesManager.set(KEY_LAST_LOCATION, json);
	}

	public final boolean isApiUsingCompression() {

		// Compression counts as on until a caller explicitly stores false.
		return mPreferencesManager.get(KEY_API_USING_COMPRESSION, true);
	}

	public final void setApiUsingCompression(boolean value) {

		mPreferencesManager.set(KEY_API_USING_COMPRESSION, value);
	}

	public final ApiSession getApiSession() {

		ApiSession code = null;

		// Malformed stored JSON is rethrown as an unchecked RuntimeException, so corrupt data
		// reaches the caller as an exception rather than as a missing session.
		String json = mPreferencesManager.get(KEY_API_SESSION, null);
		if (json != null) {
			try {
				code = new ApiSession(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setApiSession(ApiSession apiSession) {

		// A null session writes null, so the next getApiSession call returns null.
		mPreferencesManager.set(KEY_API_SESSION, apiSession != null ? apiSession.toJSONObject().toString() : null);
	}

	public final UserSession getUserSession() {

		UserSession code = null;

		// Same round trip as the API session: UserSession.toJSONObject on write, the JSONObject
		// constructor on read, and a RuntimeException when the stored text does not parse.
		String json = mPreferencesManager.get(KEY_USER_SESSION, null);
		if (json != null) {
			try {
				code = new UserSession(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setUserSession(UserSession userSession) {

		mPreferencesManager.set(KEY_USER_SESSION, userSession != null ? userSession.toJSONObject().toString() : null);
	}

	public final String getPushToken() {

		// Kept as a plain string with no JSON wrapping; null when unset.
		return mPreferencesManager.get(KEY_PUSH_TOKEN, null);
	}

	public final void setPushToken(String token) {

		mPreferencesManager.set(KEY_PUSH_TOKEN, token);
	}

	public final PushRegistration getPushRegistration() {

		PushRegistration code = null;

		// Parse failures are rethrown as RuntimeException, the same as the other model getters.
		String json = mPreferencesManager.get(KEY_PUSH_REGISTRATION, null);
		if (json != null) {
			try {
				code = new PushRegistration(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setPushRegistration(PushRegistration pushRegistration) {

		mPreferencesManager.set(KEY_PUSH_REGISTRATION,
				pushRegistration != null ? pushRegistration.toJSONObject().toString() : null);
	}

	public final boolean isOnboardingComplete() {

		// False until setOnboardingComplete(true) is called.
		return mPreferencesManager.get(KEY_ONBOARDING_COMPLETE, false);
	}

	public final void setOnboardingComplete(boolean value) {

		mPreferencesManager.set(KEY_ONBOARDING_COMPLETE, value);
	}

	public final SponsorsInfo getSponsorsInfo() {

		SponsorsInfo code = null;

		// The constant's stored string carries a KEY_ prefix, and this is the name the JSON is
		// stored under.
		String json = mPreferencesManager.get(KEY_SPONSORS_INFO, null);
		if (json != null) {
			try {
				code = new SponsorsInfo(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setSponsorsInfo(SponsorsInfo sponsorsInfo) {

		mPreferencesManager.set(KEY_SPONSORS_INFO, sponsorsInfo != null ? sponsorsInfo.toJSONObject().toString() : null);
	}

	public final List<Count> getDiscoverCounts() {

		List<Count> codes = null;

		// Returns null both when nothing is stored and when the stored array is empty, so callers
		// never receive an empty list. For example, a stored array of two objects gives a
		// two-element ArrayList of Count in the same order.
		String json = mPreferencesManager.get(KEY_DISCOVER_COUNTS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				codes = new ArrayList<>(c);
				for (int i = 0; i < c; i++) {
					codes.add(new Count(ja.getJSONObject(i)));
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return codes;
	}

	public final void setDiscoverCounts(List<Count> discoverCounts) {

		// Null and empty lists both write null, so this setter never leaves an empty array for the
		// getter to find.
		int c = discoverCounts != null ? discoverCounts.size() : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				// Elements are written in list order, and getDiscoverCounts keeps that order when
				// it rebuilds them.
				ja.put(discoverCounts.get(i).toJSONObject());
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_DISCOVER_COUNTS, json);
	}

	public final MapLabel[] getMapLabels() {

		MapLabel[] code = null;

		// Follows the same rule as the discover counts but returns an array: a missing or empty
		// stored array gives null, and bad JSON becomes a RuntimeException.
		String json = mPreferencesManager.get(KEY_MAP_LABELS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new MapLabel[c];
				for (int i = 0; i < c; i++) {
					code[i] = new MapLabel(ja.getJSONObject(i));
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setMapLabels(MapLabel[] mapLabels) {

		// A null or empty array writes null, clearing any labels stored earlier.
		int c = mapLabels != null ? mapLabels.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(mapLabels[i].toJSONObject());
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_MAP_LABELS, json);
	}

	public final AWSConfig getAwsConfig() {

		AWSConfig code = null;

		// Parse failures are rethrown as RuntimeException; a missing key gives null.
		String json = mPreferencesManager.get(KEY_AWS_CONFIG, null);
		if (json != null) {
			try {
				code = new AWSConfig(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setAwsConfig(AWSConfig awsConfig) {

		mPreferencesManager.set(KEY_AWS_CONFIG, awsConfig != null ? awsConfig.toJSONObject().toString() : null);
	}

	public final boolean isShowMerchantPhoto() {

		// Defaults to true, so merchant photos are shown until the setting is stored as false.
		return mPreferencesManager.get(KEY_SHOW_MERCHANT_PHOTO, true);
	}

	public final void setShowMerchantPhoto(boolean value) {

		mPreferencesManager.set(KEY_SHOW_MERCHANT_PHOTO, value);
	}

	public final MenuStats getMenuStats() {

		MenuStats code = null;

		// Same JSON round trip as the other models; null when nothing is stored.
		String json = mPreferencesManager.get(KEY_MENU_STATS, null);
		if (json != null) {
			try {
				code = new MenuStats(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setMenuStats(MenuStats menuStats) {

		mPreferencesManager.set(KEY_MENU_STATS, menuStats != null ? menuStats.toJSONObject().toString() : null);
	}

	public final CognitoSession getCognitoSession() {

		CognitoSession code = null;

		// Same JSON round trip as the other sessions, with parse failures rethrown unchecked.
		String json = mPreferencesManager.get(KEY_COGNITO_SESSION, null);
		if (json != null) {
			try {
				code = new CognitoSession(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setCognitoSession(CognitoSession session) {

		mPreferencesManager.set(KEY_COGNITO_SESSION, session != null ? session.toJSONObject().toString() : null);
	}

	public final int getUserSessionsCount() {

		// Counters here are plain ints defaulting to 0. Nothing in this class increments them, so
		// a caller reads the value, adds to it and sets it back.
		return mPreferencesManager.get(KEY_USER_SESSIONS_COUNT, 0);
	}

	public final void setUserSessionsCount(int value) {

		mPreferencesManager.set(KEY_USER_SESSIONS_COUNT, value);
	}

	public final int getUserCurrentVersionSessionsCount() {

		// Stored separately from the overall session count under its own key, so the two can be
		// set independently of each other.
		return mPreferencesManager.get(KEY_USER_CURRENT_VERSION_SESSIONS_COUNT, 0);
	}

	public final void setUserCurrentVersionSessionsCount(int value) {

		mPreferencesManager.set(KEY_USER_CURRENT_VERSION_SESSIONS_COUNT, value);
	}

	public final SortOption getSortOption() {

		// When no option is stored, the default sort method's option value is used as the
		// fallback, so the lookup has a value to match on first run.
		return SortOption.findByValue(
				mPreferencesManager.get(KEY_SORT_OPTION, CBSortMethod.getDefault().sortOption.value));
	}

	public final void setSortOption(SortOption sortOption) {

		// Null writes the default's value rather than clearing the key, so a read after
		// setSortOption(null) matches a first-run read.
		mPreferencesManager.set(KEY_SORT_OPTION, sortOption != null
				? sortOption.value
				: CBSortMethod.getDefault().sortOption.value);
	}

	public final long getCouponFiltersTimestamp() {

		// Zero when the filters have never been stamped.
		return mPreferencesManager.get(KEY_COUPON_FILTERS_TIMESTAMP, 0L);
	}

	public final void setCouponFiltersTimestamp(long value) {

		mPreferencesManager.set(KEY_COUPON_FILTERS_TIMESTAMP, value);
	}

	/**
	 * Merges the three separately stored filter arrays into one, in the fixed order community,
	 * coupon pack branding, category. For example, 2 community, 0 branding and 3 category filters
	 * give an array of 5, with community filters at 0 and 1 and category filters at 2 to 4.
	 * Returns null when all three are missing or empty.
	 */
	public final CouponFilter[] getCouponFilters() {

		CouponFilter[] code = null;

		CommunityCouponFilter[] cmf = getCommunityCouponFilters();
		int cmfc = cmf != null ? cmf.length : 0;

		CouponPackBrandingCouponFilter[] cpf = getCouponPackBrandingCouponFilters();
		int cpfc = cpf != null ? cpf.length : 0;

		CategoryCouponFilter[] catf = getCategoryCouponFilters();
		int catfc = catf != null ? catf.length : 0;

		int c = cmfc + cpfc + catfc;

		if (c == 0) {
			return null;
		}
		code = new CouponFilter[c];

		// offs is where the next block starts; after each block is copied it advances by that
		// block's length, here 0, then cmfc, then cmfc + cpfc.
		int offs = 0;
		for (int i = 0; i < cmfc; i++) {
			code[offs + i] = cmf[i];
		}
		offs += cmfc;
		for (int i = 0; i < cpfc; i++) {
			code[offs + i] = cpf[i];
		}
		offs += cpfc;
		for (int i = 0; i < catfc; i++) {
			code[offs + i] = catf[i];
		}
		return code;
	}

	/**
	 * Null or empty input clears all three stores. Otherwise each filter is sorted by runtime type
	 * into one of three lists; an element of any other type, or a null element, fails every
	 * instanceof test and is not stored.
	 */
	public final void setCouponFilters(CouponFilter[] filters) {

		if (filters == null || filters.length == 0) {
			setCommunityCouponFilters(null);
			setCouponPackBrandingCouponFilters(null);
			setCategoryCouponFilters(null);
			return;
		}
		List<CommunityCouponFilter> cmf = new ArrayList<>();
		List<CouponPackBrandingCouponFilter> cpf = new ArrayList<>();
		List<CategoryCouponFilter> catf = new ArrayList<>();

		for (CouponFilter filter: filters) {
			if (filter instanceof CommunityCouponFilter) {
				cmf.add((CommunityCouponFilter) filter);
			}
			else if (filter instanceof CouponPackBrandingCouponFilter) {
				cpf.add((CouponPackBrandingCouponFilter) filter);
			}
			else if (filter instanceof CategoryCouponFilter) {
				catf.add((CategoryCouponFilter) filter);
			}
		}

		int cmfc = cmf.size();
		int cpfc = cpf.size();
		int catfc = catf.size();

		// An empty group becomes null so its setter clears the key instead of writing an empty
		// array.
		CommunityCouponFilter[] cmfs = cmfc > 0 ? cmf.toArray(new CommunityCouponFilter[cmfc]) : null;
		CouponPackBrandingCouponFilter[] cpfs = cpfc > 0 ? cpf.toArray(new CouponPackBrandingCouponFilter[cpfc]) : null;
		CategoryCouponFilter[] catfs = catfc > 0 ? catf.toArray(new CategoryCouponFilter[catfc]) : null;

		// All three setters run on every call, so a type absent from the input loses its stored
		// filters. Reading back gives grouped order: input [category A, community B] returns
		// [community B, category A] from getCouponFilters.
		setCommunityCouponFilters(cmfs);
		setCouponPackBrandingCouponFilters(cpfs);
		setCategoryCouponFilters(catfs);
	}

	public final CommunityCouponFilter[] getCommunityCouponFilters() {

		CommunityCouponFilter[] code = null;

		// Per-type reader used by getCouponFilters. A missing or empty stored array gives null,
		// and malformed JSON becomes a RuntimeException.
		String json = mPreferencesManager.get(KEY_COMMUNITY_COUPON_FILTERS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new CommunityCouponFilter[c];
				for (int i = 0; i < c; i++) {
					code[i] = new CommunityCouponFilter(ja.getJSONObject(i));
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setCommunityCouponFilters(CommunityCouponFilter[] filters) {

		// Null or empty input writes null; otherwise each filter's JSON goes into the array in
		// input order.
		int c = filters != null ? filters.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(filters[i].toJSONObject());
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_COMMUNITY_COUPON_FILTERS, json);
	}

	public final CouponPackBrandingCouponFilter[] getCouponPackBrandingCouponFilters() {

		CouponPackBrandingCouponFilter[] code = null;

		// Same pattern as the community reader, under the coupon pack branding key.
		String json = mPreferencesManager.get(KEY_COUPON_PACK_BRANDING_COUPON_FILTERS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new CouponPackBrandingCouponFilter[c];
				for (int i = 0; i < c; i++) {
					code[i] = new CouponPackBrandingCouponFilter(ja.getJSONObject(i));
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setCouponPackBrandingCouponFilters(CouponPackBrandingCouponFilter[] filters) {

		// Null or empty input clears the key, which is how setCouponFilters drops this group.
		int c = filters != null ? filters.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(filters[i].toJSONObject());
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_COUPON_PACK_BRANDING_COUPON_FILTERS, json);
	}

	public final CategoryCouponFilter[] getCategoryCouponFilters() {

		CategoryCouponFilter[] code = null;

		// Same pattern as the other two per-type readers, under the category key.
		String json = mPreferencesManager.get(KEY_CATEGORY_COUPON_FILTERS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new CategoryCouponFilter[c];
				for (int i = 0; i < c; i++) {
					code[i] = new CategoryCouponFilter(ja.getJSONObject(i));
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setCategoryCouponFilters(CategoryCouponFilter[] filters) {

		// Null or empty input clears the key; otherwise it stores one JSON object per filter, in
		// order.
		int c = filters != null ? filters.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(filters[i].toJSONObject());
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_CATEGORY_COUPON_FILTERS, json);
	}

	public final String[] getSelectedCommunityCouponFilterIds() {

		String[] code = null;

		// Ids are stored as a JSON array of strings. A missing or empty array gives null, and any
		// JSONException from reading an entry is rethrown unchecked.
		String json = mPreferencesManager.get(KEY_SELECTED_COMMUNITY_COUPON_FILTER_IDS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new String[c];
				for (int i = 0; i < c; i++) {
					code[i] = ja.getString(i);
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setSelectedCommunityCouponFilterIds(String[] ids) {

		// The ids go into the array in input order; null or empty input writes null.
		int c = ids != null ? ids.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(ids[i]);
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_SELECTED_COMMUNITY_COUPON_FILTER_IDS, json);
	}

	public final String[] getSelectedCouponPackBrandingCouponFilterIds() {

		String[] code = null;

		// Same string-array form as the community ids, under the coupon pack branding key.
		String json = mPreferencesManager.get(KEY_SELECTED_COUPON_PACK_BRANDING_COUPON_FILTER_IDS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new String[c];
				for (int i = 0; i < c; i++) {
					code[i] = ja.getString(i);
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setSelectedCouponPackBrandingCouponFilterIds(String[] ids) {

		// Null or empty input writes null, clearing the selection.
		int c = ids != null ? ids.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(ids[i]);
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_SELECTED_COUPON_PACK_BRANDING_COUPON_FILTER_IDS, json);
	}

	public final String[] getSelectedCategoryCouponFilterIds() {

		String[] code = null;

		// Same string-array form, under the category key.
		String json = mPreferencesManager.get(KEY_SELECTED_CATEGORY_COUPON_FILTER_IDS, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new String[c];
				for (int i = 0; i < c; i++) {
					code[i] = ja.getString(i);
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setSelectedCategoryCouponFilterIds(String[] ids) {

		// Null or empty input writes null, clearing the selection.
		int c = ids != null ? ids.length : 0;

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				ja.put(ids[i]);
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_SELECTED_CATEGORY_COUPON_FILTER_IDS, json);
	}

	public final int getShowCouponsFilterMask() {

		// Integer.MIN_VALUE marks an unset mask. The first read stores
		// CBShowCouponsFilter.getDefaultMask, so later reads return that stored value even if the
		// default changes. A mask set to Integer.MIN_VALUE itself would be replaced by the default
		// on its next read.
		int mask = mPreferencesManager.get(KEY_SHOW_COUPONS_FILTER_MASK, Integer.MIN_VALUE);
		if (mask == Integer.MIN_VALUE) {
			mask = CBShowCouponsFilter.getDefaultMask();
			setShowCouponsFilterMask(mask);
		}
		return mask;
	}

	public final void setShowCouponsFilterMask(int maskShowCoupons) {

		mPreferencesManager.set(KEY_SHOW_COUPONS_FILTER_MASK, maskShowCoupons);
	}

	public final int getCouponRedemptionsCount() {

		// Defaults to 0; the caller does the incrementing and writes the new value back.
		return mPreferencesManager.get(KEY_COUPON_REDEMPTIONS_COUNT, 0);
	}

	public final void setCouponRedemptionsCount(int value) {

		mPreferencesManager.set(KEY_COUPON_REDEMPTIONS_COUNT, value);
	}

	public final int getCouponListRedemptionsCount() {

		// Kept under its own key, separate from the general redemptions count.
		return mPreferencesManager.get(KEY_COUPON_LIST_REDEMPTIONS_COUNT, 0);
	}

	public final void setCouponListRedemptionsCount(int value) {

		mPreferencesManager.set(KEY_COUPON_LIST_REDEMPTIONS_COUNT, value);
	}

	public final int getRateApplicationCounter() {

		// Defaults to 0 and is changed only through setRateApplicationCounter.
		return mPreferencesManager.get(KEY_RATE_APPLICATION_COUNTER, 0);
	}

	public final void setRateApplicationCounter(int value) {

		mPreferencesManager.set(KEY_RATE_APPLICATION_COUNTER, value);
	}

	public final PaymentDetails getPaymentDetails() {

		PaymentDetails code = null;

		// Parse failures are rethrown as RuntimeException; a missing key gives null.
		String json = mPreferencesManager.get(KEY_PAYMENT_DETAILS, null);
		if (json != null) {
			try {
				code = new PaymentDetails(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setPaymentDetails(PaymentDetails paymentDetails) {

		mPreferencesManager.set(KEY_PAYMENT_DETAILS,
				paymentDetails != null ? paymentDetails.toJSONObject().toString() : null);
	}

	public final boolean isShowRateDialog() {

		// True until a caller stores false.
		return mPreferencesManager.get(KEY_SHOW_RATE_DIALOG, true);
	}

	public final void setShowRateDialog(boolean value) {

		mPreferencesManager.set(KEY_SHOW_RATE_DIALOG, value);
	}

	public final boolean isInstallConversionDataLoaded() {

		// False until a caller marks the install conversion data as loaded.
		return mPreferencesManager.get(KEY_INSTALL_CONVERSION_DATA_LOADED, false);
	}

	public final void setInstallConversionDataLoaded(boolean value) {

		mPreferencesManager.set(KEY_INSTALL_CONVERSION_DATA_LOADED, value);
	}

	public final Uri getPersistentActivityUri() {

		Uri code = null;

		// Stored as the Uri's string form. Anything Uri.parse throws is swallowed and leaves the
		// result null.
		String uri = mPreferencesManager.get(KEY_PERSISTENT_ACTIVITY, null);
		if (uri != null) {
			try {
				code = Uri.parse(uri);
			}
			catch (Throwable ex) {
			}
		}
		return code;
	}

	public final void setPersistentActivityUri(Uri uri) {

		mPreferencesManager.set(KEY_PERSISTENT_ACTIVITY, uri != null ? uri.toString() : null);
	}

	public final CBHomeScreenData getHomeScreenData() {

		CBHomeScreenData code = null;

		// Same JSON round trip as the other models; null when nothing is stored.
		String json = mPreferencesManager.get(KEY_HOME_SCREEN_DATA, null);
		if (json != null) {
			try {
				code = new CBHomeScreenData(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setHomeScreenData(CBHomeScreenData homeScreenData) {

		mPreferencesManager.set(KEY_HOME_SCREEN_DATA,
				homeScreenData != null ? homeScreenData.toJSONObject().toString() : null);
	}

	/**
	 * Entries written by setCategories carry their concrete class name, and each is rebuilt
	 * through that class's public constructor taking a JSONObject. Any failure there, such as a
	 * missing name, a class that is not found, no such constructor or a wrong type, leaves that
	 * slot null, so the array keeps its stored length but may hold nulls. Renaming or moving a
	 * filter class makes its stored entries read back as null.
	 */
	public final CouponFilter[] getCategories() {

		CouponFilter[] code = null;

		String json = mPreferencesManager.get(KEY_CATEGORIES, null);
		if (json == null) {
			return null;
		}
		try {
			JSONArray ja = new JSONArray(json);
			int c = ja.length();
			if (c > 0) {
				code = new CouponFilter[c];
				for (int i = 0; i < c; i++) {
					JSONObject jo = ja.getJSONObject(i);
					// With a null fallback, optString returns null when the key is absent;
					// Class.forName(null) then throws, and the catch below absorbs it.
					String className = jo.optString(JSON_KEY_CLASS, null);
					CouponFilter filter = null;
					// Rebuild the stored filter from its saved class name
					try {
						Class<?> clazz = Class.forName(className);
						Constructor<?> constructor = clazz.getConstructor(JSONObject.class);
						filter = (CouponFilter) constructor.newInstance(jo);
					}
					catch (Exception ex) {
					}
					code[i] = filter;
				}
			}
		}
		catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
		return code;
	}

	public final void setCategories(CouponFilter[] categories) {

		// Unlike the typed filter lists, this keeps the input order and accepts any CouponFilter
		// subclass by tagging each JSON object with getClass().getName().
		int c = ArrayUtil.length(categories);

		String json = null;

		if (c > 0) {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < c; i++) {
				CouponFilter filter = categories[i];
				Class<?> cls = filter.getClass();
				JSONObject jo = filter.toJSONObject();
				try{
					// The tag is added after toJSONObject, so it replaces any entry the filter
					// itself wrote under the same key. If put fails, the entry is saved without a
					// tag and reads back as null.
					jo.put(JSON_KEY_CLASS, cls.getName());
				}
				catch (JSONException ex) {
				}
				ja.put(jo);
			}
			json = ja.toString();
		}
		mPreferencesManager.set(KEY_CATEGORIES, json);
	}

	public final String getLocalizedStringsLastModified() {

		// The caller's text is stored as is, with no parsing; null when unset.
		return mPreferencesManager.get(KEY_LOCALIZED_STRINGS_LAST_MODIFIED, null);
	}

	public final void setLocalizedStringsLastModified(String lastModified) {

		mPreferencesManager.set(KEY_LOCALIZED_STRINGS_LAST_MODIFIED, lastModified);
	}

	public final String getMarketCentersLastModified() {

		// Kept as the caller's text; null when the market centers were never stamped.
		return mPreferencesManager.get(KEY_MARKET_CENTERS_LAST_MODIFIED, null);
	}

	public final void setMarketCentersLastModified(String lastModified) {

		mPreferencesManager.set(KEY_MARKET_CENTERS_LAST_MODIFIED, lastModified);
	}

	public final long getMarketCentersLastModifiedLastChecked() {

		// Zero when no check has been recorded.
		return mPreferencesManager.get(KEY_MARKET_CENTERS_LAST_MODIFIED_LAST_CHECK, 0L);
	}

	public final void setMarketCentersLastModifiedLastChecked(long value) {

		mPreferencesManager.set(KEY_MARKET_CENTERS_LAST_MODIFIED_LAST_CHECK, value);
	}

	public final Location getMarketCenterLastCheckLocation() {

		Location code = null;

		// Uses the same JSON form and helpers as the last location, under its own key; parse
		// failures give null.
		String json = mPreferencesManager.get(KEY_MARKET_CENTERS_LAST_CHECK_LOCATION, null);
		if (StringUtil.length(json) > 0) {
			try {
				JSONObject jo = new JSONObject(json);
				code = jsonObjectToLocation(jo);
			}
			catch (JSONException ignored) {
			}
		}
		return code;
	}

	public final void setMarketCenterLastCheckLocation(Location location) {

		String json = null;

		// A null location, or one org.json cannot encode, writes null and clears the stored check
		// location.
		if (location != null) {
			try {
				JSONObject jo = locationToJSONObject(location);
				json = jo.toString();
			}
			catch (JSONException ignored) {
			}
		}
		mPreferencesManager.set(KEY_MARKET_CENTERS_LAST_CHECK_LOCATION, json);
	}

	public final String getActiveSkinName() {

		// Plain string; null when no skin has been chosen.
		return mPreferencesManager.get(KEY_ACTIVE_SKIN_NAME, null);
	}

	public final void setActiveSkinName(String name) {

		mPreferencesManager.set(KEY_ACTIVE_SKIN_NAME, name);
	}

	public final SkinData getActiveSkinData() {

		SkinData code = null;

		String json = mPreferencesManager.get(KEY_ACTIVE_SKIN_DATA, null);
		// Parse failures give null instead of an exception, unlike most model getters here.
		if (StringUtil.length(json) > 0) {
			try {
				JSONObject jo = new JSONObject(json);
				code = new SkinData(jo);
			}
			catch (JSONException ignored) {
			}
		}
		return code;
	}

	public final void setActiveSkinData(SkinData activeSkinData) {

		String json = activeSkinData != null ? activeSkinData.toJSONObject(null).toString() : null;
		mPreferencesManager.set(KEY_ACTIVE_SKIN_DATA, json);
	}

	public final String getActiveSkinDataLastModified() {

		// Plain string kept alongside the skin data; null when unset.
		return mPreferencesManager.get(KEY_ACTIVE_SKIN_DATA_LAST_MODIFIED, null);
	}

	public final void setActiveSkinDataLastModified(String activeSkinDataLastModified) {

		mPreferencesManager.set(KEY_ACTIVE_SKIN_DATA_LAST_MODIFIED, activeSkinDataLastModified);
	}

	public final boolean isLimitDailyLocationReminders() {

		// This flag and the two that follow each default to true until a setter writes false.
		return mPreferencesManager.get(KEY_LIMIT_DAILY_LOCATION_REMINDER, true);
	}

	public final void setLimitDailyLocationReminders(boolean value) {

		mPreferencesManager.set(KEY_LIMIT_DAILY_LOCATION_REMINDER, value);
	}

	public final boolean isNightLocationRemindersDisabled() {

		return mPreferencesManager.get(KEY_DISABLE_NIGHT_LOCATION_REMINDERS, true);
	}

	public final void setNightLocationRemindersDisabled(boolean value) {

		mPreferencesManager.set(KEY_DISABLE_NIGHT_LOCATION_REMINDERS, value);
	}

	public final boolean isForceLocationRemindersWindow() {

		return mPreferencesManager.get(KEY_FORCE_LOCATION_REMINDERS_WINDOW, true);
	}

	public final void setForceLocationRemindersWindow(boolean value) {

		mPreferencesManager.set(KEY_FORCE_LOCATION_REMINDERS_WINDOW, value);
	}

	public final CBMockLocation getMockLocation() {

		CBMockLocation code = null;

		// A missing key or unparsable text leaves jo null and returns null. Latitude and longitude
		// come from optDouble, which gives NaN for a missing key.
		String json = mPreferencesManager.get(KEY_MOCK_LOCATION, null);
		JSONObject jo = null;
		if (json != null) {
			try {
				jo = new JSONObject(json);
			}
			catch (JSONException ex) {
			}
		}
		if (jo != null) {
			code = new CBMockLocation(jo.optString(JSON_KEY_PROVIDER));
			code.setName(jo.optString(JSON_KEY_NAME));
			code.setLatitude(jo.optDouble(JSON_KEY_LATITUDE));
			code.setLongitude(jo.optDouble(JSON_KEY_LONGITUDE));
			// NaN is the absence marker because setMockLocation writes accuracy only when
			// hasAccuracy is true, so a mock location saved without accuracy reads back without
			// one.
			double accuracy = jo.optDouble(JSON_KEY_ACCURACY, Double.NaN);
			if (!Double.isNaN(accuracy)) {
				code.setAccuracy((float)accuracy);
			}
		}
		return code;
	}

	public final void setMockLocation(CBMockLocation location) {

		String json = null;

		// Only provider, name, latitude, longitude and optional accuracy are saved, and the
		// provider is the fixed JSON_VALUE_MOCK rather than the location's own. A JSONException,
		// such as one thrown for a NaN coordinate, writes null and clears the stored mock.
		if (location != null) {
			String provider = JSON_VALUE_MOCK;
			JSONObject jo = new JSONObject();
			try {
				jo.put(JSON_KEY_PROVIDER, provider);
				jo.put(JSON_KEY_NAME, location.getName());
				jo.put(JSON_KEY_LATITUDE, location.getLatitude());
				jo.put(JSON_KEY_LONGITUDE, location.getLongitude());
				if (location.hasAccuracy()) {
					jo.put(JSON_KEY_ACCURACY, location.getAccuracy());
				}
				json = jo.toString();
			}
			catch (JSONException ex) {
				json = null;
			}
		}
		mPreferencesManager.set(KEY_MOCK_LOCATION, json);
	}

	public final CBMonitorData getMonitorData() {

		CBMonitorData code = null;

		// Parse failures are rethrown as RuntimeException; a missing key gives null.
		String json = mPreferencesManager.get(KEY_MONITOR_DATA, null);
		if (json != null) {
			try {
				code = new CBMonitorData(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setMonitorData(CBMonitorData monitorData) {

		mPreferencesManager.set(KEY_MONITOR_DATA, monitorData != null ? monitorData.toJSONObject().toString() : null);
	}

	public final int getDailyAlarmTimeInMinutes() {

		// Integer.MIN_VALUE marks that no time has been picked yet.
		int code = mPreferencesManager.get(KEY_DAILY_ALARM_TIME_IN_MINUTES, Integer.MIN_VALUE);
		if (code == Integer.MIN_VALUE) {
			// Pick a random time once, between 30 and 420 minutes, and keep it
			int staticTimeContant = 1800 / 60;
			int maxOffset = 23_400 / 60;
			float rand = new Random().nextFloat();
			// 1800/60 is 30 and 23400/60 is 390. nextFloat returns a value in [0,1), so the cast
			// gives 0 to 389 and the result lands between 30 and 419; for example, rand 0.5 gives
			// 195 + 30 = 225. Storing it at once keeps the same time across calls and restarts.
			code = (int)(maxOffset * rand) + staticTimeContant;
			mPreferencesManager.set(KEY_DAILY_ALARM_TIME_IN_MINUTES, code);
		}
		return code;
	}

	public final boolean isShowSponsors() {

		// True until a caller stores false.
		return mPreferencesManager.get(KEY_SHOW_SPONSORS, true);
	}

	public final void setShowSponsors(boolean value) {

		mPreferencesManager.set(KEY_SHOW_SPONSORS, value);
	}

	public final String getPendingDeepLink() {

		// Plain string; null when no deep link is pending.
		return mPreferencesManager.get(KEY_PENDING_DEEP_LINK, null);
	}

	public final void setPendingDeepLink(String value) {

		mPreferencesManager.set(KEY_PENDING_DEEP_LINK, value);
	}

	public final CBShareStatus getShareStatus() {

		CBShareStatus code = null;

		// Parse failures are rethrown as RuntimeException; a missing key gives null.
		String json = mPreferencesManager.get(KEY_SHARE_STATUS, null);
		if (json != null) {
			try {
				code = new CBShareStatus(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setShareStatus(CBShareStatus value) {

		mPreferencesManager.set(KEY_SHARE_STATUS, value != null ? value.toJSONObject().toString() : null);
	}

	public final CBPromoterStatus getPromoterStatus() {

		CBPromoterStatus code = null;

		// Same JSON round trip as the share status, under its own key.
		String json = mPreferencesManager.get(KEY_PROMOTER_STATUS, null);
		if (json != null) {
			try {
				code = new CBPromoterStatus(new JSONObject(json));
			}
			catch (JSONException ex) {
				throw new RuntimeException(ex);
			}
		}
		return code;
	}

	public final void setPromoterStatus(CBPromoterStatus value) {

		mPreferencesManager.set(KEY_PROMOTER_STATUS, value != null ? value.toJSONObject().toString() : null);
	}

	public final int getFullAccessEndedQueryDisplayCount() {

		// The display count, last-shown date and denied flag together track this prompt. Counts
		// default to 0, dates to null and the flag to false.
		return mPreferencesManager.get(KEY_FULL_ACCESS_ENDED_QUERY_DISPLAY_COUNT, 0);
	}

	public final void setFullAccessEndedQueryDisplayCount(int value) {

		mPreferencesManager.set(KEY_FULL_ACCESS_ENDED_QUERY_DISPLAY_COUNT, value);
	}

	public final Date getFullAccessEndedQueryLastShown() {

		// Long.MIN_VALUE means never shown, and the setter writes it for a null date.
		long value = mPreferencesManager.get(KEY_FULL_ACCESS_ENDED_QUERY_LAST_SHOWN, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setFullAccessEndedQueryLastShown(Date value) {

		mPreferencesManager.set(KEY_FULL_ACCESS_ENDED_QUERY_LAST_SHOWN, value != null ? value.getTime() : Long.MIN_VALUE);
	}

	public final boolean isFullAccessEndedQueryDenied() {

		// False until the caller records a denial.
		return mPreferencesManager.get(KEY_FULL_ACCESS_ENDED_QUERY_DENIED, false);
	}

	public final void setFullAccessEndedQueryDenied(boolean value) {

		mPreferencesManager.set(KEY_FULL_ACCESS_ENDED_QUERY_DENIED, value);
	}

	public final int getDontLoseYourCouponsQueryDisplayCount() {

		// Same trio of count, date and denied flag as the full-access prompt, under separate keys.
		return mPreferencesManager.get(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DISPLAY_COUNT, 0);
	}

	public final void setDontLoseYourCouponsQueryDisplayCount(int value) {

		mPreferencesManager.set(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DISPLAY_COUNT, value);
	}

	public final Date getDontLoseYourCouponsQueryLastShown() {

		// Uses the same Long.MIN_VALUE marker for "never shown".
		long value = mPreferencesManager.get(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_LAST_SHOWN, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setDontLoseYourCouponsQueryLastShown(Date value) {

		mPreferencesManager.set(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_LAST_SHOWN, value != null ? value.getTime() : Long.MIN_VALUE);
	}

	public final boolean isDontLoseYourCouponsQueryDenied() {

		return mPreferencesManager.get(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DENIED, false);
	}

	public final void setDontLoseYourCouponsQueryDenied(boolean value) {

		mPreferencesManager.set(KEY_DONT_LOSE_YOUR_COUPONS_QUERY_DENIED, value);
	}

	public final int getTrialUpgradeQueryDisplayCount() {

		// Tracked by a count and a date only, with no denied flag.
		return mPreferencesManager.get(KEY_TRIAL_UPGRADE_QUERY_DISPLAY_COUNT, 0);
	}

	public final void setTrialUpgradeQueryDisplayCount(int value) {

		mPreferencesManager.set(KEY_TRIAL_UPGRADE_QUERY_DISPLAY_COUNT, value);
	}

	public final Date getTrialUpgradeQueryLastShown() {

		// Null when the trial upgrade prompt has never been shown.
		long value = mPreferencesManager.get(KEY_TRIAL_UPGRADE_QUERY_LAST_SHOWN, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setTrialUpgradeQueryLastShown(Date trialUpgradeQueryLastShown) {

		mPreferencesManager.set(KEY_TRIAL_UPGRADE_QUERY_LAST_SHOWN, trialUpgradeQueryLastShown != null ? trialUpgradeQueryLastShown.getTime() : Long.MIN_VALUE);
	}

	public final Date getApplicationUpdateQueryLastShown() {

		// Null until a date is stored; setting null clears it back to Long.MIN_VALUE.
		long value = mPreferencesManager.get(KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setApplicationUpdateQueryLastShown(Date value) {

		mPreferencesManager.set(KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN, value != null ? value.getTime() : Long.MIN_VALUE);
	}

	public final int getApplicationUpdateQueryDailyDisplayCount() {

		// No day-boundary logic lives here; the caller pairs this count with
		// getApplicationUpdateQueryLastShown to decide when to reset it.
		return mPreferencesManager.get(KEY_APPLICATION_UPDATE_QUERY_DAILY_DISPLAY_COUNT, 0);
	}

	public final void setApplicationUpdateQueryDailyDisplayCount(int value) {

		mPreferencesManager.set(KEY_APPLICATION_UPDATE_QUERY_DAILY_DISPLAY_COUNT, value);
	}

	public final int getApplicationUpdateQueryLastShownSession() {

		// Stores a session number as an int; 0 when never set.
		return mPreferencesManager.get(KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN_SESSION, 0);
	}

	public final void setApplicationUpdateQueryLastShownSession(int value) {

		mPreferencesManager.set(KEY_APPLICATION_UPDATE_QUERY_LAST_SHOWN_SESSION, value);
	}

	public final int getCheckDomainConfirmationEmailQueryDisplayCount() {

		// Defaults to 0 and is updated only through its setter.
		return mPreferencesManager.get(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_DISPLAY_COUNT, 0);
	}

	public final void setCheckDomainConfirmationEmailQueryDisplayCount(int value) {

		mPreferencesManager.set(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_DISPLAY_COUNT, value);
	}

	public final Date getCheckDomainConfirmationEmailQueryLastShown() {

		// Uses the same Long.MIN_VALUE marker as the other last-shown dates.
		long value = mPreferencesManager.get(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN, Long.MIN_VALUE);
		return value != Long.MIN_VALUE ? new Date(value) : null;
	}

	public final void setCheckDomainConfirmationEmailQueryLastShown(Date value) {

		mPreferencesManager.set(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN, value != null ? value.getTime() : Long.MIN_VALUE);
	}

	public final int getCheckDomainConfirmationEmailQueryLastShownSession() {

		// A session number that defaults to 0.
		return mPreferencesManager.get(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN_SESSION, 0);
	}

	public final void setCheckDomainConfirmationEmailQueryLastShownSession(int value) {

		mPreferencesManager.set(KEY_CHECK_DOMAIN_CONFIRMATION_EMAIL_QUERY_LAST_SHOWN_SESSION, value);
	}

	public final String getCacheForceFlushTimestamp() {

		// Unlike the long flush timestamp below, this one is kept as a string, null when unset.
		return mPreferencesManager.get(KEY_CACHE_FORCE_FLUSH_TIMESTAMP, null);
	}

	public final void setCacheForceFlushTimestamp(String value) {

		mPreferencesManager.set(KEY_CACHE_FORCE_FLUSH_TIMESTAMP, value);
	}

	public final long getCacheFlushTimestamp() {

		// Returns Long.MIN_VALUE when unset. Unlike the Date getters, the marker is passed through
		// raw, so callers must test for it before doing arithmetic; subtracting it from the
		// current time, for example, overflows.
		return mPreferencesManager.get(KEY_CACHE_FLUSH_TIMESTAMP, Long.MIN_VALUE);
	}

	public final void setCacheFlushTimestamp(long value) {

		mPreferencesManager.set(KEY_CACHE_FLUSH_TIMESTAMP, value);
	}

	public final int getCouponReminderAttemptsCount() {

		// Defaults to 0; the caller updates it through setCouponReminderAttemptsCount.
		return mPreferencesManager.get(KEY_COUPON_REMINDER_ATTEMPTS_COUNT, 0);
	}

	public final void setCouponReminderAttemptsCount(int value) {

		mPreferencesManager.set(KEY_COUPON_REMINDER_ATTEMPTS_COUNT, value);
	}

	public final long getSlcGeofenceEnterTimestamp() {

		// Returns Long.MIN_VALUE when no entry time is stored, the same raw marker as the cache
		// flush timestamp.
		return mPreferencesManager.get(KEY_SLC_GEOFENCE_ENTER_TIMESTAMP, Long.MIN_VALUE);
	}

	public final void setSlcGeofenceEnterTimestamp(long value) {

		mPreferencesManager.set(KEY_SLC_GEOFENCE_ENTER_TIMESTAMP, value);
	}

	public final boolean shouldAskBackgroundLocationPermission() {

		// True until the caller stores false.
		return mPreferencesManager.get(KEY_ASK_BACKGROUND_LOCATION_PERMISSION, true);
	}

	public final void setAskBackgroundLocationPermission(boolean value) {

		mPreferencesManager.set(KEY_ASK_BACKGROUND_LOCATION_PERMISSION, value);
	}

	public final CBVersion getNotificationServicesLastShownVersion() {

		// Same storage as the last update version: a version name parsed by CBVersion.parse, with
		// null passed on when unset.
		String s = mPreferencesManager.get(KEY_NOTIFICATION_SERVICES_LAST_SHOWN_VERSION, null);
		return CBVersion.parse(s);
	}

	public final void setNotificationServicesLastShownVersion(CBVersion version) {

		// Only the version name is kept.
		mPreferencesManager.set(KEY_NOTIFICATION_SERVICES_LAST_SHOWN_VERSION, version.getVersionName());
	}

	public final int getScanPunchcardQueryLastShowSession() {

		// A session number that defaults to 0.
		return mPreferencesManager.get(KEY_SCAN_NEARBY_PUNCHARD_QUERY_LAST_SHOWN_SESSION, 0);
	}

	public final void setScanPunchcardQueryLastShowSession(int session) {

		mPreferencesManager.set(KEY_SCAN_NEARBY_PUNCHARD_QUERY_LAST_SHOWN_SESSION, session);
	}

	public final boolean isLogApiRequests() {

		// Logging flags default to false, so each stays off until a setter turns it on.
		return mPreferencesManager.get(KEY_LOG_API_REQUESTS, false);
	}

	public final void setLogApiRequests(boolean value) {

		mPreferencesManager.set(KEY_LOG_API_REQUESTS, value);
	}

	public final boolean isLogApiResponseData() {

		return mPreferencesManager.get(KEY_LOG_API_RESPONSE_DATA, false);
	}

	public final void setLogApiResponseData(boolean value) {

		mPreferencesManager.set(KEY_LOG_API_RESPONSE_DATA, value);
	}

	public final boolean isLogSLCDebugData() {

		return mPreferencesManager.get(KEY_LOG_SLC_DEBUG_DATA, false);
	}

	public final void setLogSLCDebugData(boolean value) {

		mPreferencesManager.set(KEY_LOG_SLC_DEBUG_DATA, value);
	}

	public final boolean isLogMarketMonitorDebugData() {

		return mPreferencesManager.get(KEY_LOG_MARKET_MONITOR_DEBUG_DATA, false);
	}

	public final void setLogMarketMonitorDebugData(boolean value) {

		mPreferencesManager.set(KEY_LOG_MARKET_MONITOR_DEBUG_DATA, value);
	}

	public final boolean isLogCognitoDebugData() {

		return mPreferencesManager.get(KEY_LOG_COGNITO_DEBUG_DATA, false);
	}

	public final void setLogCognitoDebugData(boolean value) {

		mPreferencesManager.set(KEY_LOG_COGNITO_DEBUG_DATA, value);
	}

	private static final JSONObject locationToJSONObject(Location location)
			throws JSONException {

		// All eight fields are written each time, so altitude, accuracy, bearing and speed are
		// stored even when the Location does not report having them. JSONObject.put throws
		// JSONException for NaN or infinite doubles, and the public setters catch it.
		if (location == null) {
			return null;
		}
		JSONObject jo = new JSONObject();
		jo.put(JSON_KEY_PROVIDER, location.getProvider());
		jo.put(JSON_KEY_LATITUDE, location.getLatitude());
		jo.put(JSON_KEY_LONGITUDE, location.getLongitude());
		jo.put(JSON_KEY_ALTITUDE, location.getAltitude());
		jo.put(JSON_KEY_ACCURACY, location.getAccuracy());
		jo.put(JSON_KEY_BEARING, location.getBearing());
		jo.put(JSON_KEY_SPEED, location.getSpeed());
		jo.put(JSON_KEY_TIME, location.getTime());
		return jo;
	}

	private static final Location jsonObjectToLocation(JSONObject jo) {

		if (jo == null) {
			return null;
		}
		// Missing doubles read as NaN through optDouble, and a missing time reads as 0 through
		// optLong. Calling the Location setters marks altitude, accuracy, bearing and speed as
		// present, so a restored location reports all four.
		Location code = new Location(jo.optString(JSON_KEY_PROVIDER));
		code.setLatitude(jo.optDouble(JSON_KEY_LATITUDE));
		code.setLongitude(jo.optDouble(JSON_KEY_LONGITUDE));
		code.setAltitude(jo.optDouble(JSON_KEY_ALTITUDE));
		// Each cast narrows the stored double back to the float that Location uses for these
		// fields.
		code.setAccuracy((float)jo.optDouble(JSON_KEY_ACCURACY));
		code.setBearing((float)jo.optDouble(JSON_KEY_BEARING));
		code.setSpeed((float)jo.optDouble(JSON_KEY_SPEED));
		code.setTime(jo.optLong(JSON_KEY_TIME));
		return code;
	}

}

package net.obriro.sdk.requests.coupons;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.calrebex.android.http.HttpRawResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;
import net.obriro.sdk.requests.user.UserPostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publish the coupon redemptions built into the parameters of this request.
 */
public final class PublishCouponRedemptionsRequest extends UserPostRequest<Void> {
	/**
	 * The relative path to this request.
	 */
	private static final String REQUEST_PATH = "/redemptions";
	/******************************************/
	/* Constants - JSON Keys                  */
	/******************************************/
	private static final String JSON_KEY_REDEMPTIONS = "redemptions";
	private static final String JSON_KEY_POSTED_DEVICE_DATE_TIME = "posted_device_datetime";
	private static final String JSON_KEY_POSTED_DEVICE_TZ_OFFSET = "posted_device_tz_offset";
	/******************************************/
	/* Member Variables                       */
	/******************************************/
	/**
	 * Parameters that describe the redemptions to be made.
	 */
	private final PublishRedemptionsParams mParams;
	
	/**
	 * If specified (not {@code null} or empty,) this token is used instead of the current user's login token.
	 */
	private final String mOverrideLoginToken;
	
	/**
	 * Constructor.
	 * 
	 * @param apiManager
	 *            The {@link ApiManager} that this request is bound to.
	 * @param couponRedemptionsParams
	 *            The parameters for this request.
	 * @param overrideLoginToken
	 *            Optional. If a non-empty value is specified, it is used in place of the current user's login
	 *            token.
	 */
	public PublishCouponRedemptionsRequest(final ApiManager apiManager,
										   final PublishRedemptionsParams couponRedemptionsParams,
										   final String overrideLoginToken) {
		super(apiManager, REQUEST_PATH);
		mParams = couponRedemptionsParams;
		mOverrideLoginToken = overrideLoginToken;
	}
	
	@Override
	public final Map<String, String> getHeaders() {
		Map<String, String> result = super.getHeaders();
		
		// A null or empty override leaves the headers from the superclass unchanged.
		if (mOverrideLoginToken != null && mOverrideLoginToken.length() > 0) {
			// The superclass may return null, so a map is created only when an override token has
			// to be added.
			if (result == null) {
				result = new HashMap<String, String>();
			}
			
			// This replaces any Login-Token entry the superclass already put in the map.
			result.put("Login-Token", mOverrideLoginToken);
		}
		
		return result;
	}
	
	@Override
	public final byte[] getData() {
		byte[] result;
		
		try {
			final JSONObject json = new JSONObject();
			final JSONArray redemptions = new JSONArray();
			final Redemption[] redemptionsToSave = mParams.getRedemptions();
			final int redemptionsCount = redemptionsToSave.length;
			// With no redemptions the body is still sent, as {"redemptions":[]}.
			if (redemptionsCount > 0) {
				final long now = System.currentTimeMillis();
				// Integer division truncates toward zero, e.g. +5:30 (19,800,000 ms) gives 5 and
				// -3:30 gives -3. The offset applies at the current instant, so daylight saving is
				// included.
				final int osTimeZoneOffsetHours = TimeZone.getDefault().getOffset(now) / (60 * 60 * 1000);
				// Taken once, so every redemption in one body carries the same posted time.
				final long nowUtcInSeconds = now / 1000;
				for (int r = 0; r < redemptionsCount; r++) {
					// Ensure the timestamp is in seconds; Long.MIN_VALUE marks a missing timestamp.
					final Redemption couponRedemption = new Redemption(redemptionsToSave[r]);
					final long storedTimestampMs = couponRedemption.getTimestamp();
					// The stored value is treated as milliseconds and overwritten on a copy of the
					// caller's Redemption, e.g. 1,700,000,000,500 becomes 1,700,000,000. The
					// write happens before toJSONObject, so the JSON holds the seconds value.
					couponRedemption.setTimestamp((storedTimestampMs != Long.MIN_VALUE)
							? storedTimestampMs / 1000L
							: Long.MIN_VALUE);
					
					// Save data to special API fields.
					final JSONObject redemption = couponRedemption.toJSONObject();
					redemption.put(JSON_KEY_POSTED_DEVICE_DATE_TIME, nowUtcInSeconds);
					redemption.put(JSON_KEY_POSTED_DEVICE_TZ_OFFSET, osTimeZoneOffsetHours);
					redemptions.put(redemption);
				}
			}
			json.put(JSON_KEY_REDEMPTIONS, redemptions);
			// UTF-8 is always supported by the Java platform, so the catch below is not reached in
			// practice.
			result = json.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (JSONException e) {
			// rethrow never returns; the outer throw only ends this branch so that result needs no
			// value here.
			throw rethrow(e);
		}
		
		return result;
	}
	
	@Override
	protected final HttpResponse<Void> handleAuthenticatedRawResponse(final HttpRawResponse httpRawResponse) throws Throwable {
		// The response body is not read; the outcome is carried only by the raw response and its
		// status.
		return new HttpResponse<Void>(httpRawResponse);
	}
	
	/**
	 * Throws the given throwable unchanged, even if it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, so a checked JSONException leaves
		// getData unchanged, without wrapping or a throws clause.
		throw (T) thrown;
	}
	
}

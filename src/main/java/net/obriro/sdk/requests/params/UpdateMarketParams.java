/*
 * Holds the values for a market update request and turns them into a JSON object keyed by the
 * JSON_KEY_ constants. Setters store values one by one, and toJSONObject then reads every field
 * once. It always writes the two ids, writes the three location numbers only when they have been
 * set, and writes the two flags as 1 or 0.
 */
package net.obriro.sdk.requests.params;

import org.json.JSONObject;

public class UpdateMarketParams {

	private static final String JSON_KEY_MARKET_ID = "market_id";
	private static final String JSON_KEY_MARKET_CENTER_ID = "market_center_id";
	private static final String JSON_KEY_LATITUDE = "latitude";
	private static final String JSON_KEY_LONGITUDE = "longitude";
	private static final String JSON_KEY_HORIZONTAL_ACCURACY = "horizontal_accuracy";
	private static final String JSON_KEY_LOG = "log";
	private static final String JSON_KEY_SEND_PUSH_ALERT = "send_push_alert";
	
	/**
	 * Integer.MIN_VALUE marks an id that was never set, but toJSONObject still sends both ids, so
	 * an unset id goes out as that number.
	 */
	private int mMarketId = Integer.MIN_VALUE;
	private int mMarketCenterId = Integer.MIN_VALUE;
	/**
	 * NaN marks an unset coordinate or accuracy, and toJSONObject leaves that key out; this also
	 * keeps org.json's put from rejecting a non-finite number.
	 */
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;
	private float mHorizontalAccuracy = Float.NaN;
	private boolean mLog = false;
	private boolean mSendPushAlert = false;
	
	
	public final int getMarketId() {
		return mMarketId;
	}
	
	public final void setMarketId(int marketId) {
		mMarketId = marketId;
	}
	
	
	public final int getMarketCenterId() {
		return mMarketCenterId;
	}
	
	public final void setMarketCenterId(int marketCenterId) {
		mMarketCenterId = marketCenterId;
	}
	
	
	public final double getLatitude() {
		return mLatitude;
	}
	
	public final void setLatitude(double latitude) {
		mLatitude = latitude;
	}
	
	public final double getLongitude() {
		return mLongitude;
	}
	
	public final void setLongitude(double longitude) {
		mLongitude = longitude;
	}
	
	public final float getHorizontalAccuracy() {
		return mHorizontalAccuracy;
	}
	
	public final void setHorizontalAccuracy(float horizontalAccuracy) {
		mHorizontalAccuracy = horizontalAccuracy;
	}
	
	public final boolean isLog() {
		return mLog;
	}
	
	public final void setLog(boolean log) {
		mLog = log;
	}
	
	public final boolean isSendPushAlert() {
		return mSendPushAlert;
	}
	
	public final void setSendPushAlert(boolean sendPushAlert) {
		mSendPushAlert = sendPushAlert;
	}
	
	
	public final JSONObject toJSONObject() {
		try {
			
			JSONObject params = new JSONObject();
			
			params.put(JSON_KEY_MARKET_ID, mMarketId);
			params.put(JSON_KEY_MARKET_CENTER_ID, mMarketCenterId);
			
			if (!Double.isNaN(mLatitude)) {
				params.put(JSON_KEY_LATITUDE, mLatitude);
			}
			
			if (!Double.isNaN(mLongitude)) {
				params.put(JSON_KEY_LONGITUDE, mLongitude);
			}
			
			if (!Float.isNaN(mHorizontalAccuracy)) {
				params.put(JSON_KEY_HORIZONTAL_ACCURACY, mHorizontalAccuracy);
			}
			
			// Flags go out as numbers, e.g. setLog(true) gives "log": 1.
			params.put(JSON_KEY_LOG, (mLog ? 1 : 0));
			params.put(JSON_KEY_SEND_PUSH_ALERT, (mSendPushAlert ? 1 : 0));
			
			return params;
			
		} catch (Throwable e) {
			// rethrow throws the caught exception itself, so a JSONException from put reaches the
			// caller unchanged though this method declares none; the outer throw only tells the
			// compiler this path ends.
			throw rethrow(e);
		}
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

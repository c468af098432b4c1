package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a punchcard scan that holds punch data. Punchcard scans can
 * optionally provide geolocation data.
 */
public class PunchcardScan {
	/**
	 * JSON key for latitude.
	 */
	private static final String JSON_KEY_LATITUDE = "latitude";
	/**
	 * JSON key for longitude.
	 */
	private static final String JSON_KEY_LONGITUDE = "longitude";
	/**
	 * JSON key for horizontal accuracy.
	 */
	private static final String JSON_KEY_HORIZONTAL_ACCURACY = "horizontal_accuracy";
	/**
	 * JSON key for punched device datetime.
	 */
	private static final String JSON_KEY_PUNCHED_DEVICE_DATETIME = "punched_device_datetime";
	/**
	 * JSON key for punched device timezone offset.
	 */
	private static final String JSON_KEY_PUNCHED_DEVICE_TZ_OFFSET = "punched_device_tz_offset";
	/**
	 * JSON key for punches.
	 */
	private static final String JSON_KEY_PUNCHES = "punches";
	/**
	 * JSON key for first-time punch.
	 */
	private static final String JSON_KEY_FIRST_TIME_PUNCH = "first_time_punch";
	
	/**
	 * Geographic latitude.
	 */
	private double mLatitude;
	/**
	 * Geographic longitude.
	 */
	private double mLongitude;
	/**
	 * Horizontal accuracy of the geographic location.
	 */
	private float mAccuracy;
	/**
	 * Time stamp of the scan as read by the device.
	 */
	private long mTimestamp;
	/**
	 * Time zone offset for the scan.
	 */
	private int mTimezoneOffset;
	/**
	 * Punches for punchcards to modify.
	 */
	private PunchcardPunch[] mPunches;
	
	/**
	 * Create a {@code PunchcardScan}.
	 */
	public PunchcardScan() {
		// NaN and MIN_VALUE mean "not set". toJSONObject omits any field that still holds them, so
		// a real value equal to a sentinel, such as Long.MIN_VALUE as a timestamp, is also left
		// out.
		mLatitude = Double.NaN;
		mLongitude = Double.NaN;
		mAccuracy = Float.NaN;
		mTimestamp = Long.MIN_VALUE;
		mTimezoneOffset = Integer.MIN_VALUE;
		mPunches = null;
	}
	
	/**
	 * Create a copy of a {@code PunchcardScan}.
	 * @param scan Scan to copy.
	 */
	public PunchcardScan(PunchcardScan scan) {
		mLatitude = scan.mLatitude;
		mLongitude = scan.mLongitude;
		mAccuracy = scan.mAccuracy;
		mTimestamp = scan.mTimestamp;
		mTimezoneOffset = scan.mTimezoneOffset;
		// Only the array is copied. The punch objects are shared, so editing a punch through the
		// copy also changes the original.
		mPunches = (scan.mPunches != null) ? new PunchcardPunch[scan.mPunches.length] : null;
		if (mPunches != null) System.arraycopy(scan.mPunches, 0, mPunches, 0, mPunches.length);
	}
	
	/**
	 * Create a {@code PunchcardScan} from a JSON object.
	 * @param json JSON object representing a punchcard scan.
	 */
	public PunchcardScan(JSONObject json) {
		try {
			mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
			mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
			// This narrows to float. A NaN default stays NaN.
			mAccuracy = (float) json.optDouble(JSON_KEY_HORIZONTAL_ACCURACY, Double.NaN);
			mTimestamp = json.optLong(JSON_KEY_PUNCHED_DEVICE_DATETIME, Long.MIN_VALUE);
			mTimezoneOffset = json.optInt(JSON_KEY_PUNCHED_DEVICE_TZ_OFFSET, Integer.MIN_VALUE);
			
			JSONArray punches = json.optJSONArray(JSON_KEY_PUNCHES);
			int numPunches = (punches != null) ? punches.length() : 0;
			// A non-empty punches array takes priority. first_time_punch is read only when that
			// array is missing or empty.
			if (numPunches > 0) {
				mPunches = new PunchcardPunch[numPunches];
				for (int i = 0; i < numPunches; ++i) {
					// A non-object element makes getJSONObject throw JSONException, which is
					// rethrown unchecked below.
					mPunches[i] = new PunchcardPunch(punches.getJSONObject(i));
				}
			} else {
				JSONObject punch = json.optJSONObject(JSON_KEY_FIRST_TIME_PUNCH);
				if (punch != null) {
					mPunches = new PunchcardPunch[] { new PunchcardPunch(punch) };
				} else {
					// Both a missing array and an empty array leave the punches null, never a
					// zero-length array.
					mPunches = null;
				}
			}
		} catch (JSONException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Get the latitude.
	 * @return Latitude.
	 */
	public final double getLatitude() {
		return mLatitude;
	}
	
	/**
	 * Set the latitude.
	 * @param latitude Latitude.
	 */
	public final void setLatitude(double latitude) {
		mLatitude = latitude;
	}
	
	/**
	 * Get the longitude.
	 * @return Longitude.
	 */
	public final double getLongitude() {
		return mLongitude;
	}
	
	/**
	 * Set the longitude.
	 * @param longitude Longitude.
	 */
	public final void setLongitude(double longitude) {
		mLongitude = longitude;
	}
	
	/**
	 * Get the horizontal accuracy.
	 * @return Horizontal accuracy.
	 */
	public final float getAccuracy() {
		return mAccuracy;
	}
	
	/**
	 * Set the horizontal accuracy.
	 * @param accuracy Horizontal accuracy.
	 */
	public final void setAccuracy(float accuracy) {
		mAccuracy = accuracy;
	}
	
	/**
	 * Get the time stamp.
	 * @return Time stamp.
	 */
	public final long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Set the time stamp.
	 * @param timestamp Time stamp.
	 */
	public final void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}
	
	/**
	 * Get the time zone offset.
	 * @return Time zone offset.
	 */
	public final int getTimezoneOffset() {
		return mTimezoneOffset;
	}
	
	/**
	 * Set the time zone offset.
	 * @param timezoneOffset Time zone offset.
	 */
	public final void setTimezoneOffset(int timezoneOffset) {
		mTimezoneOffset = timezoneOffset;
	}
	
	/**
	 * Get the punchcard punches.
	 * @return Punchcard punches.
	 */
	public final PunchcardPunch[] getPunchcardPunches() {
		// This returns the internal array, not a copy. Writes to it change this scan.
		return mPunches;
	}
	
	/**
	 * Set the punchcard punches.
	 * @param punches Punchcard punches.
	 */
	public final void setPunchcardPunches(PunchcardPunch[] punches) {
		mPunches = punches;
	}
	
	/**
	 * Serialize the punchcard scan as a JSON object.
	 * @return JSON object representing the punchcard scan.
	 */
	public JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			if (!Double.isNaN(mLatitude)) json.put(JSON_KEY_LATITUDE, mLatitude);
			if (!Double.isNaN(mLongitude)) json.put(JSON_KEY_LONGITUDE, mLongitude);
			if (!Float.isNaN(mAccuracy)) json.put(JSON_KEY_HORIZONTAL_ACCURACY, mAccuracy);
			if (mTimestamp != Long.MIN_VALUE) json.put(JSON_KEY_PUNCHED_DEVICE_DATETIME, mTimestamp);
			if (mTimezoneOffset != Integer.MIN_VALUE) json.put(JSON_KEY_PUNCHED_DEVICE_TZ_OFFSET, mTimezoneOffset);
			
			int numPunches = (mPunches != null) ? mPunches.length : 0;
			if (numPunches > 0) {
				// A lone first-time punch goes under first_time_punch, the form the JSON
				// constructor reads back. A first-time punch mixed with others goes into the array
				// instead.
				if (numPunches == 1 && mPunches[0].isFirstTime()) {
					json.put(JSON_KEY_FIRST_TIME_PUNCH, mPunches[0].toJSONObject());
				} else {
					JSONArray punches = new JSONArray();
					for (int i = 0; i < numPunches; ++i) {
						// Every element must be non-null, or this call throws
						// NullPointerException.
						punches.put(i, mPunches[i].toJSONObject());
					}
					json.put(JSON_KEY_PUNCHES, punches);
				}
			}
			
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

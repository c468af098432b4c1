package net.obriro.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds data for a punch.
 */
public class PunchcardPunch {
	/**
	 * JSON key for punchcard ID.
	 */
	private static final String JSON_KEY_PUNCHCARD_ID = "punchcard_id";
	/**
	 * JSON key for organization ID.
	 */
	private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";
	/**
	 * JSON key for punch code.
	 */
	private static final String JSON_KEY_CODE = "code";
	/**
	 * JSON key for punch count.
	 */
	private static final String JSON_KEY_COUNT = "count";
	/**
	 * JSON key for the first-time punch code. Its presence marks the punch as
	 * a first-time punch.
	 */
	private static final String JSON_KEY_FIRST_TIME_CODE = "first_time_code";
	
	/**
	 * ID of punchcard that is being punched.
	 */
	private String mPunchcardId;
	/**
	 * ID of organization that the punchcard belongs to. Used for first-time
	 * punches.
	 */
	private String mOrganizationId;
	/**
	 * Punch code.
	 */
	private String mCode;
	/**
	 * Number of times to punch.
	 */
	private int mCount;
	/**
	 * Whether the punch is for first-time visitors.
	 */
	private boolean mIsFirstTime;
	
	/**
	 * Create a {@code PunchcardPunch}.
	 */
	public PunchcardPunch() {
		mPunchcardId = null;
		mOrganizationId = null;
		mCode = null;
		mCount = 0;
		mIsFirstTime = false;
	}
	
	/**
	 * Create a copy of a {@code PunchcardPunch}.
	 * @param punch Punch to copy.
	 */
	public PunchcardPunch(PunchcardPunch punch) {
		mPunchcardId = punch.mPunchcardId;
		mOrganizationId = punch.mOrganizationId;
		mCode = punch.mCode;
		mCount = punch.mCount;
		mIsFirstTime = punch.mIsFirstTime;
	}
	
	/**
	 * Create a {@code PunchcardPunch} from a JSON object.
	 * @param json JSON object representing a punch.
	 */
	public PunchcardPunch(JSONObject json) {
		this();
		
		// Only the presence of first_time_code decides the mode, whatever its value. A first-time
		// punch reads the organization ID and the first-time code, and leaves the punchcard ID
		// null and the count at 0.
		mIsFirstTime = json.has(JSON_KEY_FIRST_TIME_CODE);
		if (mIsFirstTime) {
			// No default is passed, so a missing key gives an empty string here, not the null the
			// no-arg constructor sets.
			mOrganizationId = json.optString(JSON_KEY_ORGANIZATION_ID);
			mCode = json.optString(JSON_KEY_FIRST_TIME_CODE);
		} else {
			mPunchcardId = json.optString(JSON_KEY_PUNCHCARD_ID);
			mCode = json.optString(JSON_KEY_CODE);
			// A missing or non-numeric count gives 0.
			mCount = json.optInt(JSON_KEY_COUNT);
		}
	}
	
	/**
	 * Get the punchcard ID.
	 * @return Punchcard ID.
	 */
	public final String getPunchcardId() {
		return mPunchcardId;
	}
	
	/**
	 * Set the punchcard ID.
	 * @param id Punchcard ID.
	 */
	public final void setPunchcardId(String id) {
		mPunchcardId = id;
	}
	
	/**
	 * Get the organization ID.
	 * @return Organization ID.
	 */
	public final String getOrganizationId() {
		return mOrganizationId;
	}
	
	/**
	 * Set the organization ID.
	 * @param id Organization ID.
	 */
	public final void setOrganizationId(String id) {
		mOrganizationId = id;
	}
	
	/**
	 * Get the code.
	 * @return Code.
	 */
	public final String getCode() {
		return mCode;
	}
	
	/**
	 * Set the code.
	 * @param code Code.
	 */
	public final void setCode(String code) {
		mCode = code;
	}
	
	/**
	 * Get the count.
	 * @return Count.
	 */
	public final int getCount() {
		return mCount;
	}
	
	/**
	 * Set the count.
	 * @param count Count.
	 */
	public final void setCount(int count) {
		mCount = count;
	}
	
	/**
	 * Get whether the punch is for first-time visitors.
	 * @return Whether the punch is for first-time visitors.
	 */
	public final boolean isFirstTime() {
		return mIsFirstTime;
	}
	
	/**
	 * Set whether the punch is for first-time visitors.
	 * @param isFirstTime Whether the punch is for first-time visitors.
	 */
	public final void setIsFirstTime(boolean isFirstTime) {
		mIsFirstTime = isFirstTime;
	}
	
	/**
	 * Serialize the punch as a JSON object.
	 * @return JSON object representing the punch.
	 */
	public JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			// This mirrors the JSON constructor, so a round trip keeps isFirstTime. The first-time
			// form omits the punchcard ID and count, and the regular form omits the organization
			// ID.
			if (mIsFirstTime) {
				json.put(JSON_KEY_ORGANIZATION_ID, mOrganizationId);
				// Putting a null value removes the key in org.json. A first-time punch with a null
				// code therefore has no first_time_code and parses back as a regular punch.
				json.put(JSON_KEY_FIRST_TIME_CODE, mCode);
			} else {
				json.put(JSON_KEY_PUNCHCARD_ID, mPunchcardId);
				json.put(JSON_KEY_CODE, mCode);
				json.put(JSON_KEY_COUNT, mCount);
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
		// The type parameter is erased, so the checked exception escapes without being declared.
		// The return type lets callers write "throw sneakyThrow(...)" so the method still ends on
		// every path.
		throw (T) thrown;
	}
}

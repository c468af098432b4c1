/*
 * Keeps only the collection fields a caller actually set, so an update can carry a partial change.
 * All values live in one map keyed by the JSON key names. Each contains method reports whether a
 * key was set, and each getter casts the stored value back. toJSONObject copies just the set keys,
 * and the JSON constructor fills the map through the same setters.
 */
package net.obriro.sdk.requests.params;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateUserCollectionParams {

	private static final String KEY_COLLECTION_ID = "collection_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_HAS_LOCATION_REMINDER = "has_location_reminder";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	
	/**
	 * The map tracks presence: a key set to null still counts as present for the contains methods
	 * and for getParamsCount.
	 */
	private final Map<String, Object> mParams = new HashMap<String, Object>();
	
	
	public UpdateUserCollectionParams() {}
	
	
	/**
	 * Copies only the keys the source has. A value that can't be read as the setter's type makes
	 * the getter throw JSONException, which passes to the caller through rethrow, and a null json
	 * throws NullPointerException.
	 */
	public UpdateUserCollectionParams(JSONObject json) {
		
		this();
		
		try {
			
			if (json.has(KEY_COLLECTION_ID)) {
				setCollectionId(json.getString(KEY_COLLECTION_ID));
			}
			
			if (json.has(KEY_NAME)) {
				setName(json.getString(KEY_NAME));
			}
			
			if (json.has(KEY_DESCRIPTION)) {
				setDescription(json.getString(KEY_DESCRIPTION));
			}
			
			if (json.has(KEY_HAS_LOCATION_REMINDER)) {
				setHasLocationReminder(json.getBoolean(KEY_HAS_LOCATION_REMINDER));
			}
						
			if (json.has(KEY_LATITUDE)) {
				setLatitude(json.getDouble(KEY_LATITUDE));
			}
			
			if (json.has(KEY_LONGITUDE)) {
				setLongitude(json.getDouble(KEY_LONGITUDE));
			}
			
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	
	public final boolean containsCollectionId() {
		return mParams.containsKey(KEY_COLLECTION_ID);
	}
	
	public final String getCollectionId() {
		return (String)mParams.get(KEY_COLLECTION_ID);
	}
	
	public final UpdateUserCollectionParams setCollectionId(String collectionId) {
		mParams.put(KEY_COLLECTION_ID, collectionId);
		return this;
	}
	
	
	public final boolean containsName() {
		return mParams.containsKey(KEY_NAME);
	}
	
	public final String getName() {
		return (String)mParams.get(KEY_NAME);
	}
	
	public final UpdateUserCollectionParams setName(String name) {
		mParams.put(KEY_NAME, name);
		return this;
	}
	
	
	public final boolean containsDescription() {
		return mParams.containsKey(KEY_DESCRIPTION);
	}
	
	public final String getDescription() {
		return (String)mParams.get(KEY_DESCRIPTION);
	}
	
	public final UpdateUserCollectionParams setDescription(String description) {
		mParams.put(KEY_DESCRIPTION, description);
		return this;
	}
	
	
	public final boolean containsHasLocationReminder() {
		return mParams.containsKey(KEY_HAS_LOCATION_REMINDER);
	}
	
	/**
	 * Unboxes the stored Boolean, so calling this before setHasLocationReminder throws
	 * NullPointerException; check containsHasLocationReminder first.
	 */
	public final boolean hasLocationReminder() {
		return (Boolean)mParams.get(KEY_HAS_LOCATION_REMINDER);
	}
	
	public final UpdateUserCollectionParams setHasLocationReminder(boolean hasLocationReminder) {
		mParams.put(KEY_HAS_LOCATION_REMINDER, hasLocationReminder);
		return this;
	}
	
	
	public final boolean containsLatitude() {
		return mParams.containsKey(KEY_LATITUDE);
	}
	
	/**
	 * Same unboxing rule: without a prior setLatitude, the null from the map throws
	 * NullPointerException.
	 */
	public final double getLatitude() {
		return (Double)mParams.get(KEY_LATITUDE);
	}
	
	public final UpdateUserCollectionParams setLatitude(double latitude) {
		mParams.put(KEY_LATITUDE, latitude);
		return this;
	}
	
	
	public final boolean containsLongitude() {
		return mParams.containsKey(KEY_LONGITUDE);
	}
	
	/**
	 * Unboxes like getLatitude and throws NullPointerException when longitude was never set.
	 */
	public final double getLongitude() {
		return (Double)mParams.get(KEY_LONGITUDE);
	}
	
	public final UpdateUserCollectionParams setLongitude(double longitude) {
		mParams.put(KEY_LONGITUDE, longitude);
		return this;
	}
	
	
	/**
	 * Counts set keys, e.g. setName("Trip").setLatitude(1.5) gives 2.
	 */
	public final int getParamsCount() {
		return mParams.size();
	}
	
	
	/**
	 * Example: after setName("Trip").setLatitude(1.5) this returns {"name":"Trip","latitude":1.5}.
	 * Unset keys are skipped, and a name set to null is dropped too, because put removes a key
	 * given null.
	 */
	public final JSONObject toJSONObject() {
		
		try {
			
			JSONObject json = new JSONObject();
			
			if (containsCollectionId()) {
				json.put(KEY_COLLECTION_ID, getCollectionId());
			}
			
			if (containsName()) {
				json.put(KEY_NAME, getName());
			}
			
			if (containsDescription()) {
				json.put(KEY_DESCRIPTION, getDescription());
			}
			
			if (containsHasLocationReminder()) {
				json.put(KEY_HAS_LOCATION_REMINDER, hasLocationReminder());
			}
			
			if (containsLatitude()) {
				json.put(KEY_LATITUDE, getLatitude());
			}
			
			if (containsLongitude()) {
				json.put(KEY_LONGITUDE, getLongitude());
			}
			
			return json;
			
		} catch (Throwable e) {
			throw rethrow(e);
		}
		
	}
	
	
	// Rethrows the given throwable unchanged, without declaring checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}

/*
 * Records which of four optional fields a caller has set, a collection id, a location-reminder
 * flag and a coordinate pair, and sends only those in its JSON form. Each value lives in one map
 * under its JSON key, so the presence of a key, not a marker value, tells set from unset. The JSON
 * constructor reads the same keys back, so new UpdateCuratedCollectionParams(p.toJSONObject())
 * restores every field that holds a non-null value. The typed getters fail on a missing key, so
 * callers check the matching contains method first.
 */
package net.obriro.sdk.requests.params;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Chinook Book request.
 *
 * Stores key-value pairs of params in a map.
 */
public class UpdateCuratedCollectionParams {

    //=============================================================================================
    // Fields
    //=============================================================================================

    private final Map<String, Object> mParams = new HashMap<>();

    //=============================================================================================
    // Constants
    //=============================================================================================

    private static final String KEY_COLLECTION_ID = "collection_id";
    private static final String KEY_HAS_LOCATION_REMINDER = "has_location_reminder";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    //=============================================================================================
    // Properties
    //=============================================================================================

    public final boolean containsCollectionId() {
        return mParams.containsKey(KEY_COLLECTION_ID);
    }

    public final String getCollectionId() {
        // Casts the stored value; it returns null both when the id was never set and when null was
        // set, so use containsCollectionId to tell these apart.
        return (String) mParams.get(KEY_COLLECTION_ID);
    }

    public final UpdateCuratedCollectionParams setCollectionId(String collectionId) {
        // A null id still creates the key, so containsCollectionId and getParamsCount count it,
        // but toJSONObject's put then drops it.
        mParams.put(KEY_COLLECTION_ID, collectionId);
        return this;
    }

    public final boolean containsHasLocationReminder() {
        return mParams.containsKey(KEY_HAS_LOCATION_REMINDER);
    }

    public final boolean hasLocationReminder() {
        // Unboxes the stored Boolean, so calling this before setHasLocationReminder throws
        // NullPointerException; check containsHasLocationReminder first.
        return (boolean) mParams.get(KEY_HAS_LOCATION_REMINDER);
    }

    public final UpdateCuratedCollectionParams setHasLocationReminder(boolean hasLocationReminder) {
        mParams.put(KEY_HAS_LOCATION_REMINDER, hasLocationReminder);
        return this;
    }

    public final boolean containsLatitude() {
        return mParams.containsKey(KEY_LATITUDE);
    }

    public final double getLatitude() {
        // Same rule as hasLocationReminder: a missing latitude unboxes null and throws
        // NullPointerException.
        return (double) mParams.get(KEY_LATITUDE);
    }

    public final UpdateCuratedCollectionParams setLatitude(double latitude) {
        mParams.put(KEY_LATITUDE, latitude);
        return this;
    }

    public final boolean containsLongitude() {
        return mParams.containsKey(KEY_LONGITUDE);
    }

    public final double getLongitude() {
        return (double) mParams.get(KEY_LONGITUDE);
    }

    public final UpdateCuratedCollectionParams setLongitude(double longitude) {
        mParams.put(KEY_LONGITUDE, longitude);
        return this;
    }

    public final int getParamsCount() {
        // Counts the fields set so far, at most four; setting the same field twice replaces its
        // value and does not raise the count.
        return mParams.size();
    }

    //=============================================================================================
    // Methods
    //=============================================================================================

    public final JSONObject toJSONObject() {
        // The try exists because org.json's put declares the checked JSONException; failures leave
        // unchecked through rethrow.
        try {
            JSONObject json = new JSONObject();
            {
                // Each field is written only if its key is present, so a holder with only latitude
                // 45.5 set yields {"latitude":45.5}.
                if (containsCollectionId()) {
                    json.put(KEY_COLLECTION_ID, getCollectionId());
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
            }
            return json;
        } catch (Throwable cause) {
            // rethrow never returns; the throw only ends this path for the compiler.
            throw rethrow(cause);
        }
    }

    // Rethrows any throwable without declaring it, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        // The cast to T is erased, so the caught throwable is rethrown with its own type.
        throw (T) cause;
    }

    //=============================================================================================
    // Constructors
    //=============================================================================================

    public UpdateCuratedCollectionParams() {
    }

    public UpdateCuratedCollectionParams(JSONObject json) {
        this();
        try {
            // Only keys present in json are copied, so missing ones stay unset here too. A present
            // value that getString, getBoolean or getDouble cannot convert throws JSONException,
            // and a null json throws NullPointerException; both leave through rethrow unchecked.
            if (json.has(KEY_COLLECTION_ID)) {
                setCollectionId(json.getString(KEY_COLLECTION_ID));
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
        } catch (Throwable cause) {
            throw rethrow(cause);
        }
    }
}

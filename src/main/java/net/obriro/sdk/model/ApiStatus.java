package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing an API call status.
 */
public class ApiStatus {

    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * Unlike ApiSession this is mutable, and the copy constructor shares the same string.
     */
    private String mMessage;

    /**
     * Default constructor.
     */
    public ApiStatus() {
        mMessage = null;
    }

    /**
     * Default constructor.
     * 
     * @param other
     *            instance to copy values from
     */
    public ApiStatus(final ApiStatus other) {
        mMessage = other.mMessage;
    }

    /**
     * Internal JSON-based constructor.
     * 
     * @param object
     *            JSON object used for initialization
     */
    public ApiStatus(final JSONObject object) {
        // A missing message key gives null rather than an empty string.
        mMessage = object.optString(JSON_KEY_MESSAGE, null);
    }

    /**
     * Returns the raw status message associated with this API call.
     * 
     * @return raw status message associated with this API call
     */
    public final String getMessage() {
        return mMessage;
    }

    /**
     * Sets the raw status message associated with this API call.
     * 
     * @param message
     *            new raw status message associated with this API call
     */
    public final void setMessage(final String message) {
        mMessage = message;
    }

}

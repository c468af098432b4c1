package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes a platform message.
 */
public class Message {
    /**
     * The JSON key for the message.
     */
    private static final String JSON_KEY_MESSAGE = "message";

    /**
     * The message.
     */
    private String mMessage = null;

    /**
     * Constructor to create an empty object.
     */
    public Message() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public Message(final Message other) {
        mMessage = other.mMessage;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public Message(final JSONObject json) {
        // A missing "message" key leaves the message null.
        mMessage = json.optString(JSON_KEY_MESSAGE, null);
    }

    /**
     * Gets the platform message.
     * @return The message.
     */
    public final String getMessage() {
        return mMessage;
    }

    /**
     * Sets this platform message.
     * @param value The message.
     */
    public final void setMessage(final String value) {
        mMessage = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        // A null message stores no key, so the result is an empty JSON object.
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_MESSAGE, mMessage);

        return json;
    }
}

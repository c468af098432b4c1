package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes a string that has both a key and a value associated with it. The value is the
 * localized string itself.
 */
public class LocalizedString implements CharSequence {
    /**
     * The JSON key for the key.
     */
    private static final String JSON_KEY_KEY = "key";

    /**
     * The JSON key for the value.
     */
    private static final String JSON_KEY_VALUE = "value";

    /**
     * The string's key.
     */
    private String mKey = null;

    /**
     * The string's value.
     */
    private String mValue = null;

    /**
     * Constructor to create an empty object.
     */
    public LocalizedString() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public LocalizedString(final LocalizedString other) {
        mKey = other.mKey;
        mValue = other.mValue;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public LocalizedString(final JSONObject json) {
        // optString without a default returns an empty string for a missing key, so after this
        // constructor key and value are never null. The empty constructor leaves both null.
        mKey = json.optString(JSON_KEY_KEY);
        mValue = json.optString(JSON_KEY_VALUE);
    }

    /**
     * Returns the string's key.
     * @return The string's key.
     */
    public final String getKey() {
        return mKey;
    }

    /**
     * Sets the string's key.
     * @param value The string's key.
     */
    public final void setKey(final String value) {
        mKey = value;
    }

    /**
     * Returns the string's value.
     * @return The string's value.
     */
    public final String getValue() {
        return mValue;
    }

    /**
     * Sets the string's value.
     * @param value The string's value.
     */
    public final void setValue(final String value) {
        mValue = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_KEY, mKey);
        json.put(JSON_KEY_VALUE, mValue);

        return json;
    }

    /**
     * Returns the number of characters in the value.
     * @see CharSequence#length()
     */
    @Override
    public final int length() {
        // Requires a non-null value. On an object built with the empty constructor and never given
        // a value, this and the other CharSequence methods throw NullPointerException.
        return mValue.length();
    }

    /**
     * Returns the character at the given index.
     * @see CharSequence#charAt(int)
     */
    @Override
    public final char charAt(final int i) {
        // The index must be in [0, length()); otherwise String.charAt throws
        // StringIndexOutOfBoundsException.
        return mValue.charAt(i);
    }

    /**
     * Returns a subsequence from the value.
     * @see CharSequence#subSequence(int, int)
     */
    @Override
    public final CharSequence subSequence(final int start, final int end) {
        return mValue.subSequence(start, end);
    }

    /**
     * Returns the string's value as a {@link String} object.
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        // Returns null when no value has been set.
        return mValue;
    }
}

package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes statistics related to a location's menus.
 */
public class MenuStats {
    /**
     * The JSON key for the lists count.
     */
    private static final String JSON_KEY_LISTS = "lists";

    /**
     * The number of lists within the location's menus.
     */
    private int mListsCount = 0;

    /**
     * Constructor to create an empty object.
     */
    public MenuStats() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public MenuStats(final MenuStats other) {
        mListsCount = other.mListsCount;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public MenuStats(final JSONObject json) {
        // optInt without a default gives 0 for a missing or non-numeric value, so an absent count
        // reads the same as zero lists.
        mListsCount = json.optInt(JSON_KEY_LISTS);
    }

    /**
     * Returns the number of lists within the location's menus.
     * @return The number of lists.
     */
    public final int getListsCount() {
        return mListsCount;
    }

    /**
     * Sets the number of lists within the location's menus.
     * @param value The number of lists.
     */
    public final void setListsCount(final int value) {
        mListsCount = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        // The key is always written, so the count survives a round trip through the JSON
        // constructor.
        json.put(JSON_KEY_LISTS, mListsCount);

        return json;
    }
}

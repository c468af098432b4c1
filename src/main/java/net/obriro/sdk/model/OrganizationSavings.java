package net.obriro.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Describes savings related to organizations.
 */
public class OrganizationSavings {
    /**
     * The JSON key for organization ID.
     */
    private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";

    /**
     * The JSON key for organization name.
     */
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";

    /**
     * The JSON key for savings.
     */
    private static final String JSON_KEY_REDEMPTIONS = "redemptions";

    /**
     * The associated organization ID.
     */
    private String mOrganizationId = null;

    /**
     * The associated organization name.
     */
    private String mOrganizationName = null;

    /**
     * The savings.
     */
    private Saving[] mSavings = null;

    /**
     * Constructor to create an empty object.
     */
    public OrganizationSavings() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public OrganizationSavings(final OrganizationSavings other) {
        mOrganizationId = other.mOrganizationId;
        mOrganizationName = other.mOrganizationName;

        // Each Saving is copied with its own copy constructor, so neither the array nor its
        // elements are shared. A null or empty array becomes null.
        int count = (other.mSavings != null) ? other.mSavings.length : 0;
        if (count > 0) {
            mSavings = new Saving[count];

            for (int i = 0; i < count; i++) {
                mSavings[i] = new Saving(other.mSavings[i]);
            }
        }
        else {
            mSavings = null;
        }
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    @SneakyThrows
    public OrganizationSavings(final JSONObject json) {
        // optString without a default turns a missing ID or name into an empty string, not null.
        mOrganizationId = json.optString(JSON_KEY_ORGANIZATION_ID);
        mOrganizationName = json.optString(JSON_KEY_ORGANIZATION_NAME);

        // Savings are read from the "redemptions" key. A missing key, a value that is not an array
        // and an empty array all leave mSavings null.
        JSONArray savingsJson = json.optJSONArray(JSON_KEY_REDEMPTIONS);
        int count = (savingsJson != null) ? savingsJson.length() : 0;

        if (count > 0) {
            mSavings = new Saving[count];

            for (int i = 0; i < count; i++) {
                // getJSONObject throws if an element is not a JSON object, and @SneakyThrows
                // passes that on without a throws clause, so one bad element fails the whole
                // constructor.
                JSONObject savingJson = savingsJson.getJSONObject(i);
                mSavings[i] = new Saving(savingJson);
            }
        }
        else {
            mSavings = null;
        }
    }

    /**
     * Returns the associated organization ID.
     * @return The associated organization ID.
     */
    public final String getOrganizationId() {
        return mOrganizationId;
    }

    /**
     * Sets the associated organization ID.
     * @param value The associated organization ID.
     */
    public final void setOrganizationId(final String value) {
        mOrganizationId = value;
    }

    /**
     * Returns the associated organization name.
     * @return The associated organization name.
     */
    public final String getOrganizationName() {
        return mOrganizationName;
    }

    /**
     * Sets the associated organization name.
     * @param value The associated organization name.
     */
    public final void setOrganizationName(final String value) {
        mOrganizationName = value;
    }

    /**
     * Returns this organization's savings.
     * @return The savings.
     */
    public final Saving[] getSavings() {
        // Returns the stored array itself, not a copy.
        return mSavings;
    }

    /**
     * Sets this organization's savings.
     * @param value The savings.
     */
    public final void setSavings(final Saving[] value) {
        mSavings = value;
    }

    /**
     * Creates a JSON object from this object.
     * @return The JSON object.
     */
    @SneakyThrows
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        json.put(JSON_KEY_ORGANIZATION_ID, mOrganizationId);
        json.put(JSON_KEY_ORGANIZATION_NAME, mOrganizationName);

        int count = (mSavings != null) ? mSavings.length : 0;
        JSONArray savingsJson = null;

        if (count > 0) {
            savingsJson = new JSONArray();

            for (int i = 0; i < count; i++) {
                savingsJson.put(i, mSavings[i].toJSONObject());
            }
        }

        // When there are no savings, savingsJson is null and put stores no "redemptions" key,
        // which the JSON constructor reads back as null.
        json.put(JSON_KEY_REDEMPTIONS, savingsJson);

        return json;
    }
}

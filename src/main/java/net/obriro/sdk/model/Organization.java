package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Describes an organization.
 */
public class Organization {
    /**
     * The JSON key for the organization ID.
     */
    private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";

    /**
     * The JSON key for the organization name.
     */
    private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";

    /**
     * The JSON key for the locations count.
     */
    private static final String JSON_KEY_LOCATIONS_COUNT = "locations_count";

    /**
     * The organization ID.
     */
    private String mId = null;

    /**
     * The organization name.
     */
    private String mName = null;

    /**
     * The organization's locations count.
     */
    private int mLocationsCount = Integer.MIN_VALUE;

    /**
     * Constructor to create an empty object.
     */
    public Organization() {}

    /**
     * Constructor to create a copy of this object.
     * @param other The other object.
     */
    public Organization(final Organization other) {
        // All fields are primitives or strings, so the copy is independent of the original.
        mId = other.mId;
        mName = other.mName;
        mLocationsCount = other.mLocationsCount;
    }

    /**
     * Constructor to create the object from a JSON object.
     * @param json The JSON object.
     */
    public Organization(final JSONObject json) {
        // The keys are "organization_id" and "organization_name", not "id" and "name"; missing
        // keys leave the fields null.
        mId = json.optString(JSON_KEY_ORGANIZATION_ID, null);
        mName = json.optString(JSON_KEY_ORGANIZATION_NAME, null);
        // Integer.MIN_VALUE marks a missing count, so an organization with 0 locations can be told
        // apart from one whose count was not sent.
        mLocationsCount = json.optInt(JSON_KEY_LOCATIONS_COUNT, Integer.MIN_VALUE);
    }

    /**
     * Returns the organization ID.
     * @return The organization ID.
     */
    public final String getId() {
        return mId;
    }

    /**
     * Sets the organization ID.
     * @param value The organization ID.
     */
    public final void setId(final String value) {
        mId = value;
    }

    /**
     * Returns the organization name.
     * @return The organization name.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the organization name.
     * @param value The organization name.
     */
    public final void setName(final String value) {
        mName = value;
    }

    /**
     * Returns the organization's locations count.
     * @return The organization's locations count.
     */
    public final int getLocationsCount() {
        return mLocationsCount;
    }

    /**
     * Sets the organization's locations count.
     * @param value The organization's locations count.
     */
    public final void setLocationsCount(final int value) {
        mLocationsCount = value;
    }
}

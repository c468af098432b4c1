package net.obriro.sdk.model;

/**
 * @class LocationsList
 * Describes a list of locations and associated advertisement groups.
 */
public class LocationsList {
    /**
     * The locations.
     */
    private Location[] mLocations = null;

    /**
     * The advertisement groups.
     */
    private AdvertisementGroup[] mAdvertisementGroups = null;

    /**
     * Constructor to create an empty object.
     */
    public LocationsList() {}

    /**
     * Returns the list's locations.
     * @return The locations.
     */
    public Location[] getLocations() {
        // Returns the stored array itself, which is null until setLocations is called; the array
        // is not copied on set or get.
        return mLocations;
    }

    /**
     * Sets the list's locations.
     * @param value The locations.
     */
    public final void setLocations(final Location[] value) {
        mLocations = value;
    }

    /**
     * Returns the list's advertisement groups.
     * @return The advertisement groups.
     */
    public final AdvertisementGroup[] getAdvertisementGroups() {
        // As with locations, the same array is shared with the caller, so changes to it change
        // this list.
        return mAdvertisementGroups;
    }

    /**
     * Sets the list's advertisement groups.
     * @param value The advertisement groups.
     */
    public final void setAdvertisementGroups(final AdvertisementGroup[] value) {
        mAdvertisementGroups = value;
    }
}

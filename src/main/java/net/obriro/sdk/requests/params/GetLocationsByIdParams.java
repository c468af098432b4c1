/*
 * Holds the location ids to look up; the array is stored and returned by reference, not copied.
 */
package net.obriro.sdk.requests.params;

public class GetLocationsByIdParams {

    private String[] mLocationIds = null;

    public final String[] getLocationIds() {
        return mLocationIds;
    }

    public final GetLocationsByIdParams setLocationIds(String[] locationIds) {
        mLocationIds = locationIds;
        return this;
    }
}

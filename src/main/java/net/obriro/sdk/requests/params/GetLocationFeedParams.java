/*
 * Holds the id of the location whose feed is requested; it is null until set through the chainable
 * setter.
 */
package net.obriro.sdk.requests.params;

public class GetLocationFeedParams {

    private String mLocationId = null;

    public final String getLocationId() {
        return mLocationId;
    }

    public final GetLocationFeedParams setLocationId(String locationId) {
        mLocationId = locationId;
        return this;
    }
}

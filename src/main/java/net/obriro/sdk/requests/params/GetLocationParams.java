/*
 * Holds one location id, null until set; the setter returns this, so it can be chained.
 */
package net.obriro.sdk.requests.params;

public class GetLocationParams {

    private String mLocationId = null;

    public final String getLocationId() {
        return mLocationId;
    }

    public final GetLocationParams setLocationId(String locationId) {
        mLocationId = locationId;
        return this;
    }
}

/*
 * Adds a latitude and longitude to PageParams' paging fields for a shopping lists request. Both
 * start as NaN, the unset value, and each setter returns this for chaining.
 */
package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a shopping lists request.
 */
public class GetShoppingListsParams extends PageParams {

    private double mLatitude;
    private double mLongitude;

    public GetShoppingListsParams() {
        super();

        // Explicit NaN is needed because a double field would otherwise start at 0.0, which is a
        // real position.
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetShoppingListsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public final GetShoppingListsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }
}

/*
 * Holds a latitude and longitude for a sponsors info request, starts both at NaN as the unset
 * value, and sets them through chaining setters.
 */
package net.obriro.sdk.requests.params;

/**
 * An object containing parameters for a sponsors info request.
 */
public class GetSponsorsInfoParams {
    private double mLatitude;
    private double mLongitude;

    /**
     * Without these assignments both coordinates would default to 0.0, which cannot be told apart
     * from a real position.
     */
    public GetSponsorsInfoParams() {
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetSponsorsInfoParams setLatitude(double latitude) {
        this.mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetSponsorsInfoParams setLongitude(double longitude) {
        this.mLongitude = longitude;
        return this;
    }
}

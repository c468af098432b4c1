/*
 * Holds the coordinates and radius for a dashboard-alerts request, all set through chained
 * setters. Each starts as NaN, so an unset value must be detected with Double.isNaN or
 * Float.isNaN, since NaN equals nothing, itself included.
 */
package net.obriro.sdk.requests.params;

public class GetDashboardAlertsParams {
    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private float mRadius = Float.NaN;

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetDashboardAlertsParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetDashboardAlertsParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetDashboardAlertsParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }
}

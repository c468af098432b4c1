/*
 * Carries a cell position together with a coordinate pair and a radius, each set through a setter
 * that returns this so calls chain.
 */
package net.obriro.sdk.requests.params;

/**
 * Params for loading the content/value data for a dashboard cell.
 */
public class GetDashboardCellValueParams {

    /**
     * Integer.MIN_VALUE marks a position not yet set. Any ordinary index, such as 0 or 5, differs
     * from it, so callers can test getPosition() == Integer.MIN_VALUE.
     */
    private int mPosition = Integer.MIN_VALUE;

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private float mRadius = Float.NaN;

    public final int getPosition() {
        return mPosition;
    }

    public final GetDashboardCellValueParams setPosition(int position) {
        mPosition = position;
        return this;
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetDashboardCellValueParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public final double getLongitude() {
        return mLongitude;
    }

    public final GetDashboardCellValueParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetDashboardCellValueParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }
}

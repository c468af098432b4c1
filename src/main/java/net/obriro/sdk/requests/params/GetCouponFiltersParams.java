/*
 * Holds the location, radius and target screen for a coupon-filters request, with setters
 * returning this for chaining. Coordinates and radius start as NaN and the target screen as null.
 */
package net.obriro.sdk.requests.params;

public class GetCouponFiltersParams {

    private double mLatitude = Double.NaN;

    private double mLongitude = Double.NaN;

    private float mRadius = Float.NaN;

    private TargetScreen mTargetScreen = null;

    /**
     * Each constant carries a lowercase label, such as "filter_panel" for FILTER_PANEL, read
     * through the public label field rather than name(), which would give "FILTER_PANEL".
     */
    public enum TargetScreen {
        FILTER_PANEL("filter_panel"),
        HOME_SCREEN("home_screen");

        public final String label;

        TargetScreen(String label) {
            this.label = label;
        }
    }

    public final double getLatitude() {
        return mLatitude;
    }

    public final GetCouponFiltersParams setLatitude(double latitude) {
        mLatitude = latitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public final GetCouponFiltersParams setLongitude(double longitude) {
        mLongitude = longitude;
        return this;
    }

    public final float getRadius() {
        return mRadius;
    }

    public final GetCouponFiltersParams setRadius(float radius) {
        mRadius = radius;
        return this;
    }

    public final TargetScreen getTargetScreen() {
        return mTargetScreen;
    }

    public final GetCouponFiltersParams setTargetScreen(TargetScreen targetScreen) {
        mTargetScreen = targetScreen;
        return this;
    }
}

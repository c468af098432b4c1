// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps.model;

/** A circle drawn on the map; the plain surface keeps it as data. */
public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private int mFillColor;
    private int mStrokeColor;
    private float mStrokeWidth;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double meters) {
        mRadius = meters;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    @Override
    public String toString() {
        return "Circle{center=" + mCenter + ", radius=" + mRadius + ", fill=" + Integer.toHexString(mFillColor)
            + ", stroke=" + Integer.toHexString(mStrokeColor) + "/" + mStrokeWidth + "}";
    }
}

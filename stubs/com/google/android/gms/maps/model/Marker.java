// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the map; it stays in the map's list until remove() is called. */
public final class Marker {

    private final List<Marker> mMarkers;
    private final LatLng mPosition;
    private final String mTitle;
    private BitmapDescriptor mIcon;
    private float mAnchorU;
    private float mAnchorV;
    private boolean mVisible = true;

    /** markers is the map's list, which this marker adds itself to. */
    public Marker(List<Marker> markers, MarkerOptions options) {
        mMarkers = markers;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        markers.add(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mMarkers.remove(this);
    }

    /** The plain surface has no info window to show. */
    public void showInfoWindow() {
    }

    /** Whether the point (px, relative to the marker's map position) falls on the icon. */
    public boolean hits(float dx, float dy, float density) {
        final float left = -mAnchorU * mIcon.getWidth(density);
        final float top = -mAnchorV * mIcon.getHeight(density);
        return mVisible && dx >= left && dx < left + mIcon.getWidth(density) && dy >= top && dy < top + mIcon.getHeight(density);
    }

    @Override
    public String toString() {
        return "Marker{" + mTitle + " at " + mPosition + "}";
    }
}

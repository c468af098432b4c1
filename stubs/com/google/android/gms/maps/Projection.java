// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of a camera onto a view: the world is 256 dp wide at zoom 0 and
 * doubles with each zoom level; the camera target is at the centre of the view less the map's
 * padding. Bearing and tilt are not applied.
 */
public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mCenterX;
    private final double mCenterY;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, Rect padding, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mCenterX = (padding.left + width - padding.right) / 2.0;
        mCenterY = (padding.top + height - padding.bottom) / 2.0;
        mWorldSize = worldSize(camera.zoom, density);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** x of a longitude, as a fraction of the world's width. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y of a latitude, as a fraction of the world's height (0 north, 1 south). */
    static double y(double latitude) {
        final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y)))), x * 360.0 - 180.0);
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(x(mCamera.target.longitude) + (point.x - mCenterX) / mWorldSize,
                y(mCamera.target.latitude) + (point.y - mCenterY) / mWorldSize);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(mCamera.target.longitude);
        dx -= Math.rint(dx);
        return new Point((int) Math.round(mCenterX + dx * mWorldSize),
                (int) Math.round(mCenterY + (y(location.latitude) - y(mCamera.target.latitude)) * mWorldSize));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, 0))));
    }
}

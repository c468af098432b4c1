// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: a camera, markers and circles kept as data. Camera moves take effect at
 * once and report camera idle (and an animation's end) on the main thread. A tap on the view hits
 * the topmost marker under it, else is a map click; a long press is a map long click.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final MapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private CameraPosition mCamera;
    private final Rect mPadding = new Rect();
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMapLongClickListener mOnMapLongClickListener;

    GoogleMap(MapView view, CameraPosition camera) {
        mView = view;
        mCamera = camera;
    }

    /** The plain surface draws no buildings, indoor plans, traffic or my-location dot. */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /** As the real map does, turning the my-location layer on throws without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    /** Every map type looks the same on the plain surface. */
    public void setMapType(int type) {
    }

    /** The camera target sits at the centre of the view less the padding. */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding.set(left, top, right, bottom);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mPadding, density());
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        mCamera = update.mMove.apply(mCamera, mView.getWidth() - mPadding.left - mPadding.right,
                mView.getHeight() - mPadding.top - mPadding.bottom, density());
        mMainHandler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            notifyCameraIdle();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mMarkers, options);
    }

    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    /** Draws the view into the given bitmap when it has the view's size, else into a new one. */
    public void snapshot(final SnapshotReadyCallback callback, Bitmap bitmap) {
        final int width = Math.max(1, mView.getWidth());
        final int height = Math.max(1, mView.getHeight());
        final Bitmap snapshot = (bitmap != null && bitmap.isMutable() && bitmap.getWidth() == width && bitmap.getHeight() == height)
            ? bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        snapshot.eraseColor(0);
        mView.draw(new Canvas(snapshot));
        mMainHandler.post(() -> callback.onSnapshotReady(snapshot));
    }

    /** A map not laid out yet (such as one in a hidden fragment) draws nothing, so its camera never settles. */
    void notifyCameraIdle() {
        if (mOnCameraIdleListener != null && mView.getWidth() > 0 && mView.getHeight() > 0) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }

    void onTap(int x, int y) {
        final Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            final Marker marker = mMarkers.get(i);
            final Point at = projection.toScreenLocation(marker.getPosition());
            if (marker.hits(x - at.x, y - at.y, density())) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    void onLongPress(int x, int y) {
        if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }
}

package net.obriro.android.util;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Camera moves and marker creation on a GoogleMap, from plain coordinates.
 */
@SuppressWarnings("javadoc")
public final class GoogleMapsUtil {

	private GoogleMapsUtil() { }

	public static final void setCameraPosition(GoogleMap map, Location location, float zoom, float tilt, float bearing) {
		map.moveCamera(newCameraPosition(location.getLatitude(), location.getLongitude(), zoom, tilt, bearing));
	}

	/**
	 * The map view must be laid out, since the bounds are fitted to its size less the padding.
	 */
	public static final void setCameraPosition(GoogleMap map, LatLngBounds bounds, int padding) {
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
	}

	public static final void animateCameraPosition(GoogleMap map, LatLngBounds bounds, int padding, int durationMs, GoogleMap.CancelableCallback callback) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), durationMs, callback);
	}

	public static final void animateCameraPosition(GoogleMap map, double latitude, double longitude, float zoom, float tilt, float bearing, int durationMs, GoogleMap.CancelableCallback callback) {
		map.animateCamera(newCameraPosition(latitude, longitude, zoom, tilt, bearing), durationMs, callback);
	}

	/**
	 * The anchor is the point of the icon, as fractions of its width and height, that sits on the
	 * coordinates.
	 */
	public static final Marker addMarker(GoogleMap map, double latitude, double longitude, BitmapDescriptor icon, float anchorU, float anchorV) {
		return map.addMarker(new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.icon(icon)
				.anchor(anchorU, anchorV));
	}

	private static final CameraUpdate newCameraPosition(double latitude, double longitude, float zoom, float tilt, float bearing) {
		return CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, tilt, bearing));
	}
}

// Stand-in for Google Play services (play-services-maps): no Robolectric device has the Play
// services app, so a MapView is a plain surface and its markers are kept as data. Written from
// the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, or (bitmap null) the default pin in a hue. */
public final class BitmapDescriptor {

    /** Size of the default pin in dp, used to tell whether a tap hits it. */
    private static final int DEFAULT_PIN_DP = 32;

    private final Bitmap mBitmap;
    private final float mHue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        mBitmap = bitmap;
        mHue = hue;
    }

    int getWidth(float density) {
        return mBitmap != null ? mBitmap.getWidth() : Math.round(DEFAULT_PIN_DP * density);
    }

    int getHeight(float density) {
        return mBitmap != null ? mBitmap.getHeight() : Math.round(DEFAULT_PIN_DP * density);
    }

    @Override
    public String toString() {
        return mBitmap != null ? "BitmapDescriptor{" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "}" : "BitmapDescriptor{hue=" + mHue + "}";
    }
}

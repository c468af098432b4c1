/*
 * Picasso transformation that scales a bitmap to one third of its size multiplied by the display
 * density. For example, a 300x150 bitmap at density 2.0 becomes 200x100.
 */
package net.obriro.android.graphics.picasso;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.squareup.picasso.Transformation;

public final class ScaledIconTransformation implements Transformation {

    private final DisplayMetrics mDisplayMetrics;

    public ScaledIconTransformation(DisplayMetrics metrics) {
        mDisplayMetrics = metrics;
    }

    @Override
    public final Bitmap transform(Bitmap bitmap) {

        float extent = 3;
        float pixelMultiplier = mDisplayMetrics.density;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The cast truncates: a width of 100 at density 2.0 gives 100/3*2 = 66.67, which becomes
        // 66.
        int newWidth = (int) ((width / extent) * pixelMultiplier);
        int newHeight = (int) ((height / extent) * pixelMultiplier);

        // At density 3.0 with sides divisible by 3, the size is unchanged and the input is
        // returned as is.
        if((width == newWidth) && (height == newHeight)) {
            return bitmap;
        }

        Bitmap squareBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        // Picasso requires the input to be recycled only when a different bitmap is returned.
        if (squareBitmap != bitmap) {
            bitmap.recycle();
        }

        return squareBitmap;
    }

    @Override
    public final String key() {
        return ScaledIconTransformation.class.getName();
    }
}

package net.obriro.android.util;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap and text-drawing helpers.
 */
public final class BitmapUtil {

    private BitmapUtil() {}

    /**
     * A blurred copy of bitmap: three box-blur passes of the given radius in pixels, which come
     * close to a gaussian blur. A radius under 1 returns an unblurred copy.
     */
    public static final Bitmap blur(Bitmap bitmap, float radius) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int r = Math.round(radius);
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        if (r >= 1) {
            final int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, buffer, width, height, r, true);
                boxBlur(buffer, pixels, width, height, r, false);
            }
        }

        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst; edges are clamped.
     */
    private static final void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        final int lines = horizontal ? height : width;
        final int length = horizontal ? width : height;
        final int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[index(line, clamp(i, length), width, horizontal)];
                a += c >>> 24; red += (c >> 16) & 0xFF; green += (c >> 8) & 0xFF; blue += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] =
                        ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
                int out = src[index(line, clamp(i - r, length), width, horizontal)];
                int in = src[index(line, clamp(i + r + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                green += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                blue += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static final int clamp(int i, int length) {
        return (i < 0) ? 0 : ((i >= length) ? length - 1 : i);
    }

    private static final int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }

    /**
     * Shrinks the paint's text size until text fits within width by height, and returns the
     * text's bounds at that size.
     */
    public static final Rect updatePaintToFit(String text, Paint paint, int width, int height) {
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        while ((bounds.width() > width || bounds.height() > height) && paint.getTextSize() > 1f) {
            paint.setTextSize(paint.getTextSize() - 1f);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        return bounds;
    }
}

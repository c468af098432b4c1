/*
 * Builds an android.resource URI for a drawable, converts an NV21 frame to ARGB pixels, and
 * rotates an NV21 frame by a multiple of 90 degrees. Both NV21 methods read a luma plane of
 * width*height bytes followed by interleaved V,U pairs, one pair per 2x2 pixel block.
 */
package net.obriro.android.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

public final class ImageUtils {

	public static final Uri getDrawableResourceUri(Resources res, int drawableId) {
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
			.authority(res.getResourcePackageName(drawableId))
			.appendPath(res.getResourceTypeName(drawableId))
			.appendPath(res.getResourceEntryName(drawableId))
		.build();
	}

	// Converts an NV21 frame into ARGB pixels.
	public static final void decodeNV21(byte[] input, int width, int height, int[] output, int outputWidth, int outputHeight) {
		final int frameSize = width * height;
		
		int ci = 0;
		int v = 0;
		int u = 0;
		int co = 0;
		int scaledY = 0;
		
		for (int j = 0; j < outputHeight; j++) {
			// Each chroma row serves two pixel rows, and each V,U pair serves two adjacent pixels,
			// so a pair is read only when i is even.
			ci = frameSize + (j >> 1) * width;

			for (int i = 0; i < outputWidth; i++) {
				int y1 = (input[co] & 0xff) - 16;

				if (y1 < 0) y1 = 0;

				if ((i & 1) == 0) {
					v = (input[ci++] & 0xff) - 128;
					u = (input[ci++] & 0xff) - 128;
				}

				scaledY = 1192 * y1;
				int rawRed = scaledY + 1634 * v;
				int rawGreen = scaledY - 833 * v - 400 * u;
				int rawBlue = scaledY + 2066 * u;

				// 262143 is 2^18-1; the shifts below move the top 8 of those 18 bits into each
				// channel byte. Example: red at the cap gives (262143 << 6) & 0xff0000 = 0xff0000.
				int r = (rawRed < 0) ?  0 : (rawRed > 262143) ? 262143 : rawRed;
				int g = (rawGreen < 0) ?  0 : (rawGreen > 262143) ? 262143 : rawGreen;
				int b = (rawBlue < 0) ?  0 : (rawBlue > 262143) ? 262143 : rawBlue;

				output[co++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	public static void rotateNV21 (final byte[] input,
		final int width,
		final int height,
		final int rotation,
		final byte[] output) {

		if (rotation == 0)
			System.arraycopy (input, 0, output, 0, input.length);

		// Only 0, 90, 180 and 270 pass; any other value throws.
		if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
			throw new IllegalArgumentException ("0 <= rotation < 360, " +
				"rotation % 90 == 0");
		}

		final int area = width * height;
		// 90 swaps axes and mirrors x, 180 mirrors both axes, and 270 swaps axes and mirrors y.
		final boolean  swap = (rotation % 180 != 0);
		final boolean     xflip = (rotation % 270 != 0);
		final boolean     yflip = (rotation >= 180);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int iy = y * width + x;
				// Every luma pixel also copies its block's V,U pair, so each pair is written once
				// per pixel of its block, always to the same place.
				final int iu = area + (y >> 1) * width + (x & ~1);
				final int iv = iu + 1;

				final int  ox = swap ? y : x;
				final int  oy = swap ? x : y;
				final int outWidth =  swap ? height : width;
				final int  outHeight =  swap ? width  : height;

				// Example: rotation 90, width 4, height 2. Pixel (0,0) gives ox 0, oy 0, output
				// width 2, so outX = 1 and outYIndex = 1.
				final int outX= (xflip) ? outWidth - ox - 1 : ox;
				final int outY= (yflip) ? outHeight - oy - 1 : oy;

				final int outYIndex= outY * outWidth +  outX;
				final int outUIndex= area + (outY >> 1) * outWidth + (outX & ~1);
				final int outVIndex= outUIndex + 1;

				// Do the copy
				output[outYIndex] = input[iy];
				output[outUIndex] = input[iu];
				output[outVIndex] = input[iv];
			}
		}
	}
}

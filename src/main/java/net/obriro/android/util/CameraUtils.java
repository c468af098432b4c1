package net.obriro.android.util;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks a preview size from those the camera supports.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    private CameraUtils() {}

    /**
     * The supported size closest in height to the target whose aspect ratio is within tolerance
     * of width/height (either orientation), or null when none is.
     */
    public static final Camera.Size getOptimalPreviewSizeForAspectRatio(Camera camera, int width, int height, double tolerance) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null || width <= 0 || height <= 0) {
            return null;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        double targetRatio = (double)longSide / shortSide;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int sizeLong = Math.max(size.width, size.height);
            int sizeShort = Math.min(size.width, size.height);
            double ratio = (double)sizeLong / sizeShort;
            if (Math.abs(ratio - targetRatio) > tolerance) {
                continue;
            }
            if (Math.abs(sizeShort - shortSide) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(sizeShort - shortSide);
            }
        }
        return optimalSize;
    }

    /**
     * The smallest supported size whose side along the given orientation reaches dimension, or
     * the largest size when none does.
     */
    public static final Camera.Size getOptimalPreviewSizeForDimension(Camera camera, int dimension, boolean landscape) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        Camera.Size largestSize = null;
        for (Camera.Size size : sizes) {
            int side = landscape ? Math.max(size.width, size.height) : Math.min(size.width, size.height);
            if (largestSize == null || size.width * size.height > largestSize.width * largestSize.height) {
                largestSize = size;
            }
            if (side >= dimension && (optimalSize == null || size.width * size.height < optimalSize.width * optimalSize.height)) {
                optimalSize = size;
            }
        }
        return (optimalSize != null) ? optimalSize : largestSize;
    }
}

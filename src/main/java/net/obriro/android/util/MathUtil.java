/*
 * Static helpers for a recursive greatest common divisor and the straight-line distance between
 * points.
 */
package net.obriro.android.util;

/**
 * General math utility methods.
 */
public final class MathUtil {

    /**
     * Example: (12, 18) → (18, 12) → (12, 6) → (6, 0) gives 6.
     */
    public static final long greatestCommonDivisor(final long p, final long q) {
        return (q != 0) ? greatestCommonDivisor(q, p % q) : p;
    }

    public static final double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

}

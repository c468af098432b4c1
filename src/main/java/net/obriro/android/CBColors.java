package net.obriro.android;

/**
 * The app's colours as ARGB ints, for code that paints views, markers and bitmaps directly.
 * BLUE, CHARCOAL, DIVIDER and PEACH match the KBlue, KCharcoal, KDivider and KPeach colour
 * resources.
 */
public final class CBColors {

    public static final int BLUE = 0xFF1E6FD9;
    public static final int BLUE_DARK = 0xFF12458A;
    public static final int CHARCOAL = 0xFF333333;
    public static final int DIVIDER = 0xFFDDDDDD;
    public static final int ERROR = 0xFFD93025;
    public static final int GREEN = 0xFF2BA84A;
    public static final int PEACH = 0xFFF59A7A;

    private CBColors() {}
}

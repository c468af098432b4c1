/*
 * Parses a dotted version string into a byte array of segments and orders versions numerically,
 * segment by segment, treating missing trailing segments as zeros. parse is the only way to build
 * an instance, and getVersionName turns the segments back into dotted text.
 */
package net.obriro.android;

/*
 * Helper class to handle versioning.
 */

public class CBVersion implements Comparable<CBVersion>
{
    public final static CBVersion V_6_0_0 = CBVersion.parse("6.0.0");

    private final byte[] mVersionSegments;

    private CBVersion(byte[] versionSegments)
    {
        super();

        mVersionSegments = versionSegments;
    }

    /**
     * A null or empty string, or one such as "." that splits into nothing, gives version "0".
     * Byte.parseByte limits each segment to -128..127, so "300" or "6.0-beta" throws
     * NumberFormatException.
     */
    public final static CBVersion parse(String name)
    {
        if (name == null || name.length() == 0)
            return new CBVersion(new byte[] { 0 });

        String[] items = name.split("[.]");

        int numItems = items != null ? items.length : 0;
        if (numItems == 0)
            return new CBVersion(new byte[] { 0 });

        byte[] numbers = new byte[numItems];
        for (int i = 0; i < numItems; ++i)
            numbers[i] = Byte.parseByte(items[i]);

        return new CBVersion(numbers);
    }

    public final String getVersionName()
    {
        StringBuilder b = new StringBuilder();
        int n = mVersionSegments != null ? mVersionSegments.length : 0;

        for (int i = 0; i < n; ++i)
        {
            if (i > 0)
                b.append('.');

            // Segments are printed as plain numbers, so "6.01" comes back as "6.1".
            b.append(String.valueOf(mVersionSegments[i]));
        }

        return b.toString();
    }

    @Override
    public final int compareTo(CBVersion other)
    {
        // A null argument counts as smaller than any version.
        if (other == null)
            return 1;

        if (other.mVersionSegments == null || other.mVersionSegments.length == 0)
        {
            if (mVersionSegments == null || mVersionSegments.length == 0)
                return 0;

            return 1;
        }

        int versionLength = Math.min(mVersionSegments.length, other.mVersionSegments.length);
        for (int i = 0; i < versionLength; ++i)
        {
            // Returns the raw difference of segments, not just -1, 0 or 1. For example, "4.1"
            // against "4.0.0" returns 1 at the second segment.
            int segment = mVersionSegments[i] - other.mVersionSegments[i];
            if (segment != 0)
                return segment;
        }

        if (mVersionSegments.length == other.mVersionSegments.length)
            return 0;

        // the longer version is greater only if one of its extra segments is non-zero
        byte[] largestSegment = mVersionSegments.length > other.mVersionSegments.length ? mVersionSegments : other.mVersionSegments;
        // "6.0" against "6.0.0" gives 0, while "6.0.1" against "6.0" gives 1 from the extra
        // non-zero segment.
        for (int i = versionLength; i < largestSegment.length; ++i)
        {
            if (largestSegment[i] != 0)
            {
                if (largestSegment == mVersionSegments)
                    return 1;

                return -1;
            }
        }

        return 0;
    }
}

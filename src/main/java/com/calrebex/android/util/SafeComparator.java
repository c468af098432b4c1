package com.calrebex.android.util;

import java.util.Comparator;

/**
 * Basic value comparator that properly handles null conditions
 *
 * @param <T> Type of base object to compare; must be {@link java.lang.Comparable}.
 */
public class SafeComparator<T extends Comparable<T>> implements Comparator<T>
{
    public static final SafeComparator<String> STRING = new SafeComparator<String>();
    public static final SafeComparator<Integer> INTEGER = new SafeComparator<Integer>();
    public static final SafeComparator<Long> LONG = new SafeComparator<Long>();
    public static final SafeComparator<Float> FLOAT = new SafeComparator<Float>();
    public static final SafeComparator<Double> DOUBLE = new SafeComparator<Double>();

    /**
     * Compares two object of the same type; null sorts before any non-null value
     *
     * @param lhs Object to compare (may be null)
     * @param rhs Object to compare to {@code lhs} (may be null)
     * @return int Negative value if {@code lhs} is less than {@code rhs}, 0 if they are the same, and
     * positive value if {@code lhs} is greater than {@code rhs}
     */
    @Override
    public int compare(T lhs, T rhs)
    {
        // Nulls sort first, so [3, null, 1] sorts to [null, 1, 3]. Two nulls are equal.
        if (lhs == null)
        {
            return rhs == null ? 0 : -1;
        }

        if (rhs == null)
        {
            return 1;
        }

        return lhs.compareTo(rhs);
    }
}

package net.obriro.android.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {}

    /**
     * The array's length, or 0 for null.
     */
    public static final int length(Object[] array) {
        return (array != null) ? array.length : 0;
    }

    public static final int length(int[] array) {
        return (array != null) ? array.length : 0;
    }

    public static final int length(long[] array) {
        return (array != null) ? array.length : 0;
    }

    public static final int length(byte[] array) {
        return (array != null) ? array.length : 0;
    }

    /**
     * A new modifiable list of the array's items, or null for a null array.
     */
    public static final <T> List<T> asList(T[] array) {
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<>(array.length);
        for (T item : array) {
            list.add(item);
        }
        return list;
    }

    /**
     * The index of the first item equal to value, or -1 when there is none.
     */
    public static final int indexOf(int[] array, int value) {
        for (int i = 0, n = length(array); i < n; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}

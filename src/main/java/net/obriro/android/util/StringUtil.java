/*
 * Static helpers for strings: pattern constants, joining array elements, character filtering, MD5
 * hex digests, number parsing with a fallback and whitespace trimming. Several of them return null
 * or a given default for null input instead of throwing.
 */
package net.obriro.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods for working with strings of {@link java.lang.CharSequence}.
 */
public final class StringUtil {

    private StringUtil() { }

    /**
     * The character classes hold only uppercase letters, so lowercase addresses match only with a
     * case-insensitive flag.
     */
    public static final String REGEX_EMAIL = "\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b";
    public static final String REGEX_NAME_TO_PROMOTER_CODE = "[^A-Za-z-_0-9.]";
    /**
     * Example: '12' and '12.' match, while '.5' and '-1' do not.
     */
    public static final String REGEX_POSITIVE_DECIMAL = "^\\d+\\.?\\d*$";
    /**
     * Example: '-1.5' and '.5' match as whole strings, while '5.' does not.
     */
    public static final String REGEX_DECIMAL = "[-+]?[0-9]*\\.?[0-9]+";

    public static final String valueOf(Object o) {
        return (o != null) ? String.valueOf(o) : null;
    }

    public static final int length(final String cs) {
        return (cs == null) ? 0 : cs.length();
    }

    public static final String toCSV(final Object[] array) {
        return toSeparatedValues(array, 0, ArrayUtil.length(array), ",");
    }

    public static final String toCSV(final Object[] array, int startIndex, int endIndex) {
        return toSeparatedValues(array, startIndex, endIndex, ",");
    }

    /**
     * Joins array[startIndex] up to array[endIndex-1], with the separator only between elements.
     * Null elements appear as 'null', and an empty range gives ''. Example: {a, b, c} from 0 to 2
     * with ',' gives 'a,b'.
     */
    public static final String toSeparatedValues(final Object[] array, final int startIndex, final int endIndex, final String cs) {
        if (array == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buffer.append(cs);
            }
            buffer.append(array[i]);
        }
        return buffer.toString();
    }

    public static final String quotedString(String cs) {
        return String.format("'%1$s'", cs);
    }

    public static final String keepLetters(String cs) {
        if (cs == null) return null;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < length(cs); i++) {
            char c = cs.charAt(i);
            if (Character.isLetter(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public static final String keepDigits(String cs) {
        if (cs == null) return null;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < length(cs); i++) {
            char c = cs.charAt(i);
            if (Character.isDigit(c)) {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public static final String md5(String input) {
        // Encodes with the platform default charset, so digests of non-ASCII text depend on it; a
        // null input throws.
        return md5(input.getBytes());
    }

    public static final String md5(byte[] input) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(input);
            byte[] digest = digester.digest();

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < digest.length; i++) {
                // Two lowercase hex digits per byte, so the 16-byte digest becomes 32 characters.
                builder.append(String.format("%02x", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static final int safeParseInt(String input, int defaultValue) {
        // Null or empty input returns the default without attempting a parse.
        if (length(input) > 0) {
            try {
                return Integer.parseInt(input);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static final long safeParseLong(String input, long defaultValue) {
        if (length(input) > 0) {
            try {
                return Long.parseLong(input);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public static final String safeToUpperCase(String input) {
        return (input != null) ? input.toUpperCase() : null;
    }

    public static final CharSequence trim(CharSequence cs) {
        if (cs == null) return null;
        int len = cs.length();
        int st = 0;

        // Example: for '  ab ', st becomes 2, the second loop stops with len at index 3, and
        // subSequence(2, 4) is 'ab'. An all-whitespace input ends with st equal to the length and
        // gives an empty result.
        while ((st < len) && Character.isWhitespace(cs.charAt(st))) {
            st++;
        }
        while ((--len >= st) && Character.isWhitespace(cs.charAt(len))) {
        }
        len = len + 1;

        return cs.subSequence(st, len);
    }
}

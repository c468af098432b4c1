package com.calrebex.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Utility (helper/wrapper) class for common operations. */
public final class Util
{
    /**
     * Formats a timespan as total days, remaining hours, and remaining minutes (neglecting seconds).
     * @param timespan The timespan to format (in milliseconds).
     * @param daysFormat The format to use for days.
     * @param hoursFormat The format to use for hours.
     * @param minutesFormat The format to use for minutes.
     * @return A string representing the timespan in days, hours, and minutes (neglecting seconds).
     */
    public static final String formatTimespanDaysHoursMinutes(long timespan, String daysFormat, String hoursFormat, String minutesFormat)
    {
        StringBuilder builder = new StringBuilder();

        // For example, 90061000 ms (1 day, 1 hour, 1 minute, 1 second) gives days, hours and
        // minutes of 1 each. The seconds are dropped.
        final long DAY = 86400000; // 86400000 = millis in a day
        final long HOUR = 3600000; // 3600000 = millis in an hour
        final long MINUTE = 60000; // 60000 = millis in a minute

        // Calculate days and format.
        long days = timespan / DAY;
        // Zero parts are left out, so a span under a minute gives an empty string. Negative spans
        // give negative parts.
        builder.append(days != 0 ? String.format(daysFormat, days) : "");
        timespan = timespan % DAY;

        // Calculate hours and format.
        long hours = timespan / HOUR;
        builder.append(hours != 0 ? ((builder.length() > 0 ? " " : "") + String.format(hoursFormat, hours)) : "");
        timespan = timespan % HOUR;

        // Calculate minutes and format.
        long minutes = timespan / MINUTE;
        builder.append(minutes != 0 ? ((builder.length() > 0 ? " " : "") + String.format(minutesFormat, minutes)) : "");
        timespan = timespan % MINUTE;

        return builder.toString();
    }

    /**
     * Generates an MD5 hash from a string.
     * @param string The string to hash (encoded with the platform default character set).
     * @return The resulting (hex-encoded) MD5 hash, or null if MD5 can't be found.
     */
    public static final String md5(String string)
    {
        // getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
        // the device.
        return md5(string.getBytes());
    }

    /**
     * Generates an MD5 hash from an array of bytes.
     * @param bytes The array of bytes to hash.
     * @return The resulting (hex-encoded) MD5 hash, or null if MD5 can't be found.
     */
    public static final String md5(byte[] bytes)
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);

            StringBuilder sb = new StringBuilder();
            byte[] digest = messageDigest.digest();
            for (int i = 0; i < digest.length; i++)
            {
                // Masking to 0..255 makes each byte exactly two hex digits, so -1 gives "ff" and
                // 10 gives "0a". The result has 32 characters.
                sb.append(String.format("%02x", digest[i] & 0xff));
            }

            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * Converts a string to an array of bytes using the UTF-8 character set.
     * @param value The string to convert.
     * @return The array of bytes.
     */
    public static final byte[] utf8bytes(String value)
    {
        try
        {
            return value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits a character-separated value string into an array of strings.
     * <p>
     * For example, '1.0.1' with a value of '.' would be split into an array of ['1', '0', '1'].
     * </p>
     * @param value The character-separated value string.
     * @param separator The separator character.
     * @param ignoreEmpty Flag indicating if values should be trimmed; empty values are always dropped.
     * @return An array of strings split from the incoming str, where each entry will not contain a separator character.
     */
    public static final String[] fromCharacterSeparatedValues(String value, char separator, boolean ignoreEmpty)
    {
        ArrayList<String> values = new ArrayList<>();
        fromCharacterSeparatedValues(value, separator, ignoreEmpty, values);

        return values.toArray(new String[values.size()]);
    }

    /**
     * Splits a character-separated value string into a list of values.
     * @param value The string to split.
     * @param separator The separator character.
     * @param ignoreEmpty Flag indicating if values should be trimmed; empty values are always dropped.
     * @param separatedValues Reference to the list to append character-separated values to.
     */
    public static final void fromCharacterSeparatedValues(String value, char separator, boolean ignoreEmpty, List<String> separatedValues)
    {
        // Pattern.quote makes separators such as '.' or '|' match literally rather than as regex.
        // split also drops trailing empty pieces.
        String[] allValues = value.split(Pattern.quote(String.valueOf(separator)));
        for (int i = 0; i < allValues.length; i++)
        {
            // With ignoreEmpty, " a,,b " split on ',' gives ["a", "b"]. Without it the result is
            // [" a", "b "].
            String val = ignoreEmpty ? allValues[i].trim() : allValues[i];
            if (val.length() > 0)
            {
                separatedValues.add(val);
            }
        }
    }

    public static final String toCharacterSeparatedValues(String[] values, char separator)
    {
        return toCharacterSeparatedValues(values, null, separator);
    }

    public static final String toCharacterSeparatedValues(String[] values, String valuesFormat, char separator)
    {
        // Null or empty input returns null, not "".
        if (values == null || values.length == 0)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                builder.append(separator);
            }

            // valuesFormat is applied to each value, so "'%s'" with ',' turns [a, b] into 'a','b'.
            builder.append(valuesFormat != null ? String.format(valuesFormat, values[i]) : values[i]);
        }

        return builder.toString();
    }

    public static final boolean isNullOrEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * Returns the first matching index, or -1.
     */
    public static final int searchArray(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == value)
            {
                return i;
            }
        }

        return -1;
    }

    public static final String stripToDigits(String value)
    {
        StringBuilder builder = new StringBuilder();
        // Null input yields "". Character.isDigit also accepts non-ASCII digits.
        int length = value != null ? value.length() : 0;

        for (int i = 0; i < length; i++)
        {
            char c = value.charAt(i);
            if (Character.isDigit(c))
            {
                builder.append(c);
            }
        }

        return builder.toString();
    }
}

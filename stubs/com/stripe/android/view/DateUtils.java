// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.view;

import java.util.Calendar;

public final class DateUtils {

    public static final DateUtils INSTANCE = new DateUtils();

    private DateUtils() {
    }

    /** A card is valid through the end of its expiry month. */
    public static boolean isExpiryDataValid(int expiryMonth, int expiryYear) {
        final Calendar now = Calendar.getInstance();
        final int year = now.get(Calendar.YEAR);
        final int month = now.get(Calendar.MONTH) + 1;
        return expiryMonth >= 1 && expiryMonth <= 12 && expiryYear < year + 100
            && (expiryYear > year || (expiryYear == year && expiryMonth >= month));
    }

    /** "31" is 2031; a year more than 80 years past is taken in the next century. */
    public int convertTwoDigitYearToFour(int inputYear) {
        if (inputYear > 99 || inputYear < 0) {
            return inputYear;
        }
        final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int year = thisYear / 100 * 100 + inputYear;
        if (year < thisYear - 80) {
            year += 100;
        }
        return year;
    }
}

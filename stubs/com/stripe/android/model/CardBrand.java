// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.model;

/** Brands by number prefix, with the length a full number of the brand has. */
public enum CardBrand {
    AmericanExpress(15, "34", "37"),
    DinersClub(14, "300", "301", "302", "303", "304", "305", "36", "38", "39"),
    Discover(16, "6011", "644", "645", "646", "647", "648", "649", "65"),
    JCB(16, "35"),
    MasterCard(16, "2221-2720", "51", "52", "53", "54", "55"),
    UnionPay(16, "62"),
    Visa(16, "4"),
    Unknown(0);

    private final int mLength;
    private final String[] mPrefixes;

    CardBrand(int length, String... prefixes) {
        mLength = length;
        mPrefixes = prefixes;
    }

    public int getLength() {
        return mLength;
    }

    /** A prefix "a-b" is the range of 4-digit starts from a to b. */
    public static CardBrand fromCardNumber(String number) {
        for (CardBrand brand : values()) {
            for (String prefix : brand.mPrefixes) {
                final int dash = prefix.indexOf('-');
                if (dash < 0 ? number.startsWith(prefix)
                        : number.length() >= 4 && number.substring(0, 4).compareTo(prefix.substring(0, dash)) >= 0
                            && number.substring(0, 4).compareTo(prefix.substring(dash + 1)) <= 0) {
                    return brand;
                }
            }
        }
        return Unknown;
    }
}

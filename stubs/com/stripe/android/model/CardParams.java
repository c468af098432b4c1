// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.model;

/** The card a token is asked for. */
public final class CardParams {

    private final String mNumber;
    private final int mExpMonth;
    private final int mExpYear;
    private final String mCvc;
    private final String mName;
    private final Address mAddress;

    public CardParams(String number, int expMonth, int expYear, String cvc, String name, Address address) {
        mNumber = number;
        mExpMonth = expMonth;
        mExpYear = expYear;
        mCvc = cvc;
        mName = name;
        mAddress = address;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getExpMonth() {
        return mExpMonth;
    }

    public int getExpYear() {
        return mExpYear;
    }

    public Address getAddress() {
        return mAddress;
    }
}

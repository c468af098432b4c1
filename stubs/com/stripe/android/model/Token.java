// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.model;

public final class Token {

    private final String mId;

    public Token(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}

// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.model;

public final class Address {

    public static final class Builder {

        private String mPostalCode;

        public Builder setPostalCode(String postalCode) {
            mPostalCode = postalCode;
            return this;
        }

        public Address build() {
            return new Address(mPostalCode);
        }
    }

    private final String mPostalCode;

    private Address(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getPostalCode() {
        return mPostalCode;
    }
}

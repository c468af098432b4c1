// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android.view;

import android.content.Context;
import android.widget.EditText;

import com.stripe.android.model.CardBrand;

/** A card number field that tells its brand and whether it holds a valid number. */
public class CardNumberEditText extends EditText {

    public CardNumberEditText(Context context) {
        super(context);
    }

    public CardBrand getCardBrand() {
        return CardBrand.fromCardNumber(digits());
    }

    /** A known brand's length and a correct Luhn check digit. */
    public boolean isCardNumberValid() {
        final String number = digits();
        if (number.isEmpty() || !number.matches("[0-9]+") || number.length() != getCardBrand().getLength()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private String digits() {
        return getText().toString().replace(" ", "");
    }
}

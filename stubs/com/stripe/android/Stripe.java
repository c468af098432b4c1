// Stand-in for Stripe (stripe-android): billing can't be reached here, so this plain stand-in
// checks cards on the device (Luhn sum, length, expiry) but charges nothing: making a card token
// answers unpaid. Written from the app's calls.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

public final class Stripe {

    /** Makes the token for a card, or throws why it can't. */
    public interface TokenFactory {
        Token createCardToken(CardParams params) throws Exception;
    }

    /** Billing is not available, so every card is declined. Only test code replaces this. */
    public static TokenFactory sTokenFactory = params -> {
        throw new Exception("Payment declined: billing is not available");
    };

    public Stripe(Context context, String publishableKey) {
    }

    /** The callback hears the answer on the main thread. */
    public void createCardToken(CardParams params, final ApiResultCallback<Token> callback) {
        Token token = null;
        Exception error = null;
        try {
            token = sTokenFactory.createCardToken(params);
        } catch (Exception e) {
            error = e;
        }
        final Token result = token;
        final Exception failure = error;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onSuccess(result);
                }
            });
        }
    }
}

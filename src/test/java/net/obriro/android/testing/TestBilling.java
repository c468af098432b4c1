package net.obriro.android.testing;

import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import server.ApiServer;
import server.State;

/**
 * Test-only billing, the card processor on both sides: the Stripe stand-in gets its token answer
 * here (a token for each card it is asked about), and the server replacement asks here which card
 * a token stands for and whether a charge is paid (only when installed as paid). Nothing outside
 * the tests sets it; uninstall() puts back the stand-ins' own answers (no token, no billing).
 */
public final class TestBilling implements Stripe.TokenFactory, State.Billing {

    private static Stripe.TokenFactory sOriginalTokenFactory;

    private final Map<String, JSONObject> mCards = new ConcurrentHashMap<>();
    private final AtomicInteger mTokenRequests = new AtomicInteger();
    private final boolean mPaid;

    private TestBilling(boolean paid) {
        mPaid = paid;
    }

    /** Installs billing that tokenizes cards and, when paid, takes every charge. */
    public static TestBilling install(ApiServer server, boolean paid) {
        final TestBilling billing = new TestBilling(paid);
        if (sOriginalTokenFactory == null) {
            sOriginalTokenFactory = Stripe.sTokenFactory;
        }
        Stripe.sTokenFactory = billing;
        final State state = server.getState();
        synchronized (state) {
            state.billing = billing;
        }
        return billing;
    }

    public static void uninstall(ApiServer server) {
        if (sOriginalTokenFactory != null) {
            Stripe.sTokenFactory = sOriginalTokenFactory;
        }
        final State state = server.getState();
        synchronized (state) {
            state.billing = null;
        }
    }

    /** How many cards the app has asked Stripe to tokenize. */
    public int tokenRequests() {
        return mTokenRequests.get();
    }

    @Override
    public Token createCardToken(CardParams params) throws Exception {
        final String token = "tok_" + mTokenRequests.incrementAndGet();
        final String number = params.getNumber().replace(" ", "");
        final int year = params.getExpYear() < 100 ? 2000 + params.getExpYear() : params.getExpYear();
        mCards.put(token, new JSONObject().put("last4", number.substring(number.length() - 4))
                .put("exp_month", params.getExpMonth()).put("exp_year", year));
        return new Token(token);
    }

    @Override
    public JSONObject card(String cardToken) {
        return mCards.get(cardToken);
    }

    @Override
    public boolean charge(String cardToken, double amount) {
        return mPaid;
    }
}

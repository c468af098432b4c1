/*
 * Fetches the payment details for the given params and exposes those params afterwards, so code
 * that receives the result can match it to the request that produced it.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;

public final class CBGetPaymentDetailsLoader extends CBApiLoader<PaymentDetails> {

    /**
     * Set at class initialization by incrementing the counter that all these loaders share.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetPaymentDetailsParams mParams;

    public CBGetPaymentDetailsLoader(Context context, GetPaymentDetailsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<PaymentDetails> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getPaymentDetails(mParams);
    }

    /**
     * Returns the same instance held in mParams, not a copy.
     */
    public final GetPaymentDetailsParams getParams() {
        return mParams;
    }
}

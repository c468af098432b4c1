/*
 * Creates a subscription from the params supplied at construction via the API manager; unlike its
 * siblings the class is not final, but load is, so subclasses cannot change which request is sent.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.SubscriptionResult;
import net.obriro.sdk.requests.params.CreateSubscriptionParams;

@SuppressWarnings("WeakerAccess")
public class CBCreateSubscriptionLoader extends CBApiLoader<SubscriptionResult> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CreateSubscriptionParams mParams;

    public CBCreateSubscriptionLoader(Context context, CreateSubscriptionParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<SubscriptionResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.createSubscription(mParams);
    }
    
}

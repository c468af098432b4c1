/*
 * Fetches affiliate details for the params supplied at construction through the API manager, and
 * the base loader returns them wrapped with the HTTP response or as a captured error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.requests.params.GetAffiliateDetailsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetAffiliateDetailsLoader extends CBApiLoader<Affiliate> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetAffiliateDetailsParams mParams;

    public CBGetAffiliateDetailsLoader(Context context, GetAffiliateDetailsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Affiliate> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getAffiliateDetails(mParams);
    }

}

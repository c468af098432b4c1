/*
 * Fetches a single Promoter's details for the given params and returns the manager's HTTP response
 * without changing it.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.requests.params.GetPromoterDetailsParams;

public final class CBGetPromoterDetailsLoader extends CBApiLoader<Promoter> {

    /**
     * Drawn from the shared counter when the class initializes, so the value depends on which
     * loaders were used first.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetPromoterDetailsParams mParams;

    public CBGetPromoterDetailsLoader(Context context, GetPromoterDetailsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Promoter> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getPromoterDetails(mParams);
    }
}

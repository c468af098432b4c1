/*
 * Fetches the list of markets as an array with no parameters, so every load of this loader sends
 * the same request.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Market;

public final class CBGetMarketsLoader extends CBApiLoader<Market[]> {

    /**
     * Numbered from the counter shared across loaders when the class initializes.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetMarketsLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<Market[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getMarkets();
    }
}

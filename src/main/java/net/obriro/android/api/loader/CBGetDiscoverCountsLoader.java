/*
 * Loads discover counts for the params given at construction; it takes the same GetCountsParams as
 * the plain counts loader but calls getDiscoverCounts instead, and exposes no params getter.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.requests.params.GetCountsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetDiscoverCountsLoader extends CBApiLoader<List<Count>> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCountsParams mParams;

    public CBGetDiscoverCountsLoader(Context context, GetCountsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<Count>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getDiscoverCounts(mParams);
    }

}

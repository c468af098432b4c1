/*
 * Loads the list of curated collections for the params given at construction; it shares
 * GetCollectionsParams with the plain collections loader but calls a different API manager method.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetCuratedCollectionsLoader extends CBApiLoader<List<CuratedCollection>> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCollectionsParams mParams;

    public CBGetCuratedCollectionsLoader(Context context, GetCollectionsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the params this loader was built with, so a caller can tell which query a finished
     * result answers.
     */
    public final GetCollectionsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<List<CuratedCollection>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCuratedCollections(mParams);
    }

}

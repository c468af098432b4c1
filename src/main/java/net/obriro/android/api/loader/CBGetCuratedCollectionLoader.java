/*
 * Loads one curated collection using the single-collection params given at construction; the base
 * loader wraps the response or any error for the caller.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.requests.params.GetCollectionParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetCuratedCollectionLoader extends CBApiLoader<CuratedCollection> {

    /**
     * Set once, at class initialization, from the shared counter.
     */
    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCollectionParams mParams;

    public CBGetCuratedCollectionLoader(Context context, GetCollectionParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<CuratedCollection> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCuratedCollection(mParams);
    }

}

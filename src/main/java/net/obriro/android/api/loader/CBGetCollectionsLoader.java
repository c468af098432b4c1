/*
 * Loads the list of collections for the params given at construction via the API manager; the base
 * loader wraps the response or any error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetCollectionsLoader extends CBApiLoader<List<Collection>> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCollectionsParams mParams;

    public CBGetCollectionsLoader(Context context, GetCollectionsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the params the request was built from, letting a caller match a finished result to
     * what it asked for.
     */
    public final GetCollectionsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<List<Collection>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCollections(mParams);
    }

}

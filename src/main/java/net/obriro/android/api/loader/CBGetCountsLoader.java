/*
 * Loads a list of counts for the params given at construction through the API manager, with the
 * base loader wrapping the response or error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.requests.params.GetCountsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetCountsLoader extends CBApiLoader<List<Count>> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCountsParams mParams;

    public CBGetCountsLoader(Context context, GetCountsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Hands back the same params object the request used, so callers can see what was asked.
     */
    public final GetCountsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<List<Count>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCounts(mParams);
    }

}

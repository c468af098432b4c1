/*
 * Fetches a single FullAccessLoad value, not a list, for the given params by handing the call to
 * the API manager.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.FullAccessLoad;
import net.obriro.sdk.requests.params.GetFullAccessLoadParams;

public final class CBGetFullAccessLoadLoader extends CBApiLoader<FullAccessLoad> {

    /**
     * Drawn from the shared counter when the class is initialized, so its number changes with the
     * order in which loader classes are first used.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetFullAccessLoadParams mParams;

    public CBGetFullAccessLoadLoader(Context context, GetFullAccessLoadParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<FullAccessLoad> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getFullAccessLoad(mParams);
    }
}

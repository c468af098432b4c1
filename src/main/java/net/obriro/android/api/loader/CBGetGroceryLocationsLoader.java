/*
 * Loads grocery locations for a GetLocationsParams query and exposes that query through getParams,
 * so code holding the loader can tell which search produced the result list.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsParams;

public final class CBGetGroceryLocationsLoader extends CBApiLoader<List<Location>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationsParams mParams;

    public CBGetGroceryLocationsLoader(Context context, GetLocationsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the same object passed to the constructor, so any change made through it also
     * changes later loads.
     */
    public final GetLocationsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<List<Location>> load(CBApiManager apiManager) throws Throwable {
        // The same params type also drives the general, list-style and organisation location
        // loaders; only the manager method differs.
        return apiManager.getGroceryLocations(mParams);
    }
}

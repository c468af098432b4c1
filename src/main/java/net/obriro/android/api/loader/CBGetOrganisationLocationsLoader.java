/*
 * Loads the locations of an organisation for a GetLocationsParams query and keeps that query
 * available through getParams, so code holding the loader can tell which search produced the
 * result.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsParams;

public final class CBGetOrganisationLocationsLoader extends CBApiLoader<List<Location>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationsParams mParams;

    public CBGetOrganisationLocationsLoader(Context context, GetLocationsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the constructor's object as it is; changing it afterwards changes what later loads
     * send.
     */
    public final GetLocationsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<List<Location>> load(CBApiManager apiManager) throws Throwable {
        // Errors from this call propagate unchanged.
        return apiManager.getOrganisationLocations(mParams);
    }
}

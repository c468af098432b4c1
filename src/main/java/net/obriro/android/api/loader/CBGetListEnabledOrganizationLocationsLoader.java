/*
 * Fetches the locations of enabled organizations that match the given params and returns them as a
 * list in the HTTP response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetListEnabledOrganizationLocationsParams;

public final class CBGetListEnabledOrganizationLocationsLoader extends CBApiLoader<List<Location>> {

    /**
     * Assigned once, at class initialization, from the counter shared by all these loaders, so its
     * value varies with which loaders were used first.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetListEnabledOrganizationLocationsParams mParams;

    public CBGetListEnabledOrganizationLocationsLoader(Context context, GetListEnabledOrganizationLocationsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<Location>> load(CBApiManager apiManager) throws Throwable {
        // Any error from this call propagates unchanged.
        return apiManager.getListEnabledOrganizationLocations(mParams);
    }
}

/*
 * Fetches locations for a GetLocationsParams query as a single LocationsList object instead of a
 * plain list, and keeps the query readable through getParams.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.LocationsList;
import net.obriro.sdk.requests.params.GetLocationsParams;

public final class CBGetLocationsListLoader extends CBApiLoader<LocationsList> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationsParams mParams;

    public CBGetLocationsListLoader(Context context, GetLocationsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Gives back the stored reference, not a copy, so callers see exactly the query that this
     * loader sends.
     */
    public final GetLocationsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<LocationsList> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getLocationsList(mParams);
    }
}

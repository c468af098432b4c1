/*
 * Looks up locations by the identifiers carried in GetLocationsByIdParams and returns the matches
 * as a list in the HTTP response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsByIdParams;

public final class CBGetLocationsByIdLoader extends CBApiLoader<List<Location>> {

    /**
     * Increments the counter shared by all loaders once, when the class is initialized.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationsByIdParams mParams;

    public CBGetLocationsByIdLoader(Context context, GetLocationsByIdParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<Location>> load(CBApiManager apiManager) throws Throwable {
        // Each load sends the same params object.
        return apiManager.getLocationsById(mParams);
    }
}

/*
 * Fetches one Location for the given params; the result is the SDK model class, not the platform's
 * location type.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationParams;

public final class CBGetLocationLoader extends CBApiLoader<Location> {

    /**
     * Set from the shared counter when this class is first initialized, so the number depends on
     * how the app uses the loaders.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationParams mParams;

    public CBGetLocationLoader(Context context, GetLocationParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Location> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getLocation(mParams);
    }
}

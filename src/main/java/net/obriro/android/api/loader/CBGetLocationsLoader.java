/*
 * Loads locations for a query and also carries an optional platform location alongside it for the
 * caller's own use.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.requests.params.GetLocationsParams;

public final class CBGetLocationsLoader extends CBApiLoader<List<Location>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationsParams mParams;
    /**
     * Fully qualified because the imported name Location already refers to the SDK model; the
     * field is null when the two-argument constructor is used.
     */
    private final android.location.Location mReferenceLocation;

    public CBGetLocationsLoader(Context context, GetLocationsParams params) {
        // Delegates with a null reference location, so getReferenceLocation returns null for
        // loaders built this way.
        this(context, params, null);
    }

    public CBGetLocationsLoader(Context context, GetLocationsParams params, android.location.Location referenceLocation) {
        super(context);
        mParams = params;
        mReferenceLocation = referenceLocation;
    }

    public final GetLocationsParams getParams() {
        return mParams;
    }

    public final android.location.Location getReferenceLocation() {
        return mReferenceLocation;
    }

    @Override
    protected final HttpResponse<List<Location>> load(CBApiManager apiManager) throws Throwable {
        // Only mParams reaches the manager; mReferenceLocation plays no part in the request.
        return apiManager.getLocations(mParams);
    }
}

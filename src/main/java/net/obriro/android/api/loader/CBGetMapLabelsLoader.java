/*
 * Fetches the map labels as an array; the loader takes no params, so every load issues the same
 * request.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.MapLabel;

public final class CBGetMapLabelsLoader extends CBApiLoader<MapLabel[]> {

    /**
     * Comes from the shared counter at class initialization.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetMapLabelsLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<MapLabel[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getMapLabels();
    }
}

/*
 * Fetches the menu statistics with a call that takes no parameters, so every load sends an
 * identical request.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.MenuStats;

public final class CBGetMenuStatsLoader extends CBApiLoader<MenuStats> {

    /**
     * Comes from the shared counter at class initialization.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetMenuStatsLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<MenuStats> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getMenuStats();
    }
}

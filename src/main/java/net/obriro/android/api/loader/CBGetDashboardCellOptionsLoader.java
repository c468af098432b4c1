/*
 * Loads the dashboard cell options as an array; the request takes no params, and the base loader
 * wraps the response or any thrown error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.DashboardCellOption;

@SuppressWarnings("WeakerAccess")
public final class CBGetDashboardCellOptionsLoader extends CBApiLoader<DashboardCellOption[]> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetDashboardCellOptionsLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<DashboardCellOption[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getDashboardCellOptions();
    }

}

/*
 * Loads the value for one dashboard cell using the params given at construction, via the API
 * manager, with the base loader wrapping the response or error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetDashboardCellValueParams;
import net.obriro.sdk.model.DashboardCellValue;

@SuppressWarnings("WeakerAccess")
public final class CBGetDashboardCellValueLoader extends CBApiLoader<DashboardCellValue> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CBGetDashboardCellValueParams mParams;

    public CBGetDashboardCellValueLoader(Context context, CBGetDashboardCellValueParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the params object the request used, which lets a caller link a finished value back
     * to the cell it asked about.
     */
    public final CBGetDashboardCellValueParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<DashboardCellValue> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getDashboardCellValue(mParams);
    }

}

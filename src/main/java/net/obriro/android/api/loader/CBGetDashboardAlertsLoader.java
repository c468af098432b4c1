/*
 * Loads dashboard alerts for the params given at construction through the API manager; the base
 * loader wraps the alerts response or any thrown error as a CBApiLoadResult.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetDashboardAlertsParams;
import net.obriro.sdk.model.DashboardAlertsResult;

@SuppressWarnings("WeakerAccess")
public final class CBGetDashboardAlertsLoader extends CBApiLoader<DashboardAlertsResult> {

    /**
     * Fixed per class when the class is first initialized, from the shared counter.
     */
    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CBGetDashboardAlertsParams mParams;

    public CBGetDashboardAlertsLoader(Context context, CBGetDashboardAlertsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<DashboardAlertsResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getDashboardAlerts(mParams);
    }

}

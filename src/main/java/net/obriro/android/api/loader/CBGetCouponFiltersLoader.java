/*
 * Loads the available coupon filters as an array for the params given at construction; the base
 * loader turns the response or any thrown error into a CBApiLoadResult.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetCouponFiltersParams;
import net.obriro.sdk.model.CouponFilter;

@SuppressWarnings("WeakerAccess")
public final class CBGetCouponFiltersLoader extends CBApiLoader<CouponFilter[]> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CBGetCouponFiltersParams mParams;

    public CBGetCouponFiltersLoader(Context context, CBGetCouponFiltersParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<CouponFilter[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCouponFilters(mParams);
    }

}

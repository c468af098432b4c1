/*
 * Loads an array of coupons for the params given at construction via the API manager; the base
 * loader wraps the response, or a thrown error, as the result.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.requests.params.GetCouponsParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetCouponsLoader extends CBApiLoader<Coupon[]> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetCouponsParams mParams;

    public CBGetCouponsLoader(Context context, GetCouponsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Coupon[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getCoupons(mParams);
    }

}

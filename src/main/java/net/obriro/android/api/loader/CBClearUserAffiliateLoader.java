/*
 * Runs the clear-user-affiliate request with no input; its Void body means callers judge the
 * outcome from the response status or the wrapped error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;

@SuppressWarnings("WeakerAccess")
public final class CBClearUserAffiliateLoader extends CBApiLoader<Void> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBClearUserAffiliateLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<Void> load(CBApiManager apiManager) throws Throwable {
        return apiManager.clearUserAffiliate();
    }

}

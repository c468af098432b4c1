/*
 * Fetches the promoter status with a call that takes no parameters; every load of this loader
 * therefore sends the same request.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.PromoterStatus;

public final class CBGetPromoterStatusLoader extends CBApiLoader<PromoterStatus> {

    /**
     * Increments the shared loader counter once, when the class is initialized.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetPromoterStatusLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<PromoterStatus> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getPromoterStatus();
    }
}

/*
 * Requests the per-organization load figures for a full-access category and returns them as a list
 * in the HTTP response; every load reuses the params given at construction.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.FullAccessOrganizationLoad;
import net.obriro.sdk.requests.params.GetFullAccessCategoryLoadParams;

public final class CBGetFullAccessCategoryLoadLoader extends CBApiLoader<List<FullAccessOrganizationLoad>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    /**
     * Held by reference, not copied, so changes the caller makes to this object before a load
     * reach the request.
     */
    private final GetFullAccessCategoryLoadParams mParams;

    public CBGetFullAccessCategoryLoadLoader(Context context, GetFullAccessCategoryLoadParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<FullAccessOrganizationLoad>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getFullAccessCategoryLoad(mParams);
    }
}

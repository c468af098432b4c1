/*
 * Fetches one savings entry at a time by asking for a page of size one at a stored position,
 * rather than taking a prepared params object.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetSavingsParams;
import net.obriro.sdk.model.OrganizationSavings;

public final class CBGetSavingByIndexLoader extends CBApiLoader<List<OrganizationSavings>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    /**
     * Passed through as the page index; nothing here checks its range.
     */
    private final int mIndex;

    public CBGetSavingByIndexLoader(Context context, int index) {
        super(context);
        mIndex = index;
    }

    @Override
    protected final HttpResponse<List<OrganizationSavings>> load(CBApiManager apiManager) throws Throwable {
        // A new params object is built on every load, so nothing carries over between calls and
        // the caller has no params object to change.
        CBGetSavingsParams params = new CBGetSavingsParams();
        params.setPageIndex(mIndex);
        // A page size of 1 turns the page index into an item position: with an index of 3, the
        // request covers one item at page index 3.
        params.setPageSize(1);
        return apiManager.getSavings(params);
    }
}

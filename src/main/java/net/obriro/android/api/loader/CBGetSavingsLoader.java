/*
 * Fetches organization savings as a list for a caller-supplied GetSavingsParams, as opposed to the
 * single-item loader, which builds its own one-entry page.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.requests.params.GetSavingsParams;

public final class CBGetSavingsLoader extends CBApiLoader<List<OrganizationSavings>> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetSavingsParams mParams;

    /**
     * The parameter shares the field's name, so the assignment needs this to reach the field.
     */
    public CBGetSavingsLoader(Context context, GetSavingsParams mParams) {
        super(context);
        this.mParams = mParams;
    }

    @Override
    protected final HttpResponse<List<OrganizationSavings>> load(CBApiManager apiManager) throws Throwable {
        // The params are sent as given; paging is whatever the caller set.
        return apiManager.getSavings(mParams);
    }
}

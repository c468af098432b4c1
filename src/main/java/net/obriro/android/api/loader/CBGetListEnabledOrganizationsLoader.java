/*
 * Fetches enabled organizations as an array of pairs, where each Map.Entry ties an Organization to
 * a Location, instead of returning a list or two separate collections.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.Map;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Organization;
import net.obriro.sdk.requests.params.GetListEnabledOrganizationsParams;

/**
 * Code that reads the result takes the organization from each entry's key and its location from
 * the entry's value.
 */
public final class CBGetListEnabledOrganizationsLoader extends CBApiLoader<Map.Entry<Organization, Location>[]> {

    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetListEnabledOrganizationsParams mParams;

    public CBGetListEnabledOrganizationsLoader(Context context, GetListEnabledOrganizationsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Map.Entry<Organization, Location>[]> load(CBApiManager apiManager) throws Throwable {
        // The manager builds the array; this loader passes it through unchanged.
        return apiManager.getListEnabledOrganizations(mParams);
    }
}

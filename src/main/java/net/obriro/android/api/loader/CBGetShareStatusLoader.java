/*
 * Fetches the share status for the given params and passes the manager's HTTP response back as it
 * comes.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.ShareStatus;
import net.obriro.sdk.requests.params.GetShareStatusParams;

public final class CBGetShareStatusLoader extends CBApiLoader<ShareStatus> {

    /**
     * Set from the counter shared by all these loaders at class initialization.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetShareStatusParams mParams;

    /**
     * The parameter hides the field of the same name, which is why the assignment below uses
     * this.mParams.
     */
    public CBGetShareStatusLoader(Context context, GetShareStatusParams mParams) {
        super(context);
        this.mParams = mParams;
    }

    @Override
    protected final HttpResponse<ShareStatus> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getShareStatus(mParams);
    }
}

/*
 * Loads the feed entries selected by a GetFeedParams object and passes the manager's HTTP response
 * back unchanged.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.requests.params.GetFeedParams;

public final class CBGetFeedLoader extends CBApiLoader<List<FeedEntry>> {

    /**
     * Increments the shared counter once at class initialization, so this id does not follow the
     * order of the files.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetFeedParams mParams;

    public CBGetFeedLoader(Context context, GetFeedParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<FeedEntry>> load(CBApiManager apiManager) throws Throwable {
        // Exceptions from the manager are not caught here and propagate through the Throwable
        // clause.
        return apiManager.getFeed(mParams);
    }
}

/*
 * Fetches the featured feed entries for the given params through the API manager and returns them
 * as a list inside the HTTP response.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.requests.params.GetFeedFeaturedEntriesParams;

public final class CBGetFeedFeaturedEntriesLoader extends CBApiLoader<List<FeedEntry>> {

    /**
     * Set once, when the class is initialized, from the counter shared by all these loaders, so
     * the value depends on which loaders were used first.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetFeedFeaturedEntriesParams mParams;

    public CBGetFeedFeaturedEntriesLoader(Context context, GetFeedFeaturedEntriesParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<FeedEntry>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getFeedFeaturedEntries(mParams);
    }
}

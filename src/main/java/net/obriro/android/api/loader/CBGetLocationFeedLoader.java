/*
 * Loads the feed entries for a single location described by GetLocationFeedParams, in the same
 * list-of-entries form that the general and featured feed loaders return.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.requests.params.GetLocationFeedParams;

public final class CBGetLocationFeedLoader extends CBApiLoader<List<FeedEntry>> {

    /**
     * Taken from the shared counter at class initialization, so it is not fixed across runs.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetLocationFeedParams mParams;

    public CBGetLocationFeedLoader(Context context, GetLocationFeedParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<List<FeedEntry>> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getLocationFeed(mParams);
    }
}

/*
 * Fetches branded content, delivered as a String body, for the params given at construction; the
 * base loader wraps the response or any thrown error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.requests.params.GetBrandedContentParams;

@SuppressWarnings("WeakerAccess")
public final class CBGetBrandedContentLoader extends CBApiLoader<String> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetBrandedContentParams mParams;

    public CBGetBrandedContentLoader(Context context, GetBrandedContentParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<String> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getBrandedContent(mParams);
    }

}

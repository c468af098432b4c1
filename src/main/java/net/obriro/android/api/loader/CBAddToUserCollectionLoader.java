/*
 * Runs one add-to-user-collection request off the main thread: the params captured at construction
 * go to the shared API manager, and the base loader wraps the HTTP response or any thrown error in
 * a result.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.AddToUserCollectionParams;

@SuppressWarnings("WeakerAccess")
public final class CBAddToUserCollectionLoader extends CBApiLoader<UserCollection> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final AddToUserCollectionParams mParams;

    public CBAddToUserCollectionLoader(Context context, AddToUserCollectionParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<UserCollection> load(CBApiManager apiManager) throws Throwable {
        return apiManager.addToUserCollection(mParams);
    }

}

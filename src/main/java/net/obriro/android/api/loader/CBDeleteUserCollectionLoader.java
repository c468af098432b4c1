/*
 * Deletes a user collection using the params given at construction; the response body is Void, so
 * the HTTP response or the wrapped error is all the caller receives.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.requests.params.DeleteUserCollectionParams;

@SuppressWarnings("WeakerAccess")
public final class CBDeleteUserCollectionLoader extends CBApiLoader<Void> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final DeleteUserCollectionParams mParams;

    public CBDeleteUserCollectionLoader(Context context, DeleteUserCollectionParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Void> load(CBApiManager apiManager) throws Throwable {
        return apiManager.deleteUserCollection(mParams);
    }

}

/*
 * Creates a user collection via the API manager from the params captured at construction; the base
 * loader wraps the returned collection response, or any thrown error, for the caller.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.CreateUserCollectionParams;

@SuppressWarnings("WeakerAccess")
public final class CBCreateUserCollectionLoader extends CBApiLoader<UserCollection> {

    /**
     * Pre-increments the shared counter, so this class's id follows the ones taken before it.
     */
    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CreateUserCollectionParams mParams;

    public CBCreateUserCollectionLoader(Context context, CreateUserCollectionParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<UserCollection> load(CBApiManager apiManager) throws Throwable {
        return apiManager.createUserCollection(mParams);
    }

}

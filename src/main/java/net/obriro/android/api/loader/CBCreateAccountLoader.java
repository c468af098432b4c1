/*
 * Registers a new account by passing the RegisterParams given at construction to the API manager's
 * register call; the base loader runs it in the background and wraps the response or error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.RegisterResult;
import net.obriro.sdk.requests.params.RegisterParams;

@SuppressWarnings("WeakerAccess")
public final class CBCreateAccountLoader extends CBApiLoader<RegisterResult> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final RegisterParams mParams;

    public CBCreateAccountLoader(Context context, RegisterParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<RegisterResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.register(mParams);
    }

}

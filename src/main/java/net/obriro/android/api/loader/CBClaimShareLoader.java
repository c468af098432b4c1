/*
 * Runs the claim-share request with the params given at construction, returning the base loader's
 * wrapped response or error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBClaimShareParams;
import net.obriro.sdk.model.ClaimShareResult;

@SuppressWarnings("WeakerAccess")
public final class CBClaimShareLoader extends CBApiLoader<ClaimShareResult> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final CBClaimShareParams mParams;

    public CBClaimShareLoader(Context context, CBClaimShareParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Exposes the same params object the request uses, so a caller can read back what a finished
     * loader was asked to claim.
     */
    public final CBClaimShareParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<ClaimShareResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.claimShare(mParams);
    }

}

/*
 * Runs the claim-affiliate-trial request through the API manager on the loader's background path;
 * no params are passed in, and the base loader wraps the response or any error.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.ClaimAffiliateTrialResult;

@SuppressWarnings("WeakerAccess")
public final class CBClaimAffiliateTrialLoader extends CBApiLoader<ClaimAffiliateTrialResult> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBClaimAffiliateTrialLoader(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<ClaimAffiliateTrialResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.claimAffiliateTrail();
    }

}

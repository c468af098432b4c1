/*
 * Submits an activation code through the API manager using the params fixed at construction and
 * yields the activation result; the base loader wraps it, or any thrown error, in a
 * CBApiLoadResult.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.CodeActivationResult;
import net.obriro.sdk.requests.params.ConsumeActivationCodeParams;

@SuppressWarnings("WeakerAccess")
public final class CBConsumeActivationCodeLoader extends CBApiLoader<CodeActivationResult> {

    /**
     * Drawn from the shared generator when the class is first initialized.
     */
    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final ConsumeActivationCodeParams mParams;

    public CBConsumeActivationCodeLoader(Context context, ConsumeActivationCodeParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<CodeActivationResult> load(CBApiManager apiManager) throws Throwable {
        return apiManager.consumeActivationCode(mParams);
    }

}

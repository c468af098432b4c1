/*
 * Loads punchcards as an array for the given params and keeps those params readable through
 * getParams, so the caller can see which query produced the result.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetPunchcardsParams;

public final class CBGetPunchcardsLoader extends CBApiLoader<Punchcard[]> {

    /**
     * Assigned from the shared counter at class initialization.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetPunchcardsParams mParams;

    public CBGetPunchcardsLoader(Context context, GetPunchcardsParams params) {
        super(context);
        mParams = params;
    }

    /**
     * Returns the stored reference itself, not a copy.
     */
    public final GetPunchcardsParams getParams() {
        return mParams;
    }

    @Override
    protected final HttpResponse<Punchcard[]> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getPunchcards(mParams);
    }
}

/*
 * Fetches detailed punchcard records as an array for the given params, as a counterpart to the
 * plain punchcards loader, which returns the same element type.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.requests.params.GetPunchcardsDetailsParams;

public final class CBGetPunchcardsDetailsLoader extends CBApiLoader<Punchcard[]> {

    /**
     * Taken from the counter shared by all loaders when the class initializes.
     */
    public final static int LOADER_ID = ++LOADER_ID_GENERATOR;

    private final GetPunchcardsDetailsParams mParams;

    public CBGetPunchcardsDetailsLoader(Context context, GetPunchcardsDetailsParams params) {
        super(context);
        mParams = params;
    }

    @Override
    protected final HttpResponse<Punchcard[]> load(CBApiManager apiManager) throws Throwable {
        // Exceptions thrown by the manager propagate through the Throwable clause.
        return apiManager.getPunchcardsDetails(mParams);
    }
}

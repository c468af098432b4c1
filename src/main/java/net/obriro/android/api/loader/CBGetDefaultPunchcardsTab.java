/*
 * Loads the default punchcards tab through the API manager; no params are taken, and the base
 * loader wraps the response or any thrown error into a result.
 */
package net.obriro.android.api.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.PunchcardsTab;

@SuppressWarnings("WeakerAccess")
public final class CBGetDefaultPunchcardsTab extends CBApiLoader<PunchcardsTab> {

    public static final int LOADER_ID = ++LOADER_ID_GENERATOR;

    public CBGetDefaultPunchcardsTab(Context context) {
        super(context);
    }

    @Override
    protected final HttpResponse<PunchcardsTab> load(CBApiManager apiManager) throws Throwable {
        return apiManager.getDefaultPunchcardsTab();
    }

}

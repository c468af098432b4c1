/*
 * Base for the API loaders: loadInBackground hands the API manager singleton to the subclass's
 * load and wraps the response, or anything thrown, in a CBApiLoadResult instead of letting it
 * escape.
 */
package net.obriro.android.api.loader;

import android.content.Context;
import android.util.Log;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.loader.CBBaseLoader;
import net.obriro.android.loader.CBLoadResult;

public abstract class CBApiLoader<T> extends CBBaseLoader<HttpResponse<T>> {

    public CBApiLoader(Context context) {
        super(context);
    }

    @Override
    public CBLoadResult<HttpResponse<T>> loadInBackground() {
        try {
            HttpResponse<T> response = load(CBApiManager.getInstance());
            return new CBApiLoadResult<>(response);
        } catch (Throwable throwable) {
            // String.valueOf logs the text null when the throwable has no message.
            Log.e(CBApplication.LOG_TAG, String.valueOf(throwable.getMessage()));
            return new CBApiLoadResult<>(throwable);
        }
    }

    protected abstract HttpResponse<T> load(CBApiManager apiManager) throws Throwable;

}

/*
 * Carries the outcome of one API load: either the HTTP response or the error thrown while getting
 * it.
 */
package net.obriro.android.api.loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.loader.CBLoadResult;

public class CBApiLoadResult<T> extends CBLoadResult<HttpResponse<T>> {

    public CBApiLoadResult(HttpResponse<T> data) {
        super(data);
    }

    public CBApiLoadResult(Throwable error) {
        super(error);
    }

}

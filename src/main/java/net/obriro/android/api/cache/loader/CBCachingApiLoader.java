/*
 * Base for loaders of an HttpResponse that narrows loadInBackground to return a
 * CBCachingApiLoadResult, which can carry a cached value instead of a response.
 */
package net.obriro.android.api.cache.loader;

import android.content.Context;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.loader.CBBaseLoader;

public abstract class CBCachingApiLoader<T> extends CBBaseLoader<HttpResponse<T>> {

	public CBCachingApiLoader(Context context) {
		super(context);
	}

	@Override
	public abstract CBCachingApiLoadResult<T> loadInBackground();
	
}

package net.obriro.android.api.cache.loader;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.loader.CBLoadResult;

/**
 * Carries either an HTTP response, an error, or a result served entirely from cache with no
 * request made.
 */
public class CBCachingApiLoadResult<T> extends CBLoadResult<HttpResponse<T>> {

	private final T mCachedResult;
	
	public CBCachingApiLoadResult(T cachedResult) {
		// The cast selects the response constructor; a bare null would also match the Throwable
		// one.
		super((HttpResponse<T>) null);
		mCachedResult = cachedResult;
	}

	public CBCachingApiLoadResult(HttpResponse<T> apiResponse) {
		super(apiResponse);
		mCachedResult = null;
	}
	
	public CBCachingApiLoadResult(Throwable error) {
		super(error);
		mCachedResult = null;
	}
	
	/**
	 * Returns the cached result.
	 * @return the cached result, or null if the load failed, or if the result was not cached
	 */
	public final T getCachedResult() {
		return mCachedResult;
	}

}

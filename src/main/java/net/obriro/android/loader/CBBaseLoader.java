/*
 * Loader base that caches the last CBLoadResult and re-delivers it on every start, loading again
 * only when nothing is cached or the content has changed. Subclasses supply loadInBackground.
 */
package net.obriro.android.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class CBBaseLoader<T> extends AsyncTaskLoader<CBLoadResult<T>> {

    public static int LOADER_ID_GENERATOR;

    private CBLoadResult<T> mResult = null;


    public CBBaseLoader(Context context) {
        super(context);
    }


    @Override
    public void deliverResult(CBLoadResult<T> result) {
        // After a reset, a late result is dropped and the cache cleared instead of being
        // delivered.
        if (isReset()) {
            release();
            return;
        }

        mResult = result;

        if (isStarted()) {
            super.deliverResult(mResult);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }

        // takeContentChanged also clears the changed flag, so a change triggers exactly one
        // reload.
        if (mResult == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        release();
    }

    @Override
    public void onCanceled(CBLoadResult<T> r) {
        release();
    }

    protected void release() {
        mResult = null;
    }

}

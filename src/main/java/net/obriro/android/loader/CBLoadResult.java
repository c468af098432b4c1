/*
 * Carries either a loaded value or the error that prevented it; each constructor sets one field
 * and leaves the other null.
 */
package net.obriro.android.loader;

public class CBLoadResult<T> {

    private final T mResult;
    private final Throwable mError;

    public CBLoadResult(T result) {
        mResult = result;
        mError = null;
    }

    public CBLoadResult(Throwable error) {
        mResult = null;
        mError = error;
    }

    public final T getResult() {
        return mResult;
    }

    public final Throwable getError() {
        return mError;
    }

}

// Stand-in for Google Play services (play-services-base): no Robolectric device has the Play
// services app. The stand-ins answer at once, so a PendingResult always holds its result.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}

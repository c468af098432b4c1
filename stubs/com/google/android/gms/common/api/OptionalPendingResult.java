// Stand-in for Google Play services (play-services-base): no Robolectric device has the Play
// services app. The stand-ins answer at once, so the result is always done.
package com.google.android.gms.common.api;

public final class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return true;
    }

    public R get() {
        return await();
    }
}

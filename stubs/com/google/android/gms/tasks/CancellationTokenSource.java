// Stand-in for Google Play services (play-services-tasks): the Play services app and its client
// libraries can't run here, so this is written from the app's calls.
package com.google.android.gms.tasks;

public final class CancellationTokenSource {

    private final CancellationToken mToken = new CancellationToken();

    public CancellationToken getToken() {
        return mToken;
    }

    public void cancel() {
        mToken.cancel();
    }
}

// Stand-in for Google Play services (play-services-tasks): the Play services app and its client
// libraries can't run here, so this is written from the app's calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public final class CancellationToken {

    private boolean mCanceled;
    private final List<Runnable> mOnCanceled = new ArrayList<>();

    CancellationToken() {
    }

    /** Runs the action when the token is cancelled, or at once if it already is. */
    void onCanceled(Runnable action) {
        synchronized (this) {
            if (!mCanceled) {
                mOnCanceled.add(action);
                return;
            }
        }
        action.run();
    }

    void cancel() {
        final List<Runnable> actions;
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mCanceled = true;
            actions = new ArrayList<>(mOnCanceled);
            mOnCanceled.clear();
        }
        for (Runnable action : actions) {
            action.run();
        }
    }
}

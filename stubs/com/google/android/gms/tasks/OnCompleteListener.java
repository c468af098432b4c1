// Stand-in for Google Play services (play-services-tasks): the Play services app and its client
// libraries can't run here, so this is written from the app's calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

// Stand-in for Google Play services (play-services-tasks): the Play services app and its client
// libraries can't run here; the other stand-ins finish their Tasks through this class.
package com.google.android.gms.tasks;

public final class TaskCompletionSource<TResult> {

    private final Task<TResult> mTask = new Task<>();

    public TaskCompletionSource() {
    }

    /** Cancelling the token cancels the task, unless it has finished already. */
    public TaskCompletionSource(CancellationToken token) {
        token.onCanceled(() -> mTask.finish(null, null, true));
    }

    public Task<TResult> getTask() {
        return mTask;
    }

    /** Ignored when the task has finished already (for example, cancelled). */
    public void setResult(TResult result) {
        mTask.finish(result, null, false);
    }

    public void setException(Exception e) {
        mTask.finish(null, e, false);
    }
}

// Stand-in for Google Play services (play-services-tasks): the Play services app and its client
// libraries can't run here, so this is written from the app's calls.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that finishes once. Listeners run on the thread that finishes the
 * task, or at once when they are added to a finished task. TaskCompletionSource finishes it.
 */
public final class Task<TResult> {

    private boolean mComplete;
    private boolean mCanceled;
    private TResult mResult;
    private Exception mException;
    private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();

    Task() {
    }

    public synchronized boolean isSuccessful() {
        return mComplete && !mCanceled && mException == null;
    }

    public synchronized TResult getResult() {
        if (!isSuccessful()) {
            throw new IllegalStateException("Task has no result", mException);
        }
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (task.mException != null) {
                listener.onFailure(task.mException);
            }
        });
    }

    public Task<TResult> addOnCanceledListener(final OnCanceledListener listener) {
        return addOnCompleteListener(task -> {
            if (task.mCanceled) {
                listener.onCanceled();
            }
        });
    }

    /** Finishes the task once; later calls are ignored and return false. */
    boolean finish(TResult result, Exception exception, boolean canceled) {
        final List<OnCompleteListener<TResult>> listeners;
        synchronized (this) {
            if (mComplete) {
                return false;
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            mCanceled = canceled;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<TResult> listener : listeners) {
            listener.onComplete(this);
        }
        return true;
    }
}

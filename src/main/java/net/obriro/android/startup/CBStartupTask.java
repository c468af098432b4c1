package net.obriro.android.startup;

import android.util.Log;

import net.obriro.android.CBApplication;

abstract class CBStartupTask {

    private static final int MAX_RETRIES_COUNT = 3;
    private int mRetries = 0;

    protected boolean executeSafe() {
        // Counts attempts and is incremented before execute, so an attempt that throws still
        // counts.
        mRetries++;
        boolean success = false;
        try {
            success = this.execute();
        } catch (Throwable e) {
            Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
        }
        return success;
    }

    protected abstract boolean execute();

    /**
     * Whether or not this task should run again after failing execution. Tasks that fail
     * should be executed at least 1 more time.
     */
    protected boolean shouldRetry() {
        // With a limit of 3 a task runs at most three times. After the third failure mRetries is 3
        // and no retry follows.
        return mRetries < this.getRetriesCount();
    }

    /**
     * Subclasses may override this to change the attempt limit.
     */
    protected int getRetriesCount() {
        return MAX_RETRIES_COUNT;
    }
}

package com.calrebex.android.util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Background worker. */
public final class Worker
{
    /** Drains the job queue while the worker is running. */
    private final class WorkerRunnable implements Runnable
    {
        /**
         * Several copies can run at once on the pool. Each takes jobs until the list is empty or
         * the worker stops.
         */
        @Override
        public void run()
        {
            while (mRunning)
            {
                Runnable job = null;

                // Acquire the next job.
                synchronized (mSync)
                {
                    // Exit if no jobs.
                    if (mActiveJobs.size() == 0)
                    {
                        return;
                    }

                    // Get the next job.
                    job = mActiveJobs.remove(0);
                }

                try
                {
                    // Swallow any failure and continue processing the queue.
                    job.run();
                }
                catch (Throwable e)
                {}
            }
        }
    }

    private static final int THREAD_POOL_SIZE = 5;
    private ThreadPoolExecutor mExecutor;
    private volatile List<Runnable> mActiveJobs;
    private volatile Object mSync;
    private volatile boolean mRunning;
    private WorkerRunnable mWorkerRunnable;

    public Worker()
    {
        this(new LinkedList<Runnable>());
    }

    public Worker(List<Runnable> activeJobs)
    {
        // This class reads and changes the given list only under mSync.
        mActiveJobs = activeJobs;
        mSync = new Object();
        mWorkerRunnable = null;
        mRunning = false;
    }

    /** Starts this Worker instance; jobs will not be processed until started. */
    public final synchronized void start()
    {
        start(THREAD_POOL_SIZE);
    }

    /** Starts this Worker instance; jobs will not be processed until started. */
    public final synchronized void start(int poolSize)
    {
        if (!mRunning)
        {
            mRunning = true;
            mWorkerRunnable = new WorkerRunnable();
            // The executor queue holds at most poolSize runnables, and extra submissions are
            // dropped silently. Their jobs stay in mActiveJobs for any runnable still draining.
            mExecutor = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(poolSize), new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    /** Stops this Worker instance; jobs will no longer be processed until started again. */
    public final synchronized void stop()
    {
        if (mRunning)
        {
            mRunning = false;

            mWorkerRunnable = null;
            // Running jobs finish; their runnables then exit because mRunning is false.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /** Add a job to the execution queue. */
    public final void post(Runnable job)
    {
        // Only valid while started, because mExecutor is null before start and after stop.
        synchronized (mSync)
        {
            mActiveJobs.add(job);
        }

        // Another draining runnable is submitted only while fewer than poolSize threads are busy.
        synchronized (this)
        {
            if (mExecutor.getActiveCount() < mExecutor.getMaximumPoolSize())
            {
                mExecutor.submit(mWorkerRunnable);
            }
        }
    }

    /** Add a job to the front of the execution queue. */
    public final void postAtFront(Runnable job)
    {
        synchronized (mSync)
        {
            mActiveJobs.add(0, job);
        }

        synchronized (this)
        {
            if (mExecutor.getActiveCount() < mExecutor.getMaximumPoolSize())
            {
                mExecutor.submit(mWorkerRunnable);
            }
        }
    }

    /** Remove a waiting job from the queue. */
    public final void cancel(Runnable job)
    {
        // This only removes a job that has not been taken yet; a job already running is
        // unaffected.
        synchronized (mSync)
        {
            mActiveJobs.remove(job);
        }
    }
}

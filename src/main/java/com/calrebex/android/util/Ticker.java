/*
 * Calls a listener repeatedly at a fixed interval on a thread of its own. start moves the state
 * from STOPPED to STARTING and launches the thread. The thread moves it to RUNNING, ticks, and
 * waits on SYNC until the next deadline. stop sets STOPPING and notifies SYNC to cut the wait
 * short, after which the thread sets STOPPED. All state changes and every listener call happen
 * while holding SYNC, so setListener waits for any tick that is in progress.
 */
package com.calrebex.android.util;

/** Basic tick-er. */
public class Ticker
{
    /** The states a Ticker can be in. */
    public enum State { STOPPED, STARTING, RUNNING, STOPPING }

    /** Listener interface for objects to handle Ticker events. */
    public interface Listener
    {
        void onTick();
    }

    /** Inner-class for the runnable that performs the actual Ticker. */
    private final class TickerRunnable implements Runnable
    {
        private final long mInterval;

        TickerRunnable(int interval) { mInterval = interval; }

        @Override
        public void run()
        {
            synchronized (SYNC)
            {
                // If stop ran before the thread began, the state is STOPPING, so the thread exits
                // without ticking.
                if (mState != State.STARTING)
                {
                    mState = State.STOPPED;
                    return;
                }
                mState = State.RUNNING;
                // Deadlines move forward by a whole interval from the start time rather than from
                // each tick's end, so ticks don't drift. With an interval of 100, start at 0 and a
                // first tick ending at 10, the thread waits 90 and the next tick falls at 100.
                long calculatedTime = System.currentTimeMillis() + mInterval;

                do
                {
                    onTick();

                    long waitTime = calculatedTime - System.currentTimeMillis();
                    calculatedTime += mInterval;

                    // When a tick overruns its deadline the wait is skipped and the next tick runs
                    // at once.
                    if (waitTime > 0)
                    {
                        try
                        {
                            // Waiting releases SYNC, which lets stop and setListener get the lock
                            // between ticks.
                            SYNC.wait(waitTime);
                        }
                        catch (InterruptedException ex)
                        {
                            // Exit immediately
                            break;
                        }
                    }
                }
                while (mState == State.RUNNING);

                mState = State.STOPPED;
            }
        }
    }

    private static int sThreadIdGenerator;
    private final Object SYNC = new Object();
    private Listener mListener;
    private Thread mTickerThread;
    private State mState;

    public Ticker()
    {
        mState = State.STOPPED;
    }

    public final State getState() { return mState; }

    public boolean start(int interval)
    {
        synchronized (SYNC)
        {
            if (mState == State.STOPPED)
            {
                mState = State.STARTING;
                mTickerThread = new Thread(new TickerRunnable(interval), String.format("%1$s-%2$d", Ticker.class.getSimpleName(), ++sThreadIdGenerator));
                mTickerThread.start();

                return true;
            }
        }

        return false;
    }

    public boolean stop()
    {
        synchronized (SYNC)
        {
            if (mState != State.STOPPED)
            {
                mState = State.STOPPING;
                // Wakes the waiting ticker thread so it sees STOPPING and exits the loop without
                // waiting out the interval.
                SYNC.notify();

                return true;
            }
        }

        return false;
    }

    public void setListener(Listener listener)
    {
        synchronized (SYNC)
        {
            mListener = listener;
        }
    }

    /**
     * Runs on the ticker thread while holding SYNC; a null listener makes the tick do nothing.
     */
    private final void onTick()
    {
        synchronized (SYNC)
        {
            if (mListener != null)
            {
                mListener.onTick();
            }
        }
    }
}

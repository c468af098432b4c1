package net.obriro.android.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

/**
 * General utility methods for time operations.
 */
public final class TimeUtils {

	public static final long HOURS_IN_DAY = 24l;

	public static final long MILLIS_IN_SECOND = 1000l;
	public static final long MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60l;
	public static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60l;
	public static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * HOURS_IN_DAY;

	public static final long SECONDS_IN_MINUTE = 60l;
	public static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * SECONDS_IN_MINUTE;
	public static final long SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY;

	public static final long MINUTES_IN_HOUR = 60l;
	public static final long MINUTES_IN_DAY = MINUTES_IN_HOUR * HOURS_IN_DAY;

	public static final long getStartOfDayInMillis() {
		// The locale does not set the time zone; midnight is taken in the default zone.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns the number of days between two calendar dates.
	 * 
	 * @param firstDate the first date in millis
	 * @param secondDate the second date in millis
	 * 
	 * @return The number of days between two dates.
	 */
	public static final int daysBetween(final long firstDate, final long secondDate) {
		// Both instants are cut back to local midnight, so 23:00 one day and 01:00 the next count
		// as 1 day. Argument order does not matter.
		Calendar firstDateCal = Calendar.getInstance(Locale.US);
		firstDateCal.setTimeInMillis(firstDate);
		firstDateCal.set(Calendar.HOUR_OF_DAY, 0);
		firstDateCal.set(Calendar.MINUTE, 0);
		firstDateCal.set(Calendar.SECOND, 0);
		firstDateCal.set(Calendar.MILLISECOND, 0);
	
		Calendar secondDateCal = Calendar.getInstance(Locale.US);
		secondDateCal.setTimeInMillis(secondDate);
		secondDateCal.set(Calendar.HOUR_OF_DAY, 0);
		secondDateCal.set(Calendar.MINUTE, 0);
		secondDateCal.set(Calendar.SECOND, 0);
		secondDateCal.set(Calendar.MILLISECOND, 0);
	
	    long diff = Math.abs(firstDateCal.getTimeInMillis() - secondDateCal.getTimeInMillis());
	
	    return (int) (diff / MILLIS_IN_DAY);
	}

	/**
	 * A time-stable countdown timer implementation.  Define a countdown time, and an interval,
	 * then make a call to the {@link Listener#onTime(long)} method for every interval
	 * that passes, until the countdown reaches 0.
	 */
	public static final class CountDownTimer extends Handler {

		private static final int PULSE_MESSAGE = 1;

		private long mCountDownTime = 0l;
		private long mRemainingTime = 0l;
		private long mInterval = 0l;
		private boolean mRunning = false;
		private Listener mListener = null;

		public final void setListener(Listener listener) {
			mListener = listener;
		}

		/**
		 * An interval of 0 is allowed and makes pulses back-to-back.
		 */
		public final boolean set(long countDown, long interval) {
			// Don't allow setting the timer while it's running
			if (mRunning) return false;

			// Check for bad values
			if (countDown <= 0 || interval < 0) return false;

			mCountDownTime = countDown;
			mInterval = interval;

			return true;
		}

		public final boolean start() {
			if (!mRunning && mListener != null) {
				// set() was never called, so the listener finishes at once.
				if (mCountDownTime == 0) {
					mListener.onFinished();
					return false;
				}
				
				// A non-zero remaining time is kept from pause(), so start() resumes rather than
				// restarts.
				if (mRemainingTime == 0) {
					// We've been stopped entirely
					mRemainingTime = mCountDownTime;
				}
				
				// The message carries its send time, so handleMessage can charge the real delay
				// against the remaining time.
				mRunning = sendMessage(obtainMessage(PULSE_MESSAGE, SystemClock.elapsedRealtime()));

				return mRunning;
			}
			return false;
		}

		public final void pause() {
			if (mRunning) {
				removeMessages(PULSE_MESSAGE);
				mRunning = false;
			}
		}

		public final void stop() {
			// Zeroing the remaining time is what separates stop() from pause(): the next start()
			// begins from the full countdown.
			mRemainingTime = 0l;

			if (mRunning) {
				removeMessages(PULSE_MESSAGE);
				mRunning = false;
			}
		}

		public final boolean isStarted() {
			return mRunning;
		}

		public final boolean isPaused() {
			return !mRunning && mRemainingTime > 0;
		}

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public final synchronized void handleMessage(Message msg) {
			// Stop was called, while a message was on the queue
			if (!mRunning) return;

			// A pulse queued before pause() or stop() is dropped by the check above.
			long now = SystemClock.elapsedRealtime();
			mRemainingTime = Math.max(0l, mRemainingTime - ( now - (Long) msg.obj ));

			if (mRemainingTime == 0l) {
				// stop() runs before onFinished, so inside the callback isStarted() is false and
				// start() restarts from the full time.
				stop();
				mListener.onFinished();
			} else {
				mListener.onTime(mRemainingTime);

				// Compensate for any gaps in the pulse
				long executionTime = SystemClock.elapsedRealtime() - now; 
				mRemainingTime = Math.max(0l, mRemainingTime - executionTime);

				// The delay is the interval minus callback time, capped at what remains. E.g.
				// interval 1000 with 30 ms of work gives 970; with 400 ms left it gives 400.
				sendMessageDelayed(
					obtainMessage(PULSE_MESSAGE, SystemClock.elapsedRealtime()),
					Math.max(0l, Math.min(mInterval - executionTime, mRemainingTime))
				);
			}
		}

		public static interface Listener {
			void onTime(long remainingTime);
			void onFinished();
		}
		
	}

}

/*
 * Runs app-defined work items at their stored timestamps on top of WorkManager. Items are kept in
 * CBDatabase. refreshWorker cancels the pending one-shot ScheduledWorker and enqueues a single new
 * one, delayed until the timestamp of the item peekScheduledWork returns. When that worker fires,
 * work() runs each due item through a fresh instance of its executor class, deletes the items that
 * ran, and re-arms. A 15-minute periodic RecurringWorker, enqueued by initialize() when none is
 * found by tag, re-arms the one-shot worker on every period.
 */
package net.obriro.android.worker;

import android.content.Context;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.obriro.android.CBApplication;
import net.obriro.android.database.CBDatabase;

public final class CBWorkManager {

	private static final String LOG_TAG = CBWorkManager.class.getSimpleName();

	private static final class SingletonHolder {
		private static final CBWorkManager INSTANCE = new CBWorkManager();
	}

	private final CBDatabase mDatabase = CBDatabase.getInstance();
	private final WorkManager mWorkManager;

	private CBWorkManager() {
		super();
		mWorkManager = WorkManager.getInstance(CBApplication.getInstance());
	}

	public static final CBWorkManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Blocks on the tag query's future. The periodic worker is enqueued only when the query
	 * succeeds and finds nothing with its tag, then the one-shot worker is re-armed.
	 */
	public final void initialize() {

		// Schedule recurring worker if doesn't yet exist
		boolean scheduleRecurringWorker = true;
		try {
			List<WorkInfo> workInfos = mWorkManager.getWorkInfosByTag(RecurringWorker.TAG).get();
			scheduleRecurringWorker = workInfos == null || workInfos.size() == 0;
		}
		catch (Throwable t) {
			Log.e(LOG_TAG, t.getMessage(), t);
		}

		if (scheduleRecurringWorker) {
			mWorkManager.enqueue(new PeriodicWorkRequest.Builder(RecurringWorker.class,
					15l, TimeUnit.MINUTES)
					.addTag(RecurringWorker.TAG)
					.build()
			);
		}

		refreshWorker();
	}

	/**
	 * Rejects items without a positive timestamp or executor class, stores the item, and re-arms
	 * so the new item is considered for the next run. It returns the id read from the object after
	 * the insert.
	 */
	public final long schedule(CBScheduledWork work) {

		// Validate work
		if (work.getTimestamp() <= 0 || work.getWorkExecutorClass() == null) {
			throw new RuntimeException("Invalid work scheduled");
		}

		// Insert into database
		mDatabase.insertScheduledWork(work);

		// Refresh worker
		refreshWorker();

		return work.getId();
	}

	/**
	 * Only removes the stored item; refreshWorker is not called here.
	 */
	public final void cancel(long scheduledWorkId) {
		mDatabase.deleteScheduledWorkById(scheduledWorkId);
	}

	public final CBScheduledWork find(String targetId, Class<? extends WorkExecutor> workExecutorClass) {
		return mDatabase.getScheduledWork(targetId, workExecutorClass);
	}

	private final void refreshWorker() {

		// Cancel all existing scheduled work
		mWorkManager.cancelAllWorkByTag(ScheduledWorker.TAG);

		// Schedule first upcoming work
		CBScheduledWork work = mDatabase.peekScheduledWork();
		if (work != null) {
			OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScheduledWorker.class)
					.addTag(ScheduledWorker.TAG)
					.setInitialDelay(Math.max(0, work.getTimestamp() - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
					.build();
			mWorkManager.enqueue(request);
		}
	}

	private final void work() {

		// Note timestamp of "now" used to retrieve scheduled work.
		// Scheduled work added during execution will be picked up
		// by subsequent calls to work()
		final long todayTimestamp = System.currentTimeMillis();
		boolean executionFailed = false;

		try {
			// Execute relevant scheduled work items
			Collection<CBScheduledWork> works = mDatabase.getScheduledWork(null, Integer.MIN_VALUE, Integer.MIN_VALUE, todayTimestamp);
			int worksSize = works != null ? works.size() : 0;
			if (worksSize > 0) {
				List<Long> workIdsToClear = new ArrayList<Long>(worksSize);
				for (CBScheduledWork work : works) {
					// Needs a public no-argument constructor. If instantiation throws, control
					// jumps to the outer catch, and the ids gathered so far are not deleted by id.
					WorkExecutor executor = work.getWorkExecutorClass().newInstance();
					try {
						executor.execute(work);
					}
					catch (Throwable t) {
						Log.e(LOG_TAG, t.getMessage(), t);
						executionFailed = true;
						// A failed item is left out of workIdsToClear so it stays stored, and the
						// flag makes work() skip refreshWorker.
						continue;
					}
					workIdsToClear.add(work.getId());
				}

				// Clear executed scheduled work
				mDatabase.deleteScheduledWorkByIds(workIdsToClear.toArray(new Long[workIdsToClear.size()]));
			}
		}
		catch (Throwable t) {
			Log.e(LOG_TAG, t.getMessage(), t);
			// On an unexpected failure, items are removed through deleteScheduledWorkByTimestamp
			// with the same cutoff instead of by id.
			mDatabase.deleteScheduledWorkByTimestamp(todayTimestamp);
		}

		// Refresh worker; after a failed execution the recurring worker re-arms it instead
		if (!executionFailed) {
			refreshWorker();
		}
	}

	// Worker component that will make sure that workers are running appropriately
	public static final class RecurringWorker extends Worker {

		static final String TAG = "WORK_MANAGER_RECURRING_WORKER";

		public RecurringWorker(Context context, WorkerParameters params) {
			super(context, params);
		}

		@Override
		public final Result doWork() {
			// Each periodic run only re-arms the one-shot worker; it executes no items itself.
			CBWorkManager.getInstance().refreshWorker();

			return Result.success();
		}
	}

	// Worker that will execute all scheduled work that is due
	public static final class ScheduledWorker extends Worker {

		static final String TAG = "WORK_MANAGER_SCHEDULED_WORKER";

		public ScheduledWorker(Context context, WorkerParameters params) {
			super(context, params);
		}

		@Override
		public final Result doWork() {
			Log.d(LOG_TAG, "RecurringWorker.doWork()");

			// Reports success regardless of what work() logged.
			CBWorkManager.getInstance().work();

			return Result.success();
		}
	}
}

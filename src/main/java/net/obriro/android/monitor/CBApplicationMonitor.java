/*
 * Keeps per-day usage counters (app starts, crashes, bytes sent and received, sync, record and
 * download counts) in one in-memory record, saves it to preferences with debounced writes on a
 * worker handler, and folds it into a history file with one JSON record per line, keeping 30 days
 * of records. A one-shot RTC alarm, set at a minute of day read from preferences, fires
 * UpdateMonitorDataReceiver. Depending on API level, the receiver starts a plain service or
 * schedules a JobScheduler job, and each runs updateMonitoredData on a background thread. That
 * method rolls over a finished day's record, prunes and rewrites the file, logs an alert event
 * when the merged bytes received reach the threshold, and re-arms the alarm. Because mMonitorData
 * is replaced at day boundaries and on clear, callers should go through the singleton and not keep
 * the record; initialize must be called to arm the first alarm.
 */
package net.obriro.android.monitor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.TimeUtils;
import net.obriro.sdk.model.EventType;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBApplicationMonitor
{
    // -----------------------------------------------------------------------
    // Static members
    // -----------------------------------------------------------------------

    private static final String EVENT_PROPERTY_ALERT_TYPE = "alert_type";
    private static final String EVENT_PROPERTY_MONITOR_DATA = "monitor_data";
    private static final String EVENT_PROPERTY_VALUE_ALERT_BYTES_RECEIVED = "bytes_received";

    /**
     * Records stamped before today's start minus this span are dropped from the history file; 30 ×
     * 24 × 3600 × 1000 = 2592000000 ms.
     */
    private static final long MONITORED_DATA_TTL = 2592000000L; // 30 days
    /**
     * Compared with the merge of every retained record plus the current one, not with a single
     * day; 100 × 1024 × 1024 = 104857600.
     */
    private static final long MONITORED_DATA_ALERT_THRESHOLD_BYTES_RECEIVED = 104857600L; // 100 MiB
    /**
     * Created under the application's files directory; read and rewritten whole, one JSON object
     * per line.
     */
    private static final String MONITORED_DATA_FILE_NAME = "MONITOR";
    /**
     * Each change pushes the pending save this far out, so a burst of changes costs one write.
     */
    private static final long SAVE_DELAY = 10000L; // 10 seconds
    /**
     * Once this much time has passed since the last real write, the next change writes
     * immediately, so steady changes cannot put off saving for ever.
     */
    private static final long MAX_SAVE_DELAY = 60000L; // 1 minute

    // -----------------------------------------------------------------------
    // Singleton implementation
    // -----------------------------------------------------------------------

    private static final class SingletonHolder
    {
        /*default*/ static CBApplicationMonitor INSTANCE = new CBApplicationMonitor();
    }

    /**
     * The holder class creates the instance on the first call; the constructor needs
     * CBApplication.getInstance() to already return the application.
     */
    public static final CBApplicationMonitor getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    // -----------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------

    private final CBPreferencesManager mPreferencesManager;
    /**
     * The current day's record; it is reassigned on day rollover and on clear, so values read from
     * it are only current until then.
     */
    private CBMonitorData mMonitorData;
    private final File mMonitoredDataFile;

    /**
     * The application's worker handler, which runs the debounced saves.
     */
    private final Handler mSaveHandler;
    /**
     * A single runnable instance, so removeCallbacks in save(long) can cancel the pending save.
     */
    private final Runnable mSaveRunnable;
    /**
     * Time of the last real write to preferences; it is set at construction, so changes in the
     * first minute are debounced.
     */
    private long mSaveTimestamp;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    private CBApplicationMonitor()
    {
        final CBApplication application = (CBApplication)CBApplication.getInstance();

        mPreferencesManager = CBPreferencesManager.getInstance();
        mMonitoredDataFile = new File(application.getFilesDir(), MONITORED_DATA_FILE_NAME);

        mSaveHandler = application.getWorkerHandler();
        mSaveRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                save();
            }
        };
        mSaveTimestamp = System.currentTimeMillis();

        // Restores the record last written by save(); null means nothing was stored or the data
        // was cleared.
        CBMonitorData monitorData = mPreferencesManager.getMonitorData();
        mMonitorData = monitorData;
        if(monitorData == null)
        {
            mMonitorData = new CBMonitorData();
        }
        else if(monitorData.getTimestamp() != TimeUtils.getStartOfDayInMillis())
        {
            // The stored record belongs to another day. This runs after construction on the main
            // thread, where updateMonitoredData appends the record to the history file and may
            // replace mMonitorData.
            application.getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateMonitoredData();  // changes mMonitorData
                    // Replaces the record even when updateMonitoredData did not, e.g. when the
                    // stored timestamp is later than today's start, because the check above uses
                    // != and not <.
                    mMonitorData = new CBMonitorData();
                }
            });
        }
    }

    // -----------------------------------------------------------------------
    // Public members
    // -----------------------------------------------------------------------

    public void initialize()
    {
        // Counters work without the alarm, but history is then only rolled by
        // publishMonitoredData, updateMonitoredData callers, or a stale record at construction.
        scheduleUpdateMonitorData();
    }

    private void scheduleUpdateMonitorData()
    {
        final Context applicationContext = CBApplication.getInstance();
        final AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Minutes since midnight; for example 150 gives hour 2 and minute 30.
        final int alarmTimeMinutes = mPreferencesManager.getDailyAlarmTimeInMinutes();
        final int alarmTimeHour = alarmTimeMinutes / 60;
        final int alarmTimeMinute = alarmTimeMinutes % 60;

        // From Android 12 a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT keeps
        // any existing matching intent and updates its extras.
        int pendingIntentFlags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;

        // The same request code and explicit intent yield the same PendingIntent on every call, so
        // the cancel below removes any earlier alarm and only one stays armed.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, new Intent(applicationContext, UpdateMonitorDataReceiver.class), pendingIntentFlags);
        alarmManager.cancel(pendingIntent);
        final long currentTimeMillis = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, alarmTimeHour);
        calendar.set(Calendar.MINUTE, alarmTimeMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already passed today moves to tomorrow: at 14:00 with the alarm at 02:30 it fires
        // tomorrow at 02:30. An exact match is not moved.
        if(calendar.getTimeInMillis() < currentTimeMillis)
        {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC does not wake the device, and set is one-shot, so updateMonitoredData re-arms the
        // alarm each time it runs.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Each getter reads the live record, so values go back to a fresh record's defaults after a
     * day rollover or clear.
     */
    public int getAppStartCount()
    {
        return mMonitorData.getAppStartCount();
    }

    /**
     * Each setter and inc method changes the live record and then calls onMonitoredDataChanged,
     * which writes now or schedules a write.
     */
    public void setAppStartCount(int appStartCount)
    {
        mMonitorData.setAppStartCount(appStartCount);
        onMonitoredDataChanged();
    }

    /**
     * Returns the total after adding amount, as computed by the record.
     */
    public int incAppStartCount(int amount)
    {
        int appStartCount = mMonitorData.incAppStartCount(amount);
        onMonitoredDataChanged();
        return appStartCount;
    }

    public int getAppCrashCount()
    {
        return mMonitorData.getAppCrashCount();
    }

    public void setAppCrashCount(int appCrashCount)
    {
        mMonitorData.setAppCrashCount(appCrashCount);
        onMonitoredDataChanged();
    }

    public int incAppCrashCount(int amount)
    {
        final int appCrashCount = mMonitorData.incAppCrashCount(amount);
        onMonitoredDataChanged();
        return appCrashCount;
    }

    public int getPushTokenRefreshCount()
    {
        return mMonitorData.getPushTokenRefreshCount();
    }

    public void setPushTokenRefreshCount(int pushTokenRefreshCount)
    {
        mMonitorData.setPushTokenRefreshCount(pushTokenRefreshCount);
        onMonitoredDataChanged();
    }

    public int incPushTokenRefreshCount(int amount)
    {
        int pushTokenRefreshCount = mMonitorData.incPushTokenRefreshCount(amount);
        onMonitoredDataChanged();
        return pushTokenRefreshCount;
    }

    public long getBytesSent()
    {
        return mMonitorData.getBytesSent();
    }

    public void setBytesSent(long bytesSent)
    {
        mMonitorData.setBytesSent(bytesSent);
        onMonitoredDataChanged();
    }

    public long incBytesSent(long amount)
    {
        long bytesSent = mMonitorData.incBytesSent(amount);
        onMonitoredDataChanged();
        return bytesSent;
    }

    public long getBytesReceived()
    {
        return mMonitorData.getBytesReceived();
    }

    public void setBytesReceived(long bytesReceived)
    {
        mMonitorData.setBytesReceived(bytesReceived);
        onMonitoredDataChanged();
    }

    /**
     * The bytes-received alert is not checked here; it is checked only when updateMonitoredData
     * merges the history.
     */
    public long incBytesReceived(long amount)
    {
        long bytesReceived = mMonitorData.incBytesReceived(amount);
        onMonitoredDataChanged();
        return bytesReceived;
    }

    public int getCognitoSyncPushCount()
    {
        return mMonitorData.getCognitoSyncPushCount();
    }

    public void setCognitoSyncPushCount(int cognitoSyncPushCount)
    {
        mMonitorData.setCognitoSyncPushCount(cognitoSyncPushCount);
        onMonitoredDataChanged();
    }

    public int incCognitoSyncPushCount(int amount)
    {
        int cognitoSyncPushCount = mMonitorData.incCognitoSyncPushCount(amount);
        onMonitoredDataChanged();
        return cognitoSyncPushCount;
    }

    public int getCognitoSyncSuccessfulCount()
    {
        return mMonitorData.getCognitoSyncSuccessfulCount();
    }

    public void setCognitoSyncSuccessfulCount(int cognitoSyncSuccessfulCount)
    {
        mMonitorData.setCognitoSyncSuccessfulCount(cognitoSyncSuccessfulCount);
        onMonitoredDataChanged();
    }

    public int incCognitoSyncSuccessfulCount(int amount)
    {
        int cognitoSyncSuccessfulCount = mMonitorData.incCognitoSyncSuccessfulCount(amount);
        onMonitoredDataChanged();
        return cognitoSyncSuccessfulCount;
    }

    public int getCognitoSyncFailedCount()
    {
        return mMonitorData.getCognitoSyncFailedCount();
    }

    public void setCognitoSyncFailedCount(int cognitoSyncFailedCount)
    {
        mMonitorData.setCognitoSyncFailedCount(cognitoSyncFailedCount);
        onMonitoredDataChanged();
    }

    public int incCognitoSyncFailedCount(int amount)
    {
        int cognitoSyncFailedCount = mMonitorData.incCognitoSyncFailedCount(amount);
        onMonitoredDataChanged();
        return cognitoSyncFailedCount;
    }

    public int getCognitoRecordsSyncedCount()
    {
        return mMonitorData.getCognitoRecordsSyncedCount();
    }

    public void setCognitoRecordsSyncedCount(int cognitoRecordsSyncedCount)
    {
        mMonitorData.setCognitoRecordsSyncedCount(cognitoRecordsSyncedCount);
        onMonitoredDataChanged();
    }

    public int incCognitoRecordsSyncedCount(int amount)
    {
        int cognitoRecordsSyncedCount = mMonitorData.incCognitoRecordsSyncedCount(amount);
        onMonitoredDataChanged();
        return cognitoRecordsSyncedCount;
    }

    public int getFileDownloadsCount()
    {
        return mMonitorData.getFileDownloadsCount();
    }

    public void setFileDownloadsCount(int fileDownloadsCount)
    {
        mMonitorData.setFileDownloadsCount(fileDownloadsCount);
        onMonitoredDataChanged();
    }

    public int incFileDownloadsCount(int amount)
    {
        int fileDownloadsCount = mMonitorData.incFileDownloadsCount(amount);
        onMonitoredDataChanged();
        return fileDownloadsCount;
    }

    public int getPicassoDownloadsCount()
    {
        return mMonitorData.getPicassoDownloadsCount();
    }

    public void setPicassoDownloadsCount(int picassoDownloadsCount)
    {
        mMonitorData.setPicassoDownloadsCount(picassoDownloadsCount);
        onMonitoredDataChanged();
    }

    public int incPicassoDownloadsCount(int amount)
    {
        int picassoDownloadsCount = mMonitorData.incPicassoDownloadsCount(amount);
        onMonitoredDataChanged();
        return picassoDownloadsCount;
    }

    /**
     * With the last write at t=0: a change at 30 s posts a save for 40 s, a change at 35 s moves
     * it to 45 s, and a change at 61 s writes at once because 61 s − 0 > 60 s.
     */
    private void onMonitoredDataChanged()
    {
        final long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - mSaveTimestamp > MAX_SAVE_DELAY)
        {
            save();
        }
        else
        {
            save(SAVE_DELAY);
        }
    }

    /**
     * Cancels any pending delayed save and writes on the caller's thread.
     */
    public void save()
    {
        save(0L);
    }

    private void save(long delay)
    {
        // Removing first keeps at most one delayed save pending.
        mSaveHandler.removeCallbacks(mSaveRunnable);
        if(delay == 0L)
        {
            Log.d(CBApplication.LOG_TAG, "Saving monitor data...");
            // Stores the live record; mSaveTimestamp moves only when a write actually happens.
            mPreferencesManager.setMonitorData(mMonitorData);
            mSaveTimestamp = System.currentTimeMillis();
        }
        else
        {
            // The posted runnable calls save(), which comes back here with delay 0 on the worker
            // thread.
            mSaveHandler.postDelayed(mSaveRunnable, delay);
        }
    }

    public void publishMonitoredData()
    {
        // updateMonitoredData also rolls over the day and re-arms the alarm as a side effect.
        List<CBMonitorData> monitorDataSet = updateMonitoredData();
        // Folds the history and the current record into one record for a single ad-hoc event; a
        // null or empty list yields a blank record.
        CBMonitorData monitorData = (monitorDataSet != null && monitorDataSet.size() > 0 ? CBMonitorData.merge(monitorDataSet) : new CBMonitorData());
        CBLogger.getInstance().log(new CBEvent(EventType.AD_HOC).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_MONITOR_DATA, monitorData.toJSONObject())));
    }

    public List<CBMonitorData> updateMonitoredData()
    {
        // Keeps the record from before any rollover, so the finished day's counts are what get
        // appended below.
        final CBMonitorData currentMonitorData = mMonitorData;
        // Despite its name, startOfTodayMillis is the current record's day stamp, while
        // startOfDayMillis is today's start from TimeUtils.
        long startOfTodayMillis = currentMonitorData.getTimestamp();
        long startOfDayMillis = TimeUtils.getStartOfDayInMillis();
        // A finished day's record is replaced before the file is written, so later increments
        // go into the fresh record.
        if(startOfDayMillis > startOfTodayMillis)
        {
            mMonitorData = new CBMonitorData();
        }
        // With today starting at T, records stamped before T − 30 days are dropped, and a record
        // stamped exactly at T − 30 days is kept.
        long earliestTtlEndTimeMillis = startOfDayMillis - MONITORED_DATA_TTL;

        // Null when the file does not exist; if a line fails to parse, this holds only the records
        // read before that line.
        List<CBMonitorData> monitorDataSet = readMonitoredData(mMonitoredDataFile);
        if(monitorDataSet == null)
        {
            monitorDataSet = new ArrayList<CBMonitorData>();
        }
        else
        {
            CBMonitorData.TimestampComparator comparator = new CBMonitorData.TimestampComparator();
            // Sorted newest first and walked backwards from the end, so records are visited oldest
            // to newest.
            Collections.sort(monitorDataSet, Collections.reverseOrder(comparator));
            ListIterator<CBMonitorData> listIterator = monitorDataSet.listIterator(monitorDataSet.size());
            while(listIterator.hasPrevious())
            {
                CBMonitorData monitorData = listIterator.previous();
                long timestampMillis = monitorData.getTimestamp();
                if(timestampMillis < earliestTtlEndTimeMillis)
                {
                    listIterator.remove();
                }
                else if(timestampMillis >= startOfTodayMillis)
                {
                    listIterator.remove();
                }
            }

            // Restores oldest-first order before the current record goes on the end.
            Collections.reverse(monitorDataSet);
        }

        monitorDataSet.add(currentMonitorData);
        // The whole file is rewritten from this list on every update.
        writeMonitoredData(monitorDataSet, mMonitoredDataFile);

        if(startOfDayMillis > startOfTodayMillis)
        {
            // Writes the fresh record to preferences right after a rollover, so the finished day's
            // record is not read back from there later.
            save();
        }

        CBMonitorData mergedData = CBMonitorData.merge(monitorDataSet);
        // The alert is logged on every update while the merged total stays at or above the
        // threshold.
        if(mergedData.getBytesReceived() >= MONITORED_DATA_ALERT_THRESHOLD_BYTES_RECEIVED)
        {
            CBLogger.getInstance().log(new CBEvent(EventType.AD_HOC).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_ALERT_TYPE, EVENT_PROPERTY_VALUE_ALERT_BYTES_RECEIVED).put(EVENT_PROPERTY_MONITOR_DATA, mergedData.toJSONObject())));
        }

        // Re-arms the one-shot alarm for the next occurrence of the configured time.
        scheduleUpdateMonitorData();

        return monitorDataSet;
    }

    /**
     * Clears the preferences copy, the history file and the live record; the alarm stays armed,
     * and a pending delayed save will write the fresh record.
     */
    public void clearMonitoredData()
    {
        mPreferencesManager.setMonitorData(null);
        if(mMonitoredDataFile.exists())
        {
            mMonitoredDataFile.delete();
        }

        mMonitorData = new CBMonitorData();
    }

    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private static final List<CBMonitorData> readMonitoredData(File monitoredDataFile)
    {
        // Stays null when there is no file, which the caller treats differently from an empty
        // list.
        List<CBMonitorData> monitoredData = null;

        if(monitoredDataFile.exists())
        {
            monitoredData = new ArrayList<CBMonitorData>();

            BufferedReader input = null;
            try
            {
                input = new BufferedReader(new FileReader(monitoredDataFile));
                String line;
                while((line = input.readLine()) != null)
                {
                    // Each line must be a complete JSON object; a blank or bad line throws
                    // JSONException, which ends the read and keeps the records parsed so far.
                    monitoredData.add(new CBMonitorData(new JSONObject(line)));
                }
            }
            catch(IOException e)
            {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
            catch(JSONException e)
            {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
            finally
            {
                if(input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch(IOException e)
                    {
                        // ignore
                    }
                }
            }
        }

        return monitoredData;
    }

    private static final void writeMonitoredData(List<CBMonitorData> monitoredData, File monitoredDataFile)
    {
        // Deleting first means an empty or null list leaves no file, so the next read returns
        // null.
        if(monitoredDataFile.exists())
        {
            monitoredDataFile.delete();
        }

        if(monitoredData != null && monitoredData.size() > 0)
        {
            BufferedWriter output = null;
            try
            {
                // Opens with append off; an IOException midway leaves only the lines written so
                // far.
                output = new BufferedWriter(new FileWriter(monitoredDataFile, false));
                for(CBMonitorData monitorData : monitoredData)
                {
                    output.write(monitorData.toJSONObject().toString());
                    output.newLine();
                }
                output.flush();
            }
            catch(IOException e)
            {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }
            finally
            {
                if(output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch(IOException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }
    
    public static final class UpdateMonitorDataReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Below Lollipop the update runs in a started service; from Lollipop it runs as a job
            // that needs some network connection, and the fixed JOB_ID makes a new schedule
            // replace a pending one.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                final Intent serviceIntent = new Intent(context, UpdateMonitorDataService.class);
                context.startService(serviceIntent);
            }
            else
            {
                final JobInfo jobInfo = new JobInfo.Builder(UpdateMonitorDataJobService.JOB_ID, new ComponentName(context, UpdateMonitorDataJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();
                final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(jobInfo);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class UpdateMonitorDataJobService extends JobService
    {
        /**
         * Static, so every service instance sees it; a non-null value means a run is under way,
         * and onStopJob clears it to signal a stop.
         */
        private static CBApplicationMonitor sApplicationMonitor;

        /**
         * Taken from the class name's hash, so it is the same value on every launch.
         */
        public static final int JOB_ID = UpdateMonitorDataJobService.class.getName().hashCode();

        @Override
        public final boolean onStartJob(final JobParameters params)
        {
            // When a run is already under way, no new thread starts, but the job is still reported
            // as running.
            synchronized (this)
            {
                if (sApplicationMonitor == null)
                {
                    sApplicationMonitor = CBApplicationMonitor.getInstance();

                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CBApplicationMonitor applicationMonitor;
                            synchronized (UpdateMonitorDataJobService.this)
                            {
                                applicationMonitor = sApplicationMonitor;
                                // onStopJob cleared the field before the thread read it, so the
                                // job asks to be rescheduled without doing any work.
                                if(applicationMonitor == null)
                                {
                                    jobFinished(params, true);
                                    return;
                                }
                            }

                            // Runs outside the lock; onStopJob does not interrupt it, so the
                            // update always completes once started.
                            applicationMonitor.updateMonitoredData();

                            synchronized (UpdateMonitorDataJobService.this)
                            {
                                sApplicationMonitor = null;
                            }

                            // false tells the scheduler the work finished and needs no retry.
                            jobFinished(params, false);
                        }
                    });
                    thread.setName(UpdateMonitorDataJobService.class.getSimpleName());
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();
                }

                return true;
            }
        }

        @Override
        public final boolean onStopJob(JobParameters params)
        {
            synchronized (this)
            {
                // Asks for a reschedule only when a run was still in progress.
                if (sApplicationMonitor != null)
                {
                    sApplicationMonitor = null;
                    return true;
                }

                return false;
            }
        }
    }

    public static final class UpdateMonitorDataService extends Service
    {
        private Thread mDispatcherThread;
        /**
         * Id of the newest start request; the worker thread reads it to decide whether it may
         * stop.
         */
        private int mLastStartId;

        @Override
        public final IBinder onBind(Intent intent)
        {
            return null;
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId)
        {
            // Set before taking the lock, so a running worker can see the newer id.
            mLastStartId = startId;
            synchronized (this)
            {
                // Start a worker thread unless one is already running; it repeats the update
                // until no newer start request has arrived.
                if (mDispatcherThread == null)
                {
                    mDispatcherThread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            do
                            {
                                int lastStartId = mLastStartId;
                                CBApplicationMonitor.getInstance().updateMonitoredData();
                                // stopSelfResult returns false when a newer start id arrived after
                                // lastStartId was read, so the loop updates again. With starts 1
                                // and 2, the thread reads 1, updates, fails to stop, reads 2,
                                // updates, and stops.
                                if (stopSelfResult(lastStartId))
                                {
                                    break;
                                }
                            }
                            while (true);

                            synchronized (UpdateMonitorDataService.this)
                            {
                                mDispatcherThread = null;
                            }
                        }
                    });
                    mDispatcherThread.setName(getClass().getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    mDispatcherThread.start();
                }

                // START_STICKY lets the system recreate the service if it is killed while started.
                return START_STICKY;
            }
        }
    }
}

/*
 * Queues download requests in CBDatabase and drains that queue on a background thread while the
 * network is connected. scheduleDownload and scheduleDownloads insert rows, then call
 * processDownloads. Before Lollipop that starts DownloadService; from Lollipop on it schedules
 * DownloadJobService through JobScheduler. Network events and initialize() take the same path when
 * rows remain. Both services run a Downloader, which reads rows in batches, writes each URL to its
 * file and then deletes the row or lowers its retry count. The manager synchronizes on its own
 * instance so queue inserts and scheduling do not interleave, and initialize() must be called
 * before network events start processing.
 */
package net.obriro.android.download;

import android.annotation.TargetApi;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.calrebex.android.network.NetworkManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obriro.android.CBApplication;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.monitor.CBApplicationMonitor;
import net.obriro.android.util.FileUtil;

public final class CBDownloadManager {

    private static final String LOG_TAG = CBDownloadManager.class.getSimpleName();

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, lazily and thread-safely
     * through JVM class initialization.
     */
    private static final class SingletonHolder {

        private static final CBDownloadManager INSTANCE = new CBDownloadManager();
    }

    private final Context mContext;

    private final CBDatabase mDatabase;

    private final NetworkManager mNetworkManager;

    private final NetworkManager.NetworkListener mNetworkListener;

    /**
     * Held as Object and cast to JobScheduler only on the Lollipop-or-later branch of
     * processDownloads; below Lollipop it stays null, as does the component name.
     */
    private final Object mJobScheduler;

    private final ComponentName mDownloadJobServiceComponentName;

    private CBDownloadManager() {
        mContext = CBApplication.getInstance();
        mDatabase = CBDatabase.getInstance();
        mNetworkManager = NetworkManager.getInstance();
        mNetworkListener = new NetworkManager.NetworkListener() {
            @Override
            public final void onNetworkEvent(Intent intent) {
                CBDownloadManager.this.onNetworkEvent(intent);
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mJobScheduler = null;
            mDownloadJobServiceComponentName = null;
        } else {
            mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mDownloadJobServiceComponentName = new ComponentName(mContext,
                DownloadJobService.class);
        }
    }

    public final void initialize() {
        // The listener is added before the check, so a connection that arrives just after the
        // check still triggers processing.
        mNetworkManager.addListener(mNetworkListener);
        synchronized (CBDownloadManager.this) {
            // Starts work right away if rows are already queued and the device is online.
            if (mNetworkManager.isConnected() && mDatabase.countDownloads() > 0) {
                processDownloads();
            }
        }
    }

    public final void uninitialize() {
        mNetworkManager.removeListener(mNetworkListener);
    }

    public static CBDownloadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs on every network event, disconnects included; it acts only when connected and the queue
     * is non-empty.
     */
    private final void onNetworkEvent(Intent intent) {
        synchronized (CBDownloadManager.this) {
            if (mNetworkManager.isConnected() && mDatabase.countDownloads() > 0) {
                processDownloads();
            }
        }
    }

    public final void scheduleDownload(CBDownload download) {
        synchronized (CBDownloadManager.this) {
            mDatabase.insertDownload(download);
        }
        // Called outside the lock because processDownloads takes the same monitor itself.
        // Connectivity is checked there: an offline insert just waits in the database until
        // onNetworkEvent fires.
        processDownloads();
    }

    public final void scheduleDownloads(CBDownload[] downloads) {
        synchronized (CBDownloadManager.this) {
            mDatabase.insertDownloads(downloads);
        }
        processDownloads();
    }

    /**
     * Does nothing when offline. On the service branch, startService on a running DownloadService
     * only delivers another onStartCommand, which the service folds into its current run.
     */
    private final void processDownloads() {
        synchronized (CBDownloadManager.this) {
            if (mNetworkManager.isConnected()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mContext.startService(new Intent(mContext, DownloadService.class));
                } else {
                    ((JobScheduler) mJobScheduler).schedule(
                        new JobInfo.Builder(DownloadJobService.JOB_ID,
                            mDownloadJobServiceComponentName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .build());
                }
            }
        }
    }

    /**
     * Drains the database queue in batches of up to 1000 rows until a read returns none, the
     * network drops or forceStop() is called. The stop flag is checked only after a file finishes.
     */
    private static final class Downloader {

        private static final int DOWNLOAD_BUFFER_SIZE = 65536;

        private static final int DOWNLOAD_BATCH_SIZE = 1000;

        /**
         * volatile because forceStop() is called from onStopJob on a different thread from the one
         * running processDownloads.
         */
        private volatile boolean mForceStop;

        private Downloader() {
        }

        private final boolean processDownloads() {
            CBApplicationMonitor applicationMonitor = CBApplicationMonitor.getInstance();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            NetworkManager networkManager = NetworkManager.getInstance();
            CBDatabase database = CBDatabase.getInstance();
            List<CBDownload> downloads = new ArrayList<>();
            // One 64 KiB buffer is allocated per run and reused for every file.
            byte[] downloadBuffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int downloadCount;
            boolean forceStopped;
            while (true) {
                downloads.clear();
                database.getDownloads(downloads, DOWNLOAD_BATCH_SIZE);
                downloadCount = downloads.size();
                if (downloadCount > 0) {
                    for (CBDownload download : downloads) {
                        // Losing the connection leaves the rest of the batch untouched in the
                        // database; the check after the loop then ends the run.
                        if (!networkManager.isConnected()) {
                            break;
                        }
                        // The file name must be set: new File(null) throws NullPointerException,
                        // and this line is outside the try block.
                        File downloadFile = new File(download.getFileName());
                        boolean alreadyDownloaded = false;
                        boolean fileReady = false;
                        try {
                            if (downloadFile.exists()) {
                                // An existing file is only replaced when the download is forced.
                                if (!download.isForce()) {
                                    alreadyDownloaded = true;
                                } else if (downloadFile.delete()) {
                                    fileReady = downloadFile.createNewFile();
                                }
                            } else {
                                // A name with no directory part gives a null parent; the
                                // NullPointerException that follows is caught below and counted as
                                // a failed attempt.
                                File parentDir = downloadFile.getParentFile();
                                if (parentDir.exists() || parentDir.mkdirs()) {
                                    fileReady = downloadFile.createNewFile();
                                }
                            }
                            // fileReady stays false when delete, mkdirs or createNewFile fails;
                            // that case is charged a retry after the try block.
                            if (fileReady) {
                                applicationMonitor.incFileDownloadsCount(1);
                                Log.d(LOG_TAG, String.format("Downloading resource %1$s",
                                    download.getResourceUrl()));
                                FileUtil.download(download.getResourceUrl(), downloadFile,
                                    downloadBuffer);
                            }
                        } catch (Throwable t) {
                            try {
                                Log.e(LOG_TAG, t.getMessage(), t);
                                crashlytics.log(String.format(
                                    "Crashed while downloading resource %1$s to file %2$s.",
                                    download.getResourceUrl(),
                                    download.getFileName()));
                                crashlytics.recordException(t);
                                if (downloadFile.exists()) {
                                    downloadFile.delete();
                                }
                            } finally {
                                // With the default of 3, a failing download is tried four times:
                                // three failures lower the count to 2, 1 and 0, and the fourth
                                // deletes the row.
                                int retriesCount = download.getRetriesCount();
                                if (retriesCount > 0) {
                                    download.setRetriesCount(retriesCount - 1);
                                    database.updateDownload(download);
                                } else {
                                    database.deleteDownload(download);
                                }
                            }
                            if (mForceStop) {
                                break;
                            }
                            continue;
                        }
                        // A non-forced download whose file already exists counts as done, and its
                        // row is dropped without fetching.
                        if (alreadyDownloaded) {
                            database.deleteDownload(download);
                            continue;
                        }
                        if (!fileReady) {
                            int retriesCount = download.getRetriesCount();
                            if (retriesCount > 0) {
                                download.setRetriesCount(retriesCount - 1);
                                database.updateDownload(download);
                            } else {
                                database.deleteDownload(download);
                            }
                            continue;
                        }
                        database.deleteDownload(download);
                        if (mForceStop) {
                            break;
                        }
                    }
                }
                // The next batch is read only if not stopped, the last read returned rows, and the
                // network is still up.
                forceStopped = mForceStop;
                if (forceStopped || downloadCount <= 0 || !networkManager.isConnected()) {
                    break;
                }
            }
            // False means stopped early with rows possibly left; true means the queue was read
            // empty or the network dropped.
            return !forceStopped;
        }

        /**
         * The flag is never cleared, so a stopped Downloader is not reused; DownloadJobService
         * creates a fresh one for its next run.
         */
        final void forceStop() {
            mForceStop = true;
        }
    }

    public static final class DownloadService extends Service {

        /**
         * Latest startId. The worker reads it before each drain, so stopSelfResult stops the
         * service only if no newer start arrived during that drain.
         */
        private int mLastStartId;

        private Thread mDispatcherThread;

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            mLastStartId = startId;
            synchronized (DownloadService.this) {
                // Only one dispatcher thread runs at a time. Later starts only update
                // mLastStartId, and the loop below drains the queue again for them.
                if (mDispatcherThread == null) {
                    mDispatcherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Downloader downloader = new Downloader();
                            int lastStartId;
                            // Nothing calls forceStop on this Downloader, so processDownloads
                            // returns true. The loop ends only when stopSelfResult succeeds; it
                            // fails and forces another drain if a newer startId came in.
                            do {
                                lastStartId = mLastStartId;
                            } while (downloader.processDownloads()
                                && !stopSelfResult(lastStartId));
                            // Clearing the reference lets the next onStartCommand spawn a new
                            // thread.
                            synchronized (DownloadService.this) {
                                mDispatcherThread = null;
                            }
                        }
                    });
                    mDispatcherThread.setName(getClass().getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    mDispatcherThread.start();
                }
            }
            // Sticky: after the process is killed, the system recreates the service and calls
            // onStartCommand again, which restarts draining.
            return Service.START_STICKY;
        }

        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static final class DownloadJobService extends JobService {

        /**
         * Derived from the class name, so every schedule call uses the same id and replaces the
         * pending job instead of adding another.
         */
        public static final int JOB_ID = DownloadJobService.class.getName().hashCode();

        /**
         * Static and guarded by the class lock, so at most one Downloader is active across service
         * instances. Null means no run is active, or the last one was told to stop.
         */
        private static Downloader sDownloader = null;

        public DownloadJobService() {
        }

        @Override
        public final boolean onStartJob(JobParameters params) {
            synchronized (DownloadJobService.class) {
                // Returning false while a run is active tells the system this job has no work in
                // progress.
                if (sDownloader == null) {
                    sDownloader = new Downloader();
                    Thread dispatcherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Downloader downloader;
                            // onStopJob can clear the slot before this thread runs; the job is
                            // then finished with a reschedule request.
                            synchronized (DownloadJobService.class) {
                                downloader = sDownloader;
                                if (downloader == null) {
                                    jobFinished(params, true);
                                    return;
                                }
                            }
                            boolean completed = downloader.processDownloads();
                            synchronized (DownloadJobService.class) {
                                // Clears the slot only if it still holds this run's Downloader;
                                // onStopJob may have nulled it, and a newer job may have installed
                                // another.
                                if (sDownloader == downloader) {
                                    sDownloader = null;
                                }
                            }
                            // Requests a reschedule only when the run was force-stopped, so the
                            // rows left behind are retried by the system.
                            jobFinished(params, !completed);
                        }
                    });
                    dispatcherThread.setName(DownloadJobService.class.getSimpleName());
                    dispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    dispatcherThread.start();
                } else {
                    return false;
                }
                return true;
            }
        }

        @Override
        public final boolean onStopJob(JobParameters params) {
            // Signals the running Downloader and frees the slot at once, although its thread may
            // still be finishing a file. Returning true asks the system to reschedule the job.
            synchronized (DownloadJobService.class) {
                Downloader downloader = sDownloader;
                if (downloader != null) {
                    downloader.forceStop();
                    sDownloader = null;
                    return true;
                }
                return false;
            }
        }

    }

}

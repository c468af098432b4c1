/*
 * Registers the device's Firebase push token with the backend and retries until it succeeds.
 * register() picks a path by platform level: below Lollipop it starts RegistrationService when
 * connected, or flags a pending registration that the network listener acts on later; from
 * Lollipop on it schedules RegistrationJobService with a network requirement. Both services run
 * registerPushToken on a worker thread, which waits briefly for the token, skips sending when the
 * saved registration already holds it, and otherwise calls the API. A false result leads to a
 * retry, by a one-minute alarm or a job reschedule.
 */
package net.obriro.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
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
import android.os.SystemClock;
import android.util.Log;

import com.calrebex.android.network.NetworkManager;
import com.calrebex.android.util.ObjectHolder;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.monitor.CBApplicationMonitor;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.PushRegistration;

public final class CBPushRegistrationService {
    private static final String LOG_TAG = CBPushRegistrationService.class.getSimpleName();



    private static final long TOKEN_RETRIEVAL_TIMEOUT = 5_000L;
    private static final long RETRY_DELAY = 60_000L;



    public static final class RegistrationService
            extends Service {
        /**
         * Non-null while an attempt is running; guarded by the service instance lock so repeated
         * start commands do not launch a second worker.
         */
        private Thread mDispatcherThread;



        @Override
        public final IBinder onBind(
                Intent intent) {
            return null;
        }

        @Override
        public final int onStartCommand(
                Intent intent,
                int flags,
                int startID) {
            synchronized (this) {
                if (mDispatcherThread == null) {
                    mDispatcherThread = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            // On failure the service arms an alarm to start itself again after
                            // RETRY_DELAY; on success nothing is scheduled.
                            if (!CBPushRegistrationService.getInstance().registerPushToken()) {
                                Context applicationContext;
                                PendingIntent serviceIntent;
                                int pendingIntentFlags;
                                Intent intent;
                                AlarmManager alarmManager;

                                applicationContext = CBApplication.getInstance();

                                intent = new Intent(applicationContext, RegistrationService.class);

                                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                                // API 31 and later require PendingIntent mutability to be stated,
                                // so FLAG_IMMUTABLE is added there.
                                if (Build.VERSION.SDK_INT >= 31) {
                                    pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
                                }

                                serviceIntent = PendingIntent.getService(applicationContext, 0, intent, pendingIntentFlags);

                                alarmManager = (AlarmManager) applicationContext.getSystemService(ALARM_SERVICE);

                                // Cancelling first leaves at most one pending retry for this
                                // intent; ELAPSED_REALTIME_WAKEUP counts from boot and wakes the
                                // device when due.
                                alarmManager.cancel(serviceIntent);

                                alarmManager.set(
                                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                        SystemClock.elapsedRealtime() + RETRY_DELAY,
                                        serviceIntent);
                            }

                            // Cleared under the lock before stopSelf so a later start command can
                            // launch a fresh worker.
                            synchronized (RegistrationService.this) {
                                mDispatcherThread = null;
                            }

                            RegistrationService.this.stopSelf();
                        }
                    });

                    mDispatcherThread.setName(RegistrationService.class.getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);

                    mDispatcherThread.start();
                }

                // Returned even when a worker is already running; in that case the command starts
                // nothing new.
                return Service.START_REDELIVER_INTENT;
            }
        }
    }

    /**
     * JobScheduler path used from Lollipop on; onStartJob returns true so the job counts as
     * running until the worker calls jobFinished.
     */
    public static final class RegistrationJobService
            extends JobService {
        /**
         * Derived from the class name so the id stays the same across runs; scheduling again with
         * this id replaces the pending job rather than adding one.
         */
        public static final int JOB_ID = RegistrationJobService.class.getName().hashCode();

        /**
         * Static, so it marks a running attempt across service instances; the worker clears it
         * when done, and onStopJob clears it to cancel a worker that has not yet begun its
         * attempt.
         */
        private static Thread sThread;



        @Override
        public final boolean onStartJob(
                JobParameters params) {
            synchronized (this) {
                if (sThread == null) {
                    sThread = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            boolean reschedule;

                            synchronized (RegistrationJobService.this) {
                                // If onStopJob cleared sThread before the worker reached this
                                // check, the attempt is skipped and the job finishes with a
                                // reschedule request.
                                if (sThread == null) {
                                    RegistrationJobService.this.jobFinished(params, true);

                                    return;
                                }
                            }

                            // A failed attempt asks JobScheduler to reschedule the job.
                            reschedule = !CBPushRegistrationService.getInstance().registerPushToken();

                            synchronized (RegistrationJobService.this) {
                                sThread = null;
                            }

                            RegistrationJobService.this.jobFinished(params, reschedule);
                        }
                    });

                    sThread.setName(RegistrationJobService.class.getSimpleName());
                    sThread.setPriority(Thread.NORM_PRIORITY);

                    sThread.start();
                }
            }

            return true;
        }

        @Override
        public final boolean onStopJob(
                JobParameters params) {
            boolean reschedule;

            synchronized (this) {
                // A running worker means the job stopped unfinished, so a reschedule is requested;
                // with no worker there is nothing left to redo.
                if (sThread != null) {
                    sThread = null;

                    reschedule = true;
                }
                else {
                    reschedule = false;
                }
            }

            return reschedule;
        }
    }



    /**
     * The instance is created by class initialization on the first getInstance call, which the JVM
     * runs once.
     */
    private static final class SingletonHolder {
        private static final CBPushRegistrationService INSTANCE = new CBPushRegistrationService();
    }



    private final Context mContext;
    private final NetworkManager mNetworkManager;
    private final Object mJobScheduler;
    private final ComponentName mRegistrationJobServiceComponentName;

    /**
     * Set only on the pre-Lollipop path when register() finds no connection; cleared when
     * registerPushToken succeeds or finds the token already registered.
     */
    private boolean mPendingRegistration;



    public static final CBPushRegistrationService getInstance() {
        return SingletonHolder.INSTANCE;
    }



    private CBPushRegistrationService() {
        mContext = CBApplication.getInstance();

        mNetworkManager = NetworkManager.getInstance();

        mNetworkManager.addListener(new NetworkManager.NetworkListener() {
            @Override
            public final void onNetworkEvent(
                    Intent intent) {
                CBPushRegistrationService.this.onNetworkEvent(intent);
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mJobScheduler = null;
            mRegistrationJobServiceComponentName = null;
        }
        else {
            mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mRegistrationJobServiceComponentName = new ComponentName(mContext, CBPushRegistrationService.RegistrationJobService.class);
        }
    }



    /**
     * Retries a deferred registration on reconnection; the flag stays set until an attempt
     * succeeds, so further connected events may call register() again, and RegistrationService's
     * thread check keeps this to one running worker.
     */
    private final void onNetworkEvent(
            Intent intent) {
        if (mNetworkManager.isConnected()) {
            synchronized (this) {
                if (mPendingRegistration) {
                    register();
                }
            }
        }
    }

    public final void register() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mNetworkManager.isConnected()) {
                Intent intent;

                intent = new Intent(mContext, RegistrationService.class);

                mContext.startService(intent);
            }
            else {
                mPendingRegistration = true;
            }
        }
        else {
            JobInfo jobInfo;

            // The network requirement takes the place of the older path's connectivity check:
            // JobScheduler holds the job until some network is available.
            jobInfo =
                new JobInfo.Builder(CBPushRegistrationService.RegistrationJobService.JOB_ID,
                                    mRegistrationJobServiceComponentName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();

            ((JobScheduler) mJobScheduler).schedule(jobInfo);
        }
    }

    /**
     * Returns true when the token is already registered or the API accepted it, and false when no
     * usable token arrived or registration failed; the callers retry on false.
     */
    private final boolean registerPushToken() {
        CBPreferencesManager preferencesManager;
        CBApplicationMonitor applicationMonitor;
        ObjectHolder tokenHolder;
        String pushToken;
        PushRegistration pushRegistration;
        CBApiManager apiManager;
        HttpResponse<PushRegistration> pushRegistrationResponse;

        preferencesManager = CBPreferencesManager.getInstance();

        applicationMonitor = CBApplicationMonitor.getInstance();

        applicationMonitor.incPushTokenRefreshCount(1);

        tokenHolder = new ObjectHolder<String>();

        //
        // Wait (bounded) for Firebase to deliver the current token.
        //

        synchronized (tokenHolder) {
            // The caller holds tokenHolder's monitor from here until wait() releases it, so the
            // helper thread cannot store and notify before the caller is waiting.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public final void onComplete(
                        final Task<String> task) {
                    // The listener runs on the main thread, so the monitor is taken on a new
                    // thread instead of blocking that callback.
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            synchronized (tokenHolder) {
                                String pushToken;

                                pushToken = null;

                                if (task.isSuccessful()) {
                                    try {
                                        pushToken = task.getResult();
                                    }
                                    catch (Throwable t) {
                                        Log.e(LOG_TAG, t.getMessage(), t);
                                    }
                                }

                                tokenHolder.setValue(pushToken);

                                tokenHolder.notify();
                            }
                        }
                    }).start();
                }
            });

            try {
                // Returns on notify, on timeout or on interrupt, which is only logged; the attempt
                // then goes on with whatever the holder contains.
                tokenHolder.wait(TOKEN_RETRIEVAL_TIMEOUT);
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        pushToken = (String) tokenHolder.getValue();

        // A token whose StringUtil length is zero or less fails the attempt so it will be retried.
        if (StringUtil.length(pushToken) <= 0) {
            return false;
        }

        pushRegistration = preferencesManager.getPushRegistration();

        // When the saved registration already carries this exact token, no request is sent and the
        // attempt counts as success.
        if (   (pushRegistration != null)
            && (SafeComparator.STRING.compare(pushToken, pushRegistration.getPushToken()) == 0)
            )
        {
            mPendingRegistration = false;

            return true;
        }

        //
        // Try to register the push token.
        //

        try {
            apiManager = CBApiManager.getInstance();

            pushRegistrationResponse = apiManager.registerPushToken(pushToken);

            // Only an HTTP 200 response with a non-null body object counts as registered; any
            // other code, a null response or a thrown error falls through to false.
            pushRegistration =
                ((pushRegistrationResponse != null)
                    && (pushRegistrationResponse.getCode() == HttpURLConnection.HTTP_OK)
                )
                    ? pushRegistrationResponse.getObject()
                    : null;

            if (pushRegistration != null) {
                // On success the token is saved in preferences and the pending flag is cleared.
                preferencesManager.setPushToken(pushToken);

                mPendingRegistration = false;

                return true;
            }
        }
        catch (Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }

        return false;
    }
}

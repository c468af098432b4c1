/*
 * Runs AWS Cognito sync for the signed-in user through one process-wide manager. It gets the
 * Cognito settings from preferences or the API, builds the identity provider, credentials provider
 * and sync manager, and then stores one sync task per dataset in the database. A Synchronizer
 * works through the stored tasks on a background thread, inside a started Service below Lollipop
 * or a JobService on API 21 and later. Results come back as CBCognitoSyncEvent broadcasts posted
 * to the worker handler, and the manager handles them by clearing caches, recording statistics,
 * fanning out a full sync after "root", or retrying. Network, networking-mode and push events feed
 * the same task queue, and almost every path first checks isInitialized.
 */
package net.obriro.android.cognito;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DatasetMetadata;
import com.amazonaws.mobileconnectors.cognito.PushSyncUpdate;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.cognito.cache.CBCognitoCache;
import net.obriro.android.cognito.cache.CBCognitoCacheProxy;
import net.obriro.android.cognito.cache.CBCognitoHardCache;
import net.obriro.android.cognito.cache.CBCognitoSoftCache;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.debug.CBDebugManager;
import net.obriro.android.debug.data.CBDebugData;
import net.obriro.android.event.CBCognitoSyncEvent;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBNetworkingModeEvent;
import net.obriro.android.event.CBPushEvent;
import net.obriro.android.monitor.CBApplicationMonitor;
import net.obriro.sdk.model.AWSCognitoConfig;
import net.obriro.sdk.model.AWSConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBCognitoManager {
    
    private static final String TAG = CBCognitoManager.class.getSimpleName();
    
    /**
     * The application singleton provides the worker handler, the thread on which initialization
     * runs and to which sync events and retries are posted.
     */
    private final CBApplication mContext = (CBApplication)CBApplication.getInstance();
    private final Handler mWorkerHandler = mContext.getWorkerHandler();
    
    private final CBDatabase mDatabase = CBDatabase.getInstance();
    
    private final NetworkManager mNetworkManager = NetworkManager.getInstance();
    /**
     * Registered only once initialization completes, so that regaining connectivity can restart
     * stored sync tasks.
     */
    private final NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
        @Override
        public final void onNetworkEvent(Intent intent) {
            CBCognitoManager.this.onNetworkEvent(intent);
        }
    };
    
    private final CBEventManager mEventManager = CBEventManager.getInstance();
    /**
     * Routes the three event types in EVENTS to onEvent; it is registered and unregistered
     * together with that same array.
     */
    private final EventListener mEventListener = new EventListener() {
        @Override
        public final void onEvent(Event event) {
            CBCognitoManager.this.onEvent(event);
        }
    };
    
    /**
     * The same array is passed to both registerListener and unregisterListener, so the
     * subscriptions added and removed always match.
     */
    private final Class<? extends Event>[] EVENTS = new Class[] {
         CBNetworkingModeEvent.class,
         CBPushEvent.class,
         CBCognitoSyncEvent.class
    };
    
    /**
     * Null below Lollipop, where JobScheduler does not exist; it is held as Object and cast only
     * inside the API 21+ branch of processSyncTasks.
     */
    private final Object mJobScheduler;
    private final ComponentName mSyncJobServiceComponentName;
    
    private final CBApplicationMonitor mApplicationMonitor;
    private final CBDebugManager mDebugManager;
    
    /**
     * Sixty seconds before another initialize attempt when the sync manager could not be built.
     */
    private static final int INITIALIZATION_RETRY_DELAY = 60 * 1000;
    /**
     * Sixty seconds after a failed dataset sync before the stored tasks are processed again.
     */
    private static final int FAILED_SYNC_RETRY_DELAY = 60 * 1000;
    
    /**
     * Used only to block re-entry into initialize; isInitialized looks at mSyncManager, not at
     * this state.
     */
    private static enum State {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }
    
    private State mState;
    
    private AWSCognitoConfig mCognitoConfig;
    private AWSAbstractCognitoDeveloperIdentityProvider mIdentityProvider;
    private CognitoCachingCredentialsProvider mCredentialsProvider;
    private CognitoSyncManager mSyncManager;
    private CBCognitoResourcesManager mResourcesManager;
    
    private CBCognitoCacheProxy mCache;
    
    /**
     * Set by the no-argument synchronize(); the next successful "root" sync reads and clears it,
     * then queues every data dataset.
     */
    private boolean mForceCompleteSync;
    
    /**
     * Only SingletonHolder calls this, so every field starts in its uninitialized form exactly
     * once per process.
     */
    private CBCognitoManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mJobScheduler = null;
            mSyncJobServiceComponentName = null;
        } else {
            mJobScheduler = mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            mSyncJobServiceComponentName = new ComponentName(mContext, CognitoSyncJobService.class);
        }
        
        mApplicationMonitor = CBApplicationMonitor.getInstance();
        mDebugManager = CBDebugManager.getInstance();
        
        mState = State.UNINITIALIZED;
        
        mCognitoConfig = null;
        mIdentityProvider = null;
        mCredentialsProvider = null;
        mSyncManager = null;
        
        mResourcesManager = null;
        
        mCache = null;
        
        mForceCompleteSync = false;
    }
    
    /**
     * The holder class is loaded on the first call, so the instance is built lazily and the JVM's
     * class initialization makes that thread-safe.
     */
    public static final CBCognitoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Becomes true as soon as initializeSyncManager returns, which is slightly before mState
     * changes to INITIALIZED.
     */
    public final synchronized boolean isInitialized() {
        return (mSyncManager != null);
    }
    
    /**
     * Does nothing without a user session. With cleanInit it wipes cached credentials, local sync
     * data and resources after setup, before the first sync.
     */
    public final synchronized void initialize(final boolean cleanInit) {
        if (CBApiManager.getInstance().getUserSession() == null) return;
        // Calls made while a previous attempt is still INITIALIZING, including one waiting for the
        // network or a retry, return here.
        if (mState != State.UNINITIALIZED) return;
        
        // Set before any thread hop, so concurrent callers are turned away by the check above.
        mState = State.INITIALIZING;
        
        // Initialization has to run on the worker thread
        if (!(Thread.currentThread().getId() == mWorkerHandler.getLooper().getThread().getId())) {
            // The posted call first resets the state to UNINITIALIZED, because the guard above
            // would otherwise reject it.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    CBCognitoManager.this.mState = State.UNINITIALIZED;
                    CBCognitoManager.this.initialize(cleanInit);
                }
            });
            return;
        }
        
        AWSCognitoConfig cognitoConfig = null;
        
        // Try, but if we fail then try again later
        try {
            // Cached settings from preferences are tried first; they can be null on a first run.
            AWSConfig awsConfig = CBPreferencesManager.getInstance().getAwsConfig();
            cognitoConfig = (awsConfig != null) ? awsConfig.getCognitoConfig() : null;
            
            // If we have information cached then check for an update
            if (cognitoConfig == null) {
                // If we don't have a network connection, wait until we get one
                if (!(mNetworkManager.isConnected())) {
                    // With no cached settings and no network, this one-shot listener removes
                    // itself on the first connected event and restarts initialize. Until then
                    // mState stays INITIALIZING.
                    mNetworkManager.addListener(new NetworkManager.NetworkListener() {
                        @Override
                        public final void onNetworkEvent(Intent intent) {
                            synchronized (this) {
                                if (mNetworkManager.isConnected()) {
                                    mNetworkManager.removeListener(this);
                                    
                                    CBCognitoManager.this.mState = State.UNINITIALIZED;
                                    CBCognitoManager.this.initialize(cleanInit);
                                }
                            }
                        }
                    });
                    return;
                }
                
                // Fetch the configuration information from the API
                cognitoConfig = fetchCognitoConfig();
            } else {
                // If we have a network connection, then see what we have waiting for us...
                if (mNetworkManager.isConnected()) {
                    // We have a network connection, fetch the configuration information from the API
                    try {
                        // With cached settings present, a failed or empty API fetch is only
                        // logged, and the cached settings are used.
                        AWSCognitoConfig cognitoConfigUpdate = fetchCognitoConfig();
                        if (cognitoConfigUpdate != null) cognitoConfig = cognitoConfigUpdate;
                    } catch (Throwable e) {
                        // Log and continue
                        Log.w(TAG, e.getMessage(), e);
                    }
                } else {
                    // Wait for Internet, and check for an update
                    mNetworkManager.addListener(new NetworkManager.NetworkListener() {
                        @Override
                        public final void onNetworkEvent(Intent intent) {
                            if (mNetworkManager.isConnected()) {
                                mNetworkManager.removeListener(this);
                                
                                mWorkerHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            AWSCognitoConfig curCognitoConfig = fetchCognitoConfig();
                                            // If mCognitoConfig is still null, nothing is rebuilt
                                            // here, because that means setup never completed.
                                            if ((mCognitoConfig != null) && !(mCognitoConfig.equals(curCognitoConfig))) {
                                                uninitialize();
                                                initialize(cleanInit);
                                            }
                                        } catch (Throwable e) {
                                            Log.d(TAG, e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            // A null config means the API returned none. The sync manager then stays null, and the
            // retry below takes over.
            if (cognitoConfig != null) {
                initializeSyncManager(cognitoConfig.getAccountId(),
                        cognitoConfig.getIdentityPoolId(),
                        cognitoConfig.getAuthRoleArn(), cognitoConfig.getUnauthRoleArn(),
                        cognitoConfig.getDeveloperIdentityProviderName());
                // Stored only after the sync manager exists; the reconnect listener above compares
                // against it.
                mCognitoConfig = cognitoConfig;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
        
        // If the sync manager isn't initialized, then try again later...
        if (!(this.isInitialized())) {
            // Retries after INITIALIZATION_RETRY_DELAY, with mState left at INITIALIZING so other
            // initialize calls are ignored in the meantime.
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CBCognitoManager.this.mState = State.UNINITIALIZED;
                    CBCognitoManager.this.initialize(cleanInit);
                }
            }, INITIALIZATION_RETRY_DELAY);
            return;
        }
        
        mState = State.INITIALIZED;
        
        mResourcesManager = CBCognitoResourcesManager.getInstance();
        // Starts with the soft cache; onNetworkingModeEvent later swaps the implementation inside
        // this proxy.
        mCache = new CBCognitoCacheProxy(new CBCognitoSoftCache(mSyncManager));
        
        mNetworkManager.addListener(mNetworkListener);
        mEventManager.registerListener(mEventListener, EVENTS);
        
        // Wipe errors are logged and setup still completes, so the manager stays usable.
        if (cleanInit) {
            try {
                mCredentialsProvider.clear();
                mSyncManager.wipeData();
                mResourcesManager.clearResources();
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        // When online, credentials are refreshed and a full sync starting at "root" is queued
        // right away.
        if (mNetworkManager.isConnected()) {
            try {
                mCredentialsProvider.refresh();
                this.synchronize();
            } catch (Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // Otherwise this one-shot listener waits for a connection and then checks
            // isInitialized again, because uninitialize may have run in between.
            mNetworkManager.addListener(new NetworkManager.NetworkListener() {
                @Override
                public final void onNetworkEvent(Intent intent) {
                    if (mNetworkManager.isConnected()) {
                        mNetworkManager.removeListener(this);
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (CBCognitoManager.this.isInitialized()) {
                                    try {
                                        mCredentialsProvider.refresh();
                                        CBCognitoManager.this.synchronize();
                                    } catch (Throwable e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Builds the chain in dependency order: identity provider, then caching credentials provider,
     * then sync manager, all in US_EAST_1. mSyncManager is assigned last, so isInitialized turns
     * true only after the whole chain exists.
     */
    private synchronized final void initializeSyncManager(String accountId, String identityPoolId,
            String authRoleArn, String unauthRoleArn, String developerIdentityProviderName) {
        
        mIdentityProvider = new CBCognitoIdentityProvider(accountId, identityPoolId,
                Regions.US_EAST_1, developerIdentityProviderName);
        
        mCredentialsProvider = new CognitoCachingCredentialsProvider(this.mContext,
                mIdentityProvider, authRoleArn, unauthRoleArn);
        
        mSyncManager = new CognitoSyncManager(this.mContext, Regions.US_EAST_1,
                mCredentialsProvider);
    }
    
    /**
     * A no-op unless initialized. It removes the listeners and drops the references, but leaves
     * local sync data and stored tasks in place.
     */
    public final synchronized void uninitialize() {
        if (this.isInitialized()) {
            mNetworkManager.removeListener(mNetworkListener);
            mEventManager.unregisterListener(mEventListener, EVENTS);
            
            mState = State.UNINITIALIZED;
            
            mCognitoConfig = null;
            mIdentityProvider = null;
            mCredentialsProvider = null;
            mSyncManager = null;
            
            mResourcesManager = null;
            
            mCache = null;
        }
    }
    
    /**
     * Any exception from the API manager is passed on to the caller; each caller catches
     * Throwable.
     */
    private final AWSCognitoConfig fetchCognitoConfig() throws Throwable {
        AWSConfig awsConfig = (AWSConfig)CBApiManager.getInstance().getAWSConfig().getObject();
        return (awsConfig != null) ? awsConfig.getCognitoConfig() : null;
    }
    
    /**
     * Returns null before initialization and after uninitialize.
     */
    public final CBCognitoCache getCache() {
        return mCache;
    }
    
    public final CognitoSyncManager getSyncManager() {
        return mSyncManager;
    }
    
    /**
     * Entry point for a full sync. The flag makes the successful "root" sync queue all the data
     * datasets afterwards.
     */
    private final void synchronize() {
        if (this.isInitialized()) {
            mForceCompleteSync = true;
            this.synchronize("root");
        }
    }
    
    /**
     * A task built here carries only the dataset name and no sync count.
     */
    private final void synchronize(String datasetName) {
        if (this.isInitialized()) {
            CBCognitoSyncTask syncTask = new CBCognitoSyncTask();
            syncTask.setDatasetName(datasetName);
            this.synchronize(syncTask);
        }
    }
    
    /**
     * The task is written to the database before processing, so it survives offline periods and
     * restarts until a successful sync deletes it.
     */
    private final void synchronize(CBCognitoSyncTask syncTask) {
        if (this.isInitialized()) {
            mDatabase.insertSyncTask(syncTask);
            this.processSyncTasks();
        }
    }
    
    private final void synchronize(CBCognitoSyncTask [] syncTasks) {
        if (this.isInitialized()) {
            mDatabase.insertSyncTasks(syncTasks);
            this.processSyncTasks();
        }
    }
    
    /**
     * Does nothing while offline; onNetworkEvent calls it again on reconnect whenever tasks are
     * stored.
     */
    private final void processSyncTasks() {
        synchronized (this) {
            if (!(mNetworkManager.isConnected())) return;
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent startSyncServiceIntent = new Intent(mContext, CognitoSyncService.class);
                // Below Lollipop, the started service runs at most one dispatcher thread, however
                // many times it is started.
                mContext.startService(startSyncServiceIntent);
            } else {
                ((JobScheduler)mJobScheduler).schedule(new JobInfo.Builder(CognitoSyncJobService.JOB_ID,
                        mSyncJobServiceComponentName).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
            }
        }
    }
    
    private final void onNetworkEvent(Intent intent) {
        if (this.isInitialized()) {
            // Reacts only when connectivity returns and stored tasks exist, which avoids
            // scheduling empty work.
            if ((mNetworkManager.isConnected()) && (mDatabase.countSyncTasks() > 0)) {
                this.processSyncTasks();
            }
        }
    }
    
    private final void onEvent(Event event) {
        if (!(this.isInitialized())) return;
        
        // Events arrive only for the classes in EVENTS; any other type falls through and is
        // ignored.
        if (event instanceof CBNetworkingModeEvent) {
            onNetworkingModeEvent((CBNetworkingModeEvent)event);
        } else if (event instanceof CBPushEvent) {
            onPushEvent((CBPushEvent)event);
        } else if (event instanceof CBCognitoSyncEvent) {
            onSyncEvent((CBCognitoSyncEvent)event);
        }
    }
    
    /**
     * Swap the caching implementation based on the active networking mode.
     * 
     * @param event
     */
    private final void onNetworkingModeEvent(CBNetworkingModeEvent event) {
        if (!(this.isInitialized())) return;
        
        // Switching to ONLINE uses the soft cache and starts a full sync. Any other mode uses the
        // hard cache and does not sync.
        if (event.networkingMode == CBApplication.NetworkingMode.ONLINE) {
            CBCognitoSoftCache cache = new CBCognitoSoftCache(mSyncManager);
            mCache.setCache(cache);
            this.synchronize();
        } else {
            CBCognitoHardCache cache = new CBCognitoHardCache(mSyncManager);
            mCache.setCache(cache);
        }
    }
    
    private final void onPushEvent(CBPushEvent event) {
        if (!(this.isInitialized())) return;
        
        try {
            // A null update means the push intent holds no Cognito sync notice, and nothing is
            // done.
            PushSyncUpdate pushSyncUpdate = mSyncManager.getPushSyncUpdate(event.pushIntent);
            if (pushSyncUpdate != null) {
                mApplicationMonitor.incCognitoSyncPushCount(1);
                String datasetName = pushSyncUpdate.getDatasetName();
                long syncCount = pushSyncUpdate.getSyncCount();
                
                Log.d(TAG, String.format("onPushEvent(dataset: %1$s, syncCount: %2$d)", datasetName, syncCount));
                
                Dataset dataset = mSyncManager.openOrCreateDataset(datasetName);
                // A missing dataset uses Long.MIN_VALUE, so any pushed count wins. For example, a
                // local count of 5 with a push of 7 queues a task with count 7, while a push of 5
                // is ignored.
                long lastSyncCount = (dataset != null) ? dataset.getLastSyncCount() : Long.MIN_VALUE;
                
                if (lastSyncCount < syncCount) {
                    // Save a debug record
                    if (mDebugManager.isLogCognitoDebugData()) {
                        mDebugManager.saveDebugData(new CBDebugData()
                                .setMessage(String.format(Locale.US,
                                        "[Cognito] Sync notification for dataset '%1$s' (#%2$d)",
                                        datasetName, syncCount)));
                    }
                    
                    CBCognitoSyncTask syncTask = new CBCognitoSyncTask();
                    syncTask.setDatasetName(datasetName);
                    syncTask.setSyncCount(syncCount);
                    this.synchronize(syncTask);
                }
            }
        } catch (Throwable e) {
            // Push handling failures are only logged as warnings; no task is queued.
            Log.w(TAG, String.valueOf(e.getMessage()));
        }
    }
    
    private final void onSyncEvent(CBCognitoSyncEvent event) {
        if (!(this.isInitialized())) return;
        
        if (event.successful) this.onSyncSuccessEvent(event);
        else this.onSyncErrorEvent(event);
    }
    
    /**
     * Runs on the worker thread, because Synchronizer posts the event there. The cache is cleared
     * first so that readers fetch the newly synced values.
     */
    private final void onSyncSuccessEvent(CBCognitoSyncEvent event) {
        try {
            // Clear out any caches
            mCache.clear();
            
            String datasetName = event.syncTask.getDatasetName();
            
            // Process the records
            Dataset dataset = event.dataset;
            List<Record> updatedRecords = event.updatedRecords;
            // A null record list counts as zero updates.
            int numUpdatedRecords = (updatedRecords != null) ? updatedRecords.size() : 0;
            
            mApplicationMonitor.incCognitoSyncSuccessfulCount(1);
            
            boolean logDebug = mDebugManager.isLogCognitoDebugData();
            
            if (logDebug) {
                mDebugManager.saveDebugData(new CBDebugData()
                        .setMessage(String.format(
                                "[Cognito] Sync `%1$s` SUCCESS", datasetName)));
            }
            
            // Record statistics and debug data for the updated records
            if (numUpdatedRecords > 0) {
                mApplicationMonitor.incCognitoRecordsSyncedCount(numUpdatedRecords);
                
                for (Record record : updatedRecords) {
                    String key = record.getKey();
                    String value = record.getValue();
                    
                    // Deleted records are only logged
                    if (record.isDeleted()) {
                        if (logDebug) {
                            mDebugManager.saveDebugData(new CBDebugData()
                                    .setMessage(String.format("[Cognito] DELETED record `%1$s.%2$s`",
                                            datasetName, key)));
                        }
                        continue;
                    }
                    
                    // Adds the stored size of each changed key to the bytes-received statistic.
                    mApplicationMonitor.incBytesReceived(dataset.getSizeInBytes(record.getKey()));
                    
                    if (logDebug) {
                        // JSON values are logged pretty-printed with an indent of 2. Values that
                        // are not JSON fall into the catch and are logged as they are; null values
                        // add no text.
                        String valueText = "";
                        if (value != null) {
                            try {
                                valueText = "\n\n" + (new JSONObject(value)).toString(2);
                            } catch (JSONException e) {
                                valueText = "\n\n" + value;
                            }
                        }
                        mDebugManager.saveDebugData(new CBDebugData()
                                .setMessage(String.format("[Cognito] MODIFIED record `%1$s.%2$s`%3$s",
                                        datasetName, key, valueText)));
                    }
                }
            }
            
            // If this is root, and if this synchronization was originated locally,
            // then create sync tasks for the various data datasets.
            if (datasetName.equals("root")) {
                if (mForceCompleteSync) {
                    // Cleared before the tasks are queued, so a later "root" sync triggered by a
                    // push does not repeat the fan-out.
                    mForceCompleteSync = false;
                    try {
                        // Create tasks for all data model datasets...
                        CBCognitoDataDescriptor fullSyncDD = new CBCognitoDataDescriptor(event.dataset);
                        String [][] datasetNames = new String[][] {
                                fullSyncDD.getLocationsDatasets(),
                                fullSyncDD.getCouponsDatasets(),
                                fullSyncDD.getLocationCouponsDatasets(),
                                fullSyncDD.getDynamicLocationCouponsDatasets(),
                                fullSyncDD.getPunchcardsDatasets(),
                                fullSyncDD.getLocationPunchcardsDatasets(),
                        };
                        
                        ArrayList<CBCognitoSyncTask> syncTasks = new ArrayList<CBCognitoSyncTask>();
                        for (String [] qualifiedDatasetNames : datasetNames) {
                            // Null or empty name groups are skipped.
                            if ((qualifiedDatasetNames != null) && (qualifiedDatasetNames.length > 0)) {
                                for (String qualifiedDatasetName : qualifiedDatasetNames) {
                                    CBCognitoSyncTask task = new CBCognitoSyncTask();
                                    task.setDatasetName(qualifiedDatasetName);
                                    syncTasks.add(task);
                                }
                            }
                        }
                        
                        int numTasks = syncTasks.size();
                        if (numTasks > 0) {
                            // All tasks go to the database in one batch insert, followed by a
                            // single processSyncTasks call.
                            this.synchronize(syncTasks.toArray(new CBCognitoSyncTask[numTasks]));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            
            // Runs after every successful dataset sync, not only after "root".
            mResourcesManager.syncResources();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * If the sync operation failed then process the sync tasks again after a delay.
     * 
     * @param event
     */
    private final void onSyncErrorEvent(CBCognitoSyncEvent event) {
        // The failed task stays in the database, since only onSyncSuccess deletes tasks, so the
        // delayed processSyncTasks picks it up again.
        mApplicationMonitor.incCognitoSyncFailedCount(1);
        
        // Save a debug record
        if (mDebugManager.isLogCognitoDebugData()) {
            mDebugManager.saveDebugData(new CBDebugData()
                    .setMessage(String.format("[Cognito] Sync `%1$s` FAILED", event.syncTask.getDatasetName())));
        }
        
        // When offline, no retry is posted; onNetworkEvent restarts processing on reconnect.
        if (mNetworkManager.isConnected()) {
            mWorkerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CBCognitoManager.this.processSyncTasks();
                }
            }, FAILED_SYNC_RETRY_DELAY);
        }
    }
    
    /**
     * Makes one pass over the stored sync tasks and reports results by broadcasting events on the
     * worker handler. mForceStop is volatile because onStopJob sets it from another thread.
     */
    private static final class Synchronizer {
        private final CBDatabase mDatabase = CBDatabase.getInstance();
        
        private final CBEventManager mEventManager = CBEventManager.getInstance();
        private final Handler mHandler = ((CBApplication)CBApplication.getInstance()).getWorkerHandler();
        
        private volatile boolean mForceStop;
        
        Synchronizer() { }
        
        /**
         * Returns false only after forceStop. A pass that ends normally, or because the networking
         * mode left ONLINE, returns true.
         */
        public final boolean synchronize() {
            CBApplication context = (CBApplication)CBApplication.getInstance();
            CBCognitoManager cognito = CBCognitoManager.getInstance();
            
            if (cognito.isInitialized()) {
                CognitoSyncManager syncManager = cognito.getSyncManager();
                
                List<String> syncDatasets = new ArrayList<String>();
                mDatabase.getSyncDatasets(syncDatasets);
                
                if (syncDatasets.size() > 0) {
                    for (String datasetName : syncDatasets) {
                        // If we are no longer online then quit
                        if (context.getNetworkingMode() != CBApplication.NetworkingMode.ONLINE) break;
                        
                        // Get the dataset's sync task
                        CBCognitoSyncTask syncTask = mDatabase.getSyncTask(datasetName);
                        // A dataset name without a stored task is skipped.
                        if (syncTask != null) {
                            Log.d(TAG, String.format("Syncing dataset %1$s (Sync count: %2$d)",
                                    syncTask.getDatasetName(), syncTask.getSyncCount()));
                            
                            // Get the dataset and synchronize it
                            Dataset dataset = syncManager.openOrCreateDataset(datasetName);
                            // Results arrive through SyncCallback, which is bound to this task so
                            // that the right database row can be deleted later.
                            dataset.synchronizeOnConnectivity(new SyncCallback(syncTask));
                        }
                        
                        // Checked after each dataset, so a stop takes effect between datasets
                        // rather than in the middle of one.
                        if (mForceStop) {
                            break;
                        }
                    }
                }
            }
            
            return !(mForceStop);
        }
        
        public final void forceStop() {
            mForceStop = true;
        }
        
        private final class SyncCallback implements Dataset.SyncCallback {
            private final CBCognitoSyncTask mSyncTask;
            
            public SyncCallback(CBCognitoSyncTask syncTask) {
                super();
                mSyncTask = syncTask;
            }
            
            @Override
            public final void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                Synchronizer.this.onSyncSuccess(mSyncTask, dataset, updatedRecords);
            }
            
            @Override
            public void onFailure(DataStorageException e) {
                Synchronizer.this.onSyncFailure(mSyncTask, e);
            }
            
            @Override
            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                return Synchronizer.this.onSyncConflict(dataset, conflicts);
            }
            
            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return Synchronizer.this.onSyncDatasetDeleted(dataset, datasetName);
            }
            
            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return Synchronizer.this.onSyncDatasetsMerged(dataset, datasetNames);
            }
        }
        
        /**
         * The task is deleted before the event is posted, so processing triggered by the event
         * does not pick it up again.
         */
        private final void onSyncSuccess(final CBCognitoSyncTask syncTask,
                final Dataset dataset, final List<Record> updatedRecords) {
            
            Log.d(TAG, String.format("Sync successful for '%1$s' (records changed :%2$d)",
                    syncTask.getDatasetName(), (updatedRecords != null) ? updatedRecords.size() : 0));
            
            // Delete the sync task
            mDatabase.deleteSyncTask(syncTask.getDatasetName());
            
            // Dispatch the success event
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventManager.broadcastEvent(new CBCognitoSyncEvent(syncTask,
                            dataset, updatedRecords, true));
                }
            });
        }
        
        /**
         * The task is kept in the database; the failure event causes onSyncErrorEvent to schedule
         * a delayed retry.
         */
        private final void onSyncFailure(final CBCognitoSyncTask syncTask, DataStorageException e) {
            Log.w(TAG, String.format("Sync failed for '%1$s'", syncTask.getDatasetName()));
            
            // Dispatch the failure event
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventManager.broadcastEvent(new CBCognitoSyncEvent(syncTask, null, null, false));
                }
            });
        }
        
        /**
         * Every conflict is resolved with the remote record, so the server's value replaces the
         * local one, and true is returned to let the sync continue.
         */
        private final boolean onSyncConflict(Dataset dataset, List<SyncConflict> conflicts) {
            DatasetMetadata metadata = dataset.getDatasetMetadata();
            String datasetName = (metadata != null) ? metadata.getDatasetName() : null;
            
            Log.d(TAG, String.format("Sync conflict for '%1$s'", datasetName));
            
            List<Record> resolvedRecords = new ArrayList<Record>(conflicts.size());
            for (SyncConflict conflict : conflicts) resolvedRecords.add(conflict.resolveWithRemoteRecord());
            dataset.resolve(resolvedRecords);
            
            return true;
        }
        
        /**
         * Only logs and returns true, accepting the remote deletion.
         */
        private final boolean onSyncDatasetDeleted(Dataset dataset, String datasetName) {
            Log.d(TAG, String.format("Sync dataset '%1$s' deleted", datasetName));
            return true;
        }
        
        /**
         * Only logs; unlike the conflict and deletion callbacks, it returns false.
         */
        private final boolean onSyncDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            DatasetMetadata metadata = dataset.getDatasetMetadata();
            String datasetName = (metadata != null) ? metadata.getDatasetName() : null;
            
            Log.d(TAG, String.format("Sync dataset '%1$s' merged", datasetName));
            return false;
        }
    }
    
    /**
     * Used below Lollipop. Each start records its id, and one dispatcher thread runs Synchronizer
     * passes until stopSelfResult accepts the latest id.
     */
    public static final class CognitoSyncService extends Service {
        
        private Thread mDispatcherThread;
        private int mLastStartId;
        
        @Override
        public final IBinder onBind(Intent intent) {
            return null;
        }
        
        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            // Read by the dispatcher thread, so starts that arrive during a pass cause one more
            // pass.
            mLastStartId = startId;
            
            synchronized (this) {
                if (mDispatcherThread == null) {
                    mDispatcherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!CBCognitoManager.getInstance().isInitialized()) {
                                stopSelf();
                                return;
                            }
                            Synchronizer synchronizer = new Synchronizer();
                            // Synchronize until we run out of datasets to sync, or we fail, or we
                            // no longer have a connection.
                            int lastStartId = -1;
                            // stopSelfResult fails if a newer start came in. For example, with ids
                            // 1 then 2 during a pass, stopSelfResult(1) returns false, and the
                            // loop runs again with id 2.
                            do {
                                lastStartId = mLastStartId;
                            } while((synchronizer.synchronize()) && !(stopSelfResult(lastStartId)));
                            // Mark us as finished...
                            synchronized (CognitoSyncService.this) {
                                mDispatcherThread = null;
                            }
                        }
                    });
                    
                    mDispatcherThread.setName(this.getClass().getSimpleName());
                    mDispatcherThread.setPriority(Thread.NORM_PRIORITY);
                    mDispatcherThread.start();
                }
            }
            
            // START_STICKY asks the system to restart the service if its process is killed.
            return START_STICKY;
        }
    }
    
    public static final class CognitoSyncJobService extends JobService {
        
        /**
         * String.hashCode is fixed by the language, so the id stays the same across runs for this
         * class name.
         */
        public static final int JOB_ID = CognitoSyncJobService.class.getName().hashCode();
        
        /**
         * Static, so it is shared by every service instance; access is guarded by the class lock.
         */
        private static Synchronizer sSynchronizer = null;
        
        @Override
        public final boolean onStartJob(final JobParameters params) {
            synchronized (CognitoSyncJobService.class) {
                // sSynchronizer is non-null while a sync thread runs. Returning true tells the
                // system the work continues on another thread; false, that another run has it.
                if (sSynchronizer == null) { // If we aren't already running then spin up a worker thread
                    sSynchronizer = new Synchronizer();
                    
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Try to copy the reference to our synchronizer.  If it is null then
                            // we've already been stopped.
                            Synchronizer synchronizer = null;
                            synchronized (CognitoSyncJobService.class) {
                                synchronizer = sSynchronizer;
                                if (synchronizer == null) {
                                    // If onStopJob has already cleared the synchronizer, the job
                                    // ends here and asks to be rescheduled.
                                    CognitoSyncJobService.this.jobFinished(params, true);
                                    return;
                                }
                            }
                            
                            // Synchronize until we run out of datasets to sync, or we fail, or we
                            // no longer have a connection.
                            boolean needsReschedule = !(synchronizer.synchronize());
                            
                            // Mark us as finished...
                            synchronized (CognitoSyncJobService.class) {
                                // Cleared only if it is still this run's synchronizer, because
                                // onStopJob and a later onStartJob may have replaced it.
                                if (sSynchronizer == synchronizer) sSynchronizer = null;
                            }
                            
                            // needsReschedule is true only when forceStop ended the pass.
                            CognitoSyncJobService.this.jobFinished(params, needsReschedule);
                        }
                    });
                    
                    thread.setName(this.getClass().getSimpleName());
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();
                } else {
                    return false;
                }
                
                return true;
            }
        }
        
        @Override
        public final boolean onStopJob(JobParameters params) {
            synchronized (CognitoSyncJobService.class) {
                if (sSynchronizer != null) {
                    // The running pass stops after its current dataset. Returning true asks the
                    // scheduler to run the job again later.
                    sSynchronizer.forceStop();
                    sSynchronizer = null;
                    return true;
                }
                
                return false;
            }
        }
    }
    
    /**
     * Holds the instance so that it is created when this class is loaded on the first getInstance
     * call.
     */
    private static final class SingletonHolder {
        private static final CBCognitoManager INSTANCE = new CBCognitoManager();
    }
}

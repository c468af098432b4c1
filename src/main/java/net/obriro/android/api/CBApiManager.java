package net.obriro.android.api;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.calrebex.android.http.HttpRequest;
import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.CBPushHandler;
import net.obriro.android.CBSkinManager;
import net.obriro.android.R;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.cognito.CBCognitoManager;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBApiExceptionEvent;
import net.obriro.android.event.CBApiNetworkExceptionEvent;
import net.obriro.android.event.CBApiUserDetailsChangedEvent;
import net.obriro.android.event.CBApiUserSessionEvent;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBLoginTimeoutEvent;
import net.obriro.android.event.CBPunchcardScanPublishedEvent;
import net.obriro.android.location.CBSignificantLocationChangeMonitor;
import net.obriro.android.service.CBPushRegistrationService;
import net.obriro.sdk.ApiManager;
import net.obriro.sdk.model.ApiSession;
import net.obriro.sdk.model.CognitoSession;
import net.obriro.sdk.model.CouponFilter;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.SponsorsInfo;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.DeleteRequest;
import net.obriro.sdk.requests.GetRequest;
import net.obriro.sdk.requests.HeadRequest;
import net.obriro.sdk.requests.PostRequest;
import net.obriro.sdk.requests.PutRequest;
import net.obriro.sdk.requests.params.GetCouponFiltersParams;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;
import net.obriro.sdk.requests.params.GetSponsorsInfoParams;
import net.obriro.sdk.requests.punchcards.PublishPunchcardScansRequest;
import net.obriro.sdk.requests.user.UserRequest;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * The app's ApiManager. The API host is a setting: the system property net.obriro.api.host when
 * set, else the KApiHost string resource; the status endpoint is host + "/status". The API, user
 * and cognito sessions and the compression switch are kept in CBPreferencesManager, so a signed-in
 * user stays signed in across starts. Each executed request is reported to the listeners, and its
 * failures and session changes are broadcast through CBEventManager.
 */
public final class CBApiManager extends ApiManager {

    public static final String PROPERTY_API_HOST = "net.obriro.api.host";

    /**
     * Notified of every executed request, with its response or the throwable it ended with.
     */
    public interface Listener {
        void onRequestExecuted(HttpRequest request, HttpResponse response, Throwable t);
    }

    public static final CBApiManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final CBApiManager INSTANCE = create((CBApplication)CBApplication.getInstance());
    }

    private static final CBApiManager create(CBApplication application) {
        String host = System.getProperty(PROPERTY_API_HOST);
        if (host == null || host.length() == 0) {
            host = application.getString(R.string.KApiHost);
        }
        return new CBApiManager(application, host);
    }

    private final CBPreferencesManager mPreferencesManager;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Grows by one with every change of the user session or its details, so a screen can tell
     * whether they changed while it was away.
     */
    private volatile int mUserDetailsCommitIndex;

    private CBApiManager(CBApplication application, String host) {
        super(host, "", host + "/status",
                application.getString(R.string.KApiClientId), application.getString(R.string.KApiClientSecret),
                "Android", Build.VERSION.RELEASE, application.getString(R.string.KApplicationName), application.versionName,
                application.getDeviceId_2(), Build.MODEL);

        mPreferencesManager = CBPreferencesManager.getInstance();
        mUserDetailsCommitIndex = 0;

        // Restore the stored state (the setters below would write it back, so the parent's are used)
        super.setUsingCompression(mPreferencesManager.isApiUsingCompression());
        super.setApiSession(mPreferencesManager.getApiSession());
        super.setUserSession(mPreferencesManager.getUserSession());
        super.setCognitoSession(mPreferencesManager.getCognitoSession());
    }

    // MARK: - Sessions

    @Override
    public void setUsingCompression(boolean compression) {
        super.setUsingCompression(compression);
        mPreferencesManager.setApiUsingCompression(compression);
    }

    @Override
    public void setApiSession(ApiSession session) {
        super.setApiSession(session);
        mPreferencesManager.setApiSession(session);
    }

    /**
     * Stores the session and, when the user signs in or out, broadcasts a CBApiUserSessionEvent.
     */
    @Override
    public void setUserSession(UserSession session) {
        final boolean wasLoggedIn = (getUserSession() != null);
        super.setUserSession(session);
        mPreferencesManager.setUserSession(session);
        if (session != null && mPreferencesManager.getUserAuthenticationDate() == null) {
            mPreferencesManager.setUserAuthenticationDate(new Date());
        }
        // The events logged under this user are sent later with the session kept here
        if (session != null && session.getUserDetails() != null) {
            CBDatabase.getInstance().insertOrUpdateUserSession(session);
        }
        mUserDetailsCommitIndex++;

        if (wasLoggedIn != (session != null)) {
            CBEventManager.getInstance().broadcastEvent(new CBApiUserSessionEvent(
                    (session != null) ? CBApiUserSessionEvent.Type.LOGIN : CBApiUserSessionEvent.Type.LOGOUT));
        }
        if (!wasLoggedIn && session != null) {
            initializeUserServices();
        }
    }

    @Override
    public void setCognitoSession(CognitoSession session) {
        super.setCognitoSession(session);
        mPreferencesManager.setCognitoSession(session);
    }

    @Override
    protected void onUserDetailsChanged(UserDetails oldDetails, UserDetails newDetails) {
        // The session holds the details, so it is stored again
        mPreferencesManager.setUserSession(getUserSession());
        mUserDetailsCommitIndex++;
        CBEventManager.getInstance().broadcastEvent(new CBApiUserDetailsChangedEvent(oldDetails, newDetails));
    }

    public final int getUserDetailsCommitIndex() {
        return mUserDetailsCommitIndex;
    }

    // MARK: - Listeners

    public final void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public final void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onGetRequestExecuted(GetRequest request, HttpResponse result, Throwable error) {
        onRequestExecuted(request, result, error);
    }

    @Override
    public void onPostRequestExecuted(PostRequest request, HttpResponse result, Throwable error) {
        onRequestExecuted(request, result, error);
    }

    @Override
    public void onPutRequestExecuted(PutRequest request, HttpResponse result, Throwable error) {
        onRequestExecuted(request, result, error);
    }

    @Override
    public void onDeleteRequestExecuted(DeleteRequest request, HttpResponse result, Throwable error) {
        onRequestExecuted(request, result, error);
    }

    @Override
    public void onHeadRequestExecuted(HeadRequest request, HttpResponse result, Throwable error) {
        onRequestExecuted(request, result, error);
    }

    /**
     * A request that could not reach the server broadcasts a CBApiNetworkExceptionEvent, any other
     * throwable a CBApiExceptionEvent, and a user request refused with 401 (the login token is no
     * longer accepted) a CBLoginTimeoutEvent. Published punchcard scans broadcast a
     * CBPunchcardScanPublishedEvent with the punchcards they changed.
     */
    private final void onRequestExecuted(HttpRequest request, HttpResponse response, Throwable error) {
        for (Listener listener : mListeners) {
            listener.onRequestExecuted(request, response, error);
        }

        final CBEventManager eventManager = CBEventManager.getInstance();

        if (error instanceof IOException) {
            eventManager.broadcastEvent(new CBApiNetworkExceptionEvent(request, error));
        } else if (error != null) {
            eventManager.broadcastEvent(new CBApiExceptionEvent(request, error, error.getMessage()));
        } else if (response != null && response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                && request instanceof UserRequest && getUserSession() != null) {
            eventManager.broadcastEvent(new CBLoginTimeoutEvent());
        } else if (response != null && response.getCode() == HttpURLConnection.HTTP_OK && request instanceof PublishPunchcardScansRequest) {
            eventManager.broadcastEvent(new CBPunchcardScanPublishedEvent(response));
        }
    }

    // MARK: - Initialization of the services that need a user

    /**
     * Starts for a user who signs in what the startup tasks start for a stored session, with their
     * conditions, on the worker thread where those tasks run (after them when they still run).
     */
    private final void initializeUserServices() {
        ((CBApplication)CBApplication.getInstance()).getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                final UserSession userSession = getUserSession();
                try {
                    if (userSession != null && userSession.getUserDetails() != null) {
                        initializePushRegistration();
                        initializePushHandler();
                        initializeSkinManager();
                        CBSignificantLocationChangeMonitor.getInstance().setup();
                    }
                    if (userSession != null) {
                        initializeCognitoManager(false);
                        initializeZendesk();
                    }
                } catch (Throwable t) {
                    Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
                }
            }
        });
    }

    /**
     * Registers the device's push token with the server (in the background).
     */
    public final void initializePushRegistration() {
        CBPushRegistrationService.getInstance().register();
    }

    public final void initializePushHandler() {
        CBPushHandler.getInstance().initialize();
    }

    /**
     * Loads the user's skin; false when it could not be loaded.
     */
    public final boolean initializeSkinManager() {
        return CBSkinManager.getInstance().initialize();
    }

    public final void initializeCognitoManager(boolean cleanInit) {
        CBCognitoManager.getInstance().initialize(cleanInit);
    }

    /**
     * Sets up the support service with the signed-in user as its (anonymous) identity.
     */
    public final void initializeZendesk() {
        final CBApplication application = (CBApplication)CBApplication.getInstance();
        final UserSession userSession = getUserSession();
        final UserDetails userDetails = (userSession != null) ? userSession.getUserDetails() : null;

        Zendesk.INSTANCE.init(application, application.getString(R.string.KZendeskUrl),
                application.getString(R.string.KZendeskAppId), application.getString(R.string.KZendeskClientId));
        Zendesk.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                .withNameIdentifier((userDetails != null) ? userDetails.getNickname() : null)
                .withEmailIdentifier((userDetails != null) ? userDetails.getEmail() : null)
                .build());
        Support.INSTANCE.init(Zendesk.INSTANCE);
    }

    /**
     * Fetches the sponsors shown to the user and keeps them in the preferences. Null params ask
     * for the last known location's sponsors.
     */
    public final HttpResponse<SponsorsInfo> initializeSponsorsInfo(GetSponsorsInfoParams params) throws Throwable {
        if (params == null) {
            params = new GetSponsorsInfoParams();
            final Location lastLocation = mPreferencesManager.getLastLocation();
            if (lastLocation != null) {
                params.setLatitude(lastLocation.getLatitude()).setLongitude(lastLocation.getLongitude());
            }
        }
        final HttpResponse<SponsorsInfo> response = getSponsorsInfo(params);
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            mPreferencesManager.setSponsorsInfo(response.getObject());
        }
        return response;
    }

    /**
     * Fetches the coupon filters and keeps them, with the time, in the preferences. Null params
     * ask for the filters around the last known location within the user's radius.
     */
    public final HttpResponse<CouponFilter[]> initializeCouponFilters(GetCouponFiltersParams params) throws Throwable {
        if (params == null) {
            params = new GetCouponFiltersParams();
            final Location lastLocation = mPreferencesManager.getLastLocation();
            if (lastLocation != null) {
                params.setLatitude(lastLocation.getLatitude()).setLongitude(lastLocation.getLongitude());
            }
            final UserSession userSession = getUserSession();
            final UserDetails userDetails = (userSession != null) ? userSession.getUserDetails() : null;
            if (userDetails != null) {
                params.setRadius(userDetails.getMarketRadius());
            }
        }
        final HttpResponse<CouponFilter[]> response = getCouponFilters(params);
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            mPreferencesManager.setCouponFilters(response.getObject());
            mPreferencesManager.setCouponFiltersTimestamp(System.currentTimeMillis());
        }
        return response;
    }

    /**
     * Fetches the user's payment details and keeps them in the preferences, where the screens
     * read them.
     */
    @Override
    public HttpResponse<PaymentDetails> getPaymentDetails(GetPaymentDetailsParams params) throws Throwable {
        final HttpResponse<PaymentDetails> response = super.getPaymentDetails(params);
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            mPreferencesManager.setPaymentDetails(response.getObject());
        }
        return response;
    }

    /**
     * Empties the cache of API results and records the time; false when that failed.
     */
    public final boolean flushCache() {
        try {
            CBCacheManager.getInstance().clear();
            mPreferencesManager.setCacheFlushTimestamp(System.currentTimeMillis());
            return true;
        } catch (Throwable t) {
            Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
            return false;
        }
    }
}

/*
 * Bridges Firebase Cloud Messaging callbacks into the app. Incoming messages, while the app is in
 * online networking mode, become an intent whose extras hold the message data, broadcast as a
 * CBPushEvent through the event manager. A new token clears the stored token and registration and,
 * if a user is logged in, asks the API manager to start push registration again.
 */
package net.obriro.android.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBPushEvent;
import net.obriro.sdk.model.UserSession;

public final class CBFirebaseMessagingService
        extends FirebaseMessagingService {
    private static final String LOG_TAG = CBFirebaseMessagingService.class.getSimpleName();



    @Override
    public final void onMessageReceived(
            RemoteMessage message) {
        CBApplication application;
        Intent pushIntent;
        Map<String, String> data;
        CBPushEvent pushEvent;

        application = (CBApplication) CBApplication.getInstance();

        // Messages are dropped without any event in every networking mode other than ONLINE.
        if (application.getNetworkingMode() != CBApplication.NetworkingMode.ONLINE) { return; }

        pushIntent = new Intent();

        data = message.getData();

        // A null or empty data map still produces a push event, just with an intent that has no
        // extras.
        if (   (data != null)
            && (data.size() > 0)
            )
        {
            for (Map.Entry<String, String> datum : data.entrySet()) {
                pushIntent.putExtra(datum.getKey(), datum.getValue());
            }
        }

        pushEvent = new CBPushEvent(pushIntent);

        CBEventManager.getInstance().broadcastEvent(pushEvent);
    }

    @Override
    public final void onNewToken(
            String token) {
        CBPreferencesManager preferencesManager;
        CBApiManager apiManager;
        UserSession userSession;

        preferencesManager = CBPreferencesManager.getInstance();

        // Both stored values are cleared whether or not a user is logged in and re-registration
        // follows.
        preferencesManager.setPushToken(null);
        preferencesManager.setPushRegistration(null);

        apiManager = CBApiManager.getInstance();

        userSession = apiManager.getUserSession();

        if (((userSession != null) ? userSession.getUserDetails() : null) != null) {
            //
            // Only register when a user is logged in.
            //

            try {
                apiManager.initializePushRegistration();
            }
            catch (Throwable t) {
                // Any failure is logged and swallowed so it never leaves the callback.
                Log.e(LOG_TAG, t.getMessage(), t);
            }
        }
    }
}

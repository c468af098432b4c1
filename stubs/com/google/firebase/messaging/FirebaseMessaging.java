// Stand-in for Firebase Cloud Messaging (firebase-messaging): the real client needs Play services
// and Google's servers, so messages reach the app only as intents started on its service (as
// FCM itself delivers them), and the token is an id made on this device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The token of this process: a random id made on this device. */
    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(mToken);
        return source.getTask();
    }
}

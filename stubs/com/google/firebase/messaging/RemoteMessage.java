// Stand-in for Firebase Cloud Messaging (firebase-messaging): the real client needs Play services
// and Google's servers, so messages reach the app only as intents started on its service (as
// FCM itself delivers them), and the token is an id made on this device.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A message's data: the string values of the bundle it came in. */
public final class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }
}

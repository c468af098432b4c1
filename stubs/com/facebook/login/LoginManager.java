// Stand-in for Facebook Login (facebook-login): Facebook sign-in needs the Facebook app or its
// servers, so this plain stand-in signs no one in: a login attempt ends cancelled, with no token.
// Written from the app's calls.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The latest registration is the one a login reports to (the screen that was created last). */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /** The attempt ends cancelled, on the main thread, as when the user closes the login screen. */
    public void logIn(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = mCallback;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onCancel);
        }
    }

    /** No one is logged in, so there is nothing to forget. */
    public void logOut() {
    }
}

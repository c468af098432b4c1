// Stand-in for Facebook Login (facebook-login): Facebook sign-in needs the Facebook app or its
// servers, so this plain stand-in signs no one in: a login attempt ends cancelled, with no token.
// Written from the app's calls.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A plain button; the app starts the login itself through LoginManager. */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

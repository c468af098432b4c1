// Stand-in for Facebook Login (facebook-login): Facebook sign-in needs the Facebook app or its
// servers, so this plain stand-in signs no one in: a login attempt ends cancelled, with no token.
// Written from the app's calls.
package com.facebook.login;

import com.facebook.AccessToken;

/** No login succeeds, so no result is ever made. */
public final class LoginResult {

    private final AccessToken mAccessToken;

    private LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}

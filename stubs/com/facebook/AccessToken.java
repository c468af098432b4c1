// Stand-in for Facebook Login (facebook-login): Facebook sign-in needs the Facebook app or its
// servers, so this plain stand-in signs no one in: a login attempt ends cancelled, with no token.
// Written from the app's calls.
package com.facebook;

/** No login succeeds, so there is never a current token. */
public final class AccessToken {

    private final String mToken;

    private AccessToken(String token) {
        mToken = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return mToken;
    }
}

// Stand-in for Google Play services (play-services-auth): Google sign-in needs the Play services
// app and Google's servers, so this plain stand-in never signs anyone in: every attempt ends in a
// failed result with no account. Written from the app's calls.
package com.google.android.gms.auth.api.signin;

/** No sign-in succeeds, so no account is ever made. */
public final class GoogleSignInAccount {

    private final String mServerAuthCode;

    private GoogleSignInAccount(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}

// Stand-in for Google Play services (play-services-auth): Google sign-in needs the Play services
// app and Google's servers, so this plain stand-in never signs anyone in: every attempt ends in a
// failed result with no account. Written from the app's calls.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    public static final class Builder {

        private boolean mRequestEmail;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
            mServerClientId = options.mServerClientId;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail, mServerClientId);
        }
    }

    private final boolean mRequestEmail;
    private final String mServerClientId;

    private GoogleSignInOptions(boolean requestEmail, String serverClientId) {
        mRequestEmail = requestEmail;
        mServerClientId = serverClientId;
    }
}

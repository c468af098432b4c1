// Stand-in for Facebook Login (facebook-login): Facebook sign-in needs the Facebook app or its
// servers, so this plain stand-in signs no one in: a login attempt ends cancelled, with no token.
// Written from the app's calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** No login screen is started, so no activity result belongs to a login. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

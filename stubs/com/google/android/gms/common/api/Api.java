// Stand-in for Google Play services (play-services-base): no Robolectric device has the Play
// services app. Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

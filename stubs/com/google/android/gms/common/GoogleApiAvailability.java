// Stand-in for Google Play services (play-services-base): no Robolectric device has the Play
// services app, so this stand-in reports it available. Written from the app's calls.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-ins in this folder are the services, so they are always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** There is nothing to install or enable, so no error has a resolution. */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}

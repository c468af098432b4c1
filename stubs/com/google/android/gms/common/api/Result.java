// Stand-in for Google Play services (play-services-base): no Robolectric device has the Play
// services app, so this is written from the app's calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

/*
 * Initializes the Maps SDK with the application context and succeeds only on
 * ConnectionResult.SUCCESS; any other status makes the startup manager retry it.
 */
package net.obriro.android.startup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapsInitializer;

import net.obriro.android.CBApplication;

public final class CBInitializeGoogleMapsTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        int result = MapsInitializer.initialize(CBApplication.getInstance());
        boolean success = (result == ConnectionResult.SUCCESS);

        return success;
    }

}

/*
 * Connects the location manager and succeeds only if the connect result reports success. When
 * preferences hold a mock location, it first installs a mock provider.
 */
package net.obriro.android.startup;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.location.mock.CBMockLocationProvider;
import net.obriro.android.location.mock.CBSingleMockLocationSource;

final class CBInitializeLocationManagerTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBLocationManager lm = CBLocationManager.getInstance();
        // configure mock location if present
        CBPreferencesManager pm = CBPreferencesManager.getInstance();
        CBMockLocation location = pm.getMockLocation();
        // With no stored mock location, no mock provider is set here.
        if (location != null) {
            // enable mock
            CBSingleMockLocationSource source = new CBSingleMockLocationSource(location);
            CBMockLocationProvider provider = new CBMockLocationProvider(source);
            // On a retry, a new mock source and provider are built and set again before
            // reconnecting.
            lm.setMockLocationProvider(provider);
        }
        return lm.blockingConnect().isSuccess();
    }
}

/*
 * Sets up the significant location change monitor only for a session with user details; otherwise
 * it does nothing and still succeeds.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.android.location.CBSignificantLocationChangeMonitor;
import net.obriro.sdk.model.UserSession;

public final class CBSetupSignificantLocationChangeMonitorTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBApiManager apiManager = CBApiManager.getInstance();
        UserSession s = apiManager.getUserSession();
        // The null-safe chain treats a missing session and a session without details the same way.
        if (((s != null) ? s.getUserDetails() : null) != null) {
            CBSignificantLocationChangeMonitor slm = CBSignificantLocationChangeMonitor.getInstance();
            slm.setup();
        }
        return true;
    }

}

/*
 * Initializes the skin manager only when the session has user details and returns that result;
 * without details the step succeeds without initializing anything.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public final class CBInitializeSkinManagerTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        boolean initialized = false;
        // enable only if we have user session
        CBApiManager manager = CBApiManager.getInstance();
        UserSession s = manager.getUserSession();
        if (((s != null) ? s.getUserDetails() : null) != null) {
            // A false result here requeues the step, whereas the skipped case never does.
            initialized = CBApiManager.getInstance().initializeSkinManager();
        } else {
            initialized = true;
        }
        return initialized;
    }

}

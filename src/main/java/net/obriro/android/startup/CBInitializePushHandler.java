/*
 * Initializes the push handler only for a session with user details; a missing session or missing
 * details skips it and still counts as success.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public final class CBInitializePushHandler
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBApiManager manager = CBApiManager.getInstance();
        UserSession sess = manager.getUserSession();
        if (((sess != null) ? sess.getUserDetails() : null) != null) {
            manager.initializePushHandler();
        }
        return true;
    }

}

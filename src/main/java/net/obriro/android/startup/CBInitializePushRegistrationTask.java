/*
 * Registers for push only when the session has user details, and otherwise succeeds without doing
 * anything.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public final class CBInitializePushRegistrationTask
extends CBStartupTask {
    
    @Override
    protected final boolean execute() {
        CBApiManager manager = CBApiManager.getInstance();
        UserSession s = manager.getUserSession();
        if (((s != null) ? s.getUserDetails() : null) != null) {
            try {
                manager.initializePushRegistration();
            } catch (Throwable t) {
                return false; // try again later
            }
        }
        return true;
    }

}

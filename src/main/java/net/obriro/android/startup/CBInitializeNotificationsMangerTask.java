/*
 * Initializes the notifications manager singleton and succeeds unless initialize throws, which
 * triggers a retry.
 */
package net.obriro.android.startup;

import net.obriro.android.CBNotificationsManager;

public final class CBInitializeNotificationsMangerTask
extends CBStartupTask {
    @Override
    protected final boolean execute() {
        CBNotificationsManager mgr = CBNotificationsManager.getInstance();
        mgr.initialize();

        return true;
    }
}

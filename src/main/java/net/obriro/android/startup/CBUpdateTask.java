/*
 * Runs updates through a newly created CBUpdateManager and succeeds only when executeUpdates
 * returns true.
 */
package net.obriro.android.startup;

import net.obriro.android.CBUpdateManager;

public final class CBUpdateTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBUpdateManager updateManager = new CBUpdateManager();
        boolean updated = updateManager.executeUpdates();

        return updated;
    }
}

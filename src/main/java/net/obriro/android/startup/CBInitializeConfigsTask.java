/*
 * Initializes the configs manager and passes its result through, so a false result gets requeued
 * while retries remain.
 */
package net.obriro.android.startup;

import net.obriro.android.CBConfigsManager;

public final class CBInitializeConfigsTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBConfigsManager manager = CBConfigsManager.getInstance();
        boolean initialized = manager.initialize();

        return initialized;
    }
}

/*
 * Initializes the application monitor singleton and returns true whenever initialize returns
 * normally, so only a thrown exception fails it.
 */
package net.obriro.android.startup;

import net.obriro.android.monitor.CBApplicationMonitor;

public final class CBInitializeApplicationMonitorTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBApplicationMonitor appMonitor = CBApplicationMonitor.getInstance();
        appMonitor.initialize();

        return true;
    }
}

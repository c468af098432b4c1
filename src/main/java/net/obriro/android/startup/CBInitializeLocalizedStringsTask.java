/*
 * Initializes the localization manager and returns its result, so a false result requeues this
 * step while retries remain.
 */
package net.obriro.android.startup;

import net.obriro.android.CBLocalizationManager;

public final class CBInitializeLocalizedStringsTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBLocalizationManager lsm = CBLocalizationManager.getInstance();
        boolean initialized = lsm.initialize();

        return initialized;
    }
}

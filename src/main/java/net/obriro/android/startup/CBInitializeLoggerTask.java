/*
 * Initializes the logger singleton and succeeds unless initialize throws.
 */
package net.obriro.android.startup;

import net.obriro.android.log.CBLogger;

final class CBInitializeLoggerTask
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBLogger logger = CBLogger.getInstance();
        logger.initialize();

        return true;
    }
}

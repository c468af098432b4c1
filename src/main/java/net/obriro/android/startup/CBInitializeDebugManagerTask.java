/*
 * Initializes the debug manager singleton; the step succeeds whenever initialize returns without
 * throwing.
 */
package net.obriro.android.startup;

import net.obriro.android.debug.CBDebugManager;

public final class CBInitializeDebugManagerTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBDebugManager debugManager = CBDebugManager.getInstance();
        debugManager.initialize();

        return true;
    }
}

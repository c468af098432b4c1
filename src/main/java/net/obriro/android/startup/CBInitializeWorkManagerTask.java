/*
 * Initializes the work manager singleton and succeeds unless initialize throws.
 */
package net.obriro.android.startup;

import net.obriro.android.worker.CBWorkManager;

public final class CBInitializeWorkManagerTask
extends CBStartupTask {
    @Override
    protected final boolean execute() {
        CBWorkManager mgr = CBWorkManager.getInstance();
        mgr.initialize();

        return true;
    }
}

/*
 * Initializes the punching service singleton; only an exception from initialize makes this step
 * fail.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBPunchingService;

public final class CBInitializePunchingService
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBPunchingService.getInstance().initialize();

        return true;
    }
        
}

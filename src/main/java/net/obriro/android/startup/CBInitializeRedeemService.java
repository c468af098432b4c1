/*
 * Initializes the redeem service singleton; the step fails only if initialize throws.
 */
package net.obriro.android.startup;

import net.obriro.android.api.CBRedeemService;

public final class CBInitializeRedeemService
extends CBStartupTask {

    @Override
    protected boolean execute() {
        CBRedeemService.getInstance().initialize();

        return true;
    }
        
}

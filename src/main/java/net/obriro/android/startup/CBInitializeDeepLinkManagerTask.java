/*
 * Initializes the deep-link manager singleton and succeeds unless initialize throws, which makes
 * the startup manager retry it.
 */
package net.obriro.android.startup;

import net.obriro.android.deeplink.CBDeepLinkManager;

public class CBInitializeDeepLinkManagerTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBDeepLinkManager dlm = CBDeepLinkManager.getInstance();
        dlm.initialize();

        return true;
    }
}

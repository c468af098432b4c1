/*
 * Initializes the download manager singleton and succeeds unless initialize throws, in which case
 * the step is requeued.
 */
package net.obriro.android.startup;

import net.obriro.android.download.CBDownloadManager;

public class CBInitializeDownloadManagerTask
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        CBDownloadManager manager = CBDownloadManager.getInstance();
        manager.initialize();
        
        return true;
    }

}

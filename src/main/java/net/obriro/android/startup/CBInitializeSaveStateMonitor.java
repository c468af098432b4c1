/*
 * Registers a new CBSaveStateMonitor for the application's activity lifecycle callbacks, so it
 * receives events for activities from this point of startup on.
 */
package net.obriro.android.startup;

import android.app.Application;

import net.obriro.android.CBApplication;
import net.obriro.android.debug.CBSaveStateMonitor;

public final class CBInitializeSaveStateMonitor
extends CBStartupTask {

    @Override
    protected final boolean execute() {
        Application application = CBApplication.getInstance();
        application.registerActivityLifecycleCallbacks(new CBSaveStateMonitor());

        return true;
    }
}

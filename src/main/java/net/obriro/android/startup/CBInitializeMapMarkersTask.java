/*
 * Succeeds only when CBMapMarkerIcons.LOCATION_MARKER_SIZE is non-zero; a zero size fails the step
 * and gets it requeued.
 */
package net.obriro.android.startup;

import net.obriro.android.map.marker.CBMapMarkerIcons;

public final class CBInitializeMapMarkersTask
extends CBStartupTask {
    @Override
    protected final boolean execute() {
        boolean initialized = (CBMapMarkerIcons.LOCATION_MARKER_SIZE != 0);
        return initialized;
    }
}

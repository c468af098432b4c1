package net.obriro.android.event;

import com.calrebex.android.event.Event;

import java.util.Collection;

import net.obriro.android.location.model.CBArea;
import net.obriro.android.location.model.CBGeofenceLocation;

/**
 * Posted when the monitored area has been updated.
 */
public final class CBMonitoredAreaEvent extends Event
{
    /**
     * The currently monitored area.
     */
    public final CBArea monitoredArea;

    /**
     * The area applicable monitored locations.
     */
    public final Collection<? extends CBGeofenceLocation> monitoredLocations;

    /**
     * Default constructor.
     * @param monitoredArea         The currently monitored area.
     * @param monitoredLocations    The area applicable monitored locations.
     */
    public CBMonitoredAreaEvent(final CBArea monitoredArea, final Collection<? extends CBGeofenceLocation> monitoredLocations) {
        this.monitoredArea = monitoredArea;
        // The extends wildcard accepts collections of any CBGeofenceLocation subtype and stops
        // subscribers adding elements through this field. The collection itself is stored by
        // reference, not copied.
        this.monitoredLocations = monitoredLocations;
    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when currently monitored geofences change.
 */
public final class CBGeofencesEvent extends Event
{
}

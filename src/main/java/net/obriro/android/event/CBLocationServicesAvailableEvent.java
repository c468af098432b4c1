package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when a location services update occurs.
 */
public final class CBLocationServicesAvailableEvent extends Event
{
}

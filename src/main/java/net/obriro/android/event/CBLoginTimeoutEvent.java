/*
 * Marker event with no fields; its type alone is the signal.
 */
package net.obriro.android.event;

import com.calrebex.android.event.Event;

public final class CBLoginTimeoutEvent extends Event
{
}

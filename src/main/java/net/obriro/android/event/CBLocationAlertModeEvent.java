package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when <code>CBApplication</code>'s location alert mode changes.
 */
public final class CBLocationAlertModeEvent extends Event
{
}

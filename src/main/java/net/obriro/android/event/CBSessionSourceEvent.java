/*
 * Event carrying one CBApplication.SessionSource value, set once at construction.
 */
package net.obriro.android.event;

import com.calrebex.android.event.Event;

import net.obriro.android.CBApplication;

/**
 * Declared non-final, so subclasses may extend it.
 */
public class CBSessionSourceEvent extends Event
{

    public final CBApplication.SessionSource sessionSource;

    public CBSessionSourceEvent(final CBApplication.SessionSource sessionSource)
    {
        this.sessionSource = sessionSource;
    }
}

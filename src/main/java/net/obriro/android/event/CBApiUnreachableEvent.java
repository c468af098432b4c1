package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Indicates that the REST API is unreachable.
 */
public final class CBApiUnreachableEvent extends Event
{
    /**
     * Constructor.
     */
    public CBApiUnreachableEvent() {

    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when an application permission has been requested.
 */
public final class CBPermissionRequestEvent extends Event
{
    /**
     * The requested permission.
     */
    public final String permission;

    /**
     * Was the request for this permission granted?
     */
    public final boolean granted;

    /**
     * Constructor.
     * @param permission The requested permission.
     * @param granted Was the request for this permission granted?
     */
    public CBPermissionRequestEvent(final String permission, final boolean granted)
    {
        // The event carries both outcomes, so subscribers must check granted rather than treat
        // receipt of the event as approval.
        this.permission = permission;
        this.granted = granted;
    }
}

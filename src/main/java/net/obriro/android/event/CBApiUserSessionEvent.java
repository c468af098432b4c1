package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Indicates <code>CBApplication</code> user's entry into
 * and exit from a local session.
 */
public final class CBApiUserSessionEvent extends Event
{
    /**
     * Types of the <code>CBApiUserSessionEvent</code>.
     */
    public enum Type
    {
        /**
         * Indicates that user has logged into a local session.
         */
        LOGIN,

        /**
         * Indicates that user has logged out of a local session.
         */
        LOGOUT
    }

    /**
     * The type of this <code>CBApiUserSessionEvent</code>.
     */
    public final Type type;

    /**
     * Constructor.
     * @param type Type of session.
     */
    public CBApiUserSessionEvent(final Type type)
    {
        // Stored without a null check. A switch on a null type throws NullPointerException, so
        // callers must pass LOGIN or LOGOUT.
        this.type = type;
    }
}

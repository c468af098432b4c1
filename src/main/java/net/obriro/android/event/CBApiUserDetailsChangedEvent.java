package net.obriro.android.event;

import com.calrebex.android.event.Event;

import net.obriro.sdk.model.UserDetails;

/**
 * Indicates that the logged in user's UserDetails have changed.
 */
public final class CBApiUserDetailsChangedEvent extends Event
{
    /**
     * Both references are stored as given. Nothing here checks that they differ or that either is
     * non-null.
     */
    public final UserDetails oldUserDetails;
    public final UserDetails newUserDetails;

    /**
     * Constructor.
     * @param oldUserDetails The user's old UserDetails object.
     * @param newUserDetails The user's new UserDetails object.
     */
    public CBApiUserDetailsChangedEvent(final UserDetails oldUserDetails, final UserDetails newUserDetails)
    {
        this.oldUserDetails = oldUserDetails;
        this.newUserDetails = newUserDetails;
    }
}

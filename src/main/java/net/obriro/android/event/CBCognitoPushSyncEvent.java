package net.obriro.android.event;

import com.amazonaws.mobileconnectors.cognito.PushSyncUpdate;
import com.calrebex.android.event.Event;

/**
 * Event posted when a sync notification is received.
 */
public final class CBCognitoPushSyncEvent extends Event
{
    /**
     * The sync notification.
     */
    public final PushSyncUpdate pushSyncUpdate;

    /**
     * Constructor.
     * @param pushSyncUpdate The sync notification.
     */
    public CBCognitoPushSyncEvent(final PushSyncUpdate pushSyncUpdate)
    {
        // The update is held by reference, so subscribers see the same object the posting code
        // passed in.
        this.pushSyncUpdate = pushSyncUpdate;
    }
}

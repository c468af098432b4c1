package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when a user collection has been deleted.
 */
public final class CBUserCollectionDeletedEvent extends Event
{
    /**
     * The user collection ID.
     */
    public final String collectionId;

    /**
     * Constructor.
     * @param collectionId The user collection ID.
     */
    public CBUserCollectionDeletedEvent(final String collectionId) {
        // Only the ID is carried. The deleted collection's contents are not available from this
        // event.
        this.collectionId = collectionId;
    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when a user collection has changed.
 */
public final class CBUserCollectionChangedEvent extends Event
{
    /**
     * The changeset was created by an add user collection location item
     * operation.
     */
    public static final int ADDED = 0;

    /**
     * The changeset was created by the removed user collection location item
     * operation.
     */
    public static final int REMOVED = 1;

    /**
     * The operation that caused the change.
     */
    public final int operation;

    /**
     * The user collection ID.
     */
    public final String collectionId;

    /**
     * The IDs of the locations associated with the operation.
     */
    public final String[] locationIds;

    /**
     * The organization ID.
     */
    public final String organizationId;

    /**
     * Constructor.
     * @param operation The operation that caused the change.
     * @param collectionId The user collection ID.
     * @param locationIds The location IDs associated with the operation.
     * @param organizationId The organization ID for <code>collectionId</code>.
     */
    public CBUserCollectionChangedEvent(final int operation, final String collectionId, final String[] locationIds, final String organizationId) {
        // operation is a plain int, so any value is accepted. Only ADDED (0) and REMOVED (1) are
        // defined here.
        this.operation = operation;
        this.collectionId = collectionId;
        // locationIds is stored by reference, so subscribers share the array with the poster.
        // Nothing checks its length, contents or null.
        this.locationIds = locationIds;
        this.organizationId = organizationId;
    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

/**
 * Posted when multiple user collections have changed.
 */
public final class CBMultipleUserCollectionChangedEvent extends Event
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
     * The user collection IDs.
     */
    public final String[] collectionIds;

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
     * @param collectionIds The user collection IDs.
     * @param locationIds The location IDs associated with the operation.
     * @param organizationId The organization ID for <code>collectionIds</code>.
     */
    public CBMultipleUserCollectionChangedEvent(final int operation, final String[] collectionIds, final String[] locationIds, final String organizationId) {
        // operation is a plain int, so any value is accepted. Only ADDED (0) and REMOVED (1) are
        // defined here.
        this.operation = operation;
        // Both arrays are stored by reference, so subscribers share them with the poster. Nothing
        // checks their lengths, contents or null.
        this.collectionIds = collectionIds;
        this.locationIds = locationIds;
        this.organizationId = organizationId;
    }
}

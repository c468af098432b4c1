package net.obriro.android.event;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.calrebex.android.event.Event;

import java.util.List;

import net.obriro.android.cognito.CBCognitoSyncTask;

/**
 * Posted when a CBCognitoSyncTask has completed.
 */
public final class CBCognitoSyncEvent extends Event
{
    /**
     * The CBCognitoSyncTask handling this operation.
     */
    public final CBCognitoSyncTask syncTask;

    /**
     * The dataset that was synchronized.
     */
    public final Dataset dataset;

    /**
     * The records that may have changed as a result of the operation.
     */
    public final List<Record> updatedRecords;

    /**
     * Is true if the synchronization operation was successful.
     */
    public final boolean successful;

    /**
     * Constructor.
     * @param syncTask The CBCognitoSyncTask that was executed.
     * @param dataset The dataset that was synchronized.
     * @param updatedRecords The List of updated records.
     * @param successful Was the synchronization operation successful.
     */
    public CBCognitoSyncEvent(final CBCognitoSyncTask syncTask, final Dataset dataset, final List<Record> updatedRecords, final boolean successful)
    {
        this.syncTask = syncTask;
        this.dataset = dataset;
        // The list is stored by reference, not copied, so changes made to it after posting are
        // visible to every subscriber.
        this.updatedRecords = updatedRecords;
        // Nothing ties successful to the other fields, so subscribers should check it before
        // relying on updatedRecords.
        this.successful = successful;
    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

import net.obriro.android.CBApplication;

/**
 * Posted when <code>CBApplication</code>'s <code>NetworkingMode</code> changes.
 */
public final class CBNetworkingModeEvent extends Event
{
    /**
     * The changed networking mode.
     */
    public final CBApplication.NetworkingMode networkingMode;

    /**
     * Constructor.
     * @param networkingMode The changed networking mode.
     */
    public CBNetworkingModeEvent(final CBApplication.NetworkingMode networkingMode) {
        // Holds only the mode after the change. The previous mode is not carried, so subscribers
        // needing it must track it themselves.
        this.networkingMode = networkingMode;
    }
}

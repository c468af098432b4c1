/*
 * Event wrapping an Android Intent in a final field.
 */
package net.obriro.android.event;

import android.content.Intent;

import com.calrebex.android.event.Event;

public final class CBPushEvent extends Event
{
    public final Intent pushIntent;

    public CBPushEvent(final Intent pushIntent)
    {
        // Stores the reference itself, not a copy.
        this.pushIntent = pushIntent;
    }
}

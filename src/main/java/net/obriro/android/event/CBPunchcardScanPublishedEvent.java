/*
 * Event wrapping an HTTP response typed to an array of Punchcard.
 */
package net.obriro.android.event;

import com.calrebex.android.event.Event;

import net.calrebex.android.http.HttpResponse;
import net.obriro.sdk.model.Punchcard;

public class CBPunchcardScanPublishedEvent extends Event
{
    /**
     * The whole response is kept, not only its body.
     */
    public final HttpResponse<Punchcard[]> response;

    public CBPunchcardScanPublishedEvent(final HttpResponse<Punchcard[]> response)
    {
        this.response = response;
    }
}

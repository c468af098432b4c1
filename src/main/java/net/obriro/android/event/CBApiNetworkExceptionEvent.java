package net.obriro.android.event;

import net.calrebex.android.http.HttpRequest;

public final class CBApiNetworkExceptionEvent extends CBApiExceptionEvent
{
    /**
     * Default constructor.
     * @param request       The request associated with the <code>throwable</code>.
     * @param throwable     The Throwable thrown.
     */
    public CBApiNetworkExceptionEvent(final HttpRequest request, final Throwable throwable)
    {
        // Network failures carry no user-authored message, so message is always null for this
        // type.
        super(request, throwable, null);
    }
}

package net.obriro.android.event;

import com.calrebex.android.event.Event;

import net.calrebex.android.http.HttpRequest;

/**
 * Left non-final so CBApiNetworkExceptionEvent can extend it. That subclass always passes a null
 * message, so message may be null here.
 */
public class CBApiExceptionEvent extends Event
{
    /**
     * The Throwable thrown.
     */
    public final Throwable throwable;

    /**
     * The user authored error message.
     */
    public final String message;

    /**
     * The Request associated with the <code>throwable</code>.
     */
    public final HttpRequest request;

    /**
     * Default constructor.
     * @param request The request associated with the <code>throwable</code>.
     * @param throwable The Throwable thrown.
     * @param message The user-authored error message.
     */
    public CBApiExceptionEvent(final HttpRequest request, final Throwable throwable, final String message)
    {
        this.request = request;
        this.throwable = throwable;
        this.message = message;
    }
}

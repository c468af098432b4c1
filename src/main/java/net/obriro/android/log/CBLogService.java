/*
 * Base for event sinks: subclasses implement startup and single-event logging, and the default
 * array overload passes each event to log, doing nothing for a null or empty array.
 */
package net.obriro.android.log;

import net.obriro.android.log.event.CBEvent;

public abstract class CBLogService {
    
    private final String mName;
    
    public CBLogService(final String name) {
        mName = name;
    }
    
    protected abstract void initialize();
    
    public abstract void log(final CBEvent event);
    
    public void log(final CBEvent[] events) {
        if ((events != null) && (events.length > 0)) {
            for (final CBEvent event : events) {
                log(event);
            }
        }
    }
    
}

package net.obriro.android.event;

import com.calrebex.android.event.EventsManager;

/**
 * Singleton manager for publishing and subscribing to events.
 * @see EventsManager
 */
public final class CBEventManager extends EventsManager
{
    /**
     * Default constructor.
     */
    private CBEventManager()
    {

    }

    /**
     * Instance getter.
     * @return The single <code>CBEventManager</code> instance.
     */
    public static final CBEventManager getInstance()
    {
        // The holder class is loaded on the first call, so class initialization creates the
        // instance lazily and thread-safely, without locking.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Lazily initialized holder of the single instance.
     */
    private static final class SingletonHolder
    {
        /**
         * The only <code>CBEventManager</code> instance.
         */
        private static final CBEventManager INSTANCE = new CBEventManager();
    }
}

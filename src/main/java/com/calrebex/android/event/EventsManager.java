/*
 * Routes events to listeners keyed by the event's exact class. A listener registers for one or
 * several event types. Each type maps to a list of listeners with no duplicates, and a type's
 * entry is dropped once its last listener leaves. A broadcast copies the list for the event's
 * runtime class while holding the map lock. It then calls the listeners outside the lock, either
 * right away on the caller's thread or later through a given Handler. All map access synchronizes
 * on the map itself.
 */
package com.calrebex.android.event;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EventsManager {
	
	private final Map<Class<? extends Event>, List<EventListener>> mListeners;

	public EventsManager() {
		super();
		
		mListeners = new HashMap<Class<? extends Event>, List<EventListener>>();
	}
	
	public void registerListener(EventListener listener, Class<? extends Event> eventType) {
		// A null listener is ignored without error, but a null type is a caller error and throws.
		if (listener == null) return;
		if (eventType == null) {
			throw new IllegalArgumentException("Registering listener for NULL event type");
		}
		
		synchronized (mListeners) {
			List<EventListener> eventListeners = mListeners.get(eventType);
			if (eventListeners == null) {
				eventListeners = new ArrayList<EventListener>();
				mListeners.put(eventType, eventListeners);
				
			}
			// Registering the same listener twice for a type keeps one entry, so it is notified
			// once per event.
			if (!eventListeners.contains(listener)) {
				eventListeners.add(listener);
			}
		}
	}
	
	public void registerListener(EventListener listener, Class<? extends Event>...eventTypes) {
		// Null varargs become a null list so that the list overload throws. A call with no types
		// at all, such as registerListener(l), throws as well because the list is empty.
		registerListener(listener, eventTypes != null ? Arrays.asList(eventTypes) : null);
	}
	
	public void registerListener(EventListener listener, List<Class<? extends Event>> eventTypes) {
		if (listener == null) return;
		if (eventTypes == null || eventTypes.size() == 0) {
			throw new IllegalArgumentException("Registering listener for NULL or empty event types");
		}
		
		// Holding the lock across the loop makes a multi-type change atomic for broadcasters. The
		// lock is re-entrant, so the single-type call can take it again.
		synchronized (mListeners) {
			for (Class<? extends Event> eventType : eventTypes) {
				registerListener(listener, eventType);
			}
		}
	}
	
	public void unregisterListener(EventListener listener, Class<? extends Event> eventType) {
		if (listener == null) return;
		if (eventType == null) {
			throw new IllegalArgumentException("Unregistering listener from NULL event type");
		}
		
		synchronized (mListeners) {
			List<EventListener> eventListeners = mListeners.get(eventType);
			if (eventListeners != null) {
				// remove returns false for a listener that was never registered, and then the map
				// is left untouched.
				if (eventListeners.remove(listener)) {
					// remove the key as well - if no other listeners exist
					if (eventListeners.size() == 0) {
						mListeners.remove(eventType);
					}
				}
			}
		}
	}
	
	public void unregisterListener(EventListener listener, Class<? extends Event>...eventTypes) {
		unregisterListener(listener, eventTypes != null ? Arrays.asList(eventTypes) : null);
	}
	
	public void unregisterListener(EventListener listener, List<Class<? extends Event>> eventTypes) {
		if (listener == null) return;
		if (eventTypes == null || eventTypes.size() == 0) {
			throw new IllegalArgumentException("Unregistering listener from NULL or empty event types");
		}
		
		synchronized (mListeners) {
			for (Class<? extends Event> eventType : eventTypes) {
				unregisterListener(listener, eventType);
			}
		}
	}
	
	public void broadcastEvent(Event event) {
		broadcastEvent(event, null);
	}
	
	public void broadcastEvent(Event event, Handler handler) {
		Objects.requireNonNull(event, "Trying to broadcast NULL event");
		
		// notify a copy of the listeners so they may change while notifying
		List<EventListener> listenersClone = null;
		synchronized (mListeners) {
			// Lookup uses the exact runtime class, so a listener registered for a superclass is
			// not notified of a subclass event.
			List<EventListener> eventListeners = mListeners.get(event.getClass());
			if (eventListeners != null && eventListeners.size() > 0) {
				listenersClone = new ArrayList<> (eventListeners);
			}
		}
		
		if (listenersClone != null && listenersClone.size() > 0) {
			notifyListeners(event, listenersClone, handler);
		}
	}
	
	private void notifyListeners(final Event event, final List<EventListener> listeners, Handler postHandler) {
		Objects.requireNonNull(event, "Trying to broadcast NULL event");
		if (listeners == null || listeners.size() == 0) {
			return;
		}
		
		// With a Handler, the whole copy is posted as one task and delivered on that Handler's
		// thread by a nested call without a handler. Without one, listeners run in order on the
		// caller's thread, and an exception thrown by one stops the rest.
		if (postHandler != null) {
			postHandler.post(new Runnable() {
				
				@Override
				public final void run() {
					notifyListeners(event, listeners, null);
				}
			});
			return;
		}
		for (EventListener ln : listeners) {
			ln.onEvent(event);
		}
	}
}

/*
 * Callback that receives events broadcast by type through the events manager.
 */
package com.calrebex.android.event;

public interface EventListener {
	void onEvent(Event event);
}

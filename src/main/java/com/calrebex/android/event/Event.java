/*
 * Base for all events; each instance records its creation time in milliseconds.
 */
package com.calrebex.android.event;

public abstract class Event {
	private final long mTimestamp;

	public Event() {
		mTimestamp = System.currentTimeMillis();
	}

	public final long getTimestamp() {
		return mTimestamp;
	}
}

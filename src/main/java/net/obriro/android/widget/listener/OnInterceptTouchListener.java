/*
 * Single callback method that is handed a MotionEvent and returns nothing.
 */
package net.obriro.android.widget.listener;

import android.view.MotionEvent;

public interface OnInterceptTouchListener {
	public void onInterceptTouchEvent(MotionEvent event);
}

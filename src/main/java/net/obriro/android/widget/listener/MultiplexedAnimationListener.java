/*
 * Fans each animation callback out to every registered listener, so one Animation can drive
 * several listeners. Adding and removing are synchronized on this. Each callback copies the list
 * under that lock and then calls the listeners outside it, so a listener may add or remove
 * listeners during dispatch without disturbing the loop in progress; the change applies from the
 * next callback. Listeners are called in the order added, a listener added twice is called twice,
 * and removeListener drops only its first occurrence.
 */
package net.obriro.android.widget.listener;

import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Collection;

public class MultiplexedAnimationListener implements Animation.AnimationListener {

	private final Collection<Animation.AnimationListener> mMultiplexedListeners =
			new ArrayList<Animation.AnimationListener>();

	public final synchronized void addListener(Animation.AnimationListener listener) {
		mMultiplexedListeners.add(listener);
	}

	public final synchronized void removeListener(Animation.AnimationListener listener) {
		mMultiplexedListeners.remove(listener);
	}

	@Override
	public void onAnimationStart(Animation animation) {

		// Get cached animation listeners
		Collection<Animation.AnimationListener> listeners = null;
		synchronized (this) {
			if (mMultiplexedListeners.size() > 0) {
				// The copy is made only when listeners exist; with none, the callback returns
				// without allocating.
				listeners = new ArrayList<Animation.AnimationListener>(mMultiplexedListeners);
			}
		}

		// Call listeners
		if (listeners != null) {
			for (Animation.AnimationListener listener : listeners) {
				listener.onAnimationStart(animation);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// Get cached animation listeners
		Collection<Animation.AnimationListener> listeners = null;
		synchronized (this) {
			if (mMultiplexedListeners.size() > 0) {
				listeners = new ArrayList<Animation.AnimationListener>(mMultiplexedListeners);
			}
		}

		// Call listeners
		if (listeners != null) {
			for (Animation.AnimationListener listener : listeners) {
				listener.onAnimationEnd(animation);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

		// Get cached animation listeners
		Collection<Animation.AnimationListener> listeners = null;
		synchronized (this) {
			if (mMultiplexedListeners.size() > 0) {
				listeners = new ArrayList<Animation.AnimationListener>(mMultiplexedListeners);
			}
		}

		// Call listeners
		if (listeners != null) {
			for (Animation.AnimationListener listener : listeners) {
				listener.onAnimationRepeat(animation);
			}
		}
	}
}

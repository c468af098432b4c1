/*
 * Gives all three Animation.AnimationListener callbacks empty bodies, so a subclass overrides only
 * the callbacks it needs.
 */
package net.obriro.android.widget.listener;

import android.view.animation.Animation;

public abstract class AnimationAdapter implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}

/*
 * Plays queued groups ("scenes") of view animations one after another. The animations within a
 * scene all start together, and the next scene starts only after every animation in the current
 * one has ended. Scenes wait in a FIFO queue. start() moves from IDLE to RUNNING and pulls the
 * first scene. Each animation gets a wrapping listener that forwards callbacks to the caller's
 * listener and, on end, removes its view from the shared in-flight map. When that map empties, the
 * next scene is polled, and an empty queue returns the state to IDLE, so scenes added while
 * running are still played in order.
 */
package net.obriro.android.widget.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

public final class ViewAnimationChoreographer {

	private enum State {
		IDLE,
		RUNNING;
	}

	/**
	 * Pending scenes in insertion order; processNextAnimationScene takes them from the head with
	 * poll().
	 */
	private final Queue<AnimationScene> mAnimationScenes = new LinkedList<AnimationScene>();
	/**
	 * Views of the current scene whose animations have not yet ended; it becoming empty is the
	 * signal that the scene is finished.
	 */
	private final Map<View, Animation> mSceneAnimations = new HashMap<View, Animation>();

	/**
	 * start() acts only in IDLE, so calling it again while a run is in progress does nothing.
	 */
	private State mState = State.IDLE;

	public AnimationScene addAnimationScene(View v, Animation anim) {
		return this.addAnimationScene(v, anim, null);
	}

	public AnimationScene addAnimationScene(View v, Animation anim, Animation.AnimationListener listener) {
		AnimationScene scene = new AnimationScene();
		scene.addViewAnimation(v, anim, listener);
		return this.addAnimationScene(scene);
	}

	/**
	 * Returns the same scene so callers can keep adding to it. Because the scene is queued by
	 * reference and read only when polled, animations added before then play with it.
	 */
	public synchronized AnimationScene addAnimationScene(AnimationScene scene) {
		synchronized (mAnimationScenes) {
			mAnimationScenes.add(scene);
		}
		return scene;
	}

	/**
	 * Does nothing when already running or when the queue is empty; otherwise it marks the run as
	 * RUNNING and launches the first scene.
	 */
	public final synchronized void start() {

		// Only start animations if idle
		if (mState != State.IDLE) {
			return;
		}

		// Ensure animation scenes exist
		if (mAnimationScenes.size() == 0) {
			return;
		}

		// Set state
		mState = State.RUNNING;

		// Now process first animation scene
		processNextAnimationScene();
	}

	/**
	 * A null poll means the queue is exhausted and ends the run. Otherwise the in-flight map is
	 * reset to this scene's views before any animation is started.
	 */
	private final synchronized void processNextAnimationScene() {

		// Get next animation scene
		AnimationScene scene = mAnimationScenes.poll();

		if (scene == null) {

			// If done, set state to idle
			onFinished();
		}
		else {

			// Get scene animations
			Set<Entry<View, Entry<Animation, Animation.AnimationListener>>> animations = scene.getAnimations();

			// If no scene animations, process next scene
			if (animations.size() == 0) {
				// An empty scene would never receive an end callback, so recursion skips straight
				// to the following scene.
				processNextAnimationScene();
			}
			else {

				// Clear existing scene animations
				mSceneAnimations.clear();

				// For each scene animation...
				for (Entry<View, Entry<Animation, Animation.AnimationListener>> animationSet : animations) {

					// Get view, animation and listener
					// Use "final" for animation listener
					final View animatedView = animationSet.getKey();
					Entry<Animation, Animation.AnimationListener> animationAndListener = animationSet.getValue();
					Animation sceneAnimation = animationAndListener.getKey();
					final Animation.AnimationListener viewAnimationListener = animationAndListener.getValue();

					// Add view and animation
					mSceneAnimations.put(animatedView, sceneAnimation);

					// Apply animation listener
					sceneAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public final void onAnimationStart(Animation animation) {
							onSceneAnimationStart(animatedView, animation, viewAnimationListener);
						}

						@Override
						public final void onAnimationEnd(Animation animation) {
							onSceneAnimationEnd(animatedView, animation, viewAnimationListener);
						}

						@Override
						public final void onAnimationRepeat(Animation animation) {
							onSceneAnimationRepeat(animatedView, animation, viewAnimationListener);
						}
					});
				}

				// Start animations
				for (Entry<View, Animation> scheduledAnimation : mSceneAnimations.entrySet()) {
					// Every view is registered before any animation starts, so end callbacks
					// remove entries from a map that already holds the whole scene.
					scheduledAnimation.getKey().startAnimation(scheduledAnimation.getValue());
				}
			}
		}
	}

	private final synchronized void onFinished() {
		mState = State.IDLE;
	}

	private final void onSceneAnimationStart(View v, Animation anim, Animation.AnimationListener listener) {
		if (listener != null) {
			listener.onAnimationStart(anim);
		}
	}

	/**
	 * Forwards to the caller's listener first and then removes the view. Only the removal that
	 * empties the map moves on to the next scene.
	 */
	private final void onSceneAnimationEnd(View v, Animation anim, Animation.AnimationListener listener) {

		// Handle listener
		if (listener != null) {
			listener.onAnimationEnd(anim);
		}

		// Remove view and animation
		mSceneAnimations.remove(v);

		// Process next animation scene if last animation
		if (mSceneAnimations.size() == 0) {
			processNextAnimationScene();
		}
	}

	private final void onSceneAnimationRepeat(View v, Animation anim, Animation.AnimationListener listener) {
		if (listener != null) {
			listener.onAnimationRepeat(anim);
		}
	}

	/**
	 * Holds one animation and optional listener per view, keyed by view, so adding a second
	 * animation for the same view replaces the first. The add methods return this for chaining.
	 */
	public static class AnimationScene {

		private final Map<View, Entry<Animation, Animation.AnimationListener>> mAnimations = new HashMap<View, Entry<Animation, Animation.AnimationListener>>();

		public AnimationScene addViewAnimation(View v, Animation anim) {
			return this.addViewAnimation(v, anim, null);
		}

		public AnimationScene addViewAnimation(View v, Animation anim, Animation.AnimationListener listener) {
			mAnimations.put(v, new SimpleImmutableEntry<Animation, Animation.AnimationListener>(anim, listener));
			return this;
		}

		private Set<Entry<View, Entry<Animation, Animation.AnimationListener>>> getAnimations() {
			return mAnimations.entrySet();
		}
	}
}

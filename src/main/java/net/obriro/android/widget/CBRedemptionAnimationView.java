/*
 * Shows a background that cycles smoothly through three colors as a two-color diagonal gradient.
 * Outside edit mode, the constructor builds a GradientDrawable and an endlessly repeating 0-to-1
 * animator; a nested controller recolors the gradient on each frame and steps to the next color
 * pair on each repeat. Attaching to a window registers the view with the context's lifecycle when
 * the context has one, so ON_RESUME and ON_PAUSE resume and pause the animator, and detaching
 * unregisters the view and cancels the animator. In the layout editor, a solid background in the
 * first color is shown instead.
 */
package net.obriro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

public final class CBRedemptionAnimationView extends View implements LifecycleObserver {
    /**
     * Length in milliseconds of one step, in which the gradient blends from one color pair to the
     * next.
     */
    private static final int BACKGROUND_ANIMATION_DURATION = 2500;
    private static final int[] BACKGROUND_ANIMATION_COLORS = {
            0xFF668B94,
            0xFFED8063,
            0xFFBFD6C4
    };

    private final ValueAnimator mBackgroundAnimator;
    private final GradientDrawable mBackgroundDrawable;

    public CBRedemptionAnimationView(Context context) {
        this(context, null, 0);
    }

    public CBRedemptionAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBRedemptionAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Edit mode skips the gradient and the animator and leaves both fields null; the branch
        // below then sets a solid background.
        if (!isInEditMode()) {
            mBackgroundDrawable = new GradientDrawable();
            mBackgroundDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
            mBackgroundDrawable.setGradientCenter(0.5f, 0.5f);
            final BackgroundAnimationController backgroundAnimationController = new BackgroundAnimationController(mBackgroundDrawable);
            // The animator only supplies a fraction from 0 to 1 in each cycle, and the controller
            // turns it into colors; with RESTART and an INFINITE repeat count, every cycle ends in
            // onAnimationRepeat.
            mBackgroundAnimator = TimeAnimator.ofFloat(0.0f, 1.0f);
            mBackgroundAnimator.setDuration(BACKGROUND_ANIMATION_DURATION);
            mBackgroundAnimator.setRepeatMode(ValueAnimator.RESTART);
            mBackgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mBackgroundAnimator.addUpdateListener(backgroundAnimationController);
            // One controller handles both frame updates and repeats, because the repeat callback
            // moves the color index that the update callback reads.
            mBackgroundAnimator.addListener(backgroundAnimationController);
            mBackgroundAnimator.start();
        } else {
            mBackgroundDrawable = null;
            mBackgroundAnimator = null;
        }

        // Initial background
        if (!isInEditMode()) {
            // The superclass setter is called directly because this class's own setBackground
            // throws.
            super.setBackground(mBackgroundDrawable);
        } else {
            super.setBackground(new ColorDrawable(CBRedemptionAnimationView.BACKGROUND_ANIMATION_COLORS[0]));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private final void onResume() {
        // A paused animator resumes where it stopped; one that is not paused, for example after a
        // cancel on detach, is started again from the beginning.
        if (mBackgroundAnimator.isPaused()) {
            mBackgroundAnimator.resume();
        } else {
            mBackgroundAnimator.start();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private final void onPause() {
        // Only a started animator is paused.
        if (mBackgroundAnimator.isStarted()) {
            mBackgroundAnimator.pause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering with the owner's lifecycle lets the animation pause and resume with it.
        // It happens here, once the animator exists, and is undone on detach.
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
        } else if (mBackgroundAnimator != null && !mBackgroundAnimator.isStarted()) {
            // Without a lifecycle owner there are no resume events, so attaching restarts the
            // animator if a previous detach cancelled it.
            mBackgroundAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the observer undoes the registration in onAttachedToWindow, and cancelling the
        // animator stops frame updates while the view is off screen.
        if (getContext() instanceof LifecycleOwner) {
            ((LifecycleOwner) getContext()).getLifecycle().removeObserver(this);
        }
        if (mBackgroundAnimator != null) {
            mBackgroundAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void setBackground(Drawable background) {
        // The animation owns the background, so any outside attempt to replace it fails with a
        // RuntimeException that names the runtime class.
        throw new RuntimeException(String.format("%1$s.setBackground(Drawable) NOT SUPPORTED",
                CBRedemptionAnimationView.this.getClass().getSimpleName()));
    }

    private static final class BackgroundAnimationController extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {
        private static final int COLOR_COUNT = BACKGROUND_ANIMATION_COLORS.length;

        private final GradientDrawable mBackgroundDrawable;
        private final ArgbEvaluator mArgbEvaluator;

        private final int[] mBackgroundColors;
        /**
         * Index into BACKGROUND_ANIMATION_COLORS of the first color in the current step; it starts
         * at 0.
         */
        private int mColorIndex;

        public BackgroundAnimationController(GradientDrawable backgroundDrawable) {
            mArgbEvaluator = new ArgbEvaluator();
            mBackgroundColors = new int[2];
            mBackgroundDrawable = backgroundDrawable;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            final float fraction = animation.getAnimatedFraction();

            // Each end of the gradient blends from one color toward the next. With index 2 and
            // three colors, the first end moves from color 2 to color 0 and the second from color
            // 0 to color 1, and the modulo wraps past the last color. The same two-element array
            // is filled and passed to setColors on every frame.
            mBackgroundColors[0] = ((Integer) mArgbEvaluator.evaluate(fraction, BACKGROUND_ANIMATION_COLORS[mColorIndex], BACKGROUND_ANIMATION_COLORS[(mColorIndex + 1) % COLOR_COUNT])).intValue();
            mBackgroundColors[1] = ((Integer) mArgbEvaluator.evaluate(fraction, BACKGROUND_ANIMATION_COLORS[(mColorIndex + 1) % COLOR_COUNT], BACKGROUND_ANIMATION_COLORS[(mColorIndex + 2) % COLOR_COUNT])).intValue();
            mBackgroundDrawable.setColors(mBackgroundColors);
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
            // At fraction 1 the two ends have reached colors index+1 and index+2, so advancing the
            // index by one makes the next cycle begin with exactly those colors, and the gradient
            // does not jump.
            mColorIndex = (mColorIndex + 1) % BACKGROUND_ANIMATION_COLORS.length;
        }

    }

}

package net.obriro.android.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import net.obriro.android.CBApplication;

/**
 * This class is a progress indicator for use in goal progress celebrations. The progress is
 * drawn as an arc around its outside perimeter, over an outer and an inner circle, and the view
 * can be shown with a pop-in animation.
 */
public class CBCelebrationProgress extends RelativeLayout
{
    // -----------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------

    private static final float PROGRESS_STROKE_WIDTH_DP = 3.3f;
    /**
     * This is computed once when the class loads, from the application's display metrics. If there
     * is no application instance, it falls back to 10 px. For example, 3.3 dp at density 3.0 is
     * 9.9 px.
     */
    private static final float PROGRESS_STROKE_WIDTH;
    static
    {
        Context context = CBApplication.getInstance();
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics() : null;
        PROGRESS_STROKE_WIDTH = metrics == null ? 10 :
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PROGRESS_STROKE_WIDTH_DP, metrics);
    }

    /**
     * Pop-in timeline in ms: the outer circle animates from 0 to 320, the inner circle from 160 to
     * 480, and the content fades in from 440 to 760. Progress then starts at 760.
     */
    private static final int ANIMATION_OUTER_CIRCLE_SCALE_DURATION = 320;
    private static final int ANIMATION_INNER_CIRCLE_SCALE_DURATION = 320;
    private static final int ANIMATION_CONTENT_FADE_IN_DURATION = 320;
    /**
     * Progress takes this fraction of its duration per percent. For example, 50% runs 880 ms and
     * ends at 1640 ms.
     */
    private static final int ANIMATION_FULL_PROGRESS_DURATION = 1760;   // 100%
    /**
     * Scales are fractions of the full radius. 0.55 starts the outer circle at 55% of its size.
     */
    private static final float ANIMATION_OUTER_CIRCLE_START_SCALE = 0.55f;
    private static final float ANIMATION_INNER_CIRCLE_START_SCALE = 0.57f;
    /**
     * Start colors for the pop-in. They animate toward the circle's current color through
     * ArgbEvaluator.
     */
    private static final int ANIMATION_OUTER_CIRCLE_START_COLOR = 0xFFF7F7F7;
    private static final int ANIMATION_INNER_CIRCLE_START_COLOR = 0xFFF3F3F3;
    private static final int ANIMATION_INNER_CIRCLE_SCALE_START_DELAY = 160;
    private static final int ANIMATION_CONTENT_FADE_IN_START_DELAY = 440;
    private static final int ANIMATION_PROGRESS_START_DELAY = 760;
    private static final int OUTER_CIRCLE_COLOR = 0xFFE6E6E6;
    private static final int INNER_CIRCLE_COLOR = 0xFFFFFFFF;
    private static final int PROGRESS_STROKE_COLOR = 0xFFED5B3A;

    // -----------------------------------------------------------------------------------------
    // Interfaces
    // -----------------------------------------------------------------------------------------

    /**
     * Listener for monitoring progress changes.
     */
    public interface OnProgressListener
    {
        /**
         * The associated progress indicator was updated.
         *
         * @param progress The current completion position.
         */
        void onProgressChanged(int progress);
    }


    // -----------------------------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------------------------

    private final ViewGroup mContentContainer;
    /**
     * One Paint is shared by every shape, so onDraw sets the style and color before each shape.
     */
    private final Paint mPaint;
    /**
     * This is the padded drawing area. It is updated only in onSizeChanged.
     */
    private final RectF mDrawRect;

    // Outer circle
    private float mOuterCircleScale;
    private int mOuterCircleColor;

    // Inner circle
    private float mInnerCircleScale;
    private int mInnerCircleColor;

    // Progress stroke
    private float mProgressStrokeWidth;
    private int mProgressStrokeColor;
    /**
     * Kept within 0 to 100 by setProgress.
     */
    private int mProgress;
    private ObjectAnimator mProgressAnimator;

    private OnProgressListener mProgressListener;


    // -----------------------------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------------------------

    /**
     * Constructs a progress indicator view with no specified starting progress.
     *
     * @param context The context to which this view belongs.
     */
    public CBCelebrationProgress(Context context)
    {
        this(context, null, 0);
    }

    /**
     * Constructs a progress indicator view with no specified starting progress.
     *
     * @param context The context to which this view belongs.
     * @param attrs   Attributes associated with the view layout.
     */
    public CBCelebrationProgress(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructs a progress indicator view with no specified starting progress.
     *
     * @param context      The context to which this view belongs.
     * @param attrs        Attributes associated with the view layout.
     * @param defStyleAttr Style attributes associated with this view layout.
     */
    public CBCelebrationProgress(Context context,
                                 AttributeSet attrs,
                                 int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // We draw background elements within this view's draw method, but need a sub-view that
        // permits this view's child views to be added as its children.
        setWillNotDraw(false);
        mContentContainer = new RelativeLayout(context);
        // setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default. The
        // container is attached through super.addView so that every later child is routed into it.
        // Inflated children arrive with RelativeLayout params, which the container, also a
        // RelativeLayout, accepts.
        super.addView(mContentContainer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Anti-aliasing smooths the oval and arc edges.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDrawRect = new RectF();

        mOuterCircleScale = 1f;
        mOuterCircleColor = OUTER_CIRCLE_COLOR;
        mInnerCircleScale = 1f;
        mInnerCircleColor = INNER_CIRCLE_COLOR;
        // This copies the density-based static width computed at class load.
        mProgressStrokeWidth = PROGRESS_STROKE_WIDTH;
        mProgressStrokeColor = PROGRESS_STROKE_COLOR;
        mProgress = 0;

        mProgressListener = null;
    }

    /**
     * Adds a view to the view group hierarchy. Member views are automatically attached to the
     * content container and should *NEVER* be directly added as a child to this view.
     */
    @Override
    public final void addView(View view)
    {
        // The identity check lets the container itself attach to this view. Any other view becomes
        // the container's child, so the content alpha applies to it.
        if (view == mContentContainer) {
            super.addView(view);

        } else {
            mContentContainer.addView(view);
        }
    }

    /**
     * Adds a view to the view group hierarchy. Member views are automatically attached to the
     * content container and should *NEVER* be directly added as a child to this view.
     */
    @Override
    public final void addView(View view, int width, int height)
    {
        if (view == mContentContainer) {
            super.addView(view, width, height);

        } else {
            mContentContainer.addView(view, width, height);
        }
    }

    /**
     * Adds a view to the view group hierarchy. Member views are automatically attached to the
     * content container and should *NEVER* be directly added as a child to this view.
     */
    @Override
    public final void addView(View view, ViewGroup.LayoutParams params)
    {
        if (view == mContentContainer) {
            super.addView(view, params);

        } else {
            mContentContainer.addView(view, params);
        }
    }

    /**
     * Adds a view to the view group hierarchy. Member views are automatically attached to the
     * content container and should *NEVER* be directly added as a child to this view.
     */
    @Override
    public final void addView(View view, int index, ViewGroup.LayoutParams params)
    {
        if (view == mContentContainer) {
            super.addView(view, index, params);

        } else {
            mContentContainer.addView(view, index, params);
        }
    }

    /**
     * Adds a view to the view group hierarchy. Member views are automatically attached to the
     * content container and should *NEVER* be directly added as a child to this view.
     */
    @Override
    public final void addView(View view, int index)
    {
        if (view == mContentContainer) {
            super.addView(view, index);

        } else {
            mContentContainer.addView(view, index);
        }
    }

    /**
     * Sets the visibility state of this view without any animation. {@link CBCelebrationProgress#setVisibility}
     */
    @Override
    public final void setVisibility(int visibility)
    {
        // This never animates. It is also a no-op when the visibility is unchanged.
        setVisibility(visibility, false, null);
    }

    /**
     * Sets the visibility state of this view with or without animation. If showing the view modifies
     * the progress indicator and view opacity with a pop-in effect.
     * <p/>
     * The animator is only used if the specified visibility differs from the current visibility state.
     *
     * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, {@link View#GONE}.
     * @param animate    Flag indicating whether or not to animate.
     * @param listener   An optional animation listener for tracking state change callbacks.
     */
    public final void setVisibility(int visibility, boolean animate, Animator.AnimatorListener listener)
    {
        // Check if visibility is changing
        if (visibility == getVisibility())
        {
            // Returning before super.setVisibility means an already visible view does not replay
            // the pop-in.
            return;
        }

        // Change visibility without animation
        super.setVisibility(visibility);

        // Create animations if set to visible
        if (visibility == VISIBLE && animate)
        {
            // Initialize views to starting state
            setOuterCircleScale(0f);
            // The zero scales hide both circles until their animators begin.
            setInnerCircleScale(0f);
            setContentAlpha(0f);

            // Capture and reset progress
            int progress = getProgress();
            // The arc regrows from 0 to the captured value. This reset notifies the listener with
            // 0.
            setProgress(0);

            // Create animation collection
            AnimatorSet animatorSet = new AnimatorSet();
            // Each ObjectAnimator below drives a public setter by its property name, such as
            // "outerCircleScale" to setOuterCircleScale. Renaming a setter breaks its animation.
            AnimatorSet.Builder animatorSetBuilder;

            // Outer circle scale
            ObjectAnimator outerCircleScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("outerCircleScale", ANIMATION_OUTER_CIRCLE_START_SCALE, 1f));
            outerCircleScaleAnimator.setDuration(ANIMATION_OUTER_CIRCLE_SCALE_DURATION);
            outerCircleScaleAnimator.setInterpolator(new DecelerateInterpolator());

            // Outer circle color
            ObjectAnimator outerCircleColorAnimator = ObjectAnimator.ofInt(this, "outerCircleColor",
                    ANIMATION_OUTER_CIRCLE_START_COLOR, mOuterCircleColor);
            // Color and scale share duration and interpolator so they change in step.
            outerCircleColorAnimator.setDuration(outerCircleScaleAnimator.getDuration());
            outerCircleColorAnimator.setInterpolator(outerCircleScaleAnimator.getInterpolator());
            outerCircleColorAnimator.setEvaluator(new ArgbEvaluator());

            // Inner circle scale
            ObjectAnimator innerCircleScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("innerCircleScale", ANIMATION_INNER_CIRCLE_START_SCALE, 1f));
            innerCircleScaleAnimator.setDuration(ANIMATION_INNER_CIRCLE_SCALE_DURATION);
            innerCircleScaleAnimator.setInterpolator(new DecelerateInterpolator());
            innerCircleScaleAnimator.setStartDelay(ANIMATION_INNER_CIRCLE_SCALE_START_DELAY);

            // Inner circle color
            ObjectAnimator innerCircleColorAnimator = ObjectAnimator.ofInt(this, "innerCircleColor",
                    ANIMATION_INNER_CIRCLE_START_COLOR, mInnerCircleColor);
            innerCircleColorAnimator.setDuration(innerCircleScaleAnimator.getDuration());
            innerCircleColorAnimator.setInterpolator(innerCircleScaleAnimator.getInterpolator());
            // The inner color uses the inner scale's 160 ms delay, so both begin together.
            innerCircleColorAnimator.setStartDelay(innerCircleScaleAnimator.getStartDelay());
            innerCircleColorAnimator.setEvaluator(new ArgbEvaluator());

            // Fade in content
            ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofFloat("contentAlpha", 0f, 1f));
            alphaAnimator.setDuration(ANIMATION_CONTENT_FADE_IN_DURATION);
            alphaAnimator.setStartDelay(ANIMATION_CONTENT_FADE_IN_START_DELAY);

            // Add animators to collection
            animatorSetBuilder = animatorSet.play(outerCircleScaleAnimator).with(outerCircleColorAnimator)
                    .with(innerCircleScaleAnimator).with(innerCircleColorAnimator).with(alphaAnimator);

            // Progress indicator
            if (progress > 0)
            {
                ObjectAnimator progressAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                        PropertyValuesHolder.ofInt("progress", 0, progress));
                // The duration is proportional to progress. For example, 75 gives 0.75 * 1760 =
                // 1320 ms.
                progressAnimator.setDuration((int) ((progress / 100f) * ANIMATION_FULL_PROGRESS_DURATION));
                progressAnimator.setStartDelay(ANIMATION_PROGRESS_START_DELAY);
                mProgressAnimator = progressAnimator;

                // Add animator to collection
                animatorSetBuilder.with(progressAnimator);
            }

            // Start animations
            if (listener != null)
            {
                // The listener follows the whole set. It is only attached when an animated show
                // starts.
                animatorSet.addListener(listener);
            }
            // Hiding, or showing without animation, starts no set, so the listener is never
            // called.
            animatorSet.start();
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Get available drawing area after adjusting for padding.
        mDrawRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float halfWidth = mDrawRect.width() * 0.5f;
        float halfHeight = mDrawRect.height() * 0.5f;
        // A new RectF is allocated on every draw.
        RectF scaleRect = new RectF();

        {
            // The inner circle's full radius is the half size minus one stroke width, leaving a
            // ring of outer circle for the arc. For example, a 200 px width with a 10 px stroke
            // gives a radius of 100 outside and 90 inside.
            float midWidth = halfWidth - mProgressStrokeWidth;
            float midHeight = halfHeight - mProgressStrokeWidth;

            // Draw outer circle background
            if (mOuterCircleScale > 0)
            {
                scaleRect.set(mDrawRect);
                // The inset is half * (1 - scale). For example, scale 0.55 on a half width of 100
                // insets 45, leaving a radius of 55.
                scaleRect.inset(halfWidth - (mOuterCircleScale * halfWidth),
                        halfHeight - (mOuterCircleScale * halfHeight));
                mPaint.setColor(mOuterCircleColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawOval(scaleRect, mPaint);
            }

            // Draw inner circle background
            if (mInnerCircleScale > 0)
            {
                scaleRect.set(mDrawRect);
                // The first inset reaches the inner circle's full size, and the second scales it
                // within that size.
                scaleRect.inset(mProgressStrokeWidth, mProgressStrokeWidth);
                scaleRect.inset(midWidth - (mInnerCircleScale * midWidth),
                        midHeight - (mInnerCircleScale * midHeight));
                mPaint.setColor(mInnerCircleColor);
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawOval(scaleRect, mPaint);
            }
        }

        // Draw progress indicator
        if (mProgress > 0)
        {
            // Draw the stroke
            mPaint.setStyle(Paint.Style.STROKE);
            // Android arc angles run clockwise from 3 o'clock, so 270 is the top. Progress 25
            // sweeps 90 degrees.
            mPaint.setColor(mProgressStrokeColor);
            mPaint.setStrokeWidth(mProgressStrokeWidth);

            // Inset the drawing area to allow for the stroke width
            float strokeWidthInset = mProgressStrokeWidth * 0.5f;
            // A stroke is centered on its path, so insetting by half its width keeps it inside the
            // view. It then covers exactly the outer ring left by the inner circle.
            scaleRect.set(mDrawRect);
            scaleRect.inset(strokeWidthInset, strokeWidthInset);

            // Draw the progress arc clockwise, starting at the top
            canvas.drawArc(scaleRect, 270, (mProgress / 100f) * 360, false, mPaint);
        }
    }


    // -----------------------------------------------------------------------------------------
    // Property accessors
    // -----------------------------------------------------------------------------------------

    /**
     * Gets the current outer circle scale. Used for the pop-in animation.
     *
     * @return The outer circle's scale, ranges from 0 to 1.
     */
    public final float getOuterCircleScale()
    {
        return mOuterCircleScale;
    }

    /**
     * Sets the outer circle's scale. Used for the pop-in animation.
     *
     * @param scale The outer circle's scale, ranges from 0 to 1.
     */
    public final void setOuterCircleScale(float scale)
    {
        // The value is not clamped. onDraw treats 0 and below as hidden.
        mOuterCircleScale = scale;
        invalidate();
    }

    /**
     * Gets the current outer circle color. Used for the pop-in animation.
     *
     * @return The outer circle's color.
     */
    public final int getOuterCircleColor()
    {
        return mOuterCircleColor;
    }

    /**
     * Sets the outer circle's color. Used for the pop-in animation.
     *
     * @param color The outer circle's color.
     */
    public final void setOuterCircleColor(int color)
    {
        mOuterCircleColor = color;
        invalidate();
    }

    /**
     * Gets the current inner circle scale. Used for the pop-in animation.
     *
     * @return The inner circle's scale, ranges from 0 to 1.
     */
    public final float getInnerCircleScale()
    {
        return mInnerCircleScale;
    }

    /**
     * Sets the inner circle's scale. Used for the pop-in animation.
     *
     * @param scale The inner circle's scale, ranges from 0 to 1.
     */
    public final void setInnerCircleScale(float scale)
    {
        mInnerCircleScale = scale;
        invalidate();
    }

    /**
     * Gets the current inner circle color. Used for the pop-in animation.
     *
     * @return The inner circle's color.
     */
    public final int getInnerCircleColor()
    {
        return mInnerCircleColor;
    }

    /**
     * Sets the inner circle's color. Used for the pop-in animation.
     *
     * @param color The inner circle's color.
     */
    public final void setInnerCircleColor(int color)
    {
        mInnerCircleColor = color;
        invalidate();
    }

    /**
     * Gets the current alpha for all child views. Used for the pop-in animation.
     *
     * @return The content's alpha, ranges from 0 to 1.
     */
    public final float getContentAlpha()
    {
        // Alpha applies to the content container only. The circles and the arc stay opaque.
        return mContentContainer.getAlpha();
    }

    /**
     * Sets the content's alpha. Used for the pop-in animation.
     *
     * @param alpha The content's alpha, ranges from 0 to 1.
     */
    public final void setContentAlpha(float alpha)
    {
        mContentContainer.setAlpha(alpha);
    }

    /**
     * Gets the current progress position.
     *
     * @return The current drawing position percentage ranging from 0 to 100.
     */
    public final int getProgress()
    {
        return mProgress;
    }

    /**
     * Updates the progress indicator to a new value without animation.
     *
     * @param progress Percentage complete, clamped to the range 0 to 100.
     */
    public final void setProgress(int progress)
    {
        setProgress(progress, false);
    }

    /**
     * Updates the progress indicator to a new value with or without animation.
     *
     * @param progress Percentage complete, clamped to the range 0 to 100.
     * @param animate  Flag indicating whether or not to animate.
     */
    public final void setProgress(int progress, boolean animate)
    {
        // Clamp to allowable range
        progress = Math.min(Math.max(0, progress), 100);

        // Update progress
        if (animate)
        {
            // The duration is proportional to the distance travelled. From 20 to 80 is 0.6 * 1760
            // = 1056 ms. Equal values give 0 ms.
            int duration = (int) ((Math.abs(mProgress - progress) / 100f) * ANIMATION_FULL_PROGRESS_DURATION);

            // Animate to the new position
            if (mProgressAnimator != null)
            {
                mProgressAnimator.cancel();
            }
            ObjectAnimator progressAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
                    PropertyValuesHolder.ofInt("progress", mProgress, progress));
            // Each frame calls setProgress(int), so the listener is notified on every step, not
            // once.
            progressAnimator.setDuration(duration);
            mProgressAnimator = progressAnimator;
            progressAnimator.start();

        } else
        {
            // Only this branch stores the value and notifies. The animated branch reaches it
            // through the animator's frames.
            mProgress = progress;

            // Notify listener
            if (mProgressListener != null)
            {
                mProgressListener.onProgressChanged(mProgress);
            }

            // Redraw
            invalidate();
        }
    }

    /**
     * Sets the callback that receives notification of progress changes.
     *
     * @param listener The listener to be notified.
     */
    public final void setOnProgressListener(OnProgressListener listener)
    {
        // Pass null to stop notifications.
        mProgressListener = listener;
    }
}

package net.obriro.android.widget.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that will smoothly stretch or shrink a View over time
 */
public class ViewSizeAnimation extends Animation {

	/**
	 * The layout width and height are captured at construction and put back on the final frame.
	 */
	private final View mView;
	private final ViewGroup.LayoutParams mViewLayoutParams;
	private final int mViewLayoutWidth;
	private final int mViewLayoutHeight;
	private final int mAnimationStartWidth;
	private final int mAnimationEndWidth;
	private final int mAnimationStartHeight;
	private final int mAnimationEndHeight;
	private final int mAnimationWidthDelta;
	private final int mAnimationHeightDelta;

	/**
	 * Constructor for size animator
	 * @param view The view (UI control or View Container being stretched or shrunk)
	 * @param startWidth The width in pixels at the start of animation
	 * @param endWidth The width in pixels at the end of animation
	 * @param startHeight The height in pixels at the start of animation
	 * @param endHeight The height in pixels at the end of animation
	 */
	public ViewSizeAnimation(View view, int startWidth, int endWidth, int startHeight, int endHeight) {
		mView = view;
		mViewLayoutParams = view.getLayoutParams();
		mViewLayoutWidth = mViewLayoutParams.width;
		mViewLayoutHeight = mViewLayoutParams.height;
		mAnimationStartWidth = startWidth;
		mAnimationEndWidth = endWidth;
		mAnimationStartHeight = startHeight;
		mAnimationEndHeight = endHeight;
		// A negative start or end leaves that dimension alone, and Integer.MIN_VALUE marks this.
		// Example: start 100, end 300 gives a delta of 200, so at time 0.25 the width is 100 + 50
		// = 150.
		mAnimationWidthDelta = (startWidth < 0 || endWidth < 0) ? Integer.MIN_VALUE : (endWidth - startWidth);
		mAnimationHeightDelta = (startHeight < 0 || endHeight < 0) ? Integer.MIN_VALUE : (endHeight - startHeight);
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {

		// Update view width
		if (mAnimationWidthDelta != Integer.MIN_VALUE) {
			// At time 1 the captured layout value is restored instead of the end size.
			mViewLayoutParams.width = interpolatedTime == 1 ?
					mViewLayoutWidth :
					mAnimationStartWidth + (int)(mAnimationWidthDelta * interpolatedTime);
		}

		// Update view height
		if (mAnimationHeightDelta != Integer.MIN_VALUE) {
			mViewLayoutParams.height = interpolatedTime == 1 ?
					mViewLayoutHeight :
					mAnimationStartHeight + (int)(mAnimationHeightDelta * interpolatedTime);
		}

		// Request view layout
		mView.requestLayout();
	}

	/**
	 * Returns true because each frame changes the view's size through its layout params.
	 */
	@Override
	public final boolean willChangeBounds() {
		return true;
	}
}

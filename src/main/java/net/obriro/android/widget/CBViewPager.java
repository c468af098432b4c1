package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Wraps its height to the first page when the parent doesn't fix it. That height is measured once
 * and cached until forceLayout().
 */
public class CBViewPager extends ViewPager {
    /**
     * Cached measured height of the first page.
     */
    private int mChildHeight = 0;

    public CBViewPager(Context pContext) {
        super(pContext);
    }

    public CBViewPager(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    protected final void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        int measuredHeight;

        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            /**
             * If the child height is not cached yet, measure the first child based on
             * the space available. Then add the cached child height to the top + bottom
             * padding and use that.
             */
            if (mChildHeight == 0 && getChildCount() > 0) {
                // Child width excludes horizontal padding; the parent's width mode is passed
                // through.
                int measuredWidth = widthSize > 0 ? widthSize - getPaddingLeft() - getPaddingRight() : 0;
                int childWidthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, widthMode);

                int measuredHeight2 = heightSize > 0 ? heightSize - getPaddingTop() - getPaddingBottom() : 0;
                int childHeightSpec = MeasureSpec.makeMeasureSpec(measuredHeight2, heightMode);

                View child = getChildAt(0);
                child.measure(childWidthSpec, childHeightSpec);
                mChildHeight = child.getMeasuredHeight();
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                // Example: padding 10 top and bottom, page 300 and AT_MOST 500 give min(320, 500)
                // = 320.
                measuredHeight = Math.min(mChildHeight + getPaddingTop() + getPaddingBottom(), heightSize);
            } else {
                measuredHeight = mChildHeight + getPaddingTop() + getPaddingBottom();
            }
        } else {
            measuredHeight = heightSize;
        }

        /**
         * Pass measured height to the base implementation.
         */
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);

        super.onMeasure(pWidthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void forceLayout() {
        // Clear height value, so that it gets recomputed.
        mChildHeight = 0;

        super.forceLayout();
    }
}

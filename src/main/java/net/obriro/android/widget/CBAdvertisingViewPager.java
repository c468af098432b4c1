/*
 * Lets a pager take its height from its pages. The inherited measurement runs first and its width
 * is kept. Unless the height is exact, every child is measured again with padding-reduced specs,
 * and the tallest child plus vertical padding becomes the pager's height. An AT_MOST parent caps
 * that value, and an exact height is used as given.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A {@code ViewPager}-derived component responsible for managing advertisement
 * images. Its sole responsibility that differs from its parent class is adjusting
 * to the height of the child views.
 */
public final class CBAdvertisingViewPager extends ViewPager
{
    public CBAdvertisingViewPager(Context context) {
        this(context, null);
    }

    public CBAdvertisingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run first so that getMeasuredWidth below returns the inherited width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight;

        if (heightMode != MeasureSpec.EXACTLY) {
            final int visibleChildCount = getChildCount();

            int maxChildHeight = 0;

            if (visibleChildCount > 0) {
                measuredHeight = specHeight;

                // Children get the parent's modes with padding taken off the sizes: width 1080
                // with 16 px padding on each side gives children 1048 px. A zero spec size is
                // passed as zero instead of being reduced by the padding.
                final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        specWidth > 0 ? specWidth - getPaddingLeft() - getPaddingRight() : 0,
                        widthMode);
                final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        measuredHeight > 0 ? measuredHeight - getPaddingTop() - getPaddingBottom() : 0,
                        heightMode);

                for (int i = 0;i < visibleChildCount;++i) {
                    final View visibleChild = getChildAt(i);

                    visibleChild.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                    maxChildHeight = Math.max(maxChildHeight, visibleChild.getMeasuredHeight());
                }

                maxChildHeight += getPaddingTop() + getPaddingBottom();
            }

            // With no children the height stays 0, and no padding is added.
            if (heightMode == MeasureSpec.AT_MOST) {
                maxChildHeight = Math.min(maxChildHeight, specHeight);
            }

            measuredHeight = maxChildHeight;
        }
        else {
            measuredHeight = specHeight;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}

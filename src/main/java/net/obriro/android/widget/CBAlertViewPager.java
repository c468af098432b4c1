/*
 * Draws a pager's pages as a stack. A page transformer shrinks and slides each page by its scroll
 * position. A list of the pages, sorted from farthest to nearest relative to the current scroll
 * origin, sets the drawing order so that the nearest page is drawn on top. The comparator reads
 * the live scroll offset, so the list is sorted again on child changes, on layout and on every
 * scroll callback.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A horizontal {@code ViewPager} implementation that scales and translates its
 * pages to give the impression of a stack. Its set of pages is reordered on
 * layout, scrolling events, and page insertion and removal events.
 */
public final class CBAlertViewPager extends CBViewPager
{
    /**
     * Holds the same views as the children, in drawing order: entry i is the i-th child drawn.
     */
    private List<View> mPageViews;

    private Comparator<View> mPageViewsComparator;

    public CBAlertViewPager(Context context) {
        super(context);
        initialize();
    }

    public CBAlertViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private final void initialize() {
        this.mPageViews = new ArrayList<>();
        this.mPageViewsComparator = new OriginDistanceComparator();
        super.setPageTransformer(true, new AlertPageTransformer(this));
        // Without this flag the framework does not call getChildDrawingOrder.
        super.setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public final void onViewAdded(View child) {
        super.onViewAdded(child);
        mPageViews.add(child);
        Collections.sort(mPageViews, mPageViewsComparator);
    }

    @Override
    public final void onViewRemoved(View child) {
        super.onViewRemoved(child);
        mPageViews.remove(child);
        Collections.sort(mPageViews, mPageViewsComparator);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Collections.sort(mPageViews, mPageViewsComparator);
        // Replays a zero-offset scroll for the current item so that freshly laid-out pages get
        // transformed. The inherited handler is called directly because the list was just sorted.
        super.onPageScrolled(getCurrentItem(), 0f, 0);
    }

    @Override
    protected final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        Collections.sort(mPageViews, mPageViewsComparator);
    }

    @Override
    protected final int getChildDrawingOrder(int childCount, int i) {
        if (i >= 0 && i < mPageViews.size()) return indexOfChild(mPageViews.get(i));
        else return super.getChildDrawingOrder(childCount, i);
    }

    /**
     * Sorts farthest first by the absolute distance of each left edge from scrollX. With scrollX
     * 1000 and lefts 0, 1000 and 2000, the page at 1000 sorts last. Collections.sort is stable, so
     * tied pages keep their order.
     */
    private final class OriginDistanceComparator implements Comparator<View>
    {
        @Override
        public final int compare(View lhs, View rhs) {
            final int currentScrollX = getScrollX();

            final int beta = rhs.getLeft() - currentScrollX;
            final int alpha = lhs.getLeft() - currentScrollX;

            return (Math.abs(beta) - Math.abs(alpha));
        }
    }

    private static final class AlertPageTransformer implements ViewPager.PageTransformer
    {
        private static final float MIN_SCALE = 0.75f;
        private static final float MAX_PAGE_TRANSLATE_OFFSET = 0.3f;

        private static final AccelerateInterpolator SCALE_INTERPOLATOR = new AccelerateInterpolator();
        private static final AccelerateInterpolator TRANSLATE_INTERPOLATOR = new AccelerateInterpolator(2.0f);

        private final CBAlertViewPager mAlertViewPager;

        public AlertPageTransformer(CBAlertViewPager alertViewPager) {
            this.mAlertViewPager = alertViewPager;
        }

        @Override
        public final void transformPage(View page, float position) {
            final int pageWidth = page.getWidth();

            if (pageWidth == 0) return; // not measured yet

            // Expresses the left padding in page widths: paddingLeft 100 on a 1000 px page gives
            // 0.1, so position 0.1 becomes 0.
            final float paddingOffset = (float)mAlertViewPager.getPaddingLeft() / page.getWidth();

            final float adjustedPosition = position - paddingOffset;

            // Equivalent to position < -1 or position > 1 + 2 × paddingOffset. Pages in that range
            // lose any scale or offset from earlier frames.
            if (adjustedPosition < -1 - paddingOffset || adjustedPosition > 1 + paddingOffset) {
                page.setScaleX(1f);
                page.setScaleY(1f);

                page.setTranslationX(0);
            }
            else {
                // Scale eases quadratically on the unshifted position and never drops below 0.75:
                // position 0.5 gives 1 - 0.25 × 0.25 = 0.9375.
                final float scale = Math.max(MIN_SCALE, 1f - SCALE_INTERPOLATOR.getInterpolation(Math.abs(position)) * (1f - MIN_SCALE));

                page.setScaleY(scale);
                page.setScaleX(scale);

                // The factor-2 interpolator eases as the fourth power. With the 0.1 shift above,
                // position 0.5 on a 1000 px page gives -0.4 × 0.0625 × 300 = -7.5 px.
                page.setTranslationX(-adjustedPosition * TRANSLATE_INTERPOLATOR.getInterpolation(Math.abs(position)) * (MAX_PAGE_TRANSLATE_OFFSET * pageWidth));
            }
        }
    }
}

package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.obriro.android.R;

/**
 * Shows one inflated indicator view per page and marks the selected one with setSelected. Children
 * are only created once an indicator layout id is set.
 */
public class CBViewPagerIndicator extends LinearLayout {
    /**
     * Integer.MIN_VALUE means no indicator layout is set; setPageCount then cannot add children.
     */
    private static final int DEFAULT_PAGE_INDICATOR_LAYOUT_ID = Integer.MIN_VALUE;
    private static final int DEFAULT_PAGE_COUNT = 0;

    private int mPageIndicatorLayoutId;
    private int mPageCount;
    private int mPageSelection;

    public CBViewPagerIndicator(final Context pContext) {
        super(pContext);
        initialize(pContext, null);
    }

    public CBViewPagerIndicator(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
        initialize(pContext, pAttrs);
    }

    public CBViewPagerIndicator(final Context pContext, final AttributeSet pAttrs, final int pDefStyleAttr) {
        super(pContext, pAttrs, pDefStyleAttr);
        initialize(pContext, pAttrs);
    }

    private final void initialize(final Context pContext, final AttributeSet pAttrs) {
        // Center child views to the middle of the layout by default.
        setGravity(Gravity.CENTER);

        // Initialize default values.
        mPageIndicatorLayoutId = DEFAULT_PAGE_INDICATOR_LAYOUT_ID;
        mPageCount = DEFAULT_PAGE_COUNT;
        // MIN_VALUE means no page has been selected yet.
        mPageSelection = Integer.MIN_VALUE;

        TypedArray attributes = null;

        // Was AttributeSet provided?
        if (pAttrs != null) {
            attributes = pContext.obtainStyledAttributes(pAttrs, R.styleable.CBViewPagerIndicator);
        }

        // If TypedArray retrieved from AttributeSet, use its values to initialize data members.
        if (attributes != null) {
            mPageIndicatorLayoutId =
                    attributes.getResourceId(R.styleable.CBViewPagerIndicator_indicatorLayout, mPageIndicatorLayoutId);

            mPageCount =
                    attributes.getInteger(R.styleable.CBViewPagerIndicator_pageCount, mPageCount);

            attributes.recycle();
        }

        // Set page count to non-zero value, if required.
        if (mPageCount > 0) {
            setPageCount(mPageCount);
        }
    }

    public final void setPageIndicatorLayoutId(final int pPageIndicatorLayoutId) {
        mPageIndicatorLayoutId = pPageIndicatorLayoutId;

        /**
         * Force adjust number of children views to match the new indicator child layout.
         */
        int pageCount = mPageCount;

        // Dropping to 0 first removes every old indicator so all are inflated again from the new
        // layout. With the sentinel id the view ends up empty.
        setPageCount(0);
        setPageCount(pageCount);
    }

    public final void setPageCount(final int pPageCount) {
        // Negative counts are clamped to 0.
        mPageCount = pPageCount >= 0 ? pPageCount : 0;

        int childViewCount = getChildCount();
        int deltaCount = childViewCount - mPageCount;

        // No change?
        if (deltaCount == 0) {
            return;
        }

        // More child views than needed?
        if (deltaCount > 0) {
            // Surplus indicators are removed from the front.
            removeViews(0, deltaCount);
        } else {
            // Less child views than needed.
            // Do we have a layout specifier?
            if (mPageIndicatorLayoutId != DEFAULT_PAGE_INDICATOR_LAYOUT_ID) {
                // Inflate the number of required page indicators.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                while (deltaCount < 0) {
                    // The parent is passed without attaching, so the XML layout params are
                    // resolved against LinearLayout.
                    final View pageIndicator = inflater.inflate(mPageIndicatorLayoutId, this, false);
                    final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                    params.gravity = Gravity.CENTER;

                    addView(pageIndicator);

                    deltaCount++;
                }
            }
        }
    }

    public final void setSelectedPage(final int pSelectedPage) {
        int pageCount = getChildCount();

        for (int i = 0; i < pageCount; i++) {
            // An index outside 0..count-1 leaves every indicator unselected.
            getChildAt(i).setSelected(i == pSelectedPage);
        }

        mPageSelection = pSelectedPage;
    }
}

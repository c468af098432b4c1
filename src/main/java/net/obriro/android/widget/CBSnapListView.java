/*
 * ListView that sizes itself to show a set number of equal-height rows and snaps to a row boundary
 * whenever scrolling stops. It paints gradient overlays over everything except one middle row. Row
 * count, row height and the two overlay colours come from layout attributes or defaults in
 * initialize. Each setter clears the cached gradients, and draw rebuilds them lazily from the
 * current values. onMeasure uses the row settings for its height, the internal scroll listener
 * drives the snap, and draw paints the overlays on top of the children.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import net.obriro.android.R;

/**
 * A ListView that snaps to list items. A middle section of the list will remain fully opaque,
 * while the top and bottom sections of the ListView will be overlayed with gradients.
 */
public class CBSnapListView extends ListView {
    private static final int DEFAULT_FADE_OVERLAY_END_COLOR = 0xf0ffffff;
    private static final int DEFAULT_FADE_OVERLAY_START_COLOR = 0xb0ffffff;
    private static final int DEFAULT_ROW_HEIGHT_DP = 30;
    private static final int DEFAULT_ROW_COUNT = 5;
    /**
     * Reference duration in milliseconds; a snap of half an item takes a quarter of it, 150 ms,
     * and shorter snaps scale down linearly.
     */
    private final int SNAP_TO_POSITION_ANIMATION_DURATION = 600;


    /**
     * The height in pixels of each list item snapped to.
     */
    private int mRowHeight;

    /**
     * The number of rows (list items) to be displayed at a time.
     */
    private int mRowCount;

    private boolean mRefreshGradient;

    /**
     * The start and end colours to use to fill the gradient overlays applied above and below the
     * center row item.
     */
    private int mFadeOverlayStartColor;
    private int mFadeOverlayEndColor;

    private final Paint mPaint;
    /**
     * Cached overlay shaders; null means draw must rebuild them, which every setter and
     * onSizeChanged force.
     */
    private LinearGradient mUpperGradient;
    private LinearGradient mLowerGradient;

    public CBSnapListView(Context context) {
        this(context, null /* attrs */, 0 /* defStyle */);
    }

    public CBSnapListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyle */);
    }

    public CBSnapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        mRefreshGradient = true;
        mUpperGradient = null;
        mLowerGradient = null;

        // Snapping relies on this listener; a later setOnScrollListener call on this view replaces
        // it and stops snapping.
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                CBSnapListView.this.onScrollStateChanged(scrollState);
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                CBSnapListView.this.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The 30 dp default is converted to whole pixels, so at density 2 it is 60 px.
        int defaultRowHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_ROW_HEIGHT_DP, displayMetrics);
        int defaultRowCount = DEFAULT_ROW_COUNT;
        int defaultFadeStartOverlayColor = DEFAULT_FADE_OVERLAY_START_COLOR;
        int defaultFadeEndOverlayColor = DEFAULT_FADE_OVERLAY_END_COLOR;

        TypedArray themeAttribs = null;
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            // The constructor's defStyle is not passed on, so these values come only from the
            // layout attributes, their style and the theme.
            themeAttribs = theme.obtainStyledAttributes(attrs, R.styleable.CBSnapListView, 0, 0);
        }
        // Initialize attributes from theme attributes.
        try {
            if (themeAttribs != null) {
                // Indices are positions in the CBSnapListView styleable array; each read falls
                // back to its default when the attribute is absent.
                defaultRowCount = themeAttribs.getInteger(2, defaultRowCount);
                defaultRowHeight = themeAttribs.getDimensionPixelSize(3, defaultRowHeight);

                defaultFadeStartOverlayColor =
                        themeAttribs.getColor(1, defaultFadeStartOverlayColor);
                defaultFadeEndOverlayColor =
                        themeAttribs.getColor(0, defaultFadeEndOverlayColor);
            }
        } finally {
            if (themeAttribs != null) {
                // Recycled in finally, so the array is released even if a read throws.
                themeAttribs.recycle();
            }
        }

        // The public setters are used so that initial values take the same path as later changes:
        // gradients cleared, layout requested.
        setRowCount(defaultRowCount);
        setRowHeight(defaultRowHeight);

        setFadeOverlayStartColor(defaultFadeStartOverlayColor);
        setFadeOverlayEndColor(defaultFadeEndOverlayColor);
    }

    /****************************************
     * Public methods.
     ****************************************/

    public final int getRowCount() {
        return mRowCount;
    }

    public void setRowCount(int rowCount) {
        mRowCount = rowCount;
        mUpperGradient = null;
        mLowerGradient = null;

        // Row count changes the measured height, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public final int getRowHeight() {
        return mRowHeight;
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
        mUpperGradient = null;
        mLowerGradient = null;

        requestLayout();
        invalidate();
    }

    public final int getFadeOverlayStartColor() {
        return mFadeOverlayStartColor;
    }

    public void setFadeOverlayStartColor(int fadeOverlayStartcolor) {
        mFadeOverlayStartColor = fadeOverlayStartcolor;
        mUpperGradient = null;
        mLowerGradient = null;

        // Colours affect only the overlays, so a redraw is enough without a new layout.
        invalidate();
    }

    public final int getFadeOverlayEndColor() {
        return mFadeOverlayEndColor;
    }

    public void setFadeOverlayEndColor(int fadeOverlayEndcolor) {
        mFadeOverlayEndColor = fadeOverlayEndcolor;
        mUpperGradient = null;
        mLowerGradient = null;

        invalidate();
    }

    public final int getFirstPosition() {
        // Returns the adapter position of the first child whose top is exactly 0, as a finished
        // snap leaves it; while a row is partly scrolled off, no child matches and
        // INVALID_POSITION is returned.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getTop() == 0) {
                return getPositionForView(v);
            }
        }

        return AdapterView.INVALID_POSITION;
    }

    /****************************************
     * Private methods.
     ****************************************/

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            // No need to measure content, height has been explicitly specified.
        } else {
            // Dividers sit only between rows, hence count minus one. Example: no padding, 60 px
            // rows, 5 rows and 2 px dividers give 300 + 8 = 308 px.
            int totalHeight = getPaddingTop() +
                    (mRowHeight * mRowCount) +
                    ((mRowCount - 1) * getDividerHeight()) +
                    getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                // Take smallest possible size that fits the content (containing parent dictates we do not get
                // any bigger than heightSize).
                heightSize = Math.min(heightSize, totalHeight);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                // No constraint given, use the height of the content.
                heightSize = totalHeight;
            }
        }

        // Whatever mode arrived, the superclass always gets an EXACTLY spec, so the list fills the
        // computed height. With AT_MOST 250 and the 308 px content from the example, the view is
        // 250 px tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The lower gradient ends at getHeight, so both shaders must be rebuilt after a resize.
        mUpperGradient = null;
        mLowerGradient = null;
    }

    private final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private final void onScrollStateChanged(int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // Get first list item (upper-most item). Could be partially scrolled up and off-screen.
                final View firstListItem = getChildAt(0);
                // Snapping assumes every row has this height; the divider is added because the
                // next item's top lies one divider below this item's bottom.
                int itemHeight = firstListItem.getHeight() + getDividerHeight();

                // Amount of the item scrolled 'off' the display port.
                int scrollOffset = (firstListItem.getTop() % itemHeight);
                // Java's remainder keeps the sign of the top, so a negative result is moved into 0
                // to itemHeight minus one.
                if (scrollOffset < 0) scrollOffset += itemHeight;

                if (scrollOffset > 0) {
                    // Past half an item, scroll back to show the whole first item; otherwise
                    // scroll forward to the next one. With itemHeight 62, top -20 gives offset 42
                    // (at least 31), so rowScroll is -20 and the item returns to top 0. Top -50
                    // gives offset 12, so rowScroll is 12 and the next item, at top 12, moves to
                    // 0.
                    final int rowScroll = (scrollOffset >= itemHeight / 2) ?
                            scrollOffset - itemHeight : scrollOffset;

                    // Posted so the smooth scroll starts after this idle callback has returned,
                    // not inside the listener dispatch.
                    post(new Runnable() {
                        @Override
                        public final void run() {
                            // Duration grows with distance: for rowScroll -20 and itemHeight 62,
                            // 20 * 600 / 62 is 193 in int arithmetic, then / 2.0f gives 96.5, cast
                            // to 96 ms.
                            CBSnapListView.this.smoothScrollBy(
                                    rowScroll, (int) (Math.abs(rowScroll) * SNAP_TO_POSITION_ANIMATION_DURATION / itemHeight / 2.0f));
                        }
                    });
                }
                return;
        }
    }

    /**
     * Overlays are painted after super.draw has drawn the rows, so they sit on top of them.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Only the alpha bytes are tested; if either colour has any alpha, both overlays are
        // drawn.
        if ((mFadeOverlayStartColor & 0xff000000) == 0 && (mFadeOverlayEndColor & 0xff000000) == 0) {
            // Fully transparent, do not draw the upper and lower gradients.
            return;
        }

        // The middle row index is (rowCount - 1) / 2 in integer division, so 5 rows keep the third
        // row clear and 4 rows the second. With 62 px per row and divider and 5 rows, upper is 62
        // * 2 - 1 = 123 and lower is 183.
        int upperMiddleSection = ((mRowHeight + getDividerHeight()) * ((mRowCount - 1) / 2)) - 1;
        int lowerMiddleSection = upperMiddleSection + mRowHeight;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setDither(true);

        // Draw the gradient overlay above the middle row.
        if (mUpperGradient == null) {
            // Runs from the start colour at the middle row's top edge to the end colour at y 0.
            // The rectangle lies within that span, so the REPEAT tiling never shows.
            mUpperGradient = new LinearGradient(
                    0, upperMiddleSection, 0, 0, mFadeOverlayStartColor, mFadeOverlayEndColor, Shader.TileMode.REPEAT);
        }
        // The shared paint's shader is swapped before each rectangle, so each shader must be set
        // right before its own draw.
        mPaint.setShader(mUpperGradient);
        canvas.drawRect(0, 0, getWidth(), upperMiddleSection - 1, mPaint);

        // Draw the gradient overlay below the middle row.
        if (mLowerGradient == null) {
            // Mirrors the upper overlay: start colour just below the middle row, end colour at the
            // bottom edge.
            mLowerGradient = new LinearGradient(
                    0, lowerMiddleSection, 0, getHeight(), mFadeOverlayStartColor, mFadeOverlayEndColor, Shader.TileMode.REPEAT);
        }
        mPaint.setShader(mLowerGradient);
        canvas.drawRect(0, lowerMiddleSection + 1, getWidth(), getHeight(), mPaint);
    }
}

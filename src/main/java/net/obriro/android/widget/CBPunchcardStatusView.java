/*
 * Draws a row of equal circles that shows progress on a punch card: filled circles for recorded
 * punches, then circles in a second color for pending punches, then empty circles up to the
 * required count, with outlines over the required slots. Sizes and colors start from dp and color
 * defaults, can be overridden by XML attributes in initialize, and can later be changed through
 * setters that request a new layout or a redraw. onMeasure sizes the view to fit the row, and
 * onDraw reads the same fields to place each circle, so the two must agree on circle size and
 * spacing.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import net.obriro.android.R;

public final class CBPunchcardStatusView extends View {
    /**
     * The default dimensions are in dp and are converted to pixels for the current screen density
     * in initialize.
     */
    private static final int PUNCH_CIRCLE_SIZE_DP = 10;
    private static final int PUNCH_CIRCLE_STROKE_WIDTH_DP = 1;
    /**
     * Colors are packed ARGB ints, the form Paint.setColor takes.
     */
    private static final int PUNCH_CIRCLE_STROKE_COLOR = 0xFF668B94;
    private static final int PUNCH_CIRCLE_FILL_COLOR_EMPTY = 0x00000000; // Transparent
    private static final int PUNCH_CIRCLE_FILL_COLOR_PUNCHED = 0xFF668B94;
    private static final int PUNCH_CIRCLE_FILL_COLOR_PENDING = 0xFFFFC562;
    private static final int PUNCH_CIRCLE_SPACING_DP = 2;
    private static final int PUNCHES_REQUIRED = 8;
    /**
     * When true, onMeasure widens the view to fit punches plus pending punches when together they
     * exceed the required count.
     */
    private static final boolean ALLOW_PENDING_OVERFLOW = true;
    private static final boolean DRAW_PENDING_OVERFLOW_STROKE = false;

    private Paint mPaint;
    private int mPunchCircleSize;
    private int mPunchCircleStrokeWidth;
    private int mPunchCircleStrokeColor;
    private int mPunchCircleFillColorEmpty;
    private int mPunchCircleFillColorPunched;
    private int mPunchCircleFillColorPending;
    private int mPunchCircleSpacing;
    private int mPunchesRequired;
    /**
     * mPunches and mPunchesPending are the numbers of circles drawn in the punched and pending
     * fill colors, in that order from the left; the setters do not clamp either one.
     */
    private int mPunches;
    private int mPunchesPending;

    public CBPunchcardStatusView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CBPunchcardStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CBPunchcardStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        // Each dp constant goes through applyDimension and is then truncated by the int cast: at
        // density 1.5 the 10 dp circle becomes 15 px and the 1 dp stroke becomes 1 px, while at
        // density 0.75 the 1 dp stroke becomes 0 px.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mPunchCircleSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PUNCH_CIRCLE_SIZE_DP, dm);
        mPunchCircleStrokeWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PUNCH_CIRCLE_STROKE_WIDTH_DP, dm);
        mPunchCircleStrokeColor = PUNCH_CIRCLE_STROKE_COLOR;
        mPunchCircleFillColorEmpty = PUNCH_CIRCLE_FILL_COLOR_EMPTY;
        mPunchCircleFillColorPunched = PUNCH_CIRCLE_FILL_COLOR_PUNCHED;
        mPunchCircleFillColorPending = PUNCH_CIRCLE_FILL_COLOR_PENDING;
        mPunchCircleSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PUNCH_CIRCLE_SPACING_DP, dm);
        mPunchesRequired = PUNCHES_REQUIRED;
        mPunches = 0;
        mPunchesPending = 0;
        
        if(attrs != null) {
            // Each attribute read passes the value set above as its fallback, so an attribute
            // missing from the layout keeps the code default; the array is recycled only after all
            // reads are done.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CBPunchcardStatusView);
            mPunchCircleSize = a.getDimensionPixelSize(R.styleable.CBPunchcardStatusView_isc_punchCircleSize, mPunchCircleSize);
            mPunchCircleStrokeWidth = a.getDimensionPixelSize(R.styleable.CBPunchcardStatusView_isc_punchCircleStrokeWidth, mPunchCircleStrokeWidth);
            mPunchCircleStrokeColor = a.getColor(R.styleable.CBPunchcardStatusView_isc_punchCircleStrokeColor, mPunchCircleStrokeColor);
            mPunchCircleFillColorEmpty = a.getColor(R.styleable.CBPunchcardStatusView_isc_punchCircleFillColorEmpty, mPunchCircleFillColorEmpty);
            mPunchCircleFillColorPunched = a.getColor(R.styleable.CBPunchcardStatusView_isc_punchCircleFillColorPunched, mPunchCircleFillColorPunched);
            mPunchCircleFillColorPending = a.getColor(R.styleable.CBPunchcardStatusView_isc_punchCircleFillColorPending, mPunchCircleFillColorPending);
            mPunchCircleSpacing = a.getDimensionPixelSize(R.styleable.CBPunchcardStatusView_isc_punchCircleSpacing, mPunchCircleSpacing);
            mPunchesRequired = a.getInteger(R.styleable.CBPunchcardStatusView_isc_punchesRequired, mPunchesRequired);
            mPunches = a.getInteger(R.styleable.CBPunchcardStatusView_isc_punches, mPunches);
            mPunchesPending = a.getInteger(R.styleable.CBPunchcardStatusView_isc_punchesPending, mPunchesPending);
            a.recycle();
        }
        
        // A single anti-aliased Paint is shared by every circle, and onDraw sets its style, color
        // and stroke width before each use.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // parentWidth and parentHeight hold the measure modes, and the *Size variables hold the
        // parent's pixel sizes; a side whose mode is EXACTLY keeps its given size.
        int parentWidth = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeight = MeasureSpec.getMode(heightMeasureSpec);
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        if(parentWidth != MeasureSpec.EXACTLY) {
            // With overflow allowed, the row holds the larger of the required count and punches
            // plus pending; for example, 5 punches and 4 pending against 8 required gives 9 slots.
            final int punchesTracked = ALLOW_PENDING_OVERFLOW ? Math.max(mPunchesRequired, mPunches + mPunchesPending) : mPunchesRequired;
            // n circles need n diameters and n - 1 gaps, so 9 slots of 20 px with 4 px spacing and
            // no padding give 180 + 32 = 212 px.
            int idealWidth = getPaddingLeft() + (punchesTracked * mPunchCircleSize) + ((punchesTracked - 1) * mPunchCircleSpacing) + getPaddingRight();
            // AT_MOST caps the ideal width at the parent's limit, while UNSPECIFIED takes the
            // ideal width unchanged.
            if(parentWidth == MeasureSpec.AT_MOST) {
                parentWidthSize = Math.min(parentWidthSize, idealWidth);
            } else {
                parentWidthSize = idealWidth;
            }
        }

        if(parentHeight != MeasureSpec.EXACTLY) {
            // The height fits one row of circles: vertical padding plus one circle diameter.
            int idealHeight = getPaddingTop() + mPunchCircleSize + getPaddingBottom();
            if(parentHeight == MeasureSpec.AT_MOST) {
                parentHeightSize = Math.min(parentHeightSize, idealHeight);
            } else {
                parentHeightSize = idealHeight;
            }
        }

        super.setMeasuredDimension(parentWidthSize, parentHeightSize);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // Clip out padding areas
        canvas.save();
        // The save() call just above and the restore() at the end keep this clip from affecting
        // later drawing on the same canvas.
        canvas.clipRect(paddingLeft,
                        paddingTop,
                        (width - paddingRight),
                        (height - paddingBottom));

        // Set up for circle drawing and cache some constants
        final int punchCircleSizeWithSpacing = mPunchCircleSize + mPunchCircleSpacing;
        // A stroke is centred on the circle's path, so the outline radius is half the diameter
        // minus half the stroke width: a 20 px circle with a 2 px stroke gets radius 9, and the
        // stroke covers 8 to 10 px from the center, staying inside the circle's box.
        final float punchCircleStrokeOuterRadius = (float)mPunchCircleStrokeWidth * 0.5f;
        final float punchCircleInnerRadius = (float)mPunchCircleSize * 0.5f;
        final float punchCircleOuterRadius = punchCircleInnerRadius - punchCircleStrokeOuterRadius;
        // punchCircleCenterX tracks the left edge of the current slot. Each circle is drawn half a
        // diameter to its right, and the edge then moves by one diameter plus the spacing; every
        // circle is centred vertically in the first row below the top padding.
        float punchCircleCenterX = (float)paddingLeft;
        final float punchCircleCenterY = (float)paddingTop + punchCircleInnerRadius;
        final Paint p = mPaint;

        // Draw filled in circles for punched off punches
        p.setStyle(Paint.Style.FILL);
        p.setColor(mPunchCircleFillColorPunched);
        // The three fill loops share punchCircleCenterX, so pending circles start right after the
        // punched ones and empty circles start after the pending ones.
        for(int i = 0, count = mPunches; i < count; i++) {
            canvas.drawCircle(punchCircleCenterX + punchCircleInnerRadius, punchCircleCenterY, punchCircleInnerRadius, p);
            punchCircleCenterX += punchCircleSizeWithSpacing;
        }

        // Draw filled in circles for pending punches
        for(int i = 0, count = mPunchesPending; i < count; i++) {
            // The pending and empty loops set the style again on each pass, because the punched
            // loop may have run zero times.
            p.setStyle(Paint.Style.FILL);
            p.setColor(mPunchCircleFillColorPending);
            canvas.drawCircle(punchCircleCenterX + punchCircleInnerRadius, punchCircleCenterY, punchCircleInnerRadius, p);
            punchCircleCenterX += punchCircleSizeWithSpacing;
        }

        // Draw filled in circles for remaining punches
        for(int i = 0, count = mPunchesRequired - mPunches - mPunchesPending; i < count; i++) {
            // This body runs mPunchesRequired - mPunches - mPunchesPending times; once punches
            // plus pending reach or pass the required count, that count is zero or negative and no
            // empty circles are drawn.
            p.setStyle(Paint.Style.FILL);
            p.setColor(mPunchCircleFillColorEmpty);
            canvas.drawCircle(punchCircleCenterX + punchCircleInnerRadius, punchCircleCenterY, punchCircleInnerRadius, p);
            punchCircleCenterX += punchCircleSizeWithSpacing;
        }

        // Stroke outlines for all required punches
        for(int i = 0, count = mPunchesRequired; i < count; i++) {
            // Outlines restart at the left padding, with paddingLeft used as the cursor, and cover
            // only the first mPunchesRequired slots: with 8 required, 5 punches and 4 pending, the
            // ninth circle, a pending one, gets no outline. Because they are drawn last, the
            // outlines lie on top of the fills.
            p.setStyle(Paint.Style.STROKE);
            p.setColor(mPunchCircleStrokeColor);
            p.setStrokeWidth(mPunchCircleStrokeWidth);
            canvas.drawCircle(paddingLeft + punchCircleInnerRadius, punchCircleCenterY, punchCircleOuterRadius, p);
            paddingLeft += punchCircleSizeWithSpacing;
        }

        canvas.restore();
    }

    public final int getPunchCircleSize() {
        return mPunchCircleSize;
    }

    /**
     * Circle size, stroke width, spacing and required count change the measured width or height,
     * so their setters call requestLayout.
     */
    public final void setPunchCircleSize(int punchCircleSize) {
        mPunchCircleSize = punchCircleSize;
        requestLayout();
    }

    public final int getPunchCircleStrokeWidth() {
        return mPunchCircleStrokeWidth;
    }

    public final void setPunchCircleStrokeWidth(int punchCircleStrokeWidth) {
        mPunchCircleStrokeWidth = punchCircleStrokeWidth;
        requestLayout();
    }

    public final int getPunchCircleStrokeColor() {
        return mPunchCircleStrokeColor;
    }

    /**
     * Color setters change only pixels, so invalidate is enough to redraw.
     */
    public final void setPunchCircleStrokeColor(int punchCircleStrokeColor) {
        mPunchCircleStrokeColor = punchCircleStrokeColor;
        invalidate();
    }

    public final int getPunchCircleFillColorEmpty() {
        return mPunchCircleFillColorEmpty;
    }

    public final void setPunchCircleFillColorEmpty(int punchCircleFillColorEmpty) {
        mPunchCircleFillColorEmpty = punchCircleFillColorEmpty;
        invalidate();
    }

    public final int getPunchCircleFillColorPunched() {
        return mPunchCircleFillColorPunched;
    }

    public final void setPunchCircleFillColorPunched(int punchCircleFillColorPunched) {
        mPunchCircleFillColorPunched = punchCircleFillColorPunched;
        invalidate();
    }

    public final int getPunchCircleSpacing() {
        return mPunchCircleSpacing;
    }

    public final void setPunchCircleSpacing(int punchCircleSpacing) {
        mPunchCircleSpacing = punchCircleSpacing;
        requestLayout();
    }

    public final int getPunchesRequired() {
        return mPunchesRequired;
    }

    public final void setPunchesRequired(int punchesRequired) {
        mPunchesRequired = punchesRequired;
        requestLayout();
    }

    public final int getPunches() {
        return mPunches;
    }

    /**
     * The punch count affects both the width, through the overflow rule, and the drawing, so this
     * setter requests a new layout and a redraw.
     */
    public final void setPunches(int punches) {
        mPunches = punches;
        requestLayout();
        invalidate();
    }

    public final int getPunchesPending() {
        return mPunchesPending;
    }

    /**
     * The pending count is part of the width that onMeasure computes, so a new layout is
     * requested.
     */
    public final void setPunchesPending(int punchesPending) {
        mPunchesPending = punchesPending;
        requestLayout();
    }
    
}

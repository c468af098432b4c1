/*
 * Draws four L-shaped corner brackets, in a fixed-colour stroke 3 dp wide, marking a square
 * centered in the view like a scanner's target frame. The square's side is the smaller of the
 * padded width and padded height. setup recomputes the cached edges whenever the size or padding
 * changes, and onDraw reads those edges together with the stroke paint made once at construction.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class CBScannerIndicatorView extends View {
    private static final int DEFAULT_STROKE_WIDTH_DP = 3;
    private static final int DEFAULT_COLOR = 0xffffffff;

    /**
     * Side length in pixels of the centered square; onDraw makes each bracket arm one third of it.
     */
    private int mIndicatorSize;
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;
    private Paint mPaint;

    public CBScannerIndicatorView(Context context) {
        this(context, null /* attrs */, 0 /* defStyleAttr */);
    }

    public CBScannerIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyleAttr */);
    }

    public CBScannerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private final void initialize() {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(DEFAULT_COLOR);
        // The 3 dp width is converted to pixels once with the display density, so at a density of
        // 2 the stroke is 6 px.
        mPaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DP, displayMetrics));
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputed here because the edges depend on getWidth and getHeight, which already hold
        // the new size when this callback runs.
        setup();
    }

    @Override
    public final void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        // Padding can shrink the square, so the edges are recomputed for the next draw.
        setup();
    }

    @Override
    public final void setPaddingRelative(int start, int top, int end, int bottom) {
        super.setPaddingRelative(start, top, end, bottom);

        setup();
    }

    private final void setup() {
        int width = getWidth();
        int height = getHeight();

        int safeWidth = width - getPaddingLeft() - getPaddingRight();
        int safeHeight = height - getPaddingTop() - getPaddingBottom();

        // Padding limits the side, but the square is then centered in the whole view, not in the
        // padded area. Example: a 400 by 300 view with 20 px padding on every side gives 360 by
        // 260 usable, side 260, left 70, top 20, right 330, bottom 280.
        mIndicatorSize = Math.min(safeWidth, safeHeight);
        mLeft = (width - mIndicatorSize) / 2.0f;
        mTop = (height - mIndicatorSize) / 2.0f;
        mRight = width - mLeft;
        mBottom = height - mTop;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cornerSize = mIndicatorSize / 3.0f;
        // Each arm starts half a stroke beyond the corner point, so the two strokes, which are
        // centered on the edges, meet in a filled outer corner instead of leaving a notch.
        float strokeSizeHalf = mPaint.getStrokeWidth() / 2.0f;

        // Draw top-left corner.
        canvas.drawLine(mLeft - strokeSizeHalf, mTop, mLeft + cornerSize, mTop, mPaint);
        canvas.drawLine(mLeft, mTop - strokeSizeHalf, mLeft, mTop + cornerSize, mPaint);

        // Draw top-right corner.
        canvas.drawLine(mRight + strokeSizeHalf, mTop, mRight - cornerSize, mTop, mPaint);
        canvas.drawLine(mRight, mTop - strokeSizeHalf,mRight, mTop + cornerSize, mPaint);

        // Draw bottom-left corner.
        canvas.drawLine(mLeft - strokeSizeHalf, mBottom, mLeft + cornerSize, mBottom, mPaint);
        canvas.drawLine(mLeft, mBottom + strokeSizeHalf, mLeft, mBottom - cornerSize, mPaint);

        // Draw bottom-right corner.
        canvas.drawLine(mRight + strokeSizeHalf, mBottom, mRight - cornerSize, mBottom, mPaint);
        canvas.drawLine(mRight, mBottom + strokeSizeHalf,mRight, mBottom - cornerSize, mPaint);
    }
}

/*
 * Image view that can hold a width-to-height ratio, clip its drawing to a padded rounded rectangle
 * and stroke an optional, possibly dashed outline along it. Attributes fill the ratio, stroke and
 * corner settings once in initialize; onMeasure applies the ratio, onSizeChanged and the setters
 * rebuild the clip and stroke paths, draw clips everything to the clip path, and onDraw paints the
 * outline over the image.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import net.obriro.android.R;

public class CBImageView extends AppCompatImageView {

    /**
     * NaN means no ratio: onMeasure then defers to the base class.
     */
    private static final float DEFAULT_WIDTH_HEIGHT_RATIO = Float.NaN;

    private static final int DEFAULT_STROKE_COLOR = Color.TRANSPARENT;
    private static final int DEFAULT_STROKE_WIDTH_DP = 0;
    private static final int DEFAULT_STROKE_DASH_WIDTH = 0;
    private static final int DEFAULT_STROKE_DASH_GAP = 0;
    private static final int DEFAULT_CORNER_RADIUS_DP = 0;

    private float mWidthHeightRatio;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mStrokeColor;
    private int mStrokeWidth;
    private int mStrokeDashWidth;
    private int mStrokeDashGap;
    /**
     * Built from the dash width and gap only when stroke width, dash and gap are all positive;
     * null draws a solid stroke.
     */
    private DashPathEffect mStrokeDashPathEffect;

    private int mCornerRadius;

    /**
     * Rounded rectangle inside the padding; everything drawn, background and outline included, is
     * clipped to it.
     */
    private final Path mClipPath = new Path();
    /**
     * Same rectangle inset by half the stroke width, since a stroke is centred on its path.
     */
    private final Path mStrokePath = new Path();

    public CBImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CBImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mWidthHeightRatio = DEFAULT_WIDTH_HEIGHT_RATIO;
        mStrokeColor = DEFAULT_STROKE_COLOR;
        // Defaults are given in dp and converted to whole pixels; each default here is 0.
        mStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_WIDTH_DP, displayMetrics);
        mStrokeDashWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_DASH_WIDTH, displayMetrics);
        mStrokeDashGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_STROKE_DASH_GAP, displayMetrics);
        mCornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_RADIUS_DP, displayMetrics);

        TypedArray a = null;
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.CBImageView);
        }
        if (a != null) {
            try {
                mWidthHeightRatio = a.getFloat(R.styleable.CBImageView_widthHeightRatio, mWidthHeightRatio);
                mStrokeColor = a.getColor(R.styleable.CBImageView_strokeColor, mStrokeColor);
                mStrokeWidth = Math.max(0, a.getDimensionPixelSize(R.styleable.CBImageView_strokeWidth, mStrokeWidth));
                mStrokeDashWidth = Math.max(0, a.getDimensionPixelSize(R.styleable.CBImageView_strokeDashWidth, mStrokeDashWidth));
                mStrokeDashGap = Math.max(0, a.getDimensionPixelSize(R.styleable.CBImageView_strokeDashGap, mStrokeDashGap));
                mCornerRadius = Math.max(0, a.getDimensionPixelSize(R.styleable.CBImageView_cornerRadius, mCornerRadius));
            } finally {
                a.recycle();
            }
        }

        // Only a positive ratio or NaN is accepted from attributes; 0 or a negative value fails
        // construction.
        if (!Float.isNaN(mWidthHeightRatio) && Float.compare(mWidthHeightRatio, 0.0f) <= 0) {
            throw new IllegalArgumentException("Attribute 'widthHeightRatio' needs to be greater than 0");
        }

        updateStrokeDashPathEffect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(Float.isNaN(mWidthHeightRatio)) {
            // No custom behavior here, use super implementation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            // With both dimensions unspecified there is nothing to derive a ratio from, so the
            // base class measures.
            if(wSpecMode != MeasureSpec.UNSPECIFIED || hSpecMode != MeasureSpec.UNSPECIFIED) {

                final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
                final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

                // Example with ratio 2: a 400 px width gives lockedHeight 200 and a 300 px height
                // gives lockedWidth 600; both are computed up front and each branch picks the pair
                // it needs.
                final int lockedWidth = (int) (hSpecSize * mWidthHeightRatio);
                final int lockedHeight = (int) (wSpecSize / mWidthHeightRatio);

                final int newWidth;
                final int newHeight;
                // An exact width wins over an exact height: the width is kept and the height
                // follows from the ratio.
                if (wSpecMode == MeasureSpec.EXACTLY) {
                    newWidth = wSpecSize;
                    newHeight = lockedHeight;
                } else if (hSpecMode == MeasureSpec.EXACTLY) {
                    newWidth = lockedWidth;
                    newHeight = hSpecSize;
                } else if (wSpecMode == MeasureSpec.AT_MOST || hSpecMode == MeasureSpec.AT_MOST) {
                    // Both bounded: if the ratio width would exceed the width bound, the width
                    // bound is kept and the height derived, otherwise the full height is used with
                    // the ratio width; e.g. ratio 2 with bounds 400 by 300 gives 400 by 200, and
                    // with bounds 400 by 150 gives 300 by 150.
                    if (wSpecMode == MeasureSpec.AT_MOST && hSpecMode == MeasureSpec.AT_MOST) {
                        newWidth = lockedWidth > wSpecSize ? wSpecSize : lockedWidth;
                        newHeight = lockedWidth > wSpecSize ? lockedHeight : hSpecSize;
                    } else if (wSpecMode == MeasureSpec.AT_MOST) {
                        newWidth = wSpecSize;
                        newHeight = lockedHeight;
                    } else {
                        newWidth = lockedWidth;
                        newHeight = hSpecSize;
                    }
                } else {
                    newWidth = wSpecSize;
                    newHeight = hSpecSize;
                }
                setMeasuredDimension(newWidth, newHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The paths depend on the view size and padding, so they are rebuilt on every size change.
        updatePaths();
    }

    /**
     * Triggers a new measure pass; NaN turns the ratio off.
     */
    public final void setWidthHeightRatio(float widthHeightRatio) {
        mWidthHeightRatio = widthHeightRatio;
        requestLayout();
    }

    public final int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        // Color only affects the paint, so a redraw is enough and the paths stay as they are.
        invalidate();
    }

    public final int getStrokeWidth() {
        return mStrokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = Math.max(0, strokeWidth);
        updateStrokeDashPathEffect();
        // Width changes the stroke inset, so both the dash effect and the paths are rebuilt.
        updatePaths();
    }

    public int getStrokeDashWidth() {
        return mStrokeDashWidth;
    }

    public void setStrokeDashWidth(int strokeDashWidth) {
        mStrokeDashWidth = strokeDashWidth;
        updateStrokeDashPathEffect();
    }

    public int getStrokeDashGap() {
        return mStrokeDashGap;
    }

    public void setStrokeDashGap(int strokeDashGap) {
        mStrokeDashGap = strokeDashGap;
        updateStrokeDashPathEffect();
    }

    public final int getCornerRadius() {
        return mCornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = Math.max(0, cornerRadius);
        updatePaths();
    }

    private final void updatePaths() {
        RectF rect = new RectF();

        rect.set(getPaddingLeft(),
                getPaddingTop(),
                getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());

        mClipPath.reset();
        mClipPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);

        // Example: padding 0, a 100 px wide view and a 4 px stroke give a stroke rect from 2 to
        // 98, so the 4 px line spans 0 to 100 and stays inside the clip.
        rect.set(getPaddingLeft() + 0.5f * mStrokeWidth,
                getPaddingTop() + 0.5f * mStrokeWidth,
                getWidth() - getPaddingRight() - 0.5f * mStrokeWidth,
                getHeight() - getPaddingBottom() - 0.5f * mStrokeWidth);

        mStrokePath.reset();
        mStrokePath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);

        invalidate();
    }

    private final void updateStrokeDashPathEffect() {
        if(mStrokeWidth > 0 && mStrokeDashWidth > 0 && mStrokeDashGap > 0) {
            // Intervals are the on and off lengths in pixels, starting at phase 0.
            mStrokeDashPathEffect = new DashPathEffect(new float[] {mStrokeDashWidth, mStrokeDashGap}, 0.0f);
        } else {
            mStrokeDashPathEffect = null;
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // Clipping here rather than in onDraw also covers the background drawn by super.draw.
        canvas.clipPath(mClipPath);

        super.draw(canvas);

        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paint is reconfigured on each draw so setter changes apply without extra
        // bookkeeping; with the default transparent color the outline is invisible.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mStrokeColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        if (mStrokeDashPathEffect != null) {
            mPaint.setPathEffect(mStrokeDashPathEffect);
        } else {
            mPaint.setPathEffect(null);
        }

        canvas.drawPath(mStrokePath, mPaint);
    }
}

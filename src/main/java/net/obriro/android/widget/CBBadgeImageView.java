/*
 * Draws a filled oval badge over an image view, with an optional label centred inside it. Badge
 * settings start from dp and sp defaults converted to pixels, and XML attributes can override
 * them. The badge rectangle is computed from the anchor, size and padding each time the view's
 * size changes. Draw then paints the badge after all of the view's own content. The setters change
 * visibility or label text and request a redraw.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageView;

import net.obriro.android.R;

/**
 * A simple {@code AppCompatImageView} subclass that supports displaying a badge on
 * top of the image.
 */
public class CBBadgeImageView extends AppCompatImageView
{
    private static final boolean DEFAULT_BADGE_VISIBLE = false;

    private static final int DEFAULT_BADGE_COLOR = 0xFFFF0000;
    private static final int DEFAULT_BADGE_SIZE_DP = 10;
    private static final String DEFAULT_BADGE_LABEL = null;
    private static final int DEFAULT_BADGE_LABEL_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_BADGE_LABEL_SIZE_SP = 12;
    private static final int DEFAULT_BADGE_PADDING_LEFT_DP = 0;
    private static final int DEFAULT_BADGE_PADDING_RIGHT_DP = 0;
    private static final int DEFAULT_BADGE_PADDING_TOP_DP = 0;
    private static final int DEFAULT_BADGE_PADDING_BOTTOM_DP = 0;
    private static final int DEFAULT_BADGE_ANCHOR = Gravity.TOP | Gravity.RIGHT;

    private boolean mBadgeVisible;

    private int mBadgeColor;

    private int mBadgeSize;

    private String mBadgeLabel;

    private int mBadgeLabelColor;

    private int mBadgeLabelSize;

    private int mBadgePaddingLeft;

    private int mBadgePaddingRight;

    private int mBadgePaddingTop;

    private int mBadgePaddingBottom;

    /**
     * Holds gravity flags, but only left/right and top/bottom take effect, as reduced in
     * onSizeChanged.
     */
    private int mBadgeAnchor;

    private Paint mPaint;

    private TextPaint mLabelPaint;

    /**
     * Badge bounds in view pixels, set in onSizeChanged. The rectangle is empty until the first
     * size change, so the oval drawn before then covers no area.
     */
    private RectF mBadgeRect;

    /**
     * Scratch rectangle filled by getTextBounds on each draw, used to centre the label vertically.
     */
    private Rect mBadgeLabelRect;

    public CBBadgeImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public CBBadgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CBBadgeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // Initialize the default values.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        mBadgeVisible = DEFAULT_BADGE_VISIBLE;

        mBadgeColor = DEFAULT_BADGE_COLOR;
        // Defaults are converted once with the current display metrics: 10 dp at density 2.0 gives
        // 20 px, and the int cast drops any fraction.
        mBadgeSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_SIZE_DP, displayMetrics);

        mBadgeLabel = DEFAULT_BADGE_LABEL;
        mBadgeLabelColor = DEFAULT_BADGE_LABEL_COLOR;
        mBadgeLabelSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_BADGE_LABEL_SIZE_SP, displayMetrics);

        mBadgePaddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_LEFT_DP, displayMetrics);
        mBadgePaddingRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_RIGHT_DP, displayMetrics);
        mBadgePaddingTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_TOP_DP, displayMetrics);
        mBadgePaddingBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_BOTTOM_DP, displayMetrics);

        mBadgeAnchor = DEFAULT_BADGE_ANCHOR;

        if (attrs != null) {
            // Each attribute read below falls back to the default set above when the attribute is
            // absent.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CBBadgeImageView);

            mBadgeVisible = typedArray.getBoolean(R.styleable.CBBadgeImageView_isBadgeVisible, mBadgeVisible);

            mBadgeColor = typedArray.getColor(R.styleable.CBBadgeImageView_badgeColor, mBadgeColor);
            mBadgeSize = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgeSize, mBadgeSize);

            // Unlike the other reads, this one passes no fallback, so the label is null whenever
            // the attribute is not given.
            mBadgeLabel = typedArray.getString(R.styleable.CBBadgeImageView_badgeLabel);
            mBadgeLabelColor = typedArray.getColor(R.styleable.CBBadgeImageView_badgeLabelColor, mBadgeLabelColor);
            mBadgeLabelSize = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgeLabelSize, mBadgeLabelSize);

            mBadgePaddingLeft = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgePaddingLeft, mBadgePaddingLeft);
            mBadgePaddingRight = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgePaddingRight, mBadgePaddingRight);
            mBadgePaddingTop = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgePaddingTop, mBadgePaddingTop);
            mBadgePaddingBottom = typedArray.getDimensionPixelSize(R.styleable.CBBadgeImageView_badgePaddingBottom, mBadgePaddingBottom);

            mBadgeAnchor = typedArray.getInt(R.styleable.CBBadgeImageView_badgeAnchor, mBadgeAnchor);

            // Recycling hands the array back to the framework, so no reads may follow.
            typedArray.recycle();
        }

        mBadgeRect = new RectF();
        mBadgeLabelRect = new Rect();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // Any horizontal anchor other than RIGHT, CENTER included, is treated as LEFT. END masks
        // down to the same bits as RIGHT.
        int horizontalGravity = mBadgeAnchor & Gravity.HORIZONTAL_GRAVITY_MASK;

        if (horizontalGravity == Gravity.RIGHT) {
            horizontalGravity = Gravity.RIGHT;
        }
        else {
            horizontalGravity = Gravity.LEFT;
        }

        // In the same way, any vertical anchor but BOTTOM becomes TOP.
        int verticalGravity = mBadgeAnchor & Gravity.VERTICAL_GRAVITY_MASK;

        if (verticalGravity == Gravity.BOTTOM) {
            verticalGravity = Gravity.BOTTOM;
        }
        else {
            verticalGravity = Gravity.TOP;
        }

        float right = 0;
        float top = 0;
        float left = 0;
        float bottom = 0;

        // Worked case: w 200, size 30 px, right padding 4, top padding 0 and TOP|RIGHT give left
        // 166, top 0, right 196, bottom 30.
        switch (horizontalGravity) {
            case Gravity.LEFT:
                left = mBadgePaddingLeft;
                right = left + mBadgeSize;
                break;

            case Gravity.RIGHT:
                right = w - mBadgePaddingRight;
                left = right - mBadgeSize;
                break;

        }

        switch (verticalGravity) {
            case Gravity.TOP:
                top = mBadgePaddingTop;
                bottom = top + mBadgeSize;
                break;

            case Gravity.BOTTOM:
                bottom = h - mBadgePaddingBottom;
                top = bottom - mBadgeSize;
                break;
        }

        mBadgeRect.set(left, top, right, bottom);

        // Only a size change recomputes the rectangle. Anchor, size and padding do not change
        // after construction here.
        invalidate();
    }

    public final void setBadgeVisible(boolean visible) {
        this.mBadgeVisible = visible;
        // A redraw is needed because the flag is read only in draw.
        invalidate();
    }

    public final String getBadgeLabel() {
        return this.mBadgeLabel;
    }

    public final void setBadgeLabel(String label) {
        this.mBadgeLabel = label;
        invalidate();
    }

    @Override
    public final void draw(Canvas canvas) {
        // Overriding draw instead of onDraw puts the badge above everything the view paints.
        super.draw(canvas);

        if (!mBadgeVisible) return;

        mPaint.setColor(mBadgeColor);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(mBadgeRect, mPaint);

        // The oval is painted even without a label, and a null or empty label ends the drawing
        // there.
        if (mBadgeLabel == null || mBadgeLabel.length() <= 0) return;

        // Paint state is set again on every draw, so the label always uses the current color and
        // size fields.
        mLabelPaint.setStyle(Paint.Style.FILL);
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        mLabelPaint.setTextSize(mBadgeLabelSize);
        mLabelPaint.setColor(mBadgeLabelColor);
        mLabelPaint.setFakeBoldText(true);

        mLabelPaint.getTextBounds(mBadgeLabel, 0, mBadgeLabel.length(), mBadgeLabelRect);

        // The x position centres the measured advance width. The baseline is the rectangle's
        // vertical centre plus half the glyph-bounds height. For a 166–196 by 0–30 rectangle and
        // text 10 px wide and 12 px tall: x = 166 + (30 - 10) / 2 = 176, and baseline = 30 - 15 +
        // 6 = 21.
        canvas.drawText(mBadgeLabel,
                mBadgeRect.left + (mBadgeRect.width() - mLabelPaint.measureText(mBadgeLabel)) * 0.5f,
                mBadgeRect.bottom - (mBadgeRect.height() * 0.5f) + (mBadgeLabelRect.height() * 0.5f),
                mLabelPaint);
    }
}

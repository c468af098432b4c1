/*
 * Draws a speech-bubble background (a rounded rectangle with an optional triangular arrow on one
 * side) behind a FrameLayout's children, with a fill and an optional outline. Settings come from
 * XML attributes in the constructor or from the setters. Most setters go through onBubbleChanged,
 * which re-applies the caller's own padding via the overridden setPadding. setPadding enlarges the
 * real padding by the stroke, bubble padding and arrow so that children sit inside the bubble,
 * then calls updateBubble. updateBubble, also run from onSizeChanged, rebuilds the cached Path
 * that onDraw fills and strokes.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import net.obriro.android.R;

public class CBBubbleLayout extends FrameLayout{

    /**
     * Arrow position is read as pixels from the bubble's top or left edge.
     */
    public static final int ARROW_POSITION_MODE_ABSOLUTE = 1;
    /**
     * Arrow position is read as a 0..1 share of the bubble side the arrow sits on.
     */
    public static final int ARROW_POSITION_MODE_FRACTION = 2;

    private static final int DEFAULT_BUBBLE_COLOR = 0xffffffff;
    private static final int DEFAULT_BUBBLE_STROKE_COLOR = 0xff000000;
    private static final int DEFAULT_BUBBLE_STROKE_WIDTH_DP = 1;
    private static final int DEFAULT_BUBBLE_CORNER_DP = 4;
    /**
     * Extra space, beyond the stroke, between the bubble edge and the children.
     */
    private static final int DEFAULT_BUBBLE_PADDING_DP = 0;
    private static final int DEFAULT_BUBBLE_ARROW_WIDTH_DP = 8;
    private static final int DEFAULT_BUBBLE_ARROW_HEIGHT_DP = 8;
    private static final int DEFAULT_BUBBLE_ARROW_POSITION_MODE = ARROW_POSITION_MODE_FRACTION;
    private static final float DEFAULT_BUBBLE_ARROW_POSITION = 0.5f;
    /**
     * 0 equals none of Gravity.LEFT, TOP, RIGHT or BOTTOM, so by default no arrow is drawn and no
     * space is reserved for one.
     */
    private static final int DEFAULT_BUBBLE_ARROW_GRAVITY = 0;

    /**
     * Holds the computed geometry: the body rectangle, the three arrow points, a start and end
     * point plus an oval rect for each corner arc, and the finished path. Every object is created
     * once and overwritten on each updateBubble call, so layout and drawing create no new objects.
     */
    private static final class Bubble{
        private final RectF rect = new RectF();

        /**
         * Of the two base points, arrowBaseLeft is the one the clockwise path reaches first, so
         * which is "left" on screen depends on the arrow's side.
         */
        final PointF arrowBaseLeft = new PointF();
        final PointF arrowBaseRight = new PointF();
        final PointF arrowTip = new PointF();

        final PointF topLeftCornerArcStart = new PointF();
        final PointF topLeftCornerArcEnd = new PointF();
        final RectF topLeftCornerArcRect = new RectF();

        final PointF topRightCornerArcStart = new PointF();
        final PointF topRightCornerArcEnd = new PointF();
        final RectF topRightCornerArcRect = new RectF();

        final PointF bottomRightCornerArcStart = new PointF();
        final PointF bottomRightCornerArcEnd = new PointF();
        final RectF bottomRightCornerArcRect = new RectF();

        final PointF bottomLeftCornerArcStart = new PointF();
        final PointF bottomLeftCornerArcEnd = new PointF();
        final RectF bottomLeftCornerArcRect = new RectF();

        final Path path = new Path();
    }

    /**
     * Shared by the fill and stroke passes in onDraw, which set its style and color each time.
     */
    private final Paint mPaint;
    private final Bubble mBubble;
    private int mBubbleColor;
    private int mBubbleStrokeColor;
    private int mBubbleStrokeWidth;
    private int mBubbleTopLeftCorner;
    private int mBubbleTopRightCorner;
    private int mBubbleBottomLeftCorner;
    private int mBubbleBottomRightCorner;
    private int mBubbleArrowWidth;
    private int mBubbleArrowHeight;
    /**
     * Holds only ARROW_POSITION_MODE_ABSOLUTE or ARROW_POSITION_MODE_FRACTION for updateBubble to
     * work; any other value makes it throw when an arrow side is set.
     */
    private int mBubbleArrowPositionMode;
    /**
     * Pixels in absolute mode, a 0..1 fraction in fraction mode.
     */
    private float mBubbleArrowPosition;
    /**
     * Compared by equality with the four Gravity side constants, so combined flags such as LEFT
     * with CENTER_VERTICAL match no side and draw no arrow.
     */
    private int mBubbleArrowGravity;
    private int mBubblePadding;
    /**
     * The caller's padding, without the room added for the bubble; getPaddingLeft and the like
     * return the enlarged value instead.
     */
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    public CBBubbleLayout(Context context) {
        this(context, null);
    }

    public CBBubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBBubbleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // FrameLayout skips onDraw by default; without this the bubble would never be painted.
        setWillNotDraw(false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBubble = new Bubble();
        initialize(context, attrs);
    }

    /**
     * Reads the padding already on the view as the caller's padding, fills in defaults converted
     * from dp, overrides them from XML attributes, then applies the result through
     * onBubbleChanged.
     */
    private void initialize(Context context, AttributeSet attrs) {
        // padding before bubble
        mPaddingLeft = getPaddingLeft();
        mPaddingTop = getPaddingTop();
        mPaddingRight = getPaddingRight();
        mPaddingBottom = getPaddingBottom();

        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // default values
        mBubbleColor = DEFAULT_BUBBLE_COLOR;
        mBubbleStrokeColor = DEFAULT_BUBBLE_STROKE_COLOR;
        // applyDimension returns a float and the cast truncates, e.g. 1dp at density 1.5 gives
        // 1.5, stored as 1 px.
        mBubbleStrokeWidth = Math.max(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_STROKE_WIDTH_DP, metrics));
        mBubbleTopLeftCorner = mBubbleTopRightCorner = mBubbleBottomLeftCorner = mBubbleBottomRightCorner = Math.max(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_CORNER_DP, metrics));
        mBubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_PADDING_DP, metrics);
        mBubbleArrowWidth = Math.max(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_ARROW_WIDTH_DP, metrics));
        mBubbleArrowHeight = Math.max(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUBBLE_ARROW_HEIGHT_DP, metrics));
        mBubbleArrowPositionMode = DEFAULT_BUBBLE_ARROW_POSITION_MODE;
        mBubbleArrowPosition = DEFAULT_BUBBLE_ARROW_POSITION;
        mBubbleArrowGravity = DEFAULT_BUBBLE_ARROW_GRAVITY;

        // Without an AttributeSet there is nothing to read and the defaults above stay.
        final TypedArray array = (attrs != null ? context.getTheme().obtainStyledAttributes(attrs, R.styleable.CBBubbleLayout, 0, 0) : null);
        if (array != null) {
            try {
                mBubbleColor = array.getColor(R.styleable.CBBubbleLayout_bubbleColor, mBubbleColor);
                mBubbleStrokeColor = array.getColor(R.styleable.CBBubbleLayout_bubbleStrokeColor, mBubbleStrokeColor);
                mBubbleStrokeWidth = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleStrokeWidth, mBubbleStrokeWidth));
                // The shared corner is read first so that each per-corner attribute below falls
                // back to it; a top-left value of 12px with a shared 4px gives 12, 4, 4, 4.
                final int corner = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleCorner, mBubbleTopLeftCorner));
                mBubbleTopLeftCorner = mBubbleTopRightCorner = mBubbleBottomLeftCorner = mBubbleBottomRightCorner = corner;
                mBubbleTopLeftCorner = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleTopLeftCorner, mBubbleTopLeftCorner));
                mBubbleTopRightCorner = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleTopRightCorner, mBubbleTopRightCorner));
                mBubbleBottomLeftCorner = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleBottomLeftCorner, mBubbleBottomLeftCorner));
                mBubbleBottomRightCorner = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleBottomRightCorner, mBubbleBottomRightCorner));
                mBubblePadding = array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubblePadding, mBubblePadding);
                mBubbleArrowWidth = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleArrowWidth, mBubbleArrowWidth));
                mBubbleArrowHeight = Math.max(0, array.getDimensionPixelSize(R.styleable.CBBubbleLayout_bubbleArrowHeight, mBubbleArrowHeight));
                mBubbleArrowPositionMode = array.getInteger(R.styleable.CBBubbleLayout_bubbleArrowPositionMode, mBubbleArrowPositionMode);
                // The position accepts three value types; the clamping depends on the type, not on
                // the mode read just before.
                final TypedValue pos = array.peekValue(R.styleable.CBBubbleLayout_bubbleArrowPosition);
                if (pos != null) {
                    if (pos.type == TypedValue.TYPE_DIMENSION) {
                        // A dimension is converted to pixels and only kept from going below 0.
                        mBubbleArrowPosition = Math.max(0, pos.getDimension(resources.getDisplayMetrics()));
                    } else if (pos.type == TypedValue.TYPE_FRACTION) {
                        // getFraction(1, 1) returns the fraction itself, e.g. 25% gives 0.25, kept
                        // within 0..1.
                        mBubbleArrowPosition = Math.max(0, Math.min(1, pos.getFraction(1, 1)));
                    } else if (pos.type == TypedValue.TYPE_FLOAT) {
                        mBubbleArrowPosition = Math.max(0, Math.min(1, pos.getFloat()));
                    }
                }
                mBubbleArrowGravity = array.getInteger(R.styleable.CBBubbleLayout_bubbleArrowGravity, mBubbleArrowGravity);
            } finally {
                // Recycled in finally so the TypedArray goes back to the pool even if a read
                // throws.
                array.recycle();
            }
        }

        // set padding on view
        onBubbleChanged();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bubble depends on the view's width and height, so the path is rebuilt whenever the
        // size changes.
        updateBubble();
    }

    public final int getBubbleColor() {
        return mBubbleColor;
    }

    public void setBubbleColor(int color) {
        mBubbleColor = color;
        // Color does not change geometry, so a redraw is enough.
        invalidate();
    }

    public final int getBubbleStrokeColor() {
        return mBubbleStrokeColor;
    }

    public void setBubbleStrokeColor(int color) {
        mBubbleStrokeColor = color;
        invalidate();
    }

    public final int getBubbleStrokeWidth() {
        return mBubbleStrokeWidth;
    }

    public void setBubbleStrokeWidth(int width) {
        mBubbleStrokeWidth = Math.max(0, width);
        // Stroke width is part of the padding, so the padding and the path are both recomputed.
        onBubbleChanged();
    }

    public void setBubbleCorner(int corner) {
        mBubbleTopLeftCorner = Math.max(0, corner);
        mBubbleTopRightCorner = Math.max(0, corner);
        mBubbleBottomLeftCorner = Math.max(0, corner);
        mBubbleBottomRightCorner = Math.max(0, corner);
        onBubbleChanged();
    }

    public void setBubbleCorners(int topLeft, int topRight, int bottomLeft, int bottomRight) {
        mBubbleTopLeftCorner = Math.max(0, topLeft);
        mBubbleTopRightCorner = Math.max(0, topRight);
        mBubbleBottomLeftCorner = Math.max(0, bottomLeft);
        mBubbleBottomRightCorner = Math.max(0, bottomRight);
        onBubbleChanged();
    }

    public final int getBubbleTopLeftCorner() {
        return mBubbleTopLeftCorner;
    }

    public void setBubbleTopLeftCorner(int corner) {
        mBubbleTopLeftCorner = Math.max(0, corner);
        onBubbleChanged();
    }

    public final int getBubbleTopRightCorner() {
        return mBubbleTopRightCorner;
    }

    public void setBubbleTopRightCorner(int corner) {
        mBubbleTopRightCorner = Math.max(0, corner);
        onBubbleChanged();
    }

    public final int getBubbleBottomLeftCorner() {
        return mBubbleBottomLeftCorner;
    }

    public void setBubbleBottomLeftCorner(int corner) {
        mBubbleBottomLeftCorner = Math.max(0, corner);
        onBubbleChanged();
    }

    public final int getBubbleBottomRightCorner() {
        return mBubbleBottomRightCorner;
    }

    public void setBubbleBottomRightCorner(int corner) {
        mBubbleBottomRightCorner = Math.max(0, corner);
        onBubbleChanged();
    }

    public final int getBubbleArrowWidth() {
        return mBubbleArrowWidth;
    }

    public void setBubbleArrowWidth(int width) {
        mBubbleArrowWidth = Math.max(0, width);
        onBubbleChanged();
    }

    public final int getBubbleArrowHeight() {
        return mBubbleArrowHeight;
    }

    public void setBubbleArrowHeight(int height) {
        mBubbleArrowHeight = Math.max(0, height);
        onBubbleChanged();
    }

    public final int getBubbleArrowPositionMode() {
        return mBubbleArrowPositionMode;
    }

    public void setBubbleArrowPositionMode(int mode) {
        mBubbleArrowPositionMode = mode;
        // Re-runs the position setter so the stored value is clamped for the new mode: switching
        // to fraction with a position of 24 makes it 1. Switching to absolute keeps 0.5, which
        // then means half a pixel.
        setBubbleArrowPosition(mBubbleArrowPosition);
    }

    public final float getBubbleArrowPosition() {
        return mBubbleArrowPosition;
    }

    public void setBubbleArrowPosition(float position) {
        // With a mode other than the two known ones the position is left as it was.
        if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_ABSOLUTE) {
            mBubbleArrowPosition = Math.max(0, position);
        } else if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_FRACTION) {
            mBubbleArrowPosition = Math.max(0, Math.min(1, position));
        }
        onBubbleChanged();
    }

    public final int getBubbleArrowGravity() {
        return mBubbleArrowGravity;
    }

    public void setBubbleArrowGravity(int gravity) {
        mBubbleArrowGravity = gravity;
        onBubbleChanged();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = Math.max(left, 0);
        mPaddingTop = Math.max(top, 0);
        mPaddingRight = Math.max(right, 0);
        mPaddingBottom = Math.max(bottom, 0);
        final int paddingLeft = mPaddingLeft + mBubbleStrokeWidth + mBubblePadding + (mBubbleArrowGravity == Gravity.LEFT ? mBubbleArrowHeight : 0);
        final int paddingTop = mPaddingTop + mBubbleStrokeWidth + mBubblePadding + (mBubbleArrowGravity == Gravity.TOP ? mBubbleArrowHeight : 0);
        final int paddingRight = mPaddingRight + mBubbleStrokeWidth + mBubblePadding + (mBubbleArrowGravity == Gravity.RIGHT ? mBubbleArrowHeight : 0);
        final int paddingBottom = mPaddingBottom + mBubbleStrokeWidth + mBubblePadding + (mBubbleArrowGravity == Gravity.BOTTOM ? mBubbleArrowHeight : 0);
        super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // The bubble rectangle is measured from the caller's padding, so the path must be rebuilt
        // after every padding change.
        updateBubble();
    }

    @Override
    public final void setPaddingRelative(int start, int top, int end, int bottom) {
        // Maps start and end to left and right for the layout direction, so both padding forms end
        // up in the same overridden setPadding.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            setPadding(start, top, end, bottom);
        } else {
            setPadding(end, top, start, bottom);
        }
    }

    private final void onBubbleChanged() {
        // Re-applies the stored caller padding, which also recomputes the bubble room and rebuilds
        // the path.
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    private final void updateBubble() {
        // set bounds for the bubble
        final float halfStrokeWidth = mBubbleStrokeWidth * 0.5f;
        final int width = getWidth();
        final int height = getHeight();
        // Example: width 200, no padding, stroke 2 and arrow on the left with height 8 gives left
        // 9 and right 199, leaving the 8px gap for the arrow.
        float left = mPaddingLeft + halfStrokeWidth + (mBubbleArrowGravity == Gravity.LEFT ? mBubbleArrowHeight : 0);
        float top = mPaddingTop + halfStrokeWidth + (mBubbleArrowGravity == Gravity.TOP ? mBubbleArrowHeight : 0);
        // Before layout, getWidth() is 0; the max keeps right from falling below left, so the
        // rectangle collapses to zero width rather than turning inverted.
        float right = Math.max(left, width - mPaddingRight - halfStrokeWidth - (mBubbleArrowGravity == Gravity.RIGHT ? mBubbleArrowHeight : 0));
        float bottom = Math.max(top, height - mPaddingBottom - halfStrokeWidth - (mBubbleArrowGravity == Gravity.BOTTOM ? mBubbleArrowHeight : 0));
        mBubble.rect.set(left, top, right, bottom);

        // adjust arrow width
        final float height1 = mBubble.rect.height();
        final float width1 = mBubble.rect.width();
        // The arrow base can be no longer than the side it sits on; an 8px arrow on a 5px tall
        // bubble shrinks to 5px.
        final float arrowTotalWidth = Math.min(mBubbleArrowWidth, (mBubbleArrowGravity == Gravity.LEFT || mBubbleArrowGravity == Gravity.RIGHT) ? height1 : width1);

        // determine the arrow placement
        if (mBubbleArrowGravity == Gravity.LEFT) {
            if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_ABSOLUTE) {
                mBubble.arrowTip.y = Math.max(mBubble.rect.top, Math.min(mBubble.rect.bottom, mBubble.rect.top + mBubbleArrowPosition));
            } else if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_FRACTION) {
                // Example: top 9, height 100, position 0.5 gives a tip at y 59; with arrow width 8
                // the base runs from 63 (arrowBaseLeft) up to 55 (arrowBaseRight).
                mBubble.arrowTip.y = Math.max(mBubble.rect.top, Math.min(mBubble.rect.bottom, mBubble.rect.top + mBubbleArrowPosition * height1));
            } else {
                throw new IllegalArgumentException("Invalid arrow position mode");
            }
            mBubble.arrowTip.x = mBubble.rect.left - mBubbleArrowHeight;
            // The left side is traversed upward, so the lower base point is reached first.
            mBubble.arrowBaseLeft.set(mBubble.rect.left, Math.min(mBubble.rect.bottom, mBubble.arrowTip.y + arrowTotalWidth * 0.5f));
            mBubble.arrowBaseRight.set(mBubble.rect.left, Math.max(mBubble.rect.top, mBubble.arrowTip.y - arrowTotalWidth * 0.5f));
        } else if (mBubbleArrowGravity == Gravity.TOP) {
            if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_ABSOLUTE) {
                mBubble.arrowTip.x = Math.max(mBubble.rect.left, Math.min(mBubble.rect.right, mBubble.rect.left + mBubbleArrowPosition));
            } else if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_FRACTION) {
                mBubble.arrowTip.x = Math.max(mBubble.rect.left, Math.min(mBubble.rect.right, mBubble.rect.left + mBubbleArrowPosition * width1));
            } else {
                throw new IllegalArgumentException("Invalid arrow position mode");
            }
            mBubble.arrowTip.y = mBubble.rect.top - mBubbleArrowHeight;
            // The top side is traversed rightward, so the base point with the smaller x comes
            // first.
            mBubble.arrowBaseLeft.set(Math.max(mBubble.rect.left, mBubble.arrowTip.x - arrowTotalWidth * 0.5f), mBubble.rect.top);
            mBubble.arrowBaseRight.set(Math.min(mBubble.rect.right, mBubble.arrowTip.x + arrowTotalWidth * 0.5f), mBubble.rect.top);
        } else if (mBubbleArrowGravity == Gravity.RIGHT) {
            if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_ABSOLUTE) {
                mBubble.arrowTip.y = Math.max(mBubble.rect.top, Math.min(mBubble.rect.bottom, mBubble.rect.top + mBubbleArrowPosition));
            } else if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_FRACTION) {
                mBubble.arrowTip.y = Math.max(mBubble.rect.top, Math.min(mBubble.rect.bottom, mBubble.rect.top + mBubbleArrowPosition * height1));
            } else {
                throw new IllegalArgumentException("Invalid arrow position mode");
            }
            mBubble.arrowTip.x = mBubble.rect.right + mBubbleArrowHeight;
            // The right side is traversed downward, so the upper base point comes first.
            mBubble.arrowBaseLeft.set(mBubble.rect.right, Math.max(mBubble.rect.top, mBubble.arrowTip.y - arrowTotalWidth * 0.5f));
            mBubble.arrowBaseRight.set(mBubble.rect.right, Math.min(mBubble.rect.bottom, mBubble.arrowTip.y + arrowTotalWidth * 0.5f));
        } else if (mBubbleArrowGravity == Gravity.BOTTOM) {
            if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_ABSOLUTE) {
                mBubble.arrowTip.x = Math.max(mBubble.rect.left, Math.min(mBubble.rect.right, mBubble.rect.left + mBubbleArrowPosition));
            } else if (mBubbleArrowPositionMode == ARROW_POSITION_MODE_FRACTION) {
                mBubble.arrowTip.x = Math.max(mBubble.rect.left, Math.min(mBubble.rect.right, mBubble.rect.left + mBubbleArrowPosition * width1));
            } else {
                throw new IllegalArgumentException("Invalid arrow position mode");
            }
            mBubble.arrowTip.y = mBubble.rect.bottom + mBubbleArrowHeight;
            // The bottom side is traversed leftward, so the base point with the larger x comes
            // first.
            mBubble.arrowBaseLeft.set(Math.min(mBubble.rect.right, mBubble.arrowTip.x + arrowTotalWidth * 0.5f), mBubble.rect.bottom);
            mBubble.arrowBaseRight.set(Math.max(mBubble.rect.left, mBubble.arrowTip.x - arrowTotalWidth * 0.5f), mBubble.rect.bottom);
        }

        // calculate corner radiuses
        final float topLeftCorner = Math.min(Math.max(0, Math.min(mBubbleTopLeftCorner, width1 * 0.5f)), Math.max(0, Math.min(mBubbleTopLeftCorner, height1 * 0.5f)));
        final float topRightCorner = Math.min(Math.max(0, Math.min(mBubbleTopRightCorner, width1 * 0.5f)), Math.max(0, Math.min(mBubbleTopRightCorner, height1 * 0.5f)));
        final float bottomLeftCorner = Math.min(Math.max(0, Math.min(mBubbleBottomLeftCorner, width1 * 0.5f)), Math.max(0, Math.min(mBubbleBottomLeftCorner, height1 * 0.5f)));
        final float bottomRightCorner = Math.min(Math.max(0, Math.min(mBubbleBottomRightCorner, width1 * 0.5f)), Math.max(0, Math.min(mBubbleBottomRightCorner, height1 * 0.5f)));
        // A corner counts as visible only with a positive radius; a zero corner is drawn as a
        // sharp point.
        final boolean topLeftCornerVisible = Float.compare(topLeftCorner, 0f) > 0;
        final boolean topRightCornerVisible = Float.compare(topRightCorner, 0f) > 0;
        final boolean bottomLeftCornerVisible = Float.compare(bottomLeftCorner, 0f) > 0;
        final boolean bottomRightCornerVisible = Float.compare(bottomRightCorner, 0f) > 0;

        // calculate the top-left corner rounded arc
        if (topLeftCornerVisible) {
            mBubble.topLeftCornerArcStart.x = mBubble.rect.left;
            // With the arrow on the left, the arc starts no lower than the arrow's upper base
            // point, so the corner and the arrow do not overlap.
            mBubble.topLeftCornerArcStart.y = Math.min(mBubble.rect.top + topLeftCorner, mBubbleArrowGravity == Gravity.LEFT ? mBubble.arrowBaseRight.y : Float.MAX_VALUE);
            mBubble.topLeftCornerArcEnd.x = Math.min(mBubble.rect.left + topLeftCorner, mBubbleArrowGravity == Gravity.TOP ? mBubble.arrowBaseLeft.x : Float.MAX_VALUE);
            mBubble.topLeftCornerArcEnd.y = mBubble.rect.top;
            // The radius shrinks to the shorter leg between arc start and end. Example: corner 10
            // with the arrow base ending 4px below the top gives legs of 10 and 4, so radius 4 and
            // an 8x8 arc rectangle.
            final float radius = Math.min(topLeftCorner, Math.min(Math.abs(mBubble.topLeftCornerArcStart.x - mBubble.topLeftCornerArcEnd.x), Math.abs(mBubble.topLeftCornerArcStart.y - mBubble.topLeftCornerArcEnd.y)));
            mBubble.topLeftCornerArcRect.left = mBubble.topLeftCornerArcStart.x;
            mBubble.topLeftCornerArcRect.top = mBubble.topLeftCornerArcEnd.y;
            mBubble.topLeftCornerArcRect.right = mBubble.topLeftCornerArcRect.left + radius * 2;
            mBubble.topLeftCornerArcRect.bottom = mBubble.topLeftCornerArcRect.top + radius * 2;
        } else {
            // With no arc, start and end collapse onto the rectangle's corner, so the path's
            // lineTo reaches it as a sharp corner.
            mBubble.topLeftCornerArcStart.set(mBubble.rect.left, mBubble.rect.top);
            mBubble.topLeftCornerArcEnd.set(mBubble.topLeftCornerArcStart);
            mBubble.topLeftCornerArcRect.set(0, 0, 0, 0);
        }

        // calculate the top-right corner rounded arc
        if (topRightCornerVisible) {
            // With the arrow on top, the arc starts no further left than the arrow's right base
            // point.
            mBubble.topRightCornerArcStart.x = Math.max(mBubble.rect.right - topRightCorner, mBubbleArrowGravity == Gravity.TOP ? mBubble.arrowBaseRight.x : Float.MIN_VALUE);
            mBubble.topRightCornerArcStart.y = mBubble.rect.top;
            mBubble.topRightCornerArcEnd.x = mBubble.rect.right;
            // With the arrow on the right, the arc ends no lower than the arrow's upper base
            // point.
            mBubble.topRightCornerArcEnd.y = Math.min(mBubble.rect.top + topRightCorner, mBubbleArrowGravity == Gravity.RIGHT ? mBubble.arrowBaseLeft.y : Float.MAX_VALUE);
            final float radius = Math.min(topRightCorner, Math.min(Math.abs(mBubble.topRightCornerArcStart.x - mBubble.topRightCornerArcEnd.x), Math.abs(mBubble.topRightCornerArcStart.y - mBubble.topRightCornerArcEnd.y)));
            mBubble.topRightCornerArcRect.top = mBubble.topRightCornerArcStart.y;
            mBubble.topRightCornerArcRect.right = mBubble.topRightCornerArcEnd.x;
            // The oval is anchored to the top-right corner and extends left and down by the
            // diameter.
            mBubble.topRightCornerArcRect.left = mBubble.topRightCornerArcRect.right - radius * 2;
            mBubble.topRightCornerArcRect.bottom = mBubble.topRightCornerArcRect.top + radius * 2;
        } else {
            mBubble.topRightCornerArcStart.set(mBubble.rect.right, mBubble.rect.top);
            mBubble.topRightCornerArcEnd.set(mBubble.topRightCornerArcStart);
            mBubble.topRightCornerArcRect.set(0, 0, 0, 0);
        }

        // calculate the bottom-right corner rounded arc
        if (bottomRightCornerVisible) {
            mBubble.bottomRightCornerArcStart.x = mBubble.rect.right;
            // With the arrow on the right, the arc starts no higher than the arrow's lower base
            // point.
            mBubble.bottomRightCornerArcStart.y = Math.max(mBubble.rect.bottom - bottomRightCorner, mBubbleArrowGravity == Gravity.RIGHT ? mBubble.arrowBaseRight.y : Float.MIN_VALUE);
            // With the arrow at the bottom, the arc ends no further left than the arrow's
            // right-hand base point.
            mBubble.bottomRightCornerArcEnd.x = Math.max(mBubble.rect.right - bottomRightCorner, mBubbleArrowGravity == Gravity.BOTTOM ? mBubble.arrowBaseLeft.x : Float.MIN_VALUE);
            mBubble.bottomRightCornerArcEnd.y = mBubble.rect.bottom;
            final float radius = Math.min(bottomRightCorner, Math.min(Math.abs(mBubble.bottomRightCornerArcStart.x - mBubble.bottomRightCornerArcEnd.x), Math.abs(mBubble.bottomRightCornerArcStart.y - mBubble.bottomRightCornerArcEnd.y)));
            mBubble.bottomRightCornerArcRect.bottom = mBubble.bottomRightCornerArcEnd.y;
            mBubble.bottomRightCornerArcRect.right = mBubble.bottomRightCornerArcStart.x;
            mBubble.bottomRightCornerArcRect.left = mBubble.bottomRightCornerArcRect.right - radius * 2;
            // The oval is anchored to the bottom-right corner and extends up and left by the
            // diameter.
            mBubble.bottomRightCornerArcRect.top = mBubble.bottomRightCornerArcRect.bottom - radius * 2;
        } else {
            mBubble.bottomRightCornerArcStart.set(mBubble.rect.right, mBubble.rect.bottom);
            mBubble.bottomRightCornerArcEnd.set(mBubble.bottomRightCornerArcStart);
            mBubble.bottomRightCornerArcRect.set(0, 0, 0, 0);
        }

        // calculate the bottom-left corner rounded arc
        if (bottomLeftCornerVisible) {
            // With the arrow at the bottom, the arc starts no further right than the arrow's
            // left-hand base point.
            mBubble.bottomLeftCornerArcStart.x = Math.min(mBubble.rect.left + bottomLeftCorner, mBubbleArrowGravity == Gravity.BOTTOM ? mBubble.arrowBaseRight.x : Float.MAX_VALUE);
            mBubble.bottomLeftCornerArcStart.y = mBubble.rect.bottom;
            mBubble.bottomLeftCornerArcEnd.x = mBubble.rect.left;
            // With the arrow on the left, the arc ends no higher than the arrow's lower base
            // point.
            mBubble.bottomLeftCornerArcEnd.y = Math.max(mBubble.rect.bottom - bottomLeftCorner, mBubbleArrowGravity == Gravity.LEFT ? mBubble.arrowBaseLeft.y : Float.MIN_VALUE);
            final float radius = Math.min(bottomLeftCorner, Math.min(Math.abs(mBubble.bottomLeftCornerArcStart.x - mBubble.bottomLeftCornerArcEnd.x), Math.abs(mBubble.bottomLeftCornerArcStart.y - mBubble.bottomLeftCornerArcEnd.y)));
            mBubble.bottomLeftCornerArcRect.bottom = mBubble.bottomLeftCornerArcStart.y;
            mBubble.bottomLeftCornerArcRect.left = mBubble.bottomLeftCornerArcEnd.x;
            mBubble.bottomLeftCornerArcRect.top = mBubble.bottomLeftCornerArcRect.bottom - radius * 2;
            mBubble.bottomLeftCornerArcRect.right = mBubble.bottomLeftCornerArcRect.left + radius * 2;
        } else {
            mBubble.bottomLeftCornerArcStart.set(mBubble.rect.left, mBubble.rect.bottom);
            mBubble.bottomLeftCornerArcEnd.set(mBubble.bottomLeftCornerArcStart);
            mBubble.bottomLeftCornerArcRect.set(0, 0, 0, 0);
        }

        // drawing order: bottom-left corner (to top-left corner)
        //                top-left corner (to top-right corner)
        //                top-right corner (to bottom-right corner)
        //                bottom-right corner (to bottom-left corner)

        // build the path for later rendering
        mBubble.path.reset();
        // The outline starts on the left edge just above the bottom-left arc and runs clockwise on
        // screen, ending with that arc so that close() joins back to the start.
        mBubble.path.moveTo(mBubble.bottomLeftCornerArcEnd.x, mBubble.bottomLeftCornerArcEnd.y); // bottom-left corner, arc end
        // Each side's arrow is inserted between the two corners of that side, in base, tip, base
        // order along the path.
        if (mBubbleArrowGravity == Gravity.LEFT) { // draw the arrow in the left side
            mBubble.path.lineTo(mBubble.arrowBaseLeft.x, mBubble.arrowBaseLeft.y);
            mBubble.path.lineTo(mBubble.arrowTip.x, mBubble.arrowTip.y);
            mBubble.path.lineTo(mBubble.arrowBaseRight.x, mBubble.arrowBaseRight.y);
        }
        mBubble.path.lineTo(mBubble.topLeftCornerArcStart.x, mBubble.topLeftCornerArcStart.y); // top-left corner, arc start
        // arcTo without forceMoveTo joins the current point to the arc's start with a line; it
        // sweeps 90 degrees from 180 (left edge) to 270 (top edge).
        if (topLeftCornerVisible) mBubble.path.arcTo(mBubble.topLeftCornerArcRect, 180, 90); // top-left corner arc
        if (mBubbleArrowGravity == Gravity.TOP) { // draw the arrow in the top side
            mBubble.path.lineTo(mBubble.arrowBaseLeft.x, mBubble.arrowBaseLeft.y);
            mBubble.path.lineTo(mBubble.arrowTip.x, mBubble.arrowTip.y);
            mBubble.path.lineTo(mBubble.arrowBaseRight.x, mBubble.arrowBaseRight.y);
        }
        mBubble.path.lineTo(mBubble.topRightCornerArcStart.x, mBubble.topRightCornerArcStart.y); // top-right corner, arc start
        // Sweeps from 270 (top edge) to 0 (right edge).
        if (topRightCornerVisible) mBubble.path.arcTo(mBubble.topRightCornerArcRect, 270, 90); // top-right corner arc
        if (mBubbleArrowGravity == Gravity.RIGHT) { // draw the arrow in the right side
            mBubble.path.lineTo(mBubble.arrowBaseLeft.x, mBubble.arrowBaseLeft.y);
            mBubble.path.lineTo(mBubble.arrowTip.x, mBubble.arrowTip.y);
            mBubble.path.lineTo(mBubble.arrowBaseRight.x, mBubble.arrowBaseRight.y);
        }
        mBubble.path.lineTo(mBubble.bottomRightCornerArcStart.x, mBubble.bottomRightCornerArcStart.y);  // bottom-right corner, arc start
        // Sweeps from 0 (right edge) to 90 (bottom edge).
        if (bottomRightCornerVisible) mBubble.path.arcTo(mBubble.bottomRightCornerArcRect, 0, 90); // bottom-right corner arc
        if (mBubbleArrowGravity == Gravity.BOTTOM) { // draw the arrow in the bottom side
            mBubble.path.lineTo(mBubble.arrowBaseLeft.x, mBubble.arrowBaseLeft.y);
            mBubble.path.lineTo(mBubble.arrowTip.x, mBubble.arrowTip.y);
            mBubble.path.lineTo(mBubble.arrowBaseRight.x, mBubble.arrowBaseRight.y);
        }
        mBubble.path.lineTo(mBubble.bottomLeftCornerArcStart.x, mBubble.bottomLeftCornerArcStart.y); // bottom-left corner, arc start
        // Sweeps from 90 (bottom edge) to 180 (left edge), ending back at the path's start point.
        if (bottomLeftCornerVisible) mBubble.path.arcTo(mBubble.bottomLeftCornerArcRect, 90, 90); // bottom-left corner arc
        mBubble.path.close();
        // The cached path changed, so a redraw is requested.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A ViewGroup draws its own content in onDraw before its children, so the bubble is
        // painted behind them.
        super.onDraw(canvas);
        // draw the bubble background
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBubbleColor);
        canvas.drawPath(mBubble.path, mPaint);

        // draw the stroke for the bubble
        if (mBubbleStrokeWidth == 0) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBubbleStrokeWidth);
        mPaint.setColor(mBubbleStrokeColor);
        // Painted after the fill, the outline sits on top of the fill's edge.
        canvas.drawPath(mBubble.path, mPaint);
    }
}

/*
 * Draws a speech bubble whose arrow points down to a tip at a chosen x position near the bottom of
 * the view, and writes one line of text inside it. Sizes, colors and stroke come from defaults or
 * XML attributes in initialize. Then updateTextPaint, updateTextBounds and updateBubblePath
 * derive, in that order, the paint, the text's ink bounds, the bubble outline and the inner text
 * rectangle. onMeasure sizes the view from the body dimensions those steps leave behind,
 * onSizeChanged and requestLayout rebuild them, and onDraw fills and strokes the outline, then
 * clips to the inner rectangle to draw the text.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import net.obriro.android.R;

public class CBTextBubble extends View {
    // Default constants
    private static final int DEFAULT_TEXT_SIZE_SP = 18;
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;

    private static final Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * These stay raw values rather than being converted from dp, because updateBubblePath compares
     * mBubbleWidth and mBubbleHeight with the ViewGroup.LayoutParams constants in a switch.
     */
    private static final int DEFAULT_BUBBLE_WIDTH_DP = -2; // WRAP_CONTENT
    private static final int DEFAULT_BUBBLE_HEIGHT_DP = -2; // WRAP_CONTENT
    private static final int DEFAULT_BUBBLE_PADDING_DP = 0;
    private static final int DEFAULT_BUBBLE_CORNER_DP = 0;
    private static final int DEFAULT_BUBBLE_ARROW_WIDTH_DP = 10;
    private static final int DEFAULT_BUBBLE_ARROW_HEIGHT_DP = 10;
    /**
     * An x coordinate in pixels for the arrow tip; zero places the tip at the view's left edge,
     * and the body is then shifted sideways to fit.
     */
    private static final int DEFAULT_BUBBLE_ARROW_POSITION = 0;
    private static final int DEFAULT_BUBBLE_COLOR = Color.TRANSPARENT;
    private static final int DEFAULT_BUBBLE_STROKE = 0xFF000000;
    /**
     * The stroke width is also added to WRAP_CONTENT body sizes, and a width of zero or less turns
     * the outline off in onDraw.
     */
    private static final int DEFAULT_BUBBLE_STROKE_WIDTH_DP = 2;

    // Attributes displayed in the bubble
    private String mText;
    private int mTextSize;
    private int mTextColor;
    private Typeface mTypeface;

    // Attributes defining the appearance of the bubble
    private int mBubbleWidth;
    private int mBubbleHeight;
    private int mBubblePadding;
    private int mBubbleCorner;
    private int mBubbleArrowWidth;
    private int mBubbleArrowHeight;
    private int mBubbleArrowPosition;
    private int mBubbleColor;
    private int mBubbleStroke;
    private int mBubbleStrokeWidth;

    /**
     * Body size in pixels resolved by updateBubblePath. It excludes the arrow and the view
     * padding, which onMeasure adds back.
     */
    private int mBubbleWidthDimension;
    private int mBubbleHeightDimension;

    // Data structures for displaying the bubble and text
    private Paint mTextPaint;
    /**
     * Ink bounds of mText relative to its baseline origin, so top is normally negative.
     */
    private Rect mTextBounds;
    private Path mBubblePath;
    /**
     * Path bounds inset by mBubblePadding, with the arrow height also taken off the bottom.
     */
    private RectF mBubbleTextBounds;

    public CBTextBubble(final Context pContext) {
        super(pContext);
        initialize(pContext, null);
    }

    public CBTextBubble(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
        initialize(pContext, pAttrs);
    }

    public CBTextBubble(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        initialize(pContext, pAttrs);
    }

    /**
     * Loads defaults, overrides them from the CBTextBubble styleable, then builds the derived
     * drawing state. The update calls must run in this order because each one reads what the
     * previous one produced.
     */
    private final void initialize(final Context pContext, final AttributeSet pAttrs) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Initialize default value attributes.
        mText = null;
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP, metrics);
        mTextColor = DEFAULT_TEXT_COLOR;
        mTypeface = DEFAULT_TYPEFACE;

        mBubbleWidth = DEFAULT_BUBBLE_WIDTH_DP;
        mBubbleHeight = DEFAULT_BUBBLE_HEIGHT_DP;
        mBubblePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_PADDING_DP, metrics);
        mBubbleCorner = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_CORNER_DP, metrics);
        mBubbleArrowWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_ARROW_WIDTH_DP, metrics);
        mBubbleArrowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_ARROW_HEIGHT_DP, metrics);
        mBubbleArrowPosition = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_ARROW_POSITION, metrics);
        mBubbleColor = DEFAULT_BUBBLE_COLOR;
        mBubbleStroke = DEFAULT_BUBBLE_STROKE;
        mBubbleStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_BUBBLE_STROKE_WIDTH_DP, metrics);

        // Retrieve any attribute values from AttributeSet if provided.
        if (pAttrs != null) {
            // getLayoutDimension below also accepts the wrap_content and match_parent values, so
            // mBubbleWidth and mBubbleHeight can stay -2 or -1.
            TypedArray attributes = pContext.obtainStyledAttributes(pAttrs, R.styleable.CBTextBubble);

            mText = attributes.getString(R.styleable.CBTextBubble_bubbleText);
            mTextSize = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleTextSize, mTextSize);
            mTextColor = attributes.getColor(R.styleable.CBTextBubble_bubbleTextColor, mTextColor);
            mBubbleWidth = attributes.getLayoutDimension(R.styleable.CBTextBubble_bubbleWidth, mBubbleWidth);
            mBubbleHeight = attributes.getLayoutDimension(R.styleable.CBTextBubble_bubbleHeight, mBubbleHeight);
            mBubblePadding = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubblePadding, mBubblePadding);
            mBubbleCorner = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleCorner, mBubbleCorner);
            mBubbleArrowWidth = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleArrowWidth, mBubbleArrowWidth);
            mBubbleArrowHeight = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleArrowHeight, mBubbleArrowHeight);
            mBubbleArrowPosition = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleArrowPosition, mBubbleArrowPosition);
            mBubbleColor = attributes.getColor(R.styleable.CBTextBubble_bubbleColor, mBubbleColor);
            mBubbleStroke = attributes.getColor(R.styleable.CBTextBubble_bubbleStroke, mBubbleStroke);
            mBubbleStrokeWidth = attributes.getDimensionPixelSize(R.styleable.CBTextBubble_bubbleStrokeWidth, mBubbleStrokeWidth);

            // Returns the TypedArray to the system pool; it must not be read after this.
            attributes.recycle();
        }

        // Zero until updateBubblePath resolves them, and onMeasure reads them.
        mBubbleWidthDimension = 0;
        mBubbleHeightDimension = 0;

        // Leaving these null makes each update method allocate its own object on first use.
        mTextPaint = null;
        mTextBounds = null;
        mBubblePath = null;
        mBubbleTextBounds = null;

        updateTextPaint();
        updateTextBounds();
        // This runs before layout, so getWidth and getHeight are zero. With non-negative padding,
        // a MATCH_PARENT dimension resolves to zero or less here and leaves the path empty until
        // onSizeChanged.
        updateBubblePath();
    }

    /**
     * EXACTLY takes the parent's size. AT_MOST and UNSPECIFIED use the body plus view padding,
     * with the arrow height added only to the height, and AT_MOST caps the result at the offered
     * size. Example: body 118x38, arrow 10, no padding, AT_MOST 300x300 gives 118x48.
     */
    @Override
    protected final void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
        int measuredWidth = -1;
        int measuredHeight = -1;

        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
        } else {
            measuredWidth = mBubbleWidthDimension + getPaddingLeft() + getPaddingRight();

            if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else {
            measuredHeight = mBubbleHeightDimension +
                    mBubbleArrowHeight +
                    getPaddingTop() +
                    getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected final void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
        // MATCH_PARENT dimensions and the arrow clamping read getWidth and getHeight, so the path
        // must be rebuilt once the real size is known.
        updateBubblePath();

        super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
    }

    @Override
    public void requestLayout() {
        // Rebuilds paint, text bounds and path before a new layout pass, so onMeasure sees
        // dimensions that match the current fields. Changes made through the setters take effect
        // by this route.
        updateTextPaint();
        updateTextBounds();
        updateBubblePath();

        super.requestLayout();
    }

    @Override
    protected final void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);

        if (mBubblePath != null && !mBubblePath.isEmpty()) {
            // One Paint fills the path and then strokes the same path, so the outline is painted
            // over the fill.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mBubbleColor);
            pCanvas.drawPath(mBubblePath, paint);

            if (mBubbleStrokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(mBubbleStroke);
                paint.setStrokeWidth(mBubbleStrokeWidth);
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStrokeCap(Paint.Cap.SQUARE);

                pCanvas.drawPath(mBubblePath, paint);
            }
        }

        // Anything to write?
        if (mText != null && mText.length() > 0) {
            // Clip canvas to bubble inner bounds so that text doesn't overflow outside the bubble.
            if (mBubbleTextBounds != null) {
                pCanvas.clipRect(mBubbleTextBounds);

                // Subtracting mTextBounds.left puts the glyphs' left ink edge on the inner left
                // edge; subtracting mTextBounds.bottom puts the lowest ink edge on the inner bottom edge.
                pCanvas.drawText(mText,
                        mBubbleTextBounds.left - mTextBounds.left,
                        mBubbleTextBounds.bottom - mTextBounds.bottom,
                        mTextPaint);
            }
        }
    }

    /**
     * Creates the text paint once, then copies color, size and typeface into it on every call.
     */
    private final void updateTextPaint() {
        if (mTextPaint == null) {
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTypeface(mTypeface);
    }

    /**
     * Creates the paint if needed, then measures the tight ink bounds of mText. Null text gives an
     * empty rectangle, so WRAP_CONTENT sizes reduce to padding and stroke.
     */
    private final void updateTextBounds() {
        if (mTextPaint == null) {
            updateTextPaint();
        }

        if (mTextBounds == null) {
            mTextBounds = new Rect();
        }

        if (mText == null) {
            mTextBounds.set(0, 0, 0, 0);
        } else {
            // Example: ink bounds left 2, top -15, right 102, bottom 5 give a width of 100 and a
            // height of 20.
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        }
    }

    /**
     * First resolves the body size from mBubbleWidth and mBubbleHeight. Then it traces the outline
     * clockwise on screen from the arrow tip around the body and back, and finally refreshes the
     * inner text rectangle.
     */
    private final void updateBubblePath() {
        if (mTextBounds == null) {
            updateTextBounds();
        }

        if (mBubblePath == null) {
            mBubblePath = new Path();
        } else {
            mBubblePath.reset();
        }

        final int width = getWidth();
        final int height = getHeight();
        final int leftPadding = getPaddingLeft();
        final int rightPadding = getPaddingRight();
        final int topPadding = getPaddingTop();
        final int bottomPadding = getPaddingBottom();

        switch (mBubbleWidth) {
            case ViewGroup.LayoutParams.WRAP_CONTENT: {
                // Example: text width 100, padding 8, stroke 2 gives 100 + 16 + 2 = 118.
                mBubbleWidthDimension = mTextBounds.width() + (mBubblePadding * 2) + mBubbleStrokeWidth;

                break;
            }

            case ViewGroup.LayoutParams.MATCH_PARENT: {
                mBubbleWidthDimension = width - leftPadding - rightPadding;

                break;
            }

            default: {
                mBubbleWidthDimension = mBubbleWidth;
            }
        }

        switch (mBubbleHeight) {
            case ViewGroup.LayoutParams.WRAP_CONTENT: {
                mBubbleHeightDimension = mTextBounds.height() + (mBubblePadding * 2) + mBubbleStrokeWidth;

                break;
            }

            case ViewGroup.LayoutParams.MATCH_PARENT: {
                // The arrow height is subtracted so that the body and arrow together fill the
                // padded height.
                mBubbleHeightDimension = height - topPadding - bottomPadding - mBubbleArrowHeight;

                break;
            }

            default: {
                mBubbleHeightDimension = mBubbleHeight;
            }
        }

        // The path was already reset, so it stays empty and onDraw's isEmpty check skips the
        // bubble.
        if (mBubbleWidthDimension <= 0 || mBubbleHeightDimension <= 0) {
            return;
        }

        // Draw bubble path.
        float arrowBaseX = 0.5f * mBubbleArrowWidth;
        float bubbleHalfX = 0.5f * mBubbleWidthDimension;
        float bubbleDeltaX = 0.0f;
        // Rounded up through an int, so a stroke of 3 gives 2. Insetting the outline by this
        // amount keeps the outer half of the stroke inside the view.
        float strokeHalfWidth = (int) Math.ceil(0.5f * mBubbleStrokeWidth);

        // Shift the bubble horizontally so that it stays within the padded bounds.
        if (mBubbleArrowPosition - bubbleHalfX < leftPadding) {
            bubbleDeltaX = bubbleHalfX - mBubbleArrowPosition + leftPadding;
        } else if (mBubbleArrowPosition + bubbleHalfX >= width - rightPadding) {
            bubbleDeltaX = width - rightPadding - mBubbleArrowPosition - bubbleHalfX;
        }

        // Horizontal run from the left arrow base to the bottom-left corner. This places the left
        // edge x3 at arrowPosition - bubbleHalfX + strokeHalfWidth + bubbleDeltaX. With the left
        // clamp, that works out to leftPadding + strokeHalfWidth, for example 1.
        final float deltaX = bubbleHalfX - arrowBaseX - mBubbleCorner - strokeHalfWidth - bubbleDeltaX;

        final float x1 = mBubbleArrowPosition;
        // The tip sits half a stroke plus one pixel above the bottom padding. Example: height 48,
        // no padding, strokeHalfWidth 1 gives 46, and y2 is then 36.
        final float y1 = getHeight() - getPaddingBottom() - strokeHalfWidth - 1.0f;

        final float x2 = x1 - arrowBaseX - deltaX;
        final float y2 = y1 - mBubbleArrowHeight;

        // Move pen to the arrow tip.
        mBubblePath.moveTo(x1, y1);

        // Draw line up to the left arrow base.
        mBubblePath.lineTo(x1 - arrowBaseX, y1 - mBubbleArrowHeight);

        // Draw line left along the bottom edge.
        mBubblePath.lineTo(x2, y2);

        // Draw bottom-left corner.
        mBubblePath.arcTo(new RectF(x2 - mBubbleCorner, y2 - mBubbleCorner, x2, y2), 90.0f, 90.0f);

        // Draw line up along the left edge.
        final float x3 = x2 - mBubbleCorner;
        // Subtracting the stroke and one pixel makes the top edge y4 equal y2 - height + stroke +
        // 1. Example: 36 - 38 + 2 + 1 = 1, which equals strokeHalfWidth.
        final float y3 = y2 - (mBubbleHeightDimension - mBubbleCorner - mBubbleStrokeWidth - 1);
        mBubblePath.lineTo(x3, y3);

        // Draw top-left corner.
        mBubblePath.arcTo(new RectF(x3, y3 - mBubbleCorner, x3 + mBubbleCorner, y3), 180.0f, 90.0f);

        // Draw line right along the top edge.
        final float x4 = x3 + (mBubbleWidthDimension - mBubbleCorner - mBubbleStrokeWidth - 1);
        final float y4 = y3 - mBubbleCorner;
        mBubblePath.lineTo(x4, y4);

        // Draw top-right corner.
        mBubblePath.arcTo(new RectF(x4, y4, x4 + mBubbleCorner, y4 + mBubbleCorner), 270.0f, 90.0f);

        // Draw line down along the right edge.
        final float x5 = x4 + mBubbleCorner;
        final float y5 = y4 + (mBubbleHeightDimension - mBubbleCorner - mBubbleStrokeWidth - 1);
        mBubblePath.lineTo(x5, y5);

        // Draw bottom-right corner.
        mBubblePath.arcTo(new RectF(x5 - mBubbleCorner, y5, x5, y5 + mBubbleCorner), 0.0f, 90.0f);

        // Draw line left along the bottom edge to the right arrow base.
        mBubblePath.lineTo(mBubbleArrowPosition + arrowBaseX, y5 + mBubbleCorner);

        // Draw line down to the arrow tip.
        mBubblePath.lineTo(x1, y1);

        updateBubbleTextBounds();
    }

    /**
     * Computes the path bounds without exact curve fitting, then insets them. Example: bounds 1,
     * 1, 116, 46 with padding 8 and arrow 10 become 9, 9, 108, 28.
     */
    private final void updateBubbleTextBounds() {
        if (mBubblePath == null) {
            updateBubblePath();
        }

        if (mBubbleTextBounds == null) {
            mBubbleTextBounds = new RectF();
        } else {
            mBubbleTextBounds.set(0f, 0f, 0f, 0f);
        }

        mBubblePath.computeBounds(mBubbleTextBounds, false);

        mBubbleTextBounds.set(
                mBubbleTextBounds.left + mBubblePadding,
                mBubbleTextBounds.top + mBubblePadding,
                mBubbleTextBounds.right - mBubblePadding,
                mBubbleTextBounds.bottom - mBubbleArrowHeight - mBubblePadding);
    }

    public final String getText() {
        return mText;
    }

    /**
     * The setters only store the value. Paint, text bounds and path pick it up on the next
     * requestLayout, and the path alone also on onSizeChanged.
     */
    public final void setText(final String pText) {
        mText = pText;
    }

    public final int getTextSize() {
        return mTextSize;
    }

    public final void setTextSize(final int pTextSize) {
        mTextSize = pTextSize;
    }

    public final int getTextColor() {
        return mTextColor;
    }

    public final void setTextColor(final int pTextColor) {
        mTextColor = pTextColor;
    }

    public final Typeface getTypeface() {
        return mTypeface;
    }

    public final void setTypeface(final Typeface pTypeface) {
        mTypeface = pTypeface;
    }

    public final int getBubbleWidth() {
        return mBubbleWidth;
    }

    /**
     * Takes ViewGroup.LayoutParams.WRAP_CONTENT, MATCH_PARENT or a size in pixels.
     */
    public final void setBubbleWidth(final int pBubbleWidth) {
        mBubbleWidth = pBubbleWidth;
    }

    public final int getBubbleHeight() {
        return mBubbleHeight;
    }

    public final void setBubbleHeight(final int pBubbleHeight) {
        mBubbleHeight = pBubbleHeight;
    }

    public final int getBubblePadding() {
        return mBubblePadding;
    }

    public final void setBubblePadding(final int pBubblePadding) {
        mBubblePadding = pBubblePadding;
    }

    public final int getBubbleCorner() {
        return mBubbleCorner;
    }

    public final void setBubbleCorner(final int pBubbleCorner) {
        mBubbleCorner = pBubbleCorner;
    }

    public final int getBubbleArrowWidth() {
        return mBubbleArrowWidth;
    }

    public final void setBubbleArrowWidth(final int pBubbleArrowWidth) {
        mBubbleArrowWidth = pBubbleArrowWidth;
    }

    public final int getBubbleArrowHeight() {
        return mBubbleArrowHeight;
    }

    public final void setBubbleArrowHeight(final int pBubbleArrowHeight) {
        mBubbleArrowHeight = pBubbleArrowHeight;
    }

    public final int getBubbleArrowPosition() {
        return mBubbleArrowPosition;
    }

    /**
     * The x of the arrow tip in the view's own pixel coordinates.
     */
    public final void setBubbleArrowPosition(final int pBubbleArrowPosition) {
        mBubbleArrowPosition = pBubbleArrowPosition;
    }

    public final int getBubbleColor() {
        return mBubbleColor;
    }

    public final void setBubbleColor(final int pBubbleColor) {
        mBubbleColor = pBubbleColor;
    }

    public final int getBubbleStroke() {
        return mBubbleStroke;
    }

    public final void setBubbleStroke(final int pBubbleStroke) {
        mBubbleStroke = pBubbleStroke;
    }

    public final int getBubbleStrokeWidth() {
        return mBubbleStrokeWidth;
    }

    /**
     * Zero or less skips the outline in onDraw, but the value still enters WRAP_CONTENT sizes.
     */
    public final void setBubbleStrokeWidth(final int pBubbleStrokeWidth) {
        mBubbleStrokeWidth = pBubbleStrokeWidth;
    }
}

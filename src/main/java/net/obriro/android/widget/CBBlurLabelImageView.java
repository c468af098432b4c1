/*
 * Draws the image through the superclass and then lays a label band over it. The band is a
 * rectangle anchored to one edge or centred. It is filled with a reduced-size, blurred copy of the
 * image beneath it, an optional tint and wrapped, centred text. Properties come from defaults and
 * XML attributes in initialize, and each setter rebuilds whichever of the paint, text layout, band
 * rectangle or backing bitmap depends on it. The band can only be placed once the view has a size,
 * so onSizeChanged calls updateLabelRect, which then rebuilds the layout and bitmap that onDraw
 * reads on every frame.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import net.obriro.android.R;
import net.obriro.android.util.BitmapUtil;

public class CBBlurLabelImageView extends CBImageView {

    //------------------------------------------------------------------------
    //  Static
    //------------------------------------------------------------------------

    public static final class Anchor {
        /**
         * updateLabelRect switches on these values. LEFT and RIGHT give a band mLabelWidth wide
         * across the full height, TOP and BOTTOM give one mLabelHeight tall across the full width,
         * and the two CENTER values centre that strip instead. Any other value leaves the
         * rectangle as it was before.
         */
        public static final int LEFT = 0;
        public static final int RIGHT = 1;
        public static final int TOP = 2;
        public static final int BOTTOM = 3;
        public static final int CENTER_VERTICAL = 4;
        public static final int CENTER_HORIZONTAL = 5;
    }

    private static final int DEFAULT_LABEL_SIZE_SP = 16;
    private static final int DEFAULT_LABEL_COLOR = Color.WHITE;
    private static final Typeface DEFAULT_LABEL_TYPEFACE = Typeface.DEFAULT;
    private static final int DEFAULT_LABEL_WIDTH_DP = 100;
    private static final int DEFAULT_LABEL_HEIGHT_DP = 100;
    private static final int DEFAULT_LABEL_ANCHOR = Anchor.BOTTOM;
    /**
     * The blur bitmap is the band's pixel size times this fraction, so a 400 by 200 pixel band
     * gets a 100 by 50 bitmap.
     */
    private static final float DEFAULT_LABEL_BLUR_SCALE = 0.25f;
    private static final float DEFAULT_LABEL_BLUR_RADIUS = 5.0f;
    /**
     * onDraw skips the tint entirely while this color is fully transparent.
     */
    private static final int DEFAULT_LABEL_BACKGROUND_COLOR = 0x00000000; // transparent

    //------------------------------------------------------------------------
    //  Instance
    //------------------------------------------------------------------------

    //  Public Properties

    private String                  mLabel;
    /**
     * Text size, width and height hold pixels, converted from the sp and dp defaults or read as
     * dimensions from attributes. Width only matters for the horizontally placed anchors, and
     * height only for the vertical ones.
     */
    private int                     mLabelSize;
    private int                     mLabelColor;
    private int                     mLabelWidth;
    private int                     mLabelHeight;
    private int                     mLabelAnchor;
    private Typeface                mLabelTypeface;
    private float                   mLabelBlurScale;
    private float                   mLabelBlurRadius;
    private int                     mLabelBackgroundColor;

    //  Private

    private StaticLayout            mLabelLayout;
    /**
     * The paint and layout render the text, and mLabelRect is the band in view coordinates. The
     * bitmap and its canvas hold the reduced copy that gets blurred. The layout is null whenever
     * there is no text, and the bitmap and canvas stay null until the scaled band has a positive
     * size.
     */
    private TextPaint               mLabelPaint;
    private RectF                   mLabelRect;
    private Bitmap                  mLabelBackgroundBitmap;
    private Canvas                  mLabelBackgroundCanvas;

    //------------------------------------------------------------------------
    //  Initialization methods
    //------------------------------------------------------------------------

    public CBBlurLabelImageView(Context context) {
        super(context);
        // Every constructor runs initialize after the superclass constructor; without attributes
        // only the defaults apply.
        initialize(context, null);
    }

    public CBBlurLabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CBBlurLabelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs)
    {
        final Resources res = getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();

        mLabel = null;
        // Defaults are converted with the current display metrics; at a density of 2 the 100 dp
        // width becomes 200 pixels.
        mLabelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_LABEL_SIZE_SP, metrics);
        mLabelColor = DEFAULT_LABEL_COLOR;
        mLabelTypeface = DEFAULT_LABEL_TYPEFACE;
        mLabelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LABEL_WIDTH_DP, metrics);
        mLabelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_LABEL_HEIGHT_DP, metrics);
        mLabelAnchor = DEFAULT_LABEL_ANCHOR;
        mLabelBlurScale = DEFAULT_LABEL_BLUR_SCALE;
        mLabelBlurRadius = DEFAULT_LABEL_BLUR_RADIUS;
        mLabelBackgroundColor = DEFAULT_LABEL_BACKGROUND_COLOR;

        if (attrs != null) {
            final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CBBlurLabelImageView);
            //  Blur label properties
            mLabel = ta.getString(R.styleable.CBBlurLabelImageView_label);
            mLabelSize = ta.getDimensionPixelSize(R.styleable.CBBlurLabelImageView_labelSize, mLabelSize);
            mLabelColor = ta.getColor(R.styleable.CBBlurLabelImageView_labelColor, mLabelColor);
            // getLayoutDimension also accepts match_parent and wrap_content, which come back as
            // negative constants; clamping turns those into 0, which gives an empty band that
            // onDraw skips.
            mLabelWidth = Math.max(0, ta.getLayoutDimension(R.styleable.CBBlurLabelImageView_labelWidth, mLabelWidth));
            mLabelHeight = Math.max(0, ta.getLayoutDimension(R.styleable.CBBlurLabelImageView_labelHeight, mLabelHeight));
            mLabelAnchor = ta.getInt(R.styleable.CBBlurLabelImageView_labelAnchor, mLabelAnchor);
            // Negative scale or radius values are clamped to 0; a scale of 0 makes
            // updateLabelBackground allocate no bitmap.
            mLabelBlurScale = Math.max(0, ta.getFloat(R.styleable.CBBlurLabelImageView_labelBlurScale, mLabelBlurScale));
            mLabelBlurRadius = Math.max(0, ta.getFloat(R.styleable.CBBlurLabelImageView_labelBlurRadius, mLabelBlurRadius));
            mLabelBackgroundColor = ta.getColor(R.styleable.CBBlurLabelImageView_labelBackgroundColor, mLabelBackgroundColor);
            ta.recycle();
        }

        //  Prep graphic objects
        mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The paint takes the resolved properties now, but the layout stays null because it needs
        // the band width, which is only known after a size change.
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setTypeface(mLabelTypeface);
        mLabelPaint.setTextSize(mLabelSize);
        mLabelLayout = null;
        mLabelRect = new RectF();
    }

    //------------------------------------------------------------------------
    //  Property accessors
    //------------------------------------------------------------------------

    public final String getLabel() {
        return mLabel;
    }

    public final void setLabel(String label) {
        // The text is re-wrapped at once against the current band width; the band itself does not
        // move, so a redraw is enough.
        mLabel = label;
        updateLabelLayout();
        invalidate();
    }

    public final int getLabelSize() {
        return mLabelSize;
    }

    public final void setLabelSize(int labelSize) {
        // updateLabelPaint copies size, color and typeface into the paint and re-wraps the text,
        // because line breaks depend on the paint's metrics.
        mLabelSize = labelSize;
        updateLabelPaint();
        invalidate();
    }

    public final int getLabelColor() {
        return mLabelColor;
    }

    public final void setLabelColor(int labelColor) {
        mLabelColor = labelColor;
        updateLabelPaint();
        invalidate();
    }

    public final Typeface getLabelTypeface() {
        return mLabelTypeface;
    }

    public final void setLabelTypeface(Typeface labelTypeface) {
        mLabelTypeface = labelTypeface;
        updateLabelPaint();
        invalidate();
    }

    public final int getLabelWidth() {
        return mLabelWidth;
    }

    public final void setLabelWidth(int labelWidth) {
        // updateLabelRect rebuilds the layout and bitmap for the new band and invalidates on its
        // own. The measured size only reflects the new value at the next measure pass.
        mLabelWidth = labelWidth;
        updateLabelRect();
    }

    public final int getLabelHeight() {
        return mLabelHeight;
    }

    public final void setLabelHeight(int labelHeight) {
        mLabelHeight = labelHeight;
        updateLabelRect();
    }

    public final int getLabelAnchor() {
        return mLabelAnchor;
    }

    public final void setLabelAnchor(int labelAnchor) {
        mLabelAnchor = labelAnchor;
        updateLabelRect();
    }

    public final float getLabelBlurScale() {
        return mLabelBlurScale;
    }

    public final void setLabelBlurScale(float labelBlurScale) {
        // Only the backing bitmap's size depends on the scale, so the band and the text layout are
        // left as they are.
        mLabelBlurScale = labelBlurScale;
        updateLabelBackground();
        invalidate();
    }

    public final float getLabelBlurRadius() {
        return mLabelBlurRadius;
    }

    public final void setLabelBlurRadius(float labelBlurRadius) {
        // onDraw reads the radius on every frame, so a redraw is all that is needed.
        mLabelBlurRadius = labelBlurRadius;
        invalidate();
    }

    public final int getLabelBackgroundColor() {
        return mLabelBackgroundColor;
    }

    public final void setLabelBackgroundColor(int labelBackgroundColor) {
        mLabelBackgroundColor = labelBackgroundColor;
        invalidate();
    }

    //------------------------------------------------------------------------
    //  Measuring and layout methods
    //------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The superclass measures first. The band size replaces its result only when there is no
        // drawable or the superclass measured zero along that axis.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        final Drawable d = getDrawable(); // superclass method
        if (d == null || w == 0) {
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
            // EXACTLY keeps the superclass value. AT_MOST takes the smaller of the limit and the
            // band width, so a 300 pixel limit with a 200 pixel band gives 200. UNSPECIFIED takes
            // the band width outright.
            if (specMode == MeasureSpec.AT_MOST) {
                w = Math.min(specSize, mLabelWidth);
            } else if (specMode == MeasureSpec.UNSPECIFIED) {
                w = mLabelWidth;
            }
        }

        if (d == null || h == 0) {
            int specSize = MeasureSpec.getSize(heightMeasureSpec);
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            if (specMode == MeasureSpec.AT_MOST) {
                h = Math.min(specSize, mLabelHeight);
            } else if (specMode == MeasureSpec.UNSPECIFIED) {
                h = mLabelHeight;
            }
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size leaves the band untouched; the next non-zero size recomputes it.
        if (w > 0 && h > 0) {
            updateLabelRect();
        }
    }

    private final void updateLabelRect()
    {
        // For example, BOTTOM in a 400 by 300 view with a 200 pixel label height gives 0,100 to
        // 400,300. CENTER_VERTICAL in the same view gives 0,50 to 400,250.
        final int width = getWidth();
        final int height = getHeight();

        if (width > 0 && height > 0) {
            switch (mLabelAnchor) {
                case Anchor.LEFT:
                    mLabelRect.set(0, 0, mLabelWidth, height);
                    break;
                case Anchor.RIGHT:
                    // A label width larger than the view puts the left edge at a negative x,
                    // because the rectangle is not limited to the view bounds.
                    mLabelRect.set(width - mLabelWidth, 0, width, height);
                    break;
                case Anchor.TOP:
                    mLabelRect.set(0, 0, width, mLabelHeight);
                    break;
                case Anchor.BOTTOM:
                    mLabelRect.set(0, height - mLabelHeight, width, height);
                    break;
                case Anchor.CENTER_HORIZONTAL:
                    mLabelRect.set(0.5f * (width - mLabelWidth), 0, 0.5f * (width + mLabelWidth), height);
                    break;
                case Anchor.CENTER_VERTICAL:
                    mLabelRect.set(0, 0.5f * (height - mLabelHeight), width, 0.5f * (height + mLabelHeight));
                    break;
            }
        } else {
            // Without a size the band collapses to empty, which makes onDraw draw no label at all.
            mLabelRect.set(0, 0, 0, 0);
        }

        // The layout wraps to the band width and the bitmap size follows the band, so both are
        // rebuilt only after the rectangle is set.
        updateLabelLayout();
        updateLabelBackground();
        invalidate();
    }

    private final void updateLabelBackground()
    {
        // The wanted size is rounded up so a partial pixel still counts: a 401 pixel band at 0.25
        // gives 101 pixels rather than 100.
        int bitmapWidth = (mLabelBackgroundBitmap != null) ? mLabelBackgroundBitmap.getWidth() : 0;
        int bitmapHeight = (mLabelBackgroundBitmap != null) ? mLabelBackgroundBitmap.getHeight() : 0;
        int labelWidth = (int) Math.ceil(mLabelRect.width() * mLabelBlurScale);
        int labelHeight = (int) Math.ceil(mLabelRect.height() * mLabelBlurScale);

        // A new bitmap and canvas are made only when the wanted size is positive and differs from
        // the current one. When the wanted size is zero, any earlier bitmap is kept.
        if (labelWidth > 0 && labelHeight > 0 && (bitmapWidth != labelWidth || bitmapHeight != labelHeight)) {
            mLabelBackgroundBitmap = Bitmap.createBitmap(labelWidth, labelHeight, Bitmap.Config.ARGB_8888);
            mLabelBackgroundCanvas = new Canvas(mLabelBackgroundBitmap);
        }
    }

    private final void updateLabelLayout()
    {
        // A null or empty label clears the layout so onDraw draws no text.
        if (mLabel != null && mLabel.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both branches wrap to the band width with centred lines and no added spacing;
                // StaticLayout.Builder only exists from API 23 on.
                mLabelLayout = StaticLayout.Builder.obtain(mLabel, 0, mLabel.length(), mLabelPaint, (int) mLabelRect.width())
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.0f, 1.0f)
                        .build();
            } else {
                mLabelLayout = new StaticLayout(mLabel, mLabelPaint, (int) mLabelRect.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            }
        } else {
            mLabelLayout = null;
        }
    }

    private final void updateLabelPaint()
    {
        mLabelPaint.setColor(mLabelColor);
        mLabelPaint.setTypeface(mLabelTypeface);
        mLabelPaint.setTextSize(mLabelSize);

        updateLabelLayout();
    }

    //------------------------------------------------------------------------
    //  Drawing methods
    //------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The full image is drawn normally first, and the band is painted over it.
        super.onDraw(canvas);

        if (mLabelRect.width() > 0 && mLabelRect.height() > 0) {
            //  Draw a scaled version of the image into the backing store. A blur scale of 0
            //  leaves no backing store, and only the tint and text are drawn.
            if (mLabelBackgroundCanvas != null) {
                mLabelBackgroundCanvas.save();
                // The scale maps the band onto the small bitmap, and the translate, given in view
                // units, moves the band's corner to the bitmap origin. For a 400 by 200 band at y
                // = 100 and a 100 by 50 bitmap, the scale is 0.25 and view point 0,100 lands at
                // 0,0.
                mLabelBackgroundCanvas.scale(mLabelBackgroundBitmap.getWidth() / mLabelRect.width(), mLabelBackgroundBitmap.getHeight() / mLabelRect.height());
                mLabelBackgroundCanvas.translate(-mLabelRect.left, -mLabelRect.top);
                super.onDraw(mLabelBackgroundCanvas); // superclass method
                // The field takes whatever bitmap BitmapUtil.blur returns, and that bitmap is the
                // one drawn below.
                mLabelBackgroundBitmap = BitmapUtil.blur(mLabelBackgroundBitmap, mLabelBlurRadius);

                canvas.save();
                canvas.translate(mLabelRect.left, mLabelRect.top);
                // Reverses the mapping so the blurred bitmap is stretched back over exactly the
                // band, by a factor of 4 at the default scale.
                canvas.scale(mLabelRect.width() / mLabelBackgroundBitmap.getWidth(), mLabelRect.height() / mLabelBackgroundBitmap.getHeight());
                canvas.drawBitmap(mLabelBackgroundBitmap, 0, 0, null);
                canvas.restore();
                // Restoring undoes the scale and translate so the next frame's mapping starts
                // again from the canvas's saved state.
                mLabelBackgroundCanvas.restore();
            }

            if (mLabelBackgroundColor != Color.TRANSPARENT) {
                canvas.save();
                // Clipping keeps the tint inside the band, since drawColor would otherwise fill
                // the whole view.
                canvas.clipRect(mLabelRect);
                canvas.drawColor(mLabelBackgroundColor);
                canvas.restore();
            }

            if (mLabel != null && mLabelLayout != null) {
                canvas.save();
                // Centres the text block vertically in the band: a 200 pixel band holding 40
                // pixels of text draws it 80 pixels below the band's top.
                canvas.translate(mLabelRect.left, mLabelRect.top + 0.5f * (mLabelRect.height() - mLabelLayout.getHeight()));
                mLabelLayout.draw(canvas);
                canvas.restore();
            }
        }
    }
}

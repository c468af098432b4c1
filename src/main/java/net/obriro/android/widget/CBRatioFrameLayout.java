/*
 * A frame layout that can keep a fixed width-to-height ratio. initialize reads the ratio from the
 * isc_widthHeightRatio attribute, leaves it NaN when the attribute is absent, and rejects zero or
 * negative values. onMeasure takes the side that the parent fixes or limits, derives the other
 * side from the ratio, measures the children with those sizes and sets them as its own.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.obriro.android.R;

public final class CBRatioFrameLayout extends FrameLayout {
    /**
     * NaN means no ratio, and with no ratio the layout measures like a plain FrameLayout.
     */
    private static final float DEFAULT_WIDTH_HEIGHT_RATIO = Float.NaN;
    
    private float mWidthHeightRatio;
    
    public CBRatioFrameLayout(Context context) {
        super(context);
        initialize(context, null);
    }

    public CBRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CBRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }
    
    private final void initialize(Context context, AttributeSet attrs) {
        mWidthHeightRatio = DEFAULT_WIDTH_HEIGHT_RATIO;

        TypedArray a;
        if(attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.CBRatioFrameLayout);
            mWidthHeightRatio = a.getFloat(R.styleable.CBRatioFrameLayout_isc_widthHeightRatio, mWidthHeightRatio);
            a.recycle();
        }
        
        // The NaN check comes first so that NaN passes. Float.compare also ranks -0.0 below 0.0,
        // so both zeros throw.
        if(!Float.isNaN(mWidthHeightRatio) && Float.compare(mWidthHeightRatio, 0.0f) <= 0) {
            throw new IllegalArgumentException("Attribute 'widthHeightRatio' needs to be greater than 0");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int parentWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int parentHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(Float.isNaN(mWidthHeightRatio)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // When both parent sizes are 0, as with UNSPECIFIED specs, there is no side to derive
        // from, so normal measuring applies.
        if((parentWidthSize == 0) && (parentHeightSize == 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Derived sides are truncated: with ratio 1.5, a 300 px height gives a 450 px width, and a
        // 400 px width gives a 266 px height.
        final int ratioDerivedWidth = (int)((float)parentHeightSize * mWidthHeightRatio);
        final int ratioDerivedHeight = (int)((float)parentWidthSize / mWidthHeightRatio);

        int width, height;

        // An exact width takes priority, and the height follows from it even when the height spec
        // is also exact.
        if(parentWidthMode == MeasureSpec.EXACTLY) {
            width = parentWidthSize;
            height = ratioDerivedHeight;
        } else if(parentHeightMode == MeasureSpec.EXACTLY) {
            width = ratioDerivedWidth;
            height = parentHeightSize;
        } else {
            // When neither side is exact, measuring starts from the parent sizes, and these stay
            // unchanged when neither spec is AT_MOST.
            width = parentWidthSize;
            height = parentHeightSize;
            if(parentWidthMode == MeasureSpec.AT_MOST || parentHeightMode == MeasureSpec.AT_MOST) {
                if(parentWidthMode == MeasureSpec.AT_MOST && parentHeightMode == MeasureSpec.AT_MOST) {
                    // When both sides are limits, the derived width is tested against the width
                    // limit: 400 x 300 at ratio 1.5 gives 450 > 400, so the result is 400 x 266.
                    // Otherwise the full height is used with its derived width.
                    if(ratioDerivedWidth > parentWidthSize) {
                        width = parentWidthSize;
                        height = ratioDerivedHeight;
                    } else {
                        width = ratioDerivedWidth;
                        height = parentHeightSize;
                    }
                } else if(parentWidthMode == MeasureSpec.AT_MOST) {
                    width = parentWidthSize;
                    height = ratioDerivedHeight;
                } else {
                    width = ratioDerivedWidth;
                    height = parentHeightSize;
                }
            }
        }
        
        // Children are measured against the new sizes with the parent's original modes, and
        // setMeasuredDimension then replaces whatever size the superclass chose.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, parentWidthMode), MeasureSpec.makeMeasureSpec(height, parentHeightMode));
        super.setMeasuredDimension(width, height);
    }
 
}

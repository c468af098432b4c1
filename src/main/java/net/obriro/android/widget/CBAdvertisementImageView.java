/*
 * Measures an image view whose width is always the width in the parent's measure spec, and whose
 * height follows a fixed height-to-width ratio unless the parent demands an exact height.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An {@code ImageView} responsible for displaying advertisement
 * images and for adjusting its height to conform to a fixed aspect
 * ratio.
 */
public class CBAdvertisementImageView extends AppCompatImageView
{
    private static final float ASPECT_RATIO_HEIGHT_WIDTH = 0.5804f;

    public CBAdvertisementImageView(Context context) {
        super(context);
    }

    public CBAdvertisementImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBAdvertisementImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int specWidth = MeasureSpec.getSize(widthMeasureSpec);

        int measuredHeight;

        // For AT_MOST or UNSPECIFIED the ratio sets the height: a width of 1000 px gives
        // (int)(0.5804 × 1000) = 580 px, which AT_MOST then caps at the spec size.
        if (heightMode != MeasureSpec.EXACTLY) {
            measuredHeight = (int)(ASPECT_RATIO_HEIGHT_WIDTH * specWidth);

            if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, specHeight);
            }
        }
        else {
            measuredHeight = specHeight;
        }

        // The inherited measurement is never called, so the drawable's own size plays no part in
        // the result.
        setMeasuredDimension(specWidth, measuredHeight);
    }
}

/*
 * Sizes an image view to a fixed height-to-width ratio. The width is taken from the width spec's
 * size in every mode, and the height follows it unless the height is exact.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CBBrandingImageView extends AppCompatImageView {

    private static final float ASPECT_RATIO_HEIGHT_WIDTH = 0.15625f;

    public CBBrandingImageView(Context context) {
        super(context);
    }

    public CBBrandingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBBrandingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int height = heightSize;
        switch (heightMode) {
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
            {
                // With this ratio a 640 pixel width gives a 100 pixel height; an AT_MOST limit of
                // 60 would then cap it at 60.
                height = (int) (widthSize * ASPECT_RATIO_HEIGHT_WIDTH);
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, heightSize);
                }
                break;
            }
            // An exact height is kept even when it breaks the ratio.
            default: /* MeasureSpec.EXACTLY */ {
                //  Height is specified; nothing to do
            }
        }

        setMeasuredDimension(widthSize, height);
    }
}

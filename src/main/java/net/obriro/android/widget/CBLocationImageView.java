/*
 * Image view whose width is whatever the width spec gives and whose height, unless set exactly, is
 * the width divided by 3.2, capped by an AT_MOST bound.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CBLocationImageView extends AppCompatImageView {

    private static final float ASPECT_RATIO = 3.2f;

    public CBLocationImageView(Context context) {
        super(context);
    }

    public CBLocationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBLocationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int newHeight;
        if (hSpecMode != MeasureSpec.EXACTLY) {
            // Example: a 640 px width gives a 200 px height, which becomes 150 under AT_MOST 150,
            // while an EXACTLY height is used as is; the drawable's own size is never consulted.
            newHeight = (int) (wSpecSize / ASPECT_RATIO);
            if (hSpecMode == MeasureSpec.AT_MOST) {
                newHeight = Math.min(newHeight, hSpecSize);
            }
        } else {
            newHeight = hSpecSize;
        }

        setMeasuredDimension(wSpecSize, newHeight);
    }
}

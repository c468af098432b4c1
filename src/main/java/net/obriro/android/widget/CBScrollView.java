/*
 * ScrollView that can cap its own height at a pixel size read from a layout attribute, and
 * forwards each scroll position change to one optional listener. The cap is read once during
 * construction and applied on every measure pass.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import net.obriro.android.R;
import net.obriro.android.widget.listener.OnScrollChangedListener;

public class CBScrollView extends ScrollView {
    private OnScrollChangedListener mScrollChangedListener;
    /**
     * Height cap in pixels; -1, or any value not above zero, means no cap. The single-argument
     * constructor skips initialize, leaving this at zero, which also means no cap.
     */
    private int mMaxHeight;

    public CBScrollView(Context context) {
        super(context, null /* attrs */, 0 /* defStyleAttr */);
    }

    public CBScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyleAttr */);
    }

    public CBScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        // Default value.
        mMaxHeight = -1;

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CBScrollView);
            // Index 0 is the first attribute of the CBScrollView styleable; when the layout omits
            // it, the -1 default is kept. The array is recycled right after reading.
            mMaxHeight = attributes.getDimensionPixelSize(0, mMaxHeight);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            // The parent's height mode and size are replaced by an AT_MOST spec, so content
            // shorter than the cap keeps its own height and longer content is held to the cap and
            // scrolls.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mScrollChangedListener != null) {
            // The listener gets the same new and old horizontal and vertical offsets, after the
            // superclass has handled the change.
            mScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /****************************************
     * Public methods.
     ****************************************/

    public final void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mScrollChangedListener = listener;
    }
}

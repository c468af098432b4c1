package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import net.obriro.android.R;
import net.obriro.android.widget.listener.OnScrollChangedListener;

/**
 * Enhanced ScrollView class
 */
public class CBNestedScrollView extends NestedScrollView {
    /**
     * In pixels. Zero or less means no limit. initialize sets -1, and the value stays 0 when the
     * view is built with a context only.
     */
    private int                     mMaxHeight;
    /**
     * Only one listener is held. Setting another replaces it, and null stops notifications.
     */
    private OnScrollChangedListener mScrollChangedListener;  // scroll change event notification

    //------------------------------------------------------------------------------
    /**
     * Constructs a ScrollView with the given context's theme.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * 
     * @return      None
     */
    public CBNestedScrollView(Context context) {
        // initialize does not run here, so mMaxHeight stays 0 and onMeasure passes the parent's
        // spec through unchanged.
        super(context, null, 0);
    }

    //------------------------------------------------------------------------------
    /**
     * Constructs a ScrollView with the given context's theme and specified attributes.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * 
     * @return      None
     */
    public CBNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //------------------------------------------------------------------------------
    /**
     * Constructs a ScrollView with the given context's theme and specified attributes.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * @param defStyle          An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     * 
     * @return      None
     */
    public CBNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    //------------------------------------------------------------------------------
    /**
     * Initialize the control.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * 
     * @return      None
     */
    private final void initialize(Context context, AttributeSet attrs) {
        // initialize values
        mMaxHeight = -1;
        
        // get attributes
        if ( attrs != null ) {
            final TypedArray decodedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CBScrollView);
            // Keeps -1 when the attribute is missing.
            mMaxHeight = decodedAttrs.getDimensionPixelSize(R.styleable.CBScrollView_cbsv_maxHeight, mMaxHeight);
            decodedAttrs.recycle();
        }
    }
    
    //------------------------------------------------------------------------------
    /**
     * Called to determine the size requirements for this view and all of its 
     * children.
     * 
     * @param widthMeasureSpec    Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec   Vertical space requirements as imposed by the parent.
     * 
     * @return      None
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This replaces the parent's height spec instead of combining with it. With mMaxHeight 300
        // the view is measured AT_MOST 300, even if the parent offered only 200 or asked for
        // EXACTLY 500.
        if ( mMaxHeight > 0 ) {
            // custom maximum height
            super.onMeasure( widthMeasureSpec, View.MeasureSpec.makeMeasureSpec( mMaxHeight, View.MeasureSpec.AT_MOST) );
        } else {
            // default height
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    //------------------------------------------------------------------------------
    /**
     * Called when the scroll position of this view changes.  Subclasses should use
     * this method to respond to scrolling.
     * 
     * @param l     Current horizontal scroll origin. 
     * @param t     Current vertical scroll origin.
     * @param oldl  Previous horizontal scroll origin.
     * @param oldt  Previous vertical scroll origin.
     * 
     * @return      None
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        
        // The listener is told only after the superclass has handled the scroll.
        if ( mScrollChangedListener != null ) {
            mScrollChangedListener.onScrollChanged(l, t, oldl, oldt );
        }
    }

    //------------------------------------------------------------------------------
    /**
     * Set listener for scroll update event
     * 
     * @param listener  Subscriber to be notified when scroll position changes
     * 
     * @return  None
     */
    public final void setOnScrollChangedListener( OnScrollChangedListener listener ) {
        mScrollChangedListener = listener;
    }

}

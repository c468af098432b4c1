package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import net.obriro.android.R;

/**
 * View pager indicator
 * 
 * Draws a row of rounded rectangles, one per page, and fills them up to the 
 * selected page plus the current page progress.
 * 
 * Application can set page progress to change highlight (e.g., while animating).
 */
public final class CBProgressViewPagerIndicator extends View {
    private static final int    DEFAULT_PROGRESS_COLOR        = 0xffffffff;
    private static final float  DEFAULT_PROGRESS_ALPHA        = 0.5f;
    private static final int    DEFAULT_INDICATOR_SPACING_DP  = 4;
    private static final int    DEFAULT_PAGE_COUNT            = 2;
    private static final int    DEFAULT_SELECTED_PAGE         = 0;

    private int    mProgressColor;
    private float  mProgressAlpha;
    private int    mIndicatorSpacing;
    private int    mPageCount;
    private int    mSelectedPage;

    /**
     * The part of the selected page that is filled, from 0 to 1. setPageProgress clamps it, but
     * the XML value is used as given.
     */
    private float  mPageProgress;
    private Paint  mPaint;
    private Path   mIndicatorGroupPath;
    /**
     * After update this holds one indicator at the origin, and onDraw reads its width and height.
     */
    private RectF  mIndicatorItemRect;

    //------------------------------------------------------------------------------
    /**
     * Constructs an indicator with the given context's theme.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * 
     * @return      None
     */
    public CBProgressViewPagerIndicator(Context context) {
        super(context);
        initialize(context, null);
    }

    //------------------------------------------------------------------------------
    /**
     * Constructs an indicator with the given context's theme and specified attributes.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * 
     * @return      None
     */
    public CBProgressViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    //------------------------------------------------------------------------------
    /**
     * Constructs an indicator with the given context's theme and specified attributes.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * @param defStyleAttr      An attribute in the current theme that contains a reference to a style resource that supplies default values for the view.
     * 
     * @return      None
     */
    public CBProgressViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    //------------------------------------------------------------------------------
    /**
     * Initialize the control. This code is in a separate method so that it can be 
     * called from all constructors.
     * 
     * @param context           Environment the view is running in, through which it can access the current theme, resources, etc
     * @param attrs             Specification of attributes that should be inspected
     * 
     * @return      None
     */
    private final void initialize(Context context, AttributeSet attrs) {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // initialize values
        mProgressColor = DEFAULT_PROGRESS_COLOR;
        mProgressAlpha = DEFAULT_PROGRESS_ALPHA;
        mIndicatorSpacing = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 
                                                            DEFAULT_INDICATOR_SPACING_DP, 
                                                            dm );
        mPageCount = DEFAULT_PAGE_COUNT;
        mSelectedPage = DEFAULT_SELECTED_PAGE;
        mPageProgress = 0.0f;
        
        // create objects
        mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        mIndicatorGroupPath = new Path();
        mIndicatorItemRect = new RectF();
        
        // get custom XML attributes
        if (attrs != null) {
            final TypedArray decodedAttrs = 
                    context.obtainStyledAttributes(attrs, R.styleable.CBProgressViewPagerIndicator);
            mProgressColor = decodedAttrs.getColor(
                                R.styleable.CBProgressViewPagerIndicator_indicator_progressColor, 
                                mProgressColor);
            mProgressAlpha = decodedAttrs.getFloat(
                                R.styleable.CBProgressViewPagerIndicator_indicator_progressAlpha, 
                                mProgressAlpha);
            // indicator spacing attribute
            mIndicatorSpacing = decodedAttrs.getDimensionPixelSize(
                                0, 
                                mIndicatorSpacing);
            mPageCount = decodedAttrs.getInteger(
                                R.styleable.CBProgressViewPagerIndicator_indicator_pageCount, 
                                mPageCount);
            mSelectedPage = decodedAttrs.getInteger(
                                R.styleable.CBProgressViewPagerIndicator_indicator_selectedPage, 
                                mSelectedPage);
            mPageProgress = decodedAttrs.getFraction(
                                R.styleable.CBProgressViewPagerIndicator_indicator_pageProgress, 
                                1, 
                                1, 
                                mPageProgress);
            decodedAttrs.recycle();
        }
        // The view has no size yet here, so onSizeChanged rebuilds the path once the real size is
        // known.
        update();
    }

    //------------------------------------------------------------------------------
    /**
     * Changes in view size
     * 
     * @param       w       Updated view width
     * @param       h       Updated view height
     * @param       oldw    Previous view width
     * @param       oldh    Previous view height
     * 
     * @return      None
     */
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // getWidth and getHeight already return w and h at this point, so the path can be rebuilt
        // before super.
        update();
        super.onSizeChanged(w, h, oldw, oldh); 
    }

    @Override
    public void requestLayout() {
        // Padding changes come through here, so the path follows new padding.
        update();
        super.requestLayout();
    }
    
    /**
     * Rebuild the indicator path from the view size, padding, page count and spacing.
     */
    private final void update() {
        // The path is created in initialize. This method is reached from the overridden
        // requestLayout, which can run during superclass construction while the field is still
        // null.
        if ( mIndicatorGroupPath == null ) {
            return;
        }
        
        int width;
        int height;
        int offTop;
        int offLeft;
        int offRight;
        float indicatorTotalWidth;
        float indicatorWidth;
        float indicatorHeight;

        // clear
        mIndicatorGroupPath.reset();
        mIndicatorItemRect.setEmpty();
        
        // layout
        if ( mPageCount > 0 ) {
            width = getWidth();
            height = getHeight();
            offLeft  = getPaddingLeft();
            offTop   = getPaddingTop();
            offRight = getPaddingRight();
            // For example, width 200, padding 10 on each side, 3 pages and spacing 8 give 180 - 16
            // = 164, so each indicator is about 54.67 wide.
            indicatorTotalWidth = width - offLeft - offRight - ( (mPageCount <= 1) ? 0 : (mPageCount - 1) * mIndicatorSpacing );
            indicatorWidth  = indicatorTotalWidth / mPageCount;
            indicatorHeight = height - offTop - getPaddingBottom();
            
            mIndicatorItemRect.set( 0, 0, indicatorWidth, indicatorHeight );
            // A radius of half the height makes each end a semicircle.
            float cornerSizeX = 0.5f * indicatorHeight;
            float cornerSizeY = cornerSizeX;
            for ( int index = 0; index < mPageCount; ++index ) {
                mIndicatorGroupPath.addRoundRect( mIndicatorItemRect, cornerSizeX, cornerSizeY, Path.Direction.CW );
                // Each step moves one indicator width plus the spacing.
                mIndicatorItemRect.offset( indicatorWidth + mIndicatorSpacing, 0 ); 
            }
            // Moved back to the origin so it describes the first indicator again. Offsetting never
            // changes its width or height.
            mIndicatorItemRect.offsetTo( 0, 0 );
        }
        invalidate();
    }


    //==============================================================================
    // INDICATOR ATTRIBUTES
    //------------------------------------------------------------------------------
    public final int getProgressColor()  { return mProgressColor; }
    public final void setProgressColor( int color ) {
        mProgressColor = color;
        invalidate();
    }
    
    public final float getProgressAlpha()  { return mProgressAlpha; }
    public final void setProgressAlpha( float alpha ) {
        mProgressAlpha = alpha;
        invalidate();
    }
    
    public final int getIndicatorSpacing()  { return mIndicatorSpacing; }
    public final void setIndicatorSpacing( int spacing ) {
        mIndicatorSpacing = spacing;
        // Spacing changes the geometry, so the path is rebuilt. Color, alpha and progress only
        // need a redraw.
        update();
    }
    
    public final int getPageCount()  { return mPageCount; }
    public final void setPageCount( int pageCount ) {
        mPageCount = pageCount;
        // A new count changes the number and width of indicators, so the path is rebuilt.
        update();
    }
    
    public final int getSelectedPage()  { return mSelectedPage; }
    public final void setSelectedPage( int selectedPage ) {
        mSelectedPage = selectedPage;
        // Switching pages starts the new page's fill from zero.
        mPageProgress = 0.0f;
        invalidate();
    }
    
    public final float getPageProgress()  { return mPageProgress; }
    public final void setPageProgress( float pageProgress ) {
        mPageProgress = Math.max( 0.0f, Math.min( 1.0f, pageProgress ) );
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        if ( mIndicatorGroupPath.isEmpty()   == false ) {
            // background
            canvas.translate( getPaddingLeft(), getPaddingTop() );
            mPaint.setStyle( Paint.Style.FILL );
            mPaint.setColor( mProgressColor );
            // setColor replaces the alpha with the color's own, so setAlpha has to come after it.
            // An alpha of 0.5 gives (int)127.5 = 127.
            mPaint.setAlpha( (int)(255.0f * Math.max( 0.0f, Math.min( 1.0f, mProgressAlpha )  )) );
            canvas.drawPath( mIndicatorGroupPath, mPaint );
            
            // progress
            mPaint.setAlpha( 255 );
            canvas.save();
            // Pages before the selected one are filled completely, and the selected one by
            // mPageProgress. With width 54.67, spacing 8, selected page 1 and progress 0.5, the
            // clip ends at 62.67 + 27.33 = 90.
            canvas.clipRect( 0, 
                             0, 
                             mSelectedPage * ( mIndicatorItemRect.width() + mIndicatorSpacing ) + mIndicatorItemRect.width() * mPageProgress, 
                             mIndicatorItemRect.height() );
            canvas.drawPath( mIndicatorGroupPath, mPaint );
            canvas.restore();
        }
    }

}

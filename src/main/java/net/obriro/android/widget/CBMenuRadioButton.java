package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import net.obriro.android.R;

/**
 * RadioButton with additional badge element
 */
public class CBMenuRadioButton extends CBRadioButton {
    /**
     * These defaults apply when a constructor gets no attributes or an attribute is missing from
     * the XML. The dp and sp values are converted to pixels in initialize.
     */
    private static final boolean DEFAULT_BADGE_VISIBLE          = false;
    private static final int     DEFAULT_BADGE_COLOR            = 0xffff0000;
    private static final int     DEFAULT_BADGE_SIZE_DP          = 10;
    private static final String  DEFAULT_BADGE_LABEL            = null;
    private static final int     DEFAULT_BADGE_LABEL_COLOR      = 0xffffffff;
    private static final int     DEFAULT_BADGE_LABEL_SIZE_SP    = 12;
    private static final int     DEFAULT_BADGE_PADDING_LEFT_DP  = 0;
    private static final int     DEFAULT_BADGE_PADDING_RIGHT_DP = 0;
    private static final int     DEFAULT_BADGE_PADDING_TOP_DP   = 0;
    private static final int     DEFAULT_BADGE_PADDING_BOTTOM_DP= 0;
    /**
     * onSizeChanged matches only RIGHT and BOTTOM. Any other horizontal value is placed as LEFT,
     * and any other vertical value as TOP.
     */
    private static final int     DEFAULT_BADGE_ANCHOR           = Gravity.TOP | Gravity.RIGHT;
    
    private boolean mBadgeVisible;
    private int     mBadgeColor;
    /**
     * In pixels. This one value is used for both width and height, so drawOval draws a circle.
     */
    private int     mBadgeSize;
    private String  mBadgeLabel;
    private int     mBadgeLabelColor;
    private int     mBadgeLabelSize;
    private int     mBadgePaddingLeft;
    private int     mBadgePaddingRight;
    private int     mBadgePaddingTop;
    private int     mBadgePaddingBottom;
    private int     mBadgeAnchor;
    
    private Paint   mPaint;
    private TextPaint   mLabelPaint;
    /**
     * Scratch bounds, reused on every draw to hold the label's ink size.
     */
    private Rect    mBadgeLabelRect;
    /**
     * Set only in onSizeChanged, and stays empty until the first size change.
     */
    private RectF   mBadgeRect;

    /**
     * 
     * Constructs a new menu radio button with the given context's theme.
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public CBMenuRadioButton(Context context) {
        super(context);
        // Must run after super, since initialize reads getResources().
        initialize(context, null);
    }

    /**
     * 
     * Constructs a new menu radio button with the given context's theme and
     * the supplied attribute set.
     *
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CBMenuRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Constructs a new menu radio button with the given context's theme, the
     * supplied attribute set, and default style.
     *
     * @param context the Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for the
     *        view. Can be 0 to not look for defaults.
     */
    public CBMenuRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    //------------------------------------------------------------------------------
    /**
     * Initialize the view.
     * 
     * This method is only called once, by constructors. Use this method to:
     * 
     * 1. create objects
     * 2. initialize member variables
     * 3. retrieve attribute values from the XML and apply them
     * 
     * @param   context     Context
     * @param   attrs       Attribute set
     * 
     * @return  None
     */
    private final void initialize(Context context, AttributeSet attrs) {
        // create objects
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // initialize member variables
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mBadgeVisible     = DEFAULT_BADGE_VISIBLE;
        mBadgeColor       = DEFAULT_BADGE_COLOR;
        // The cast truncates. 10dp at density 1.5 gives 15px, and 12sp at scaled density 1.3 gives
        // 15.6, which is stored as 15.
        mBadgeSize        = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_SIZE_DP, dm);
        mBadgeLabel       = DEFAULT_BADGE_LABEL;
        mBadgeLabelColor  = DEFAULT_BADGE_LABEL_COLOR;
        mBadgeLabelSize   = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_BADGE_LABEL_SIZE_SP, dm);
        mBadgePaddingLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_LEFT_DP, dm);
        mBadgePaddingRight= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_RIGHT_DP, dm);
        mBadgePaddingTop  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_TOP_DP, dm);
        mBadgePaddingBottom=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BADGE_PADDING_BOTTOM_DP, dm);
        mBadgeAnchor      = DEFAULT_BADGE_ANCHOR;
        
        // retrieve values assigned in XML
        if ( attrs != null ) {
            final TypedArray decodedAttrs = context.obtainStyledAttributes(attrs, R.styleable.CBMenuRadioButton);
            mBadgeVisible     = decodedAttrs.getBoolean(   R.styleable.CBMenuRadioButton_badgeVisible,      mBadgeVisible);
            mBadgeColor       = decodedAttrs.getColor(     R.styleable.CBMenuRadioButton_badgeColor,        mBadgeColor);
            mBadgeSize        = decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgeSize,mBadgeSize);
            // There is no default here. A missing attribute gives null, and draw then skips the
            // label.
            mBadgeLabel       = decodedAttrs.getString(    R.styleable.CBMenuRadioButton_badgeLabel);
            mBadgeLabelColor  = decodedAttrs.getColor(     R.styleable.CBMenuRadioButton_badgeLabelColor,   mBadgeLabelColor);
            mBadgeLabelSize   = decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgeLabelSize,mBadgeLabelSize);
            mBadgePaddingLeft = decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgePaddingLeft,mBadgePaddingLeft);
            mBadgePaddingRight= decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgePaddingRight,mBadgePaddingRight);
            mBadgePaddingTop  = decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgePaddingTop,mBadgePaddingTop);
            mBadgePaddingBottom=decodedAttrs.getDimensionPixelSize( R.styleable.CBMenuRadioButton_badgePaddingBottom,mBadgePaddingBottom);
            // Read as a plain int, so the attribute has to hold Gravity flag values.
            mBadgeAnchor      = decodedAttrs.getInt(       R.styleable.CBMenuRadioButton_badgeAnchor,       mBadgeAnchor);
            decodedAttrs.recycle();
        }

        // create badge rect and label rect
        mBadgeRect = new RectF();
        mBadgeLabelRect = new Rect();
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
        super.onSizeChanged(w, h, oldw, oldh); 

        // update badge rect 
        
        int anchorH = ((mBadgeAnchor & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) ? Gravity.RIGHT : Gravity.LEFT;
        int anchorV = ((mBadgeAnchor & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ? Gravity.BOTTOM : Gravity.TOP;
        // -- horizontal position
        float xPos = 0.0f;
        float xExt = 0.0f;
        switch (anchorH) {
          case Gravity.LEFT:  
            xPos = (float)mBadgePaddingLeft;
            xExt = xPos + (float)mBadgeSize;
            break;
          case Gravity.RIGHT: 
          default:          
            // For example, w 200, right padding 0 and size 20px give xExt 200 and xPos 180.
            xExt = (float)w - (float)mBadgePaddingRight;
            xPos = xExt - (float)mBadgeSize;
            break;
        }
        // -- vertical position
        float yPos = 0.0f;
        float yExt = 0.0f;
        switch (anchorV) {
          case Gravity.TOP:     
            yPos = (float)mBadgePaddingTop;
            yExt = yPos + (float)mBadgeSize;
            break;
          case Gravity.BOTTOM:  
          default:          
            // Measured up from the bottom edge in the same way as the right-anchored case.
            yExt = (float)h - (float)mBadgePaddingBottom;  
            yPos = yExt - (float)mBadgeSize;
            break;
        }
        mBadgeRect.set(xPos, yPos, xExt, yExt);

        invalidate();
    }
    
    //------------------------------------------------------------------------------
    /**
     * Set badge visibility
     * 
     * @param       visible     Whether badge is visible
     * 
     * @return      None
     */
    public final void setBadgeVisible(boolean visible) {
        // The badge rect does not depend on visibility, so a redraw is enough without a new
        // layout.
        mBadgeVisible = visible;
        invalidate();
    }

    //------------------------------------------------------------------------------
    /**
     * Get badge label
     * 
     * @return      Badge label
     */
    public final String getBadgeLabel() {
        return mBadgeLabel;
    }
    
    //------------------------------------------------------------------------------
    /**
     * Set badge label
     * 
     * setter is required to update view when property is changed.
     * 
     * @param       label       Badge label
     * 
     * @return      None
     */
    public final void setBadgeLabel(String label) {
        mBadgeLabel = label;
        invalidate();
    }
    
    //------------------------------------------------------------------------------
    /**
     * View drawing method
     * 
     * @param       canvas      Canvas
     * 
     * @return      None
     */
    @Override
    public final void draw(Canvas canvas) {
        // call parent's draw method
        super.draw(canvas);
        
        // draw extra stuff on top
        
        // -- Draw badge circle
        if ( mBadgeVisible ) {
            // ---- draw badge rect
            mPaint.setColor(mBadgeColor);
            // This runs after super.draw, so the badge is painted above the button's background,
            // graphic and text.
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawOval(mBadgeRect, mPaint);
        
            // ---- draw text
            if ( (mBadgeLabel != null)  &&  (mBadgeLabel.length() > 0) ) {
                // All label paint settings are reapplied on each draw. The text size is the pixel
                // value from initialize, not sp.
                mLabelPaint.setStyle(Paint.Style.FILL);
                mLabelPaint.setTextAlign(Paint.Align.LEFT);
                mLabelPaint.setTextSize(mBadgeLabelSize);
                mLabelPaint.setColor(mBadgeLabelColor);
                mLabelPaint.setFakeBoldText(true);

                // The ink bounds give the glyph height for vertical centring. measureText gives
                // the advance width for horizontal centring.
                mLabelPaint.getTextBounds(mBadgeLabel, 0, mBadgeLabel.length(), mBadgeLabelRect);
                                
                // text starting point is bottom-left corner of text
                final float x = mBadgeRect.left + (mBadgeRect.width() - mLabelPaint.measureText(mBadgeLabel)) * 0.5f;
                // y is the text baseline: the badge centre plus half the ink height. With a rect
                // from 0 to 20 and ink height 8, y is 14.
                final float y = mBadgeRect.bottom - mBadgeRect.height() * 0.5f + (float)mBadgeLabelRect.height() * 0.5f;
                canvas.drawText(mBadgeLabel, x, y, mLabelPaint);
            }
        }
    }

}

/*
 * Draws a CompoundButton's button drawable itself, at its intrinsic size, placed within the view
 * by the view's gravity. setButtonDrawable stores the drawable in its own field and does not pass
 * it to the superclass. The drawable-state, jump, verify and draw overrides all act on that field,
 * so state changes and animations reach it.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

public class CBSwitchButton extends CompoundButton {
    public CBSwitchButton(Context context) {
    	super(context);
    }

    public CBSwitchButton(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public CBSwitchButton(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    	// Keeps a copy so that getOnCheckedChangeListener can return it.
    	mOnCheckedChangeListener = listener;
    	super.setOnCheckedChangeListener(listener);
    }

    public OnCheckedChangeListener getOnCheckedChangeListener() {
    	return mOnCheckedChangeListener;
    }
    
    @Override
    public void setButtonDrawable(Drawable d) {
        if (mButtonDrawable != null) {
        	// Detaching the old drawable stops its callbacks from invalidating this view.
        	mButtonDrawable.setCallback(null);
        	unscheduleDrawable(mButtonDrawable);
        }
        mButtonDrawable = d;
        if (d != null) {
        	d.setCallback(this);
        	d.setState(getDrawableState());
        	d.setVisible(getVisibility() == VISIBLE, false);
        	// The view stays at least as large as the new drawable.
        	setMinWidth(d.getIntrinsicWidth());
        	setMinHeight(d.getIntrinsicHeight());
        }
        refreshDrawableState();
      }
    
    @Override
    protected void drawableStateChanged() {
    	super.drawableStateChanged();

    	if (mButtonDrawable != null) {
    		mButtonDrawable.setState(getDrawableState());
    		invalidate();
    	}
    }

    @Override
    public void jumpDrawablesToCurrentState() {
    	super.jumpDrawablesToCurrentState();
    	if (mButtonDrawable != null) mButtonDrawable.jumpToCurrentState();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
    	// Without this, invalidation requests from the drawable, such as those from animated state
    	// changes, would be ignored.
    	return super.verifyDrawable(who) || who == mButtonDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	if (mButtonDrawable != null) {
    		// Top, and any vertical gravity not listed, leaves y at 0. A 32 px drawable centered
    		// vertically in a 48 px view gets y 8.
    		final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    		final int w = mButtonDrawable.getIntrinsicWidth();
    		final int h = mButtonDrawable.getIntrinsicHeight();

    		int y = 0;

    		switch (verticalGravity) {
    			case Gravity.BOTTOM:
    				y = getHeight() - h;
    				break;
    			case Gravity.CENTER_VERTICAL:
    				y = (getHeight() - h) / 2;
    				break;
    		}

    		int buttonLeft;
    		final int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    		switch (horizontalGravity) {
				// Any horizontal gravity not listed draws the drawable at the left edge.
				default:
    			case Gravity.LEFT:
    				buttonLeft = 0;
    				break;
    			case Gravity.CENTER_HORIZONTAL:
    				buttonLeft = (getWidth() - w) / 2;
    				break;
    			case Gravity.RIGHT:
    				buttonLeft = getWidth() - w;
    				break;
    		}

    		mButtonDrawable.setBounds(buttonLeft, y, buttonLeft + w, y + h);
   			mButtonDrawable.draw(canvas);
    	}
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    private Drawable mButtonDrawable;
}

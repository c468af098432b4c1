/*
 * Facebook login button without its icon whose height, when the parent asks for an exact size, is
 * that size regardless of what the base class measured.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.login.widget.LoginButton;

public class CBFacebookLoginButton extends LoginButton {
    public CBFacebookLoginButton(Context context) {
        this(context, null, 0);
    }

    public CBFacebookLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBFacebookLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Remove the Facebook icon
        setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let super measure first, then take the exact height if the spec gives one
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredHeight = getMeasuredHeight();

        final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int newMeasuredHeight;
        if (hSpecMode == MeasureSpec.EXACTLY) {
            newMeasuredHeight = hSpecSize;
        } else {
            newMeasuredHeight = measuredHeight;
        }
        // Width always stays as the base class measured it; under an AT_MOST or UNSPECIFIED height
        // the measured height is kept, e.g. a 48 px button stays 48 px under AT_MOST 200.
        setMeasuredDimension(getMeasuredWidth(), newMeasuredHeight);
    }
}

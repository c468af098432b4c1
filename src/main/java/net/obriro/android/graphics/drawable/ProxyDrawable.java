/*
 * Wraps another Drawable and forwards almost every Drawable call to it, so the wrapped drawable
 * can be replaced through setDrawable while the proxy object stays in place. Each forwarding
 * method first checks for a missing target and then does nothing or returns a neutral value: 0,
 * false or null. Bounds are the exception: they are stored on the proxy itself through super and
 * then copied to the target, so code reading getBounds on the proxy sees the same rectangle the
 * target draws in.
 */
package net.obriro.android.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProxyDrawable extends Drawable {

    /**
     * May be null at any time; every method below tolerates that.
     */
    private Drawable mDrawable;
    /**
     * Becomes true once the target has been mutated, so later mutate calls are not forwarded
     * again.
     */
    private boolean mMutated;

    public ProxyDrawable() {
        this(null);
    }

    public ProxyDrawable(Drawable drawable) {
        setDrawable(drawable);
    }

    public final void setDrawable(Drawable d) {
        mDrawable = d;
    }

    public final Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if(mDrawable != null)
            mDrawable.draw(canvas);
    }

    @Override
    public final void setAlpha(int alpha) {
        if(mDrawable != null)
            mDrawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        if(mDrawable != null)
            mDrawable.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        // Without a target this returns 0, which is PixelFormat.UNKNOWN.
        return mDrawable == null ? 0 : mDrawable.getOpacity();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Storing the bounds on the proxy keeps getBounds valid for subclasses; RotatedDrawable's
        // draw, for instance, computes its pivot from them.
        super.setBounds(left, top, right, bottom);
        if(mDrawable != null)
            mDrawable.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if(mDrawable != null)
            mDrawable.setBounds(bounds);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        if(mDrawable != null)
            mDrawable.setChangingConfigurations(configs);
    }

    @Override
    public int getChangingConfigurations() {
        return mDrawable == null ? 0 : mDrawable.getChangingConfigurations();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        if(mDrawable != null)
            mDrawable.setFilterBitmap(filter);
    }

    @Override
    public Callback getCallback() {
        return mDrawable == null ? null : mDrawable.getCallback();
    }

    @Override
    public void invalidateSelf() {
        if(mDrawable != null)
            mDrawable.invalidateSelf();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        if(mDrawable != null)
            mDrawable.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        if(mDrawable != null)
            mDrawable.unscheduleSelf(what);
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        if(mDrawable != null)
            mDrawable.setColorFilter(color, mode);
    }

    @Override
    public void clearColorFilter() {
        if(mDrawable != null)
            mDrawable.clearColorFilter();
    }

    @Override
    public boolean isStateful() {
        // Both state queries report false when no target is set.
        return mDrawable != null && mDrawable.isStateful();
    }

    @Override
    public boolean setState(int[] stateSet) {
        return mDrawable != null && mDrawable.setState(stateSet);
    }

    @Override
    public int[] getState() {
        return mDrawable == null ? null : mDrawable.getState();
    }

    @Override
    public void jumpToCurrentState() {
        if(mDrawable != null)
            mDrawable.jumpToCurrentState();
    }

    @Override
    public Drawable getCurrent() {
        // Returns the target's current drawable, not the proxy, and null without a target.
        return mDrawable == null ? null : mDrawable.getCurrent();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return mDrawable != null && mDrawable.setVisible(visible, restart);
    }

    @Override
    public Region getTransparentRegion() {
        return mDrawable == null ? null : mDrawable.getTransparentRegion();
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable == null ? 0 : mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable == null ? 0 : mDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return mDrawable == null ? 0 : mDrawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return mDrawable == null ? 0 : mDrawable.getMinimumHeight();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return mDrawable != null && mDrawable.getPadding(padding);
    }

    @Override
    public Drawable mutate() {
        // Short-circuiting means super.mutate() runs only when a target exists and hasn't been
        // mutated; with no target mMutated stays false, so a drawable set later can still be
        // mutated by a second call.
        if(mDrawable != null && !mMutated && super.mutate() == this) {
            mDrawable.mutate();
            mMutated = true;
        }
        // The proxy itself is returned in every case, never the target.
        return this;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        if(mDrawable != null) {
            // Without a target the XML is not consumed at all.
            mDrawable.inflate(r, parser, attrs);
        }
    }

    @Override
    public ConstantState getConstantState() {
        // This is the target's state, so a drawable built from it is a copy of the target, without
        // the proxy around it.
        return mDrawable == null ? null : mDrawable.getConstantState();
    }
}

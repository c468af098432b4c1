package net.obriro.android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the wrapped drawable rotated by mDegrees around a pivot given as fractions of the bounds.
 */
public final class RotatedDrawable extends ProxyDrawable {

    private float mPivotX;
    private float mPivotY;
    private float mDegrees;

    public RotatedDrawable(Drawable drawable) {
        super(drawable);

        // The drawable must be non-null here. The proxy starts with its bounds, which setBounds
        // passes back to it.
        Rect rect = drawable.getBounds();
        setBounds(rect);
    }

    public float getPivotX() {
        return mPivotX;
    }

    public void setPivotX(float px) {
        mPivotX = px;
        invalidateSelf();
    }

    public float getPivotY() {
        return mPivotY;
    }

    public void setPivotY(float py) {
        mPivotY = py;
        invalidateSelf();
    }

    public float getDegrees() {
        return mDegrees;
    }

    public void setDegrees(float degrees) {
        mDegrees = degrees;
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // save/restore keeps the rotation from affecting later drawing on the same canvas.
        canvas.save();
        // pivot values are fractions of the bounds' width and height
        canvas.rotate(mDegrees, bounds.left + bounds.width() * mPivotX,
                bounds.top + bounds.height() * mPivotY);
        // Example: bounds 100x50 with both pivots 0.5 rotate around (50, 25). The offset is
        // measured from bounds.left/top, not from the canvas origin.
        super.draw(canvas);
        canvas.restore();
    }
}

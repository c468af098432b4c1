/*
 * Draws the view normally except inside a cut-out path, which is left undrawn. setCutOutPath
 * stores the path and invalidates, and draw removes that area from the canvas clip before the
 * regular drawing, then restores the canvas.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class CBCutOutView extends View {

    private Path mCutOutPath;

    public CBCutOutView(Context context) {
        super(context);
    }

    public CBCutOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBCutOutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final synchronized void setCutOutPath(Path path) {
        mCutOutPath = path;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore bracket the clip so the removed region does not carry over to later
        // drawing on the same canvas; with a null path nothing is clipped.
        canvas.save();
        if(mCutOutPath != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                canvas.clipOutPath(mCutOutPath);
            } else {
                canvas.clipPath(mCutOutPath, Region.Op.DIFFERENCE);
            }
        }
        super.draw(canvas);
        canvas.restore();
    }
}

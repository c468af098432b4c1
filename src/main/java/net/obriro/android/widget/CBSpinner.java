/*
 * AppCompatSpinner that reports every setSelection call to at most one listener, after the
 * superclass has applied it. The constructors only delegate to the matching superclass
 * constructors.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that notifies a listener whenever a selection is set.
 */
public class CBSpinner extends AppCompatSpinner {
    /**
     * Receives the position and animate flag as passed to setSelection, whether or not the
     * selection actually changed.
     */
    public interface OnSelectionListener {
        public void onSelection(int position, boolean animate);
    }

    private OnSelectionListener mSelectionListener;

    /****************************************
     * Constructors.
     ****************************************/

    public CBSpinner(Context context) {
        super(context);
    }

    public CBSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CBSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CBSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public CBSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }


    /****************************************
     * Public methods.
     ****************************************/

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);

        // Called after super, so the listener sees the spinner already at the new position; with
        // no listener nothing is reported.
        if (mSelectionListener != null) {
            mSelectionListener.onSelection(position, animate);
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (mSelectionListener != null) {
            // This overload has no animate argument, so the listener is always told false.
            mSelectionListener.onSelection(position, false /* animate */);
        }
    }

    public void setOnSelectionListener(OnSelectionListener listener) {
        // Replaces any earlier listener; null stops notifications.
        mSelectionListener = listener;
    }
}

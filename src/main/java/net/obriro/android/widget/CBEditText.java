/*
 * An edit text that can show its error in a separate TextView found by id instead of the platform
 * error popup, and that adds an error drawable state while an error is set. Attributes choose the
 * label id and whether the label shows the error always or only while focused. setError records
 * the error, finds the label through the top-level parent, writes the text and refreshes the
 * drawable state; in focused mode, focus changes then show or clear the label.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import net.obriro.android.R;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.ViewUtil;

public class CBEditText extends AppCompatEditText {

    private static final int ERROR_TEXT_VIEW_MODE_ALWAYS = 0;
    private static final int ERROR_TEXT_VIEW_MODE_FOCUSED = 1;

    /**
     * Custom drawable state merged in while an error is present, so a state-list background can
     * style the error.
     */
    int[] STATE_ERROR = { R.attr.state_error };

    private CharSequence mError;

    private int mErrorTextViewResId = CompatUtils.Resources.ID_NULL;

    private int mErrorTextViewMode = ERROR_TEXT_VIEW_MODE_ALWAYS;

    private TextView mErrorTextView = null;

    public CBEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CBEditText);
            applyCustomAttributes(context, a);
            a.recycle();
        }
    }

    public CBEditText(Context context){
        this(context, null, 0);
    }

    public CBEditText(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    /**
     * Reads the attributes by index: index 0 is the label reference, kept only if it names an id
     * resource (a layout or string reference is ignored), and index 1 is the display mode,
     * defaulting to always.
     */
    private final void applyCustomAttributes(Context context, TypedArray a) {
        final int errorTextViewResId = a.getResourceId(0, 0);
        if(errorTextViewResId != 0) {
            final Resources res = context.getResources();
            if("id".equals(res.getResourceTypeName(errorTextViewResId))) {
                mErrorTextViewResId = errorTextViewResId;
            }
        }
        mErrorTextViewMode = a.getInteger(1, mErrorTextViewMode);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are requested on top of the caller's so the error state can be merged into
        // the returned array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if(mError != null) {
            mergeDrawableStates(drawableState, STATE_ERROR);
        }
        return drawableState;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // In focused mode the label follows focus: gaining focus shows the stored error, losing it
        // clears the text.
        if(mErrorTextViewMode == ERROR_TEXT_VIEW_MODE_FOCUSED && mError != null && mErrorTextView != null) {
            mErrorTextView.setText(gainFocus ? mError : null);
        }
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        refreshDrawableState();
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // Empty text counts as no error, so hasError and the error drawable state clear;
        // super.setError still receives the original value.
        mError = (error == null || error.length() <= 0) ? null : error;
        if(mErrorTextViewResId == 0) {
            super.setError(error, icon);
        } else {
            // The label is looked up again when none is cached or the cached view's id differs; a
            // failed lookup leaves it null and is retried on the next call.
            if(mErrorTextView == null || mErrorTextView.getId() != mErrorTextViewResId) {
                final View topLevelParent = ViewUtil.getTopLevelParent(this);
                mErrorTextView = (TextView) topLevelParent.findViewById(mErrorTextViewResId);
            }
            if(mErrorTextView == null) {
                // Error label not reachable yet; only the drawable state reflects the error.
            } else if(mErrorTextViewMode == ERROR_TEXT_VIEW_MODE_FOCUSED) {
                if(isFocused()) {
                    mErrorTextView.setText(mError);
                }
            } else {
                mErrorTextView.setText(mError);
            }
        }
        refreshDrawableState();
    }

    public final boolean hasError() {
        return mError != null && mError.length() > 0;
    }
}

/*
 * Popup window that shows a tooltip layout sized to its content, forwarding arrow settings to a
 * CBBubbleLayout and text to a TextView, both found by id in that layout.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.obriro.android.R;

public final class CBTooltipPopupWindow extends PopupWindow {
    private final CBBubbleLayout mBubbleLayout;

    public CBTooltipPopupWindow(final Context pContext) {
        // Inflated with a null root, so the window size comes from the WRAP_CONTENT arguments.
        super(((LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_tooltip_popup_window, null, false),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        setOutsideTouchable(true);
        // A non-null background drawable lets touches outside close the popup; a transparent one
        // keeps the bubble's shape visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mBubbleLayout = (CBBubbleLayout) getContentView().findViewById(R.id.view_tooltip_popup_window);
    }

    public final void setBubbleArrowGravity(final int pBubbleArrowGravity) {
        mBubbleLayout.setBubbleArrowGravity(pBubbleArrowGravity);
    }

    public final void setBubbleArrowPositionMode(final int pBubbleArrowPositionMode) {
        mBubbleLayout.setBubbleArrowPositionMode(pBubbleArrowPositionMode);
    }

    public final void setBubbleArrowPosition(final float pBubbleArrowPosition) {
        mBubbleLayout.setBubbleArrowPosition(pBubbleArrowPosition);
    }

    /**
     * Looks the TextView up again on every call.
     */
    public final void setText(CharSequence pText) {
        ((TextView) (getContentView().findViewById(R.id.text))).setText(pText);
    }
}

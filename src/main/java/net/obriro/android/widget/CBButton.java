/*
 * A button that adds nothing to AppCompatButton; its two shorter constructors chain to the
 * three-argument one with a defStyleAttr of 0.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CBButton extends AppCompatButton {

    public CBButton(Context context) {
        this(context, null, 0);
    }

    public CBButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

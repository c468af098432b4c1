/*
 * Subclasses AppCompatCheckBox without adding behavior; each of its three constructors passes its
 * arguments unchanged to the matching superclass constructor.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A concrete AppCompatCheckBox.
 */
public class CBCheckBox extends AppCompatCheckBox {
    public CBCheckBox(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form when the view is declared in XML.
     */
    public CBCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

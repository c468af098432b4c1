package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Both shorter constructors pass defStyle 0, so no theme default style attribute is looked up.
 */
public class CBToggleButton extends ToggleButton {

	public CBToggleButton(Context context) {
		this(context, null, 0);
	}

	public CBToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CBToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

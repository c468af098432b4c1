package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Both shorter constructors pass the theme's default toggle button style attribute as defStyle.
 */
public class CBToggleButton extends ToggleButton {

	public CBToggleButton(Context context) {
		this(context, null, android.R.attr.buttonStyleToggle);
	}

	public CBToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}

	public CBToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

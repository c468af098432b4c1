/*
 * A radio button with no behavior of its own: each of its three constructors passes its arguments
 * straight to the matching AppCompatRadioButton constructor.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CBRadioButton extends AppCompatRadioButton {

	public CBRadioButton(Context context) {
		super(context);
	}

	public CBRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CBRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

/*
 * Text view that adds nothing to AppCompatTextView; both shorter constructors pass null attributes
 * and a zero default style to the full one.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CBTextView extends AppCompatTextView {

	public CBTextView(Context context) {
		this(context, null, 0);
	}

	public CBTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CBTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}

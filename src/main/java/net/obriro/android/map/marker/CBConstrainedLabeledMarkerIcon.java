package net.obriro.android.map.marker;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Labeled icon whose font size is stepped down until the label fits inside constraintBounds.
 */
public class CBConstrainedLabeledMarkerIcon extends CBLabeledMarkerIcon
{
	public CBConstrainedLabeledMarkerIcon(CBMarkerIcon baseIcon, String label,
										  float fontSize, RectF constraintBounds, int fontColor,
										  boolean fakeBold)
	{
		super(baseIcon, label, CBConstrainedLabeledMarkerIcon.getFontSizeFor(label, fontSize, constraintBounds,
				fontColor, fakeBold), fontColor, fakeBold);
	}

	private final static float getFontSizeFor(String label, float fontSize, RectF constraintBounds,
                                              int fontColor, boolean fakeBold)
	{
		// Return the font size that will render the text completely within the specified bounding
		// rectangle

		final float lWidth = constraintBounds.width();
		final float lHeight = constraintBounds.height();

		// The paint is set up like the one in CBLabeledMarkerIcon, so the size measured here
		// matches what is drawn.
		Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.FILL);
		lPaint.setTextAlign(Paint.Align.LEFT);
		lPaint.setColor(fontColor);
		lPaint.setFakeBoldText(fakeBold);
        lPaint.setTypeface(CBLabeledMarkerIcon.LABEL_TYPEFACE);
        Rect lTextBounds = new Rect();

		// Tries fontSize, then 1 less at a time. The first size whose text bounds are strictly
		// narrower and shorter than the bounds is returned, stopping at a size of 1 or less.
		do
		{
			lPaint.setTextSize(fontSize);
			lPaint.getTextBounds(label, 0, label.length(), lTextBounds);

			if (fontSize <= 1.0f ||
				(Float.compare(lTextBounds.width(), lWidth) < 0 &&
				Float.compare(lTextBounds.height(), lHeight) < 0))
			{
				break;
			}

			fontSize -= 1.0f;
		}
		while (true);

		return fontSize;
	}
}

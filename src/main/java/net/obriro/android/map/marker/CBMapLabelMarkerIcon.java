/*
 * Draws an optional icon with an optional text label to its right, both vertically centered in one
 * bitmap. The constructor measures the label and fixes the padding; create lays out icon, padding
 * and label left to right, and the horizontal anchor is the icon's center as a fraction of the
 * total width, so the icon, not the label, sits on the map point.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class CBMapLabelMarkerIcon extends CBMarkerIcon
{
	private final Bitmap mIcon;

	private final String mLabel;
	private final Paint mLabelPaint;
	private final Rect mLabelBounds;
	private final int mLabelPadding;

	public CBMapLabelMarkerIcon(Bitmap icon)
	{
		// A null label takes the else branch below, so no paint is made and padding is zero.
		this(icon, null, null, 0, 0, 0, 0, 0);
	}

	public CBMapLabelMarkerIcon(String label, int labelPadding, int labelTextSize, int labelTextColor)
	{
		this(label, null, labelPadding, labelTextSize, labelTextColor, 0, 0);
	}

	public CBMapLabelMarkerIcon(String label, int labelPadding,
			int labelTextSize,
			int labelTextColor, float labelLayerRadius, int labelLayerColor)
	{
		this(label, null, labelPadding, labelTextSize, labelTextColor, labelLayerRadius,
				labelLayerColor);
	}

	public CBMapLabelMarkerIcon(String label, Typeface labelTypeface,
			int labelPadding, int labelTextSize,
			int labelTextColor, float labelLayerRadius, int labelLayerColor)
	{
		this(null, label, labelTypeface, labelPadding, labelTextSize, labelTextColor,
				labelLayerRadius, labelLayerColor);
	}

	public CBMapLabelMarkerIcon(Bitmap icon, String label, Typeface labelTypeface,
			int labelPadding,
			int labelTextSize, int labelTextColor,
			float labelLayerRadius, int labelLayerColor)
	{
		mIcon = icon;

		mLabel = label;
		if (mLabel != null)
		{
			// Padding only separates icon from label, so a label with no icon starts at the left
			// edge.
			mLabelPadding = mIcon != null ? labelPadding : 0;

			mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mLabelPaint.setStyle(Paint.Style.FILL);
			mLabelPaint.setColor(labelTextColor);
			mLabelPaint.setTextSize(labelTextSize);
			// A radius of 0, which the four-argument constructor passes, removes the shadow layer.
			mLabelPaint.setShadowLayer(labelLayerRadius, 0, 0, labelLayerColor);
			if (labelTypeface != null)
			{
				mLabelPaint.setTypeface(labelTypeface);
			}

			mLabelBounds = new Rect();
			mLabelPaint.getTextBounds(label, 0, label.length(), mLabelBounds);
		}
		else
		{
			mLabelPadding = 0;
			mLabelPaint = null;
			mLabelBounds = null;
		}
	}

	@Override
	protected Bitmap create()
	{
		int lIconW = mIcon != null ? mIcon.getWidth() : 0;
		int lIconH = mIcon != null ? mIcon.getHeight() : 0;

		int lLabelW = mLabelBounds != null ? mLabelBounds.width() : 0;
		int lLabelH = mLabelBounds != null ? mLabelBounds.height() : 0;

		int lTotalWidth = lIconW + mLabelPadding + lLabelW;
		int lLabelMaxHeight = Math.max(lIconH, lLabelH);

		Bitmap lBitmap = Bitmap.createBitmap(lTotalWidth, lLabelMaxHeight, Bitmap.Config.ARGB_8888);

		Canvas lCanvas = new Canvas(lBitmap);

		if (mIcon != null)
		{
			lCanvas.drawBitmap(mIcon, 0, (lLabelMaxHeight - lIconH) / 2, null);
		}

		if (mLabel != null)
		{
			float lLabelLeft = lIconW + mLabelPadding;
			lLabelLeft -= mLabelBounds != null ? mLabelBounds.left : 0;
			// drawText takes a baseline and bounds.top is the glyph top relative to it, usually
			// negative, so subtracting it drops the baseline by the ascent: a label 20 tall in a
			// 40-high bitmap with top -16 gets baseline 10 + 16 = 26.
			float lLabelBottom = (lLabelMaxHeight - lLabelH) * 0.5f;
			lLabelBottom -= mLabelBounds != null ? mLabelBounds.top : 0;
			lCanvas.drawText(mLabel, lLabelLeft, lLabelBottom, mLabelPaint);
		}

		return lBitmap;
	}

	@Override
	public float getHorizontalAnchor()
	{
		float lIconW = mIcon != null ? mIcon.getWidth() : 0.0f;
		float lLabelW = mLabelBounds != null ? mLabelBounds.width() : 0.0f;

		float midIconX = 0.5f * lIconW;
		float lTotalWidth = lIconW + lLabelW + mLabelPadding;

		// A 24-wide icon, padding 8 and a 60-wide label give 12 / 92, about 0.13.
		return midIconX / lTotalWidth;
	}

	@Override
	public float getVerticalAnchor()
	{
		return 0.5f;
	}
}

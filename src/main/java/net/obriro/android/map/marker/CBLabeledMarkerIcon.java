/*
 * Overlays a text label centered on a base marker icon. The constructor measures the label once
 * with the shared typeface; the anchor getters and applyOverlay both use the larger of label and
 * base size in each direction, so the base's anchor point keeps its place when the label is wider
 * or taller than the base.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import net.obriro.android.CBApplication;
import net.obriro.android.R;

public class CBLabeledMarkerIcon extends CBMarkerIconOverlay
{
	/**
	 * Loaded once when the class initializes, through the application instance, which must
	 * therefore exist before this class is first used; the constrained subclass measures text with
	 * the same typeface.
	 */
	protected final static Typeface LABEL_TYPEFACE = ResourcesCompat.getFont(
            CBApplication.getInstance(), R.font.font_family_public_sans_light);

	private final String mLabel;
	private final Paint mLabelPaint;
	private final Rect mLabelBounds;

	public CBLabeledMarkerIcon(CBMarkerIcon baseIcon, String label,
			float fontSize, int fontColor, boolean fakeBold)
	{
		super(baseIcon);

		mLabel = label;

		mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLabelPaint.setStyle(Paint.Style.FILL);
		mLabelPaint.setTextAlign(Paint.Align.LEFT);
		mLabelPaint.setTextSize(fontSize);
		mLabelPaint.setColor(fontColor);
		mLabelPaint.setFakeBoldText(fakeBold);
		mLabelPaint.setTypeface(LABEL_TYPEFACE);

		mLabelBounds = new Rect();
		mLabelPaint.getTextBounds(label, 0, label.length(), mLabelBounds);
	}

	@Override
	public float getHorizontalAnchor()
	{
		CBMarkerIcon lBaseIcon = getBaseIcon();

		float lAnchorH = lBaseIcon.getHorizontalAnchor();
		float lBaseWidth = lBaseIcon.getWidth();
		float lLabelWidth = mLabelBounds.width();
		// When the label is not narrower, the base is centered in a label-wide image and its
		// anchor is recomputed: a 20-wide base with anchor 0.5 and a 40-wide label give (10 + 10)
		// / 40 = 0.5, while anchor 0 gives 10 / 40 = 0.25.
		return lBaseWidth > lLabelWidth ? lAnchorH :
			(lBaseWidth * lAnchorH + (lLabelWidth - lBaseWidth) / 2) / lLabelWidth;
	}

	@Override
	public float getVerticalAnchor()
	{
		CBMarkerIcon lBaseIcon = getBaseIcon();

		float lAnchorV = lBaseIcon.getVerticalAnchor();
		float lBaseHeight = lBaseIcon.getHeight();
		float lLabelHeight = mLabelBounds.height();
		return lBaseHeight > lLabelHeight ? lAnchorV :
			(lBaseHeight * lAnchorV + (lLabelHeight - lBaseHeight) / 2) / lLabelHeight;
	}

	@Override
	protected Bitmap applyOverlay(Bitmap baseBitmap)
	{
		float lLabelWidth = mLabelBounds.width();
		float lLabelHeight = mLabelBounds.height();
		float lBaseWidth = baseBitmap.getWidth();
		float lBaseHeight = baseBitmap.getHeight();
		float lMarkerWidth = Math.max(lLabelWidth, lBaseWidth);
		float lMarkerHeight = Math.max(lLabelHeight, lBaseHeight);
		Bitmap lOverlayBitmap = Bitmap.createBitmap(Math.round(lMarkerWidth),
				Math.round(lMarkerHeight), Bitmap.Config.ARGB_8888);

		Canvas lCanvas = new Canvas(lOverlayBitmap);

		float lBaseLeft = (lOverlayBitmap.getWidth() - lBaseWidth) * 0.5f;
		float lBaseTop = (lOverlayBitmap.getHeight() - lBaseHeight) * 0.5f;
		lCanvas.drawBitmap(baseBitmap, lBaseLeft, lBaseTop, null);

		// Center the label over the base bitmap
		float lLabelLeft = lBaseLeft + (lBaseWidth - lLabelWidth) * 0.5f;
		float lLabelTop = lBaseTop + (lBaseHeight - lLabelHeight) * 0.5f;
		// Text is drawn from a baseline, not a top-left corner: subtracting the bounds' left and
		// bottom and adding the height puts the measured glyph box at the computed position.
		lLabelLeft -= mLabelBounds.left;
		lLabelTop -= mLabelBounds.bottom;
		lLabelTop += lLabelHeight;
		lCanvas.drawText(mLabel, lLabelLeft, lLabelTop, mLabelPaint);

		return lOverlayBitmap;
	}
}

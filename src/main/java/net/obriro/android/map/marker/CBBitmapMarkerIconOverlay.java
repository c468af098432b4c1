/*
 * Combines a base marker icon with a selected-state bitmap so that both anchor points fall on the
 * same pixel. The constructor sizes the result to the union of the two images placed around that
 * shared anchor and stores the combined anchor as a fraction; applyOverlay then draws the base
 * bitmap and the selected bitmap over it, each offset so its own anchor lands on that point.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CBBitmapMarkerIconOverlay extends CBMarkerIconOverlay
{
	private final int mWidth;
	private final int mHeight;
	private final float mAnchorH;
	private final float mAnchorV;

	private final Bitmap mSelectedBitmap;
	private final float mSelectedBitmapAnchorH;
	private final float mSelectedBitmapAnchorV;

	public CBBitmapMarkerIconOverlay(CBMarkerIcon baseIcon, Bitmap selectedBitmap, float anchorH, float anchorV)
	{
		super(baseIcon);

		final float lBaseIconWidth = baseIcon.getWidth();
		final float lBaseIconHeight = baseIcon.getHeight();
		final float lBaseIconAnchorX = baseIcon.getHorizontalAnchor() * lBaseIconWidth;
		final float lBaseIconAnchorY = baseIcon.getVerticalAnchor() * lBaseIconHeight;

		final float lSelectedIconWidth = selectedBitmap.getWidth();
		final float lSelectedIconHeight = selectedBitmap.getHeight();
		final float lSelectedIconAnchorX = lSelectedIconWidth * anchorH;
		final float lSelectedIconAnchorY = lSelectedIconHeight * anchorV;

		// Each max takes the larger extent of the two images on one side of the anchor; a 20-wide
		// base anchored at 0.5 and a 30-wide selected bitmap anchored at 0.5 give left 15 and
		// right 15, so mWidth is 30 and mAnchorH is 0.5.
		final float lAnchorLeft = Math.max(lBaseIconAnchorX, lSelectedIconAnchorX);
		final float lAnchorRight = Math.max(lBaseIconWidth - lBaseIconAnchorX, lSelectedIconWidth - lSelectedIconAnchorX);
		final float lAnchorTop = Math.max(lBaseIconAnchorY, lSelectedIconAnchorY);
		final float lAnchorBottom = Math.max(lBaseIconHeight - lBaseIconAnchorY, lSelectedIconHeight - lSelectedIconAnchorY);

		mWidth = (int) Math.ceil(lAnchorLeft + lAnchorRight);
		mHeight = (int) Math.ceil(lAnchorTop + lAnchorBottom);
		mAnchorH = lAnchorLeft / mWidth;
		mAnchorV = lAnchorTop / mHeight;

		mSelectedBitmap = selectedBitmap;
		mSelectedBitmapAnchorH = anchorH;
		mSelectedBitmapAnchorV = anchorV;
	}

	@Override
	public int getWidth()
	{
		return mWidth;
	}

	@Override
	public int getHeight()
	{
		return mHeight;
	}

	@Override
	public final float getHorizontalAnchor()
	{
		return mAnchorH;
	}

	@Override
	public float getVerticalAnchor()
	{
		return mAnchorV;
	}

	@Override
	protected final Bitmap applyOverlay(Bitmap baseBitmap)
	{
		Bitmap lOverlayBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

		Canvas lCanvas = new Canvas(lOverlayBitmap);

		// The anchor pixel is rounded up, and so is each bitmap's offset from it, so placement can
		// land a pixel away from the fractional anchor.
		final int lBaseLeft = (int) Math.ceil(mWidth * mAnchorH);
		final int lBaseTop = (int) Math.ceil(mHeight * mAnchorV);
		final int lMarkerLeft = lBaseLeft - (int) Math.ceil(baseBitmap.getWidth() * getBaseIcon().getHorizontalAnchor());
		final int lMarkerTop = lBaseTop - (int) Math.ceil(baseBitmap.getHeight() * getBaseIcon().getVerticalAnchor());
		lCanvas.drawBitmap(baseBitmap, lMarkerLeft, lMarkerTop, null);

		final int lSelectedLeft = lBaseLeft - (int) Math.ceil(mSelectedBitmap.getWidth() * mSelectedBitmapAnchorH);
		final int lSelectedTop = lBaseTop - (int) Math.ceil(mSelectedBitmap.getHeight() * mSelectedBitmapAnchorV);
		// Drawn second so the selected bitmap covers the base where they overlap.
		lCanvas.drawBitmap(mSelectedBitmap, lSelectedLeft, lSelectedTop, null);

		return lOverlayBitmap;
	}
}

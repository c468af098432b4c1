/*
 * Draws a filled circle of the given size with a stroked ring along its edge, anchored at its
 * center.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CBLocationMarkerIcon extends CBMarkerIcon
{
	private final int mSize;
    private final int mColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	public CBLocationMarkerIcon(int size, int color, int strokeColor, float strokeWidth)
	{
		mSize = size;
		mColor = color;
		mStrokeColor = strokeColor;
		mStrokeWidth = strokeWidth;
	}

	@Override
	public final int getWidth()
	{
		return mSize;
	}

	@Override
	public final int getHeight()
	{
		return mSize;
	}

	@Override
	protected final Bitmap create()
	{
		Bitmap lBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
		Canvas lCanvas = new Canvas(lBitmap);
		Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.FILL);
		lPaint.setColor(mColor);
		// The fill covers the whole bitmap, so the ring below is drawn over the fill's outer edge.
		lCanvas.drawOval(new RectF(0, 0, lBitmap.getWidth(), lBitmap.getHeight()), lPaint);

		// A stroke is centered on its path, so insetting by half its width keeps the ring inside
		// the bitmap instead of clipping its outer half; a width of 3 insets by 1.5.
		float lStrokeInset = mStrokeWidth * 0.5f;
		lPaint.setStyle(Paint.Style.STROKE);
		lPaint.setColor(mStrokeColor);
		lPaint.setStrokeWidth(mStrokeWidth);
		float lInnerLeft = lStrokeInset;
		float lInnerTop = lStrokeInset;
		float lInnerRight = lBitmap.getWidth() - lStrokeInset;
		float lInnerBottom = lBitmap.getHeight() - lStrokeInset;
		lCanvas.drawOval(new RectF(lInnerLeft, lInnerTop, lInnerRight, lInnerBottom), lPaint);

		return lBitmap;
	}

	@Override
	public final float getHorizontalAnchor()
	{
		return 0.5f;
	}

	@Override
	public final float getVerticalAnchor()
	{
		return 0.5f;
	}
}

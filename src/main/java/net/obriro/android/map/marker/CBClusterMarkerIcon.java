/*
 * Draws a square icon of the outer size holding a filled outer circle, a smaller filled inner
 * circle centered within it, and a stroked ring along the inner circle's edge; the anchor is the
 * center.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CBClusterMarkerIcon extends CBMarkerIcon
{
	private final int mInnerSize;
	private final int mOuterSize;
	private final int mInnerColor;
	private final int mOuterColor;
	private final int mStrokeColor;
	private final float mStrokeWidth;

	public CBClusterMarkerIcon(int innerSize, int outerSize,
							   int innerColor, int outerColor,
							   int strokeColor, float strokeWidth)
	{
		mInnerSize = innerSize;
		mOuterSize = outerSize;
		mInnerColor = innerColor;
		mOuterColor = outerColor;
		mStrokeColor = strokeColor;
		mStrokeWidth = strokeWidth;
	}

	@Override
	public final int getWidth()
	{
		return mOuterSize;
	}

	@Override
	public final int getHeight()
	{
		return mOuterSize;
	}

	@Override
	protected final Bitmap create()
	{
		Bitmap lBitmap = Bitmap.createBitmap(mOuterSize, mOuterSize, Bitmap.Config.ARGB_8888);
		Canvas lCanvas = new Canvas(lBitmap);
		Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lPaint.setStyle(Paint.Style.FILL);
		lPaint.setColor(mOuterColor);
		float lInnerLeft, lInnerTop, lInnerRight, lInnerBottom;
		lCanvas.drawOval(new RectF(0, 0, mOuterSize, mOuterSize), lPaint);

		// Integer halving centers the inner circle; an odd difference such as outer 41 and inner
		// 30 gives offset 5, leaving the inner circle one pixel nearer the top-left.
		int lRadialOffset = (mOuterSize - mInnerSize) / 2;
		lPaint.setColor(mInnerColor);
		lCanvas.drawOval(new RectF(lRadialOffset, lRadialOffset, lRadialOffset + mInnerSize, lRadialOffset + mInnerSize), lPaint);

		// A stroke is centered on its path, so insetting the oval by half the stroke width keeps
		// the whole ring inside the inner circle; a width of 4 insets by 2.
		float lStrokeInset = mStrokeWidth * 0.5f;
		lPaint.setStyle(Paint.Style.STROKE);
		lPaint.setColor(mStrokeColor);
		lPaint.setStrokeWidth(mStrokeWidth);

		lInnerLeft = lRadialOffset + lStrokeInset;
		lInnerTop = lRadialOffset + lStrokeInset;
		lInnerRight = lRadialOffset + mInnerSize - lStrokeInset;
		lInnerBottom = lRadialOffset + mInnerSize - lStrokeInset;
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

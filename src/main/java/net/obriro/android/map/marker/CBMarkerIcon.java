package net.obriro.android.map.marker;

import android.graphics.Bitmap;

/**
 * A map marker image and its anchor point (fractions of its width and height). The bitmap is
 * built by create() on the first getBitmap() and kept.
 */
public abstract class CBMarkerIcon
{
	private Bitmap mBitmap;

	public final synchronized Bitmap getBitmap()
	{
		if (mBitmap == null)
		{
			mBitmap = create();
		}
		return mBitmap;
	}

	public int getWidth()
	{
		return getBitmap().getWidth();
	}

	public int getHeight()
	{
		return getBitmap().getHeight();
	}

	protected abstract Bitmap create();

	public abstract float getHorizontalAnchor();

	public abstract float getVerticalAnchor();
}

/*
 * Base class for icons drawn on top of another icon. create() takes the wrapped icon's bitmap and
 * passes it to the subclass's applyOverlay, and the result becomes this icon's bitmap.
 */
package net.obriro.android.map.marker;

import android.graphics.Bitmap;

public abstract class CBMarkerIconOverlay extends CBMarkerIcon
{
  private final CBMarkerIcon mBaseIcon;

  public CBMarkerIconOverlay(final CBMarkerIcon baseIcon)
  {
    super();
    mBaseIcon = baseIcon;
  }

  protected final CBMarkerIcon getBaseIcon()
  {
    return mBaseIcon;
  }

  @Override
  protected Bitmap create()
  {
    Bitmap bitmap = applyOverlay(mBaseIcon.getBitmap());
    return bitmap;
  }

  protected abstract Bitmap applyOverlay(Bitmap baseBitmap);
}

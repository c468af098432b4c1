/*
 * Builds the fixed map marker icons once, in a static initializer that runs when the class is
 * first used, and exposes them as constants together with their rendered bitmaps and Maps bitmap
 * descriptors. Sizes come from the application's dimension resources and colors from CBColors.
 * Derived values are computed from these before the icons that use them are constructed. Each icon
 * is rendered to a bitmap in this block and then wrapped in a descriptor that marker code can
 * reuse. Labeled cluster icons are the only ones made per call, and each is layered over the
 * shared cluster base icon.
 */
package net.obriro.android.map.marker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.R;

public final class CBMapMarkerIcons
{
  public static final int LOCATION_MARKER_SIZE;
  public static final int LOCATION_MARKER_COLOR;
  public static final int LOCATION_MARKER_STROKE_COLOR;
  public static final float LOCATION_MARKER_STROKE_WIDTH;

  public static final int CLUSTER_MARKER_INNER_SIZE;
  public static final int CLUSTER_MARKER_OUTER_SIZE;
  public static final int CLUSTER_MARKER_INNER_COLOR;
  public static final int CLUSTER_MARKER_OUTER_COLOR;
  public static final int CLUSTER_MARKER_STROKE_COLOR;
  public static final float CLUSTER_MARKER_STROKE_WIDTH;
  public static final int CLUSTER_MARKER_LABEL_FONT_COLOR;
  public static final float CLUSTER_MARKER_PREFERRED_LABEL_FONT_SIZE;
  public static final float CLUSTER_MARKER_LABEL_BOUNDS_SIZE;
  public static final RectF CLUSTER_MARKER_LABEL_BOUNDS;
  public static final boolean CLUSTER_MARKER_LABEL_FONT_BOLD;

  public static final CBMarkerIcon LOCATION_MARKER_ICON;
  public static final CBMarkerIcon SELECTED_LOCATION_MARKER_ICON;
  public static final CBMarkerIcon CLUSTER_MARKER_BASE_ICON;

  public static final Bitmap LOCATION_MARKER_BLUE_ICON_BITMAP;
  public static final Bitmap SELECTED_LOCATION_MARKER_ICON_BITMAP;
  public static final Bitmap CLUSTER_MARKER_BASE_ICON_BITMAP;

  public static final BitmapDescriptor LOCATION_MARKER_BITMAP_DESCRIPTOR;
  public static final BitmapDescriptor SELECTED_LOCATION_MARKER_BITMAP_DESCRIPTOR;
  public static final BitmapDescriptor CLUSTER_MARKER_BITMAP_DESCRIPTOR;

  static
  {
    // Uses the application singleton rather than an Activity context, so
    // CBApplication.getInstance() must already return an instance when this class is loaded, or
    // getResources fails.
    Context context = CBApplication.getInstance();
    Resources resources = context.getResources();
    // The Maps library must be initialized before BitmapDescriptorFactory is used at the end of
    // this block.
    MapsInitializer.initialize(context);

    // getDimensionPixelSize converts each dimension to whole pixels, so even the float stroke
    // widths and font size hold integral values.
    LOCATION_MARKER_SIZE = resources.getDimensionPixelSize(R.dimen.KMapLocationMarkerSize);
    LOCATION_MARKER_COLOR = CBColors.BLUE;
    LOCATION_MARKER_STROKE_COLOR = CBColors.BLUE_DARK;
    LOCATION_MARKER_STROKE_WIDTH = resources.getDimensionPixelSize(R.dimen.KMapLocationMarkerStrokeWidth);

    CLUSTER_MARKER_INNER_SIZE = resources.getDimensionPixelSize(R.dimen.KMapClusterMarkerInnerSize);
    CLUSTER_MARKER_OUTER_SIZE = resources.getDimensionPixelSize(R.dimen.KMapClusterMarkerOuterSize);
    CLUSTER_MARKER_INNER_COLOR = CBColors.BLUE;
    // The mask keeps the RGB bytes and ANDs the alpha byte with 0x7c, so an opaque blue (alpha
    // 0xff) becomes an outer color with alpha 0x7c, roughly half opaque.
    CLUSTER_MARKER_OUTER_COLOR = CLUSTER_MARKER_INNER_COLOR & 0x7cffffff;
    CLUSTER_MARKER_STROKE_COLOR = CBColors.BLUE_DARK;
    CLUSTER_MARKER_STROKE_WIDTH = resources.getDimensionPixelSize(R.dimen.KMapClusterMarkerStrokeWidth);
    CLUSTER_MARKER_LABEL_FONT_COLOR = 0xffffffff;
    CLUSTER_MARKER_PREFERRED_LABEL_FONT_SIZE = resources.getDimensionPixelSize(R.dimen.KMapClusterMarkerLabelFontSize);
    // Side of a square whose diagonal equals the inner size, so the label box fits inside a circle
    // of that diameter; for example, an inner size of 100 px gives a side of about 70.7 px.
    CLUSTER_MARKER_LABEL_BOUNDS_SIZE = (float) (CLUSTER_MARKER_INNER_SIZE / Math.sqrt(2.0d));
    CLUSTER_MARKER_LABEL_BOUNDS = new RectF(0, 0, CLUSTER_MARKER_LABEL_BOUNDS_SIZE, CLUSTER_MARKER_LABEL_BOUNDS_SIZE);
    CLUSTER_MARKER_LABEL_FONT_BOLD = false;

    // Must be built before the selected icon, which wraps it as its base.
    LOCATION_MARKER_ICON = new CBLocationMarkerIcon(LOCATION_MARKER_SIZE,
                                                    LOCATION_MARKER_COLOR,
                                                    LOCATION_MARKER_STROKE_COLOR,
                                                    LOCATION_MARKER_STROKE_WIDTH);

    Bitmap selectedLocationMarkerBitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_pin_selected);
    SELECTED_LOCATION_MARKER_ICON = new CBBitmapMarkerIconOverlay(LOCATION_MARKER_ICON, selectedLocationMarkerBitmap,
                                                                  0.5f, 1.0f);

    CLUSTER_MARKER_BASE_ICON = new CBClusterMarkerIcon(CLUSTER_MARKER_INNER_SIZE,
                                                       CLUSTER_MARKER_OUTER_SIZE,
                                                       CLUSTER_MARKER_INNER_COLOR,
                                                       CLUSTER_MARKER_OUTER_COLOR,
                                                       CLUSTER_MARKER_STROKE_COLOR,
                                                       CLUSTER_MARKER_STROKE_WIDTH);

    // The bitmaps are rendered here, at class load, so the descriptors below can be created from
    // them.
    LOCATION_MARKER_BLUE_ICON_BITMAP = LOCATION_MARKER_ICON.getBitmap();
    SELECTED_LOCATION_MARKER_ICON_BITMAP = SELECTED_LOCATION_MARKER_ICON.getBitmap();
    CLUSTER_MARKER_BASE_ICON_BITMAP = CLUSTER_MARKER_BASE_ICON.getBitmap();

    LOCATION_MARKER_BITMAP_DESCRIPTOR = BitmapDescriptorFactory.fromBitmap(LOCATION_MARKER_BLUE_ICON_BITMAP);
    SELECTED_LOCATION_MARKER_BITMAP_DESCRIPTOR = BitmapDescriptorFactory.fromBitmap(SELECTED_LOCATION_MARKER_ICON_BITMAP);
    CLUSTER_MARKER_BITMAP_DESCRIPTOR = BitmapDescriptorFactory.fromBitmap(CLUSTER_MARKER_BASE_ICON_BITMAP);
  }

  /**
   * Creates a new icon on each call that draws the given label over the shared cluster base icon,
   * constrained to the label bounds, using the preferred font size and a white, non-bold font.
   */
  public static final CBMarkerIcon newClusterMarkerIcon(final String label)
  {
    CBMarkerIcon markerIcon = new CBConstrainedLabeledMarkerIcon(CLUSTER_MARKER_BASE_ICON, label,
                                                                 CLUSTER_MARKER_PREFERRED_LABEL_FONT_SIZE,
                                                                 CLUSTER_MARKER_LABEL_BOUNDS,
                                                                 CLUSTER_MARKER_LABEL_FONT_COLOR,
                                                                 CLUSTER_MARKER_LABEL_FONT_BOLD);
    return markerIcon;
  }
}

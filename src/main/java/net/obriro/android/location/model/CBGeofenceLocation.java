/*
 * Read-only view of a parcelable place with an id, a name and coordinates.
 */
package net.obriro.android.location.model;

import android.os.Parcelable;

public interface CBGeofenceLocation extends Parcelable {

  public String getId();
  public double getLatitude();
  public double getLongitude();
  public String getName();
}

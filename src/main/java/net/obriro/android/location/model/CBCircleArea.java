package net.obriro.android.location.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import net.obriro.android.util.GeoUtils;

/**
 * Circle given by a center and a radius in meters. The radius is compared directly against
 * GeoUtils.distance results.
 */
public final class CBCircleArea implements Parcelable {

  private double mLatitude;
  private double mLongitude;
  private float mRadius;

  /**
   * Initializes a {@code CBCircleArea} with zero area at latitude and longitude zero.
   */
  public CBCircleArea() {
    mLatitude = 0.0;
    mLongitude = 0.0;
    mRadius = 0.0f;
  }

  public CBCircleArea(double centerLatitude, double centerLongitude, float radiusMeters) {
    mLatitude = centerLatitude;
    mLongitude = centerLongitude;
    mRadius = radiusMeters;
  }

  /**
   * Initializes a {@code CBCircleArea} from an existing {@code CBCircleArea}.
   *
   * @param area
   */
  public CBCircleArea(CBCircleArea area) {
    mLatitude = area.mLatitude;
    mLongitude = area.mLongitude;
    mRadius = area.mRadius;
  }

  private CBCircleArea(Parcel in) {
     mLatitude = in.readDouble();
     mLongitude = in.readDouble();
     mRadius = in.readFloat();
  }

  public double getLatitude() {
    return mLatitude;
  }

  public void setLatitude(double latitude) {
    this.mLatitude = latitude;
  }

  public double getLongitude() {
    return mLongitude;
  }

  public void setLongitude(double longitude) {
    this.mLongitude = longitude;
  }

  public float getRadius() {
    return mRadius;
  }

  public void setRadius(float radius) {
    this.mRadius = radius;
  }

  /**
   * Checks whether the given point is within this {@code CBCircleArea}.
   *
   * @param latitude
   * @param longitude
   * @return
   */
  public boolean contains(double latitude, double longitude) {
    // The comparison is inclusive, so a point exactly at the radius counts as inside. A zero
    // radius accepts only points at distance 0.
    return mRadius >= GeoUtils.distance(mLatitude, mLongitude, latitude, longitude);
  }

  /**
   * Threshold multiplies the radius. A threshold of 1 matches contains, and 1.2 accepts points up
   * to 120% of the radius.
   */
  public boolean containsWithThreshold(double latitude, double longitude, float threshold) {
    return (threshold * mRadius) >= GeoUtils.distance(mLatitude, mLongitude, latitude, longitude);
  }

  /**
   * Checks whether this {@code CBCircleArea} contains the area specified.
   *
   * @param circleArea
   * @return
   */
  public boolean contains(CBCircleArea circleArea) {
    // If we're smaller than the given circle then we cannot contain its area
    if (mRadius < circleArea.mRadius)
      return false;

    // Compute the center-to-center distance and check that our circle is big enough in any case
    return mRadius >= circleArea.mRadius + GeoUtils.distance(mLatitude, mLongitude, circleArea.mLatitude, circleArea.mLongitude);
  }

  /**
   * Same test as contains(CBCircleArea), but with this circle's radius scaled by threshold. The
   * other circle's radius is left unscaled.
   */
  public boolean containsWithThreshold(CBCircleArea circleArea, float threshold) {
    // If we're smaller than the given circle then we cannot contain its area
    if ((mRadius * threshold) < circleArea.mRadius)
       return false;

    // Compute the center-to-center distance and check that our circle is big enough in any case
    return (mRadius * threshold) >= circleArea.mRadius + GeoUtils.distance(mLatitude, mLongitude, circleArea.mLatitude, circleArea.mLongitude);
  }

  /**
   * Only the four corners are tested. If every corner is within the radius, the whole box is taken
   * as inside.
   */
  public boolean contains(CBArea area) {
    return contains(area.getNorth(), area.getWest()) &&
           contains(area.getSouth(), area.getWest()) &&
           contains(area.getSouth(), area.getEast()) &&
           contains(area.getNorth(), area.getEast());
  }

  /**
   * Scales the radius of this {@code CBCircleArea} by {@code factor}.
   *
   * @param factor
   */
  public void inflate(float factor) {
    mRadius *= factor;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "Center: (%1$.6f lat, %2$.6f lon), Radius: %3$.2f", mLatitude, mLongitude, mRadius);
  }

  /* Required to implement Parcelable */

  @Override
  public void writeToParcel(Parcel out, int flags) {

    // Order must match the Parcel constructor. The radius is written as a float, not a double.
    out.writeDouble(mLatitude);
    out.writeDouble(mLongitude);
    out.writeFloat(mRadius);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<CBCircleArea> CREATOR = new Parcelable.Creator<CBCircleArea>() {

    @Override
    public CBCircleArea createFromParcel(Parcel source) {
      return new CBCircleArea(source);
    }

    @Override
    public CBCircleArea[] newArray(int size) {
      return new CBCircleArea[size];
    }

  };

}

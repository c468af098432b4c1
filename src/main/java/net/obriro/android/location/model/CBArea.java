package net.obriro.android.location.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

import net.obriro.android.util.GeoUtils;

/**
 * Axis-aligned latitude/longitude box. Constructors keep north >= south and east >= west, but the
 * setters do not enforce it. Longitudes are compared as plain numbers, so a box crossing ±180 is
 * not handled.
 */
public final class CBArea implements Parcelable {

  private double mNorth;
  private double mSouth;
  private double mEast;
  private double mWest;

  /**
   * Initializes an empty {@code CBArea} with inverted infinite bounds, so
   * that subsequent calls to {@code include} yield meaningful results.
   */
  public CBArea() {
    mNorth = Double.NEGATIVE_INFINITY;
    mSouth = Double.POSITIVE_INFINITY;
    mEast = Double.NEGATIVE_INFINITY;
    mWest = Double.POSITIVE_INFINITY;
  }

  /**
   * Initializes an {@code CBArea} with zero area at the specified point.
   *
   * @param latitude
   * @param longitude
   */
  public CBArea(double latitude, double longitude) {
    mNorth = latitude;
    mSouth = latitude;
    mEast  = longitude;
    mWest  = longitude;
  }

  /**
   * Initializes an {@code CBArea} with the specified bounds.
   *
   * @param lat1
   * @param lng1
   * @param lat2
   * @param lng2
   */
  public CBArea(double lat1, double lng1, double lat2, double lng2) {
    mNorth = Math.max(lat1, lat2);
    mSouth = Math.min(lat1, lat2);
    mEast  = Math.max(lng1, lng2);
    mWest  = Math.min(lng1, lng2);
  }

  /**
   * Initializes an {@code CBArea} from an existing {@code CBArea}.
   *
   * @param area
   */
  public CBArea(CBArea area) {
    mNorth = area.mNorth;
    mSouth = area.mSouth;
    mEast  = area.mEast;
    mWest  = area.mWest;
  }

  /**
   * Initializes an {@code CBArea} centered on the given point, spanning
   * {@code heightMeters} north-south and {@code widthMeters} east-west.
   */
  public CBArea(double centerLatitude, double centerLongitude, float heightMeters, float widthMeters) {
    // Half the span goes on each side of the center. For example, heightMeters 2000 gives dy = 0.5
    // * 2000 * 0.009 / 1000 = 0.009, and widthMeters 1000 gives dx = 0.0064. The longitude factor
    // is fixed and does not vary with latitude.
    float dy = (float) (0.5 * heightMeters * 0.009 / 1000.0);
    float dx = (float) (0.5 * widthMeters * 0.0128 / 1000.0);

    mNorth = centerLatitude + dy;
    mSouth = centerLatitude - dy;
    mEast  = centerLongitude + dx;
    mWest  = centerLongitude - dx;
  }

  /**
   * Creates an {@code CBArea} that circumscribes a {@code CBCircleArea}.
   *
   * @param circleArea
   */
  public CBArea(CBCircleArea circleArea) {
    // The circle's diameter is used as both height and width, so the box touches the circle on all
    // four sides.
    this(circleArea.getLatitude(), circleArea.getLongitude(), 2.0f * circleArea.getRadius(), 2.0f * circleArea.getRadius());
  }

  private CBArea(Parcel in) {
     mNorth = in.readDouble();
     mSouth = in.readDouble();
     mEast  = in.readDouble();
     mWest  = in.readDouble();
  }

  public double getNorth() {
    return mNorth;
  }

  public void setNorth(double north) {
    mNorth = north;
  }

  public double getSouth() {
    return mSouth;
  }

  public void setSouth(double south) {
    mSouth = south;
  }

  public double getEast() {
    return mEast;
  }

  public void setEast(double east) {
    mEast = east;
  }

  public double getWest() {
    return mWest;
  }

  public void setWest(double west) {
    mWest = west;
  }

  /**
   * Returns the central latitude of this {@code CBArea}.
   *
   * @return
   */
  public double getCenterLatitude() {
    return 0.5 * (mSouth + mNorth);
  }

  /**
   * Returns the central longitude of this {@code CBArea}.
   *
   * @return
   */
  public double getCenterLongitude() {
    return 0.5 * (mWest + mEast);
  }

  /**
   * Checks whether the given point is within this {@code CBArea}.
   *
   * @param latitude
   * @param longitude
   * @return
   */
  public boolean contains(double latitude, double longitude) {
    // The comparisons are strict, so points on an edge are outside. A zero-area box or the empty
    // default box contains no point.
    return Double.compare(latitude, mNorth) < 0 &&
           Double.compare(latitude, mSouth) > 0 &&
           Double.compare(longitude, mEast) < 0 &&
           Double.compare(longitude, mWest) > 0;
  }

  public boolean containsWithThreshold(double latitude, double longitude,
      float threshold) {
    double centerLat = getCenterLatitude();
    double centerLng = getCenterLongitude();
    // Threshold scales each half-span around the center. For a latitude span of 10 to 20 and
    // threshold 1.5, the center is 15 and the half-span is 7.5, so latitudes strictly between 7.5
    // and 22.5 pass. A threshold of 1 matches contains.
    double newHalfLat = threshold * Math.abs((mNorth - mSouth) * 0.5);
    double newHalfLng = threshold * Math.abs((mEast - mWest) * 0.5);
    return Double.compare(latitude, centerLat + newHalfLat) < 0 &&
           Double.compare(latitude, centerLat - newHalfLat) > 0 &&
           Double.compare(longitude, centerLng + newHalfLng) < 0 &&
           Double.compare(longitude, centerLng - newHalfLng) > 0;
  }

  /**
   * Checks whether this {@code CBArea} contains the area specified.
   *
   * @param area
   * @return
   */
  public boolean contains(CBArea area) {
    // The comparisons are inclusive, so an area contains itself. Because of its inverted infinite
    // bounds, the empty default area is contained by every area.
    return Double.compare(mNorth, area.mNorth) >= 0 &&
           Double.compare(mSouth, area.mSouth) <= 0 &&
           Double.compare(mEast, area.mEast) >= 0 &&
           Double.compare(mWest, area.mWest) <= 0;
  }

  public boolean contains(CBCircleArea circleArea) {
    return contains(new CBArea(circleArea));
  }

  /**
   * Expand to include the point described by {@code latitude} and {@code longitude}.
   *
   * @param latitude
   * @param longitude
   */
  public void include(double latitude, double longitude) {
    // On the empty default area, the first call sets all four bounds to the point, since the
    // infinities lose every max/min.
    mNorth = Math.max(mNorth, latitude);
    mSouth = Math.min(mSouth, latitude);
    mEast  = Math.max(mEast,  longitude);
    mWest  = Math.min(mWest,  longitude);
  }

  /**
   * Scales this {@code CBArea} by {@code factor} vertically and
   * horizontally around its center.
   *
   * @param factor
   */
  public void inflate(float factor) {
     // The center must be read before the bounds are overwritten below. The current spans are
     // measured in meters, scaled, and converted back with the same factors as the meter-based
     // constructor.
     double centerLatitude = getCenterLatitude();
     float distanceNS = GeoUtils.distance(mNorth, mWest, mSouth, mWest);
     float distanceEW = GeoUtils.distance(mNorth, mWest, mNorth, mEast);
     distanceNS *= factor;
     distanceEW *= factor;
     double dy = (float) (0.5 * distanceNS * 0.009 / 1000.0);
     double dx = (float) (0.5 * distanceEW * 0.0128 / 1000.0);
     double centerLongitude = getCenterLongitude();
     mNorth = centerLatitude + dy;
     mSouth = centerLatitude - dy;
     mEast  = centerLongitude + dx;
     mWest  = centerLongitude - dx;
  }

  /* Required to implement Parcelable */

  @Override
  public void writeToParcel(Parcel out, int flags) {

    // Field order must match the Parcel constructor exactly.
    out.writeDouble(mNorth);
    out.writeDouble(mSouth);
    out.writeDouble(mEast);
    out.writeDouble(mWest);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<CBArea> CREATOR = new Parcelable.Creator<CBArea>() {

    @Override
    public CBArea createFromParcel(Parcel source) {
      return new CBArea(source);
    }

    @Override
    public CBArea[] newArray(int size) {
      return new CBArea[size];
    }

  };

  public LatLngBounds toLatLngBounds() {
    LatLng swLatLng = new LatLng(mSouth, mWest);
    LatLng neLatLng = new LatLng(mNorth, mEast);

    return new LatLngBounds(swLatLng, neLatLng);
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "North: %1$.6f, South: %2$.6f, East: %3$.6f, West: %4$.6f", mNorth, mSouth, mEast, mWest);
  }

}

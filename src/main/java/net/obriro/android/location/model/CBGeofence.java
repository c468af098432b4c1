/*
 * Holds one circular geofence with its id, type, name, trigger transitions and last known status,
 * and passes it between components as a Parcelable. The chained constructors fill every field
 * through the setters, with enter-and-exit transitions and the EXITED status as defaults. The
 * Parcel constructor reads fields back in the order writeToParcel writes them. toGeofence turns
 * the stored values into a Play Services Geofence. Equality and hashing use the id alone.
 */
package net.obriro.android.location.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

public final class CBGeofence implements Parcelable {

  // NOTE: Values of zero (0) are reserved!
  public static final int TYPE_UNKNOWN = 0;
  /**
   * Type codes are kept as a plain int, and setType does not check them against these constants.
   */
  public static final int TYPE_LOCATION_REMINDER = 1;
  public static final int TYPE_SIGNIFICANT_LOCATION_CHANGE = 2;

  private String mId;
  private int mType;
  private String mName;
  private double mLatitude;
  private double mLongitude;
  private float mRadius;
  private int mEvents;
  private long mDuration;
  private int mNotificationDelay;
  /**
   * This is the last transition seen for this geofence. It is null after unparcelling if the
   * stored code matched no Status.
   */
  private Status mStatus;

  /**
   * Each constant carries the matching Play Services transition code, so the status can be written
   * to a Parcel and restored by findByValue.
   */
  public static enum Status {

    ENTERED(Geofence.GEOFENCE_TRANSITION_ENTER),
    DWELLING(Geofence.GEOFENCE_TRANSITION_DWELL),
    EXITED(Geofence.GEOFENCE_TRANSITION_EXIT);

    public final int value;

    private Status(int type) {
      this.value = type;
    }

    /**
     * This scans the three constants in order and returns null for any code that matches none,
     * such as a combined enter-plus-exit bitmask.
     */
    public static final Status findByValue(int value) {
      for (Status status : values()) {
        if (status.value == value)
          return status;
      }

      return null;
    }
  };

  /**
   * The geofence starts at the zero point with zero radius, and the id stays null until setId is
   * called.
   */
  public CBGeofence() {
    this(0.0, 0.0, 0.0f);
  }

  public CBGeofence(LatLng location, float radius) {
    this(location.latitude, location.longitude, radius);
  }

  public CBGeofence(Location location, float radius) {
    this(location.getLatitude(), location.getLongitude(), radius);
  }

  public CBGeofence(double latitude, double longitude, float radius) {
    // Set default values
    setId(null);
    setType(TYPE_UNKNOWN);
    setName(null);
    setLatitude(latitude);
    setLongitude(longitude);
    setRadius(radius);
    // Events is a bitmask of transition codes: entering and leaving trigger by default, and
    // dwelling does not.
    setEvents((Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT));
    setDuration(0);
    setNotificationDelay(0);
    setStatus(Status.EXITED);
  }
  /**
   * Fields are read in the same order writeToParcel writes them, so changing one side without the
   * other shifts every later field.
   */
  private CBGeofence(Parcel in) {
    setId(in.readString());
    setType(in.readInt());
    setName(in.readString());
    setLatitude(in.readDouble());
    setLongitude(in.readDouble());
    setRadius(in.readFloat());
    setEvents(in.readInt());
    setDuration(in.readLong());
    setNotificationDelay(in.readInt());
    setStatus(Status.findByValue(in.readInt()));
  }

  public void setId(String id) {
    this.mId = id;
  }

  public String getId() {
    return mId;
  }

  public void setType(int type) {
    this.mType = type;
  }

  public int getType() {
    return mType;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public String getName() {
    return mName;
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

  public int getEvents() {
    return mEvents;
  }

  public void setEvents(int events) {
    this.mEvents = events;
  }

  public long getDuration() {
    return mDuration;
  }

  public void setDuration(long duration) {
    this.mDuration = duration;
  }

  public int getNotificationDelay() {
    return mNotificationDelay;
  }

  public void setNotificationDelay(int notificationDelay) {
    this.mNotificationDelay = notificationDelay;
  }

  public Status getStatus() {
    return mStatus;
  }

  public void setStatus(Status status) {
    this.mStatus = status;
  }

  /* Required to implement Parcelable */

  @Override
  public void writeToParcel(Parcel out, int flags) {

    out.writeString(mId);
    out.writeInt(mType);
    out.writeString(mName);
    out.writeDouble(mLatitude);
    out.writeDouble(mLongitude);
    out.writeFloat(mRadius);
    out.writeInt(mEvents);
    out.writeLong(mDuration);
    out.writeInt(mNotificationDelay);
    // The status is stored as its transition code, not its ordinal, so findByValue can restore it.
    out.writeInt(mStatus.value);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<CBGeofence> CREATOR = new Parcelable.Creator<CBGeofence>() {

    @Override
    public CBGeofence createFromParcel(Parcel source) {
      return new CBGeofence(source);
    }

    @Override
    public CBGeofence[] newArray(int size) {
      return new CBGeofence[size];
    }

  };

  /**
   * Each stored field maps onto one builder setting: the radius is in meters, and the notification
   * delay goes in as the responsiveness.
   */
  public Geofence toGeofence() {
    return new Geofence.Builder()
      .setRequestId(mId)
      .setCircularRegion(mLatitude, mLongitude, mRadius)
      .setTransitionTypes(mEvents)
      .setNotificationResponsiveness(mNotificationDelay)
      .setExpirationDuration(-1) //Geofence.NEVER_EXPIRE
      .setLoiteringDelay(0) // Valid on GEOFENCE_TRANSITION_DWELL only
      .build();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof CBGeofence))
      return false;

    // Only ids are compared, so name, position and status play no part in equality.
    return SafeComparator.STRING.compare(mId, ((CBGeofence) obj).getId()) == 0;
  }

  @Override
  public int hashCode() {
    // Only the id is hashed, which keeps this consistent with equals. A null id hashes to 0.
    return (mId != null) ? mId.hashCode() : 0;
  }

}

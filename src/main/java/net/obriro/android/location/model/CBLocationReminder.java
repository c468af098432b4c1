/*
 * Records that the signed-in user set a reminder for one location, together with its creation
 * time, and passes it between components as a Parcelable. The String constructor takes the user id
 * from the current API session when the object is built. The no-argument constructor leaves every
 * field at a sentinel value or null.
 */
package net.obriro.android.location.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.UserSession;

public final class CBLocationReminder implements Parcelable {

  private int mId;
  private String mUserId;
  private String mLocationId;
  private long mTimestamp;

  public CBLocationReminder() {
    // Integer.MIN_VALUE marks an id that has not been assigned yet, and the String constructor
    // uses it the same way.
    mId = Integer.MIN_VALUE;
    mUserId = null;
    mLocationId = null;
    mTimestamp = Long.MIN_VALUE;
  }

  public CBLocationReminder(String locationId) {
    mId = Integer.MIN_VALUE;
    UserSession session = CBApiManager.getInstance().getUserSession();
    // With no active session, the user id stays null rather than causing a failure.
    mUserId = (session != null) ? session.getUserId() : null;
    mLocationId = locationId;
    // The creation time is in epoch milliseconds from the device clock.
    mTimestamp = System.currentTimeMillis();
  }

  /**
   * The fields must be read in exactly the order writeToParcel writes them.
   */
  private CBLocationReminder(Parcel in) {
    mId = in.readInt();
    mUserId = in.readString();
    mLocationId = in.readString();
    mTimestamp = in.readLong();
  }

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    this.mId = id;
  }

  public String getUserId() {
    return mUserId;
  }

  public void setUserId(String userId) {
    this.mUserId = userId;
  }

  public String getLocationId() {
    return mLocationId;
  }

  public void setLocationId(String locationId) {
    this.mLocationId = locationId;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  public void setTimestamp(long timestamp) {
    this.mTimestamp = timestamp;
  }

  /* Required to implement Parcelable */

  @Override
  public void writeToParcel(Parcel out, int flags) {

    out.writeInt(mId);
    out.writeString(mUserId);
    out.writeString(mLocationId);
    out.writeLong(mTimestamp);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<CBLocationReminder> CREATOR = new Parcelable.Creator<CBLocationReminder>() {

    @Override
    public CBLocationReminder createFromParcel(Parcel source) {
      return new CBLocationReminder(source);
    }

    @Override
    public CBLocationReminder[] newArray(int size) {
      return new CBLocationReminder[size];
    }

  };

}

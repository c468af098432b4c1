/*
 * Makes the SDK localized string Parcelable by writing its key and then its value as two strings.
 * CREATOR lets the Android framework build instances from a Parcel.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.LocalizedString;

import org.json.JSONObject;

public final class CBLocalizedString extends LocalizedString implements Parcelable {
  
  public CBLocalizedString() {
    super();
  }
  
  public CBLocalizedString(LocalizedString other) {
    super(other);
  }
  
  public CBLocalizedString(JSONObject json) {
    super(json);
  }
  
  public CBLocalizedString(Parcel in) {}
  
  /**
   * Zero: the parcel holds no file descriptors.
   */
  @Override
  public final int describeContents() {
    return 0;
  }
  
  @Override
  public final void writeToParcel(Parcel out, int flags) {
    out.writeString(getKey());
    out.writeString(getValue());
  }
  
  public static final Creator<CBLocalizedString> CREATOR = new Creator<CBLocalizedString>() {
    
    @Override
    public final CBLocalizedString createFromParcel(Parcel source) {
      return new CBLocalizedString(source);
    }
    
    // Used by Parcel when reading typed arrays; it only allocates, leaving every slot null.
    @Override
    public final CBLocalizedString[] newArray(int size) {
      return new CBLocalizedString[size];
    }
    
  };
  
}

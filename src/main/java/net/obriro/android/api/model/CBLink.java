/*
 * Makes the SDK link Parcelable. The label, icon URL and type go as strings, followed by the data
 * map as a count and then alternating key and value strings. The private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.model.Link;

import org.json.JSONObject;

public final class CBLink extends Link implements Parcelable {

  public CBLink() {
    super();
  }
  
  public CBLink(Link other) {
    super(other);
  }
  
  public CBLink(JSONObject json) {
    super(json);
  }
  
  private CBLink(Parcel in) {
    setLabel(in.readString());
    setIconUrl(in.readString());
    setType(in.readString());
    // A zero count means no pairs follow and setData is not called, so a null map and an empty map
    // both come back with whatever data Link's no-argument constructor leaves.
    int dataLength = in.readInt();
    if (dataLength > 0) {
      HashMap<String, String> data = new HashMap<String, String>(dataLength);
      for (int i = 0; i < dataLength; ++i) {
        data.put(in.readString(), in.readString());
      }
      setData(data);
    }
  }
  
  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    out.writeString(getLabel());
    out.writeString(getIconUrl());
    out.writeString(getType());
    
    final HashMap<String, String> data = getData();
    // A null map is written as a zero count so the reader stays in step with the stream.
    final int dataLength = (data != null) ? data.size() : 0;
    out.writeInt(dataLength);
    if (dataLength > 0) {
      for (Map.Entry<String, String> entry : data.entrySet()) {
        out.writeString(entry.getKey());
        out.writeString(entry.getValue());
      }
    }
  }

  public static final Creator<CBLink> CREATOR = new Creator<CBLink>() {

    @Override
    public final CBLink createFromParcel(Parcel source) {
      return new CBLink(source);
    }

    @Override
    public final CBLink[] newArray(int size) {
      return new CBLink[size];
    }
    
  };
  
}

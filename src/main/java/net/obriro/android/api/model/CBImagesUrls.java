/*
 * Makes the SDK image URL set Parcelable so it can travel inside Android parcels. The parcel
 * carries three strings: the cropped, resized and blurred image URLs. The Parcel constructor must
 * read them in exactly the order writeToParcel writes them.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.ImageUrls;

import org.json.JSONObject;

public final class CBImagesUrls extends ImageUrls implements Parcelable {

  public CBImagesUrls() {
    super();
  }

  public CBImagesUrls(ImageUrls other) {
    super(other);
  }

  public CBImagesUrls(JSONObject json) {
    super(json);
  }
  
  /**
   * Reads in the same cropped, resized, blurred order that writeToParcel uses; reordering either
   * side alone swaps the URLs.
   */
  public CBImagesUrls(Parcel in) {
    setCroppedImage(in.readString());
    setResizedImage(in.readString());
    setBlurredImage(in.readString());
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    out.writeString(getCroppedImage());
    out.writeString(getResizedImage());
    out.writeString(getBlurredImage());
  }
  
  public static final Creator<CBImagesUrls> CREATOR = new Creator<CBImagesUrls>() {

    @Override
    public final CBImagesUrls createFromParcel(Parcel source) {
      return new CBImagesUrls(source);
    }

    @Override
    public final CBImagesUrls[] newArray(int size) {
      return new CBImagesUrls[size];
    }
    
  };

}

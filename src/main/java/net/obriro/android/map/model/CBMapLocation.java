/*
 * Map-side location that adds a light flag and a parent cluster link to CBLocation, so the
 * clustering code can group it. The flag is carried through copying, JSON and parcels, and each of
 * these handles it after the superclass has handled its own fields. The parent cluster is never
 * serialized. Every constructor leaves it null, and it is set afterwards through setParentCluster.
 */
package net.obriro.android.map.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.api.model.CBLocation;
import net.obriro.android.map.cluster.CBCluster;
import net.obriro.android.map.cluster.CBClusterable;
import net.obriro.sdk.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBMapLocation extends CBLocation implements CBClusterable
{
  private static final String JSON_KEY_IS_LIGHT = "is_light";

  public static final Parcelable.Creator<CBMapLocation> CREATOR = new Parcelable.Creator<CBMapLocation>()
  {
    @Override
    public final CBMapLocation createFromParcel(final Parcel parcelIn)
    {
      return new CBMapLocation(parcelIn);
    }

    @Override
    public final CBMapLocation[] newArray(final int aSize)
    {
      return new CBMapLocation[aSize];
    }
  };

  private boolean mIsLight = false;
  private CBCluster mParentCluster = null;

  public CBMapLocation()
  {
    super();
  }

  public CBMapLocation(final Location other)
  {
    super(other);
    // When the source is a plain Location, mIsLight keeps its default of false.
    if (other instanceof CBMapLocation)
    {
      mIsLight = ((CBMapLocation) other).mIsLight;
      mParentCluster = null;
    }
  }

  public CBMapLocation(final JSONObject jsonObject)
  {
    super(jsonObject);

    // optBoolean returns false when the key is missing or is not a boolean, so JSON without the
    // flag reads as not light.
    mIsLight = jsonObject.optBoolean(JSON_KEY_IS_LIGHT);
    mParentCluster = null;
  }

  public CBMapLocation(final Parcel parcelIn)
  {
    super(parcelIn);

    // The flag must be read after the superclass fields, in the same order that writeToParcel
    // writes them.
    mIsLight = (parcelIn.readByte() != 0);

    mParentCluster = null;
  }

  @Override
  public final void setParentCluster(final CBCluster parentCluster)
  {
    mParentCluster = parentCluster;
  }

  @Override
  public final CBCluster getParentCluster()
  {
    return mParentCluster;
  }

  public final void setIsLight(final boolean value)
  {
    mIsLight = value;
  }

  public final boolean isLight()
  {
    return mIsLight;
  }

  @Override
  public final void writeToParcel(final Parcel parcelOut, final int aFlags)
  {
    super.writeToParcel(parcelOut, aFlags);
    parcelOut.writeByte((byte) (mIsLight ? 1 : 0));
  }

  @Override
  public void copy(final Location other)
  {
    super.copy(other);

    // When the source is a plain Location, both mIsLight and the current parent cluster are left
    // unchanged.
    if (other instanceof CBMapLocation)
    {
      mIsLight = ((CBMapLocation) other).mIsLight;
      mParentCluster = null;
    }
  }

  @Override
  public final JSONObject toJSONObject()
  {
    JSONObject jsonObject = super.toJSONObject();
    try
    {
      jsonObject.put(JSON_KEY_IS_LIGHT, mIsLight);
    }
    catch (JSONException e)
    {
      // The JSONException from put is rethrown unchecked because toJSONObject declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
    return jsonObject;
  }
}

/*
 * Describes a punchcard redemption location by its id, latitude and longitude, and makes it
 * Parcelable. Besides the empty, copy and JSON constructors, it can be filled from a
 * CBCognitoPunchcardLocationData by copying those same three values. The parcel form is the id
 * string followed by two doubles, latitude then longitude.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.cognito.data.CBCognitoPunchcardLocationData;
import net.obriro.sdk.model.PunchcardRedemptionLocation;

import org.json.JSONObject;

public final class
CBPunchcardRedemptionLocation
      extends PunchcardRedemptionLocation
      implements Parcelable
   {

   public
   CBPunchcardRedemptionLocation()
      {
      }

   public
   CBPunchcardRedemptionLocation(PunchcardRedemptionLocation src)
      {
      super(src);
      }

   public
   CBPunchcardRedemptionLocation(JSONObject jsonObject)
      {
      super(jsonObject);
      }

   /**
    * This constructor is public, unlike the parcel constructors of the neighbouring models, so
    * code other than CREATOR can read an instance from a parcel positioned at its data.
    */
   public
   CBPunchcardRedemptionLocation(Parcel parcel)
      {
      super();
      setLocationId(     parcel.readString());
      setLatitude( parcel.readDouble());
      setLongitude(parcel.readDouble());
      }

   /**
    * locationData must not be null, because the first getter call would throw a
    * NullPointerException.
    */
   public
   CBPunchcardRedemptionLocation(CBCognitoPunchcardLocationData locationData)
      {
      super();
      setLocationId(locationData.getLocationId());
      setLatitude( locationData.getLatitude());
      setLongitude(locationData.getLongitude());
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      // Write order is id, latitude, longitude, and it must match the Parcel constructor.
      parcel.writeString(      getLocationId());
      parcel.writeDouble(getLatitude());
      parcel.writeDouble(getLongitude());
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

   public static final Parcelable.Creator<CBPunchcardRedemptionLocation> CREATOR;

   static
      {
      CREATOR = new Parcelable.Creator<CBPunchcardRedemptionLocation>()
         {
         @Override
         public CBPunchcardRedemptionLocation
         createFromParcel(Parcel source)
            {
            return new CBPunchcardRedemptionLocation(source);
            }

         @Override
         public CBPunchcardRedemptionLocation[]
         newArray(int size)
            {
            return new CBPunchcardRedemptionLocation[size];
            }
         };
      }

   }

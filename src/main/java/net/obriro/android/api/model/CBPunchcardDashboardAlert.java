/*
 * Holds a punchcard dashboard alert that adds a punchcard location and a started flag to a local
 * dashboard alert. It can be built empty, copied, read from JSON or read from a Parcel, and
 * written back to JSON or a Parcel. Every constructor except the Parcel one forces the type to
 * INFORMATIONAL and the rotate seconds to Integer.MIN_VALUE. The Parcel constructor leaves those
 * values to whatever super(parcel) restores. writeToParcel writes the superclass fields first,
 * then the location, then one byte for the flag, and the Parcel constructor must read them in that
 * same order.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.DashboardAlert;

import org.json.JSONException;
import org.json.JSONObject;

public final class
CBPunchcardDashboardAlert
      extends CBLocalDashboardAlert
   {

   private static final String JSON_KEY_LOCATION = "location";
   private static final String JSON_KEY_STARTED  = "started";

   private CBLocation mPunchcardLocation;
   private boolean mPunchcardStarted;

   public
   CBPunchcardDashboardAlert()
      {
      setType(DashboardAlert.Type.INFORMATIONAL);
      setRotateSeconds(Integer.MIN_VALUE);
      }

   public
   CBPunchcardDashboardAlert(CBPunchcardDashboardAlert src)
      {
      super(src);
      setType(DashboardAlert.Type.INFORMATIONAL);
      setRotateSeconds(Integer.MIN_VALUE);
      // Assigning the reference means the copy and the source share one CBLocation object, so
      // changing that location through one of them shows in the other.
      mPunchcardLocation = src.mPunchcardLocation;
      mPunchcardStarted     = src.mPunchcardStarted;
      }

   public
   CBPunchcardDashboardAlert(JSONObject jsonObject)
      {
      super(jsonObject);
      setType(DashboardAlert.Type.INFORMATIONAL);
      setRotateSeconds(Integer.MIN_VALUE);
      JSONObject jsonLocation = jsonObject.optJSONObject(JSON_KEY_LOCATION);
      // A missing "location" key, or one whose value is not a JSON object, leaves the location
      // null rather than failing.
      mPunchcardLocation = (jsonLocation != null) ? new CBLocation(jsonLocation) : null;
      // The flag defaults to false when "started" is absent.
      mPunchcardStarted     = jsonObject.optBoolean(JSON_KEY_STARTED, false);
      }

   public
   CBPunchcardDashboardAlert(Parcel parcel)
      {
      super(parcel);
      // The CBLocation class loader lets the parcel find the location's creator, and a null
      // written by writeParcelable comes back as null.
      mPunchcardLocation = parcel.readParcelable(CBLocation.class.getClassLoader());
      // Any non-zero byte reads as true, which matches the 1 or 0 written by writeToParcel.
      mPunchcardStarted  = parcel.readByte() != 0;
      }

   public CBLocation
   getPunchcardLocation()
      {
      return mPunchcardLocation;
      }

   public void
   setPunchcardLocation(CBLocation y)
      {
      mPunchcardLocation = y;
      }

   public boolean
   isPunchcardStarted()
      {
      return mPunchcardStarted;
      }

   public void
   setPunchcardStarted(boolean y)
      {
      mPunchcardStarted = y;
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      super.writeToParcel(parcel, flags);
      // This order must match the Parcel constructor: superclass fields, then location, then flag.
      parcel.writeParcelable(mPunchcardLocation, flags);
      parcel.writeByte(mPunchcardStarted ? (byte) 1 : (byte) 0);
      }

   @Override
   public JSONObject
   toJSONObject()
      {
      JSONObject jsonObject = super.toJSONObject();
      try
         {
         // The location key is left out when the location is null, so parsing the JSON back
         // through the JSON constructor gives null again.
         if (null != mPunchcardLocation)
            jsonObject.put(JSON_KEY_LOCATION, mPunchcardLocation.toJSONObject());
         jsonObject.put(JSON_KEY_STARTED, mPunchcardStarted);
         }
      catch (JSONException e)
         {
         // Wrapping the checked JSONException in an unchecked exception lets this override keep a
         // signature with no throws clause.
         throw new RuntimeException(e);
         }
      return jsonObject;
      }

   public static final Parcelable.Creator<CBPunchcardDashboardAlert> CREATOR = new Parcelable.Creator<CBPunchcardDashboardAlert>()
      {
      @Override
      public CBPunchcardDashboardAlert
      createFromParcel(Parcel source)
         {
         return new CBPunchcardDashboardAlert(source);
         }

      @Override
      public CBPunchcardDashboardAlert[]
      newArray(int size)
         {
         return new CBPunchcardDashboardAlert[size];
         }
      };

   }

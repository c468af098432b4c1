/*
 * Makes PunchcardPunch Parcelable without adding any state. The copy and JSON constructors pass
 * straight to the superclass. The parcel form holds five values in a fixed order: punchcard id,
 * organization id, code, count, and the first-time flag stored as one byte.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PunchcardPunch;

import org.json.JSONObject;

public final class
CBPunchcardPunch
      extends PunchcardPunch
      implements Parcelable
   {

   public
   CBPunchcardPunch()
      {
      // default constructor
      }

   public
   CBPunchcardPunch(PunchcardPunch src)
      {
      super(src);
      }

   public
   CBPunchcardPunch(JSONObject jsonObject)
      {
      super(jsonObject);
      }

   /**
    * Being private, this constructor is only reached through CREATOR, and it must read fields in
    * the exact order writeToParcel writes them.
    */
   private
   CBPunchcardPunch(Parcel parcel)
      {
      super();
      setPunchcardId(parcel.readString());
      setOrganizationId(parcel.readString());
      setCode(parcel.readString());
      setCount(parcel.readInt());
      // Any non-zero byte means true, matching the 1 or 0 that writeToParcel writes.
      setIsFirstTime((parcel.readByte() != 0) ? true : false);
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      // Keep this sequence in step with the Parcel constructor, because a reordered or added field
      // shifts every read that follows it.
      parcel.writeString(getPunchcardId());
      parcel.writeString(getOrganizationId());
      parcel.writeString(getCode());
      parcel.writeInt(getCount());
      parcel.writeByte(isFirstTime() ? (byte) 1 : (byte) 0);
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

   public static final Parcelable.Creator<CBPunchcardPunch> CREATOR = new Parcelable.Creator<CBPunchcardPunch>()
      {
      @Override
      public CBPunchcardPunch
      createFromParcel(Parcel source)
         {
         return new CBPunchcardPunch(source);
         }

      @Override
      public CBPunchcardPunch[]
      newArray(int size)
         {
         return new CBPunchcardPunch[size];
         }
      };

   }

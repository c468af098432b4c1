/*
 * Extends a punchcard scan with a local numeric id and a user id, and makes the whole scan
 * Parcelable. Long.MIN_VALUE for the id and null for the user id mark these as unknown, and they
 * keep those defaults unless they are copied from another CBPunchcardScan or read from a parcel.
 * The parcel layout is id, user id, latitude, longitude, accuracy, timestamp, timezone offset, a
 * punch count, and then a punch array written only when the count is positive.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardScan;

import org.json.JSONObject;

public final class
CBPunchcardScan
      extends PunchcardScan
      implements Parcelable
   {

   private long   mId;
   private String mUserId;

   public
   CBPunchcardScan()
      {
      mId     = Long.MIN_VALUE;
      mUserId = null;
      }

   public
   CBPunchcardScan(PunchcardScan src)
      {
      super(src);
      // Only a source that is itself a CBPunchcardScan has an id and user id to copy, and any
      // other scan gets the defaults.
      if (src instanceof CBPunchcardScan)
         {
         CBPunchcardScan src2 = (CBPunchcardScan) src;
         mId     = src2.mId;
         mUserId = src2.mUserId;
         }
      else
         {
         mId = Long.MIN_VALUE;
         mUserId = null;
         }
      }

   public
   CBPunchcardScan(JSONObject jsonObject)
      {
      super(jsonObject);
      // The JSON form does not carry the id or user id, so both start at their defaults.
      mId     = Long.MIN_VALUE;
      mUserId = null;
      }

   private
   CBPunchcardScan(Parcel parcel)
      {
      super();
      mId     = parcel.readLong();
      mUserId = parcel.readString();
      setLatitude( parcel.readDouble());
      setLongitude(parcel.readDouble());
      setAccuracy( parcel.readFloat());
      setTimestamp(parcel.readLong());
      setTimezoneOffset(parcel.readInt());
      // A count of 0 means no array was written, so none is read and the punches become null; an
      // empty array therefore comes back from a parcel as null.
      int count = parcel.readInt();
      PunchcardPunch[] scans = null;
      if (count > 0)
         {
         scans = new PunchcardPunch[count];
         // This class's loader is used to resolve the element creators, such as
         // CBPunchcardPunch.CREATOR.
         Parcelable[] parcelables = parcel.readParcelableArray(getClass().getClassLoader());
         for (int i = 0; i < count; ++i)
            scans[i] = (PunchcardPunch) parcelables[i];
         }
      // Each element is cast back to PunchcardPunch, which holds because only PunchcardPunch
      // values, or CBPunchcardPunch wrappers of them, were written.
      setPunchcardPunches(scans);
      }

   public long
   getId()
      {
      return mId;
      }

   public void
   setId(long y)
      {
      mId = y;
      }

   public String
   getUserId()
      {
      return mUserId;
      }

   public void
   setUserId(String y)
      {
      mUserId = y;
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      parcel.writeLong(mId);
      parcel.writeString(mUserId);
      parcel.writeDouble(getLatitude());
      parcel.writeDouble(getLongitude());
      parcel.writeFloat(getAccuracy());
      parcel.writeLong(getTimestamp());
      parcel.writeInt(getTimezoneOffset());
      PunchcardPunch[] scans = getPunchcardPunches();
      // A null punch array is written as a count of 0 with no array after it.
      int count = (null != scans) ? scans.length : 0;
      parcel.writeInt(count);
      if (count > 0)
         {
         Parcelable[] parcelables = new Parcelable[count];
         for (int i = 0; i < count; ++i)
            {
            PunchcardPunch scan = scans[i];
            // A punch that is not Parcelable is wrapped in a CBPunchcardPunch copy. For example, a
            // plain PunchcardPunch is written as a CBPunchcardPunch and comes back from the parcel
            // as one.
            parcelables[i] = (scan instanceof Parcelable) ? (Parcelable) scan : new CBPunchcardPunch(scan);
            }
         parcel.writeParcelableArray(parcelables, flags);
         }
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

   public static final Parcelable.Creator<CBPunchcardScan> CREATOR = new Parcelable.Creator<CBPunchcardScan>()
      {
      @Override
      public CBPunchcardScan
      createFromParcel(Parcel source)
         {
         return new CBPunchcardScan(source);
         }

      @Override
      public CBPunchcardScan[]
      newArray(int size)
         {
         return new CBPunchcardScan[size];
         }
      };

   }

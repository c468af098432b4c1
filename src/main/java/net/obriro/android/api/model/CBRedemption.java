/*
 * Extends a redemption with a local id, a user id and a deliverable flag, and makes it Parcelable,
 * including its nested coupon and punchcard redemption arrays. Long.MIN_VALUE, null and false act
 * as defaults unless these values are copied from another CBRedemption or read from a parcel. The
 * parcel layout is id, user id, deliverable byte and list id, then a coupon count and its array,
 * then a punchcard count and its array, then latitude, longitude, accuracy, timestamp and timezone
 * offset. Each array is written only when its count is positive, so writeToParcel and the Parcel
 * constructor must stay in step.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.PunchcardRedemption;
import net.obriro.sdk.model.Redemption;

import org.json.JSONObject;

public final class
CBRedemption
   extends Redemption
   implements Parcelable
   {
   
   private long    mId;
   private String  mUserId;
   private boolean mDeliverable;
   
   public
   CBRedemption()
      {
      mId          = Long.MIN_VALUE;
      mUserId      = null;
      mDeliverable = false;
      }
   
   public
   CBRedemption(Redemption src)
      {
      super(src);
      // Only a CBRedemption source has the id, user id and deliverable values to copy, and any
      // other Redemption gets the defaults.
      if (src instanceof CBRedemption)
         {
         CBRedemption src2 = (CBRedemption) src;
         mId          = src2.mId;
         mUserId      = src2.mUserId;
         mDeliverable = src2.mDeliverable;
         }
      else
         {
         mId          = Long.MIN_VALUE;
         mUserId      = null;
         mDeliverable = false;
         }
      }
   
   public
   CBRedemption(JSONObject jsonObject)
      {
      super(jsonObject);
      // The JSON form does not carry these three values, so they start at their defaults.
      mId          = Long.MIN_VALUE;
      mUserId      = null;
      mDeliverable = false;
      }
   
   public
   CBRedemption(Parcel parcel)
      {
      // No super call is written, so the superclass no-argument constructor runs before these
      // reads.
      mId = parcel.readLong();
      mUserId = parcel.readString();
      mDeliverable = (0 != parcel.readByte());
      setListId(parcel.readString());
      int         count;
      Parcelable[] parcelables;
      // A count of 0 means no coupon array follows, so the coupon redemptions are set to null, and
      // an empty array written earlier also comes back as null.
      count = parcel.readInt();
      CouponRedemption[] couponRedemptions = null;
      if (count > 0)
         {
         couponRedemptions = new CouponRedemption[count];
         // This class's loader resolves the element creators, such as those of CBCouponRedemption
         // and CBPunchcardRedemption.
         parcelables = parcel.readParcelableArray(getClass().getClassLoader());
         for (int i = 0; i < count; ++i)
            couponRedemptions[i] = (CouponRedemption) parcelables[i];
         }
      setCouponRedemptions(couponRedemptions);
      // The punchcard count is read only after the coupon section, because the coupon array sits
      // between the two counts.
      count = parcel.readInt();
      PunchcardRedemption[] punchcardRedemptions = null;
      if (count > 0)
         {
         punchcardRedemptions = new PunchcardRedemption[count];
         parcelables = parcel.readParcelableArray(getClass().getClassLoader());
         for (int i = 0; i < count; ++i)
            punchcardRedemptions[i] = (PunchcardRedemption) parcelables[i];
         }
      setPunchcardRedemptions(punchcardRedemptions);
      // The location and time fields come after both arrays, so any change to an array section
      // shifts these reads.
      setLatitude( parcel.readDouble());
      setLongitude(parcel.readDouble());
      setAccuracy( parcel.readFloat());
      setTimestamp(parcel.readLong());
      setTimezoneOffset(parcel.readInt());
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
   
   public boolean
   isDeliverable()
      {
      return mDeliverable;
      }
   
   public void
   setDeliverable(boolean y)
      {
      mDeliverable = y;
      }
   
   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      parcel.writeLong(mId);
      parcel.writeString(mUserId);
      parcel.writeByte(mDeliverable ? (byte) 1 : (byte) 0);
      parcel.writeString(getListId());
      int         count;
      Parcelable[] parcelables;
      CouponRedemption[] couponRedemptions = getCouponRedemptions();
      // A null coupon array is written as a count of 0 with no array after it.
      count = (null != couponRedemptions) ? couponRedemptions.length : 0;
      parcel.writeInt(count);
      if (count > 0)
         {
         parcelables = new Parcelable[count];
         for (int i = 0; i < count; ++i)
            {
            CouponRedemption couponRedemption = couponRedemptions[i];
            // A coupon redemption that is not Parcelable is wrapped in a CBCouponRedemption copy,
            // so it is read back as that type.
            parcelables[i] = (couponRedemption instanceof Parcelable)
                           ? (Parcelable) couponRedemption
                           : new CBCouponRedemption(couponRedemption);
            }
         parcel.writeParcelableArray(parcelables, flags);
         }
      PunchcardRedemption[] punchcardRedemptions = getPunchcardRedemptions();
      count = (null != punchcardRedemptions) ? punchcardRedemptions.length : 0;
      parcel.writeInt(count);
      if (count > 0)
         {
         parcelables = new Parcelable[count];
         for (int i = 0; i < count; ++i)
            {
            PunchcardRedemption punchcardRedemption = punchcardRedemptions[i];
            // A punchcard redemption that is not Parcelable is wrapped in a CBPunchcardRedemption,
            // whose parcel form keeps only the redeemable id and location id.
            parcelables[i] = (punchcardRedemption instanceof Parcelable)
                           ? (Parcelable) punchcardRedemption
                           : new CBPunchcardRedemption(punchcardRedemption);
            }
         parcel.writeParcelableArray(parcelables, flags);
         }
      // These five values close the layout and must be read last, in this same order, by the
      // Parcel constructor.
      parcel.writeDouble(getLatitude());
      parcel.writeDouble(getLongitude());
      parcel.writeFloat(getAccuracy());
      parcel.writeLong(getTimestamp());
      parcel.writeInt(getTimezoneOffset());
      }
   
   @Override
   public int
   describeContents()
      {
      return 0;
      }
   
   public static final Parcelable.Creator<CBRedemption> CREATOR;
   
   static
      {
      CREATOR = new Parcelable.Creator<CBRedemption>()
         {
         @Override
         public CBRedemption
         createFromParcel(Parcel source)
            {
            return new CBRedemption(source);
            }
         
         @Override
         public CBRedemption[]
         newArray(int size)
            {
            return new CBRedemption[size];
            }
         };
      }
   
   }

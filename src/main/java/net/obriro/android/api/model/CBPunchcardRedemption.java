/*
 * Makes PunchcardRedemption Parcelable without adding any state. The copy and JSON constructors
 * defer to the superclass. The parcel form carries only two strings, the redeemable id and then
 * the location id. CREATOR is assigned in a static initializer, which behaves the same as an
 * inline field initializer.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PunchcardRedemption;

import org.json.JSONObject;

public final class
CBPunchcardRedemption
   extends PunchcardRedemption
   implements Parcelable
   {
   
   public
   CBPunchcardRedemption()
      {
      }
   
   public
   CBPunchcardRedemption(PunchcardRedemption src)
      {
      super(src);
      }
   
   public
   CBPunchcardRedemption(JSONObject jsonObject)
      {
      super(jsonObject);
      }
   
   private
   CBPunchcardRedemption(Parcel parcel)
      {
      super();
      // This order must mirror writeToParcel: redeemable id first, then location id.
      setRedeemableId(parcel.readString());
      setLocationId(parcel.readString());
		}
   
   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      // Only these two values go into the parcel, so a redemption rebuilt from it holds just these
      // two values.
      parcel.writeString(getRedeemableId());
      parcel.writeString(getLocationId());
		}

	@Override
   public int
   describeContents()
	   {
		return 0;
		}

	public static final Parcelable.Creator<CBPunchcardRedemption> CREATOR;
	
	static
	   {
      CREATOR = new Parcelable.Creator<CBPunchcardRedemption>()
         {
         @Override
         public CBPunchcardRedemption
         createFromParcel(Parcel source)
	         {
            return new CBPunchcardRedemption(source);
	         }
         
         @Override
         public CBPunchcardRedemption[]
         newArray(int size)
	         {
            return new CBPunchcardRedemption[size];
	         }
	      };
      }

   }

/*
 * Describes one saving as a redemption id, redemption date, offer, location name and three float
 * amounts, and makes it Parcelable. The parcel form is the four strings followed by estimated
 * savings, actual savings and total transaction value. Equality and hashing look only at the
 * redemption id.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrebex.android.util.SafeComparator;

import net.obriro.sdk.model.Saving;

import org.json.JSONObject;

public class
CBSaving
   extends       Saving
   implements Parcelable
   {

   public static final int MAX_INTEGER_DIGITS = 7;
   public static final int MAX_FRACTION_DIGITS = 2;

   public
   CBSaving()
      {
      // default constructor
      }

   public
   CBSaving(Saving src)
      {
      super(src);
      }

   public
   CBSaving(JSONObject jsonObject)
      {
      super(jsonObject);
      }

   public
   CBSaving(Parcel parcel)
      {
      super();
      setRedemptionId(      parcel.readString());
      setRedemptionDate(    parcel.readString());
      setOffer(             parcel.readString());
      setLocationName(      parcel.readString());
      // The amounts are stored as floats, so they go through the parcel at float precision, in the
      // same order that writeToParcel writes them.
      setEstimatedSavings(  parcel.readFloat());
      setActualSavings(     parcel.readFloat());
      setTotalTransactionValue(parcel.readFloat());
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      parcel.writeString(      getRedemptionId());
      parcel.writeString(      getRedemptionDate());
      parcel.writeString(      getOffer());
      parcel.writeString(      getLocationName());
      parcel.writeFloat(       getEstimatedSavings());
      parcel.writeFloat(       getActualSavings());
      parcel.writeFloat(getTotalTransactionValue());
      }

   @Override
   public boolean
   equals(Object object)
      {
      if (null == object) return false;
      // The instanceof check means that instances of subclasses of this non-final class can also
      // compare equal.
      if (!(object instanceof CBSaving)) return false;
      String id1 = getRedemptionId();
      String id2 = ((CBSaving) object).getRedemptionId();
      // Two savings are equal whenever SafeComparator.STRING returns 0 for their redemption ids,
      // and every other field is ignored. For example, two savings with id "r1" but different
      // offers count as equal.
      return (0 == SafeComparator.STRING.compare(id1, id2));
      }

   @Override
   public int
   hashCode()
      {
      // The hash comes from the id string alone, matching the fields that equals compares.
      String id = getRedemptionId();
      // With a null id the hash is a constant, so all such savings hash alike.
      return (null != id) ? id.hashCode() : 0;
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

   public static final Parcelable.Creator<CBSaving> CREATOR = new Parcelable.Creator<CBSaving>()
      {
      @Override
      public CBSaving
      createFromParcel(Parcel source)
         {
         return new CBSaving(source);
         }

      @Override
      public CBSaving[]
      newArray(int size)
         {
         return new CBSaving[size];
         }
      };

	}

/*
 * Makes PushAlertFeedEntry Parcelable and gives each instance an integer unique id, drawn from a
 * shared generator when the object is constructed. The parcel form holds ten values in a fixed
 * order: id, type, layout, published-at, sorting score, push alert id, icon URL, text, background
 * colour string and target. The type and layout are ints and the other eight values are strings.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.sdk.model.PushAlertFeedEntry;

import org.json.JSONObject;

public final class
CBPushAlertFeedEntry
      extends PushAlertFeedEntry
      implements   CBFeedEntry
   {

   // instance variables
   private final int mUniqueId = UNIQUE_ID_GENERATOR.getAndIncrement();

   public
   CBPushAlertFeedEntry()
      {
      super();
      }

   /**
    * Reads must follow the same order that writeToParcel uses, or values land in the wrong
    * setters.
    */
   private
   CBPushAlertFeedEntry(Parcel parcel)
      {
      super();
      setId(parcel.readString());
      setType(parcel.readInt());
      setLayout(parcel.readInt());
      setPublishedAt(parcel.readString());
      setSortingScore(parcel.readString());
      setPushAlertId(parcel.readString());
      setIconUrl(parcel.readString());
      setText(parcel.readString());
      setBackgroundColorString(parcel.readString());
      setTarget(parcel.readString());
      }

   public
   CBPushAlertFeedEntry(PushAlertFeedEntry src)
      {
      super(src);
      }

   public
   CBPushAlertFeedEntry(JSONObject jsonObject)
      {
      super(jsonObject);
      }

   /**
    * The id comes from the field initializer, so each constructor, including the copy and Parcel
    * ones, draws a new value. Because the id is not parceled, an entry read back from a parcel
    * never keeps the id of the entry that was written.
    */
   @Override
   public int
   getUniqueId()
      {
      return mUniqueId;
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      // Keep this order identical to the Parcel constructor; type and layout are the only int
      // values.
      parcel.writeString(getId());
      parcel.writeInt(getType());
      parcel.writeInt(getLayout());
      parcel.writeString(getPublishedAt());
      parcel.writeString(getSortingScore());
      parcel.writeString(getPushAlertId());
      parcel.writeString(getIconUrl());
      parcel.writeString(getText());
      parcel.writeString(getBackgroundColorString());
      parcel.writeString(getTarget());
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

   public static final Parcelable.Creator<CBPushAlertFeedEntry> CREATOR = new Parcelable.Creator<CBPushAlertFeedEntry>()
      {
      @Override
      public CBPushAlertFeedEntry
      createFromParcel(Parcel source)
         {
         return new CBPushAlertFeedEntry(source);
         }

      @Override
      public CBPushAlertFeedEntry[]
      newArray(int size)
         {
         return new CBPushAlertFeedEntry[size];
         }
      };

   }

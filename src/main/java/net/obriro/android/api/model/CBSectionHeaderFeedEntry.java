package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Local feed entry that defines a section header.
 */
public class
CBSectionHeaderFeedEntry
   extends CBLocalFeedEntry
	{
	
	/**
	 * Type and layout are fixed constants returned by the getters; they are never stored or
	 * parceled.
	 */
	private static final int TYPE_SECTION_HEADER_FEED_ENTRY = 1001;

	private static final int LAYOUT_SECTION_HEADER_FEED_ENTRY = 1001;

	// instance variables
	private String mHeaderText = null;

	/**
	 * Creates a new empty section header feed entry.
	 */
	public
	CBSectionHeaderFeedEntry()
	   {
      }
	
	/**
	 * Creates a new section header feed entry for the specified text.
	 * @param y the header text
	 */
   public
   CBSectionHeaderFeedEntry(String y)
      {
      mHeaderText = y;
      }

   /**
    * Creates a new section header feed entry from the specified parcel.
    * @param parcel the {@link Parcel a parcel} to create the entry from
    */
   public
   CBSectionHeaderFeedEntry(Parcel parcel)
      {
      super();
      // The header text is the only value parceled, matching the single string writeToParcel
      // writes.
      mHeaderText = parcel.readString();
      }

   /**
    * Gets the header text of this entry.
    * @return the header text
    */
   public String
   getHeaderText()
      {
      return mHeaderText;
      }

   /**
    * Sets the header text of this entry.
    * @param y the header text to set
    */
   public void
   setHeaderText(String y)
      {
      mHeaderText = y;
      }

   @Override
   public int
   getType()
      {
      return TYPE_SECTION_HEADER_FEED_ENTRY;
      }

   @Override
   public int
   getLayout()
      {
      return LAYOUT_SECTION_HEADER_FEED_ENTRY;
      }

   @Override
   public JSONObject
   toJSONObject()
      {
      // A section header has no JSON form; this always returns null.
      return (null);
      }

   @Override
   public void
   writeToParcel(Parcel parcel, int flags)
      {
      parcel.writeString(mHeaderText);
      }

   @Override
   public int
   describeContents()
      {
      return 0;
      }

	public static final Parcelable.Creator<CBSectionHeaderFeedEntry> CREATOR = new Parcelable.Creator<CBSectionHeaderFeedEntry>()
	   {
		@Override
		public CBSectionHeaderFeedEntry
		createFromParcel(Parcel source)
		   {
	      return new CBSectionHeaderFeedEntry(source);
	      }
	   
	   @Override
	   public CBSectionHeaderFeedEntry[]
	   newArray(int size)
	      {
	      return new CBSectionHeaderFeedEntry[size];
	      }
	   };
	
	}

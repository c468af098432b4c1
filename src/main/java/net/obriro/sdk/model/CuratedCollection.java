/*
 * A collection with curated details: its id, sponsor, branding image and URL, a flag for opening
 * that URL in an external browser, and a view end date. getId and setId are routed to the curated
 * id, so code that uses the generic collection id reads and writes this one. In JSON the browser
 * flag travels as 0 or 1. The end date is kept as the raw string and is parsed only when
 * getEndDateAsDate is called.
 */
package net.obriro.sdk.model;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class CuratedCollection extends Collection {
	private static final String JSON_KEY_CURATED_COLLECTION_ID = "curated_collection_id";
	private static final String JSON_KEY_SPONSORED_BY = "sponsored_by";
	private static final String JSON_KEY_BRANDING_IMAGE = "branding_image";
	private static final String JSON_KEY_BRANDING_URL = "branding_url";
	private static final String JSON_KEY_BRANDING_URL_EXTERNAL_BROWSER = "branding_url_external_browser";
	private static final String JSON_KEY_VIEW_END_DATE = "view_end_date";
	
	private String mCuratedCollectionId;
	private String mSponsoredBy;
	private String mBrandingImage;
	private String mBrandingUrl;
	/**
	 * Held as a boolean but carried in JSON as the integer 1 or 0.
	 */
	private boolean mBrandingUrlExternalBrowser;
	/**
	 * The raw "view_end_date" text, not validated when it is set or read.
	 */
	private String mEndDate;
	
	public CuratedCollection() {
		super();
		mCuratedCollectionId = null;
		mSponsoredBy = null;
		mBrandingImage = null;
		mBrandingUrl = null;
		mBrandingUrlExternalBrowser = false;
		mEndDate = null;
	}
	
	public CuratedCollection(CuratedCollection orig) {
		super(orig);
		mCuratedCollectionId = orig.mCuratedCollectionId;
		mSponsoredBy = orig.mSponsoredBy;
		mBrandingImage = orig.mBrandingImage;
		mBrandingUrl = orig.mBrandingUrl;
		mBrandingUrlExternalBrowser = orig.mBrandingUrlExternalBrowser;
		mEndDate = orig.mEndDate;
	}
	
	public CuratedCollection(JSONObject json) {
		super(json);
		mCuratedCollectionId = json.optString(JSON_KEY_CURATED_COLLECTION_ID, null);
		mSponsoredBy = json.optString(JSON_KEY_SPONSORED_BY, null);
		mBrandingImage = json.optString(JSON_KEY_BRANDING_IMAGE, null);
		mBrandingUrl = json.optString(JSON_KEY_BRANDING_URL, null);
		// Any non-zero integer counts as true; a missing key gives 0, so false.
		mBrandingUrlExternalBrowser = json.optInt(JSON_KEY_BRANDING_URL_EXTERNAL_BROWSER, 0) != 0;
		mEndDate = json.optString(JSON_KEY_VIEW_END_DATE, null);
	}

	/**
	 * Overrides the base id so it is the same value as the curated collection id; setId below
	 * writes that same field.
	 */
	@Override
	public final String getId() {
		return getCuratedCollectionId();
	}
	
	@Override
	public final void setId(String id) {
		setCuratedCollectionId(id);
	}

	public final String getCuratedCollectionId() {
		return mCuratedCollectionId;
	}

	public final void setCuratedCollectionId(String curatedCollectionId) {
		mCuratedCollectionId = curatedCollectionId;
	}
	
	public final String getSponsoredBy() {
		return mSponsoredBy;
	}

	public final void setSponsoredBy(String sponsoredBy) {
		mSponsoredBy = sponsoredBy;
	}

	public final String getBrandingImage() {
		return mBrandingImage;
	}

	public final void setBrandingImage(String brandingImage) {
		mBrandingImage = brandingImage;
	}

	public final String getBrandingUrl() {
		return mBrandingUrl;
	}

	public final void setBrandingUrl(String brandingUrl) {
		mBrandingUrl = brandingUrl;
	}

	public final boolean isBrandingUrlExternalBrowser() {
		return mBrandingUrlExternalBrowser;
	}

	public final void setBrandingUrlExternalBrowser(boolean brandingUrlExternalBrowser) {
		mBrandingUrlExternalBrowser = brandingUrlExternalBrowser;
	}
	
	public final String getEndDate() {
		return mEndDate;
	}
	
	// End date is "M/D/YYYY"; the result is the last millisecond of that day
	public final Date getEndDateAsDate() {
		// A null or empty string returns null before any parsing.
		if (mEndDate == null || mEndDate.length() <= 0) {
			return null;
		}
		
		// Anything other than exactly three slash-separated parts returns null; "12/31" splits
		// into two parts, so the result is null.
		final String[] split = mEndDate.split("/");
		if (split.length != 3) {
			return null;
		}
		
		// The calendar starts at the current time in the default time zone, so every field that
		// matters is overwritten below. A part that is not a number makes Integer.parseInt throw
		// NumberFormatException. Because Calendar is lenient by default, a day past the month's
		// end rolls over, so month 2, day 30 lands in March.
		final Calendar d = Calendar.getInstance();
		d.set(Calendar.YEAR, Integer.parseInt(split[2]));
		// Calendar months are zero-based, so the month 3 in the text becomes Calendar.MONTH 2.
		d.set(Calendar.MONTH, Integer.parseInt(split[0]) - 1);
		d.set(Calendar.DATE, Integer.parseInt(split[1]));
		// Setting 23:59:59.999 makes the whole end day count as before the returned instant.
		d.set(Calendar.HOUR_OF_DAY, 23);
		d.set(Calendar.MINUTE, 59);
		d.set(Calendar.SECOND, 59);
		d.set(Calendar.MILLISECOND, 999);
		return d.getTime();
	}

	public final void setEndDate(String endDate) {
		mEndDate = endDate;
	}

	/**
	 * Adds to the superclass output, writing the flag back as 1 or 0 to match how the constructor
	 * reads it.
	 */
	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = super.toJSONObject();
		json.put(JSON_KEY_CURATED_COLLECTION_ID, mCuratedCollectionId);
		json.put(JSON_KEY_SPONSORED_BY, mSponsoredBy);
		json.put(JSON_KEY_BRANDING_IMAGE, mBrandingImage);
		json.put(JSON_KEY_BRANDING_URL, mBrandingUrl);
		json.put(JSON_KEY_BRANDING_URL_EXTERNAL_BROWSER, mBrandingUrlExternalBrowser ? 1 : 0);
		json.put(JSON_KEY_VIEW_END_DATE, mEndDate);
		return json;
	}
}

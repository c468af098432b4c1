package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * A feed entry that points at a curated collection, carrying its id, name, description, sponsor
 * and a nested set of image URLs. The JSON constructor lets FeedEntry read its own keys first and
 * then reads these. The image value is a nested JSON object turned into an ImageUrls. On output,
 * the superclass JSON is extended with these keys, and the image is written back as a nested
 * object.
 */
public class CuratedCollectionFeedEntry extends FeedEntry {
	private static final String JSON_KEY_CURATED_COLLECTION_ID = "curated_collection_id";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_DESCRIPTION = "description";
	private static final String JSON_KEY_SPONSORED_BY = "sponsored_by";
	private static final String JSON_KEY_IMAGE_URL = "image_url";
	
	private String mCuratedCollectionId;
	private String mName;
	private String mDescription;
	private String mSponsoredBy;
	/**
	 * Null when the JSON has no image object.
	 */
	private ImageUrls mImageUrl;
	
	public CuratedCollectionFeedEntry() {
		mCuratedCollectionId = null;
		mName = null;
		mDescription = null;
		mSponsoredBy = null;
		mImageUrl = null;
	}
	
	public CuratedCollectionFeedEntry(CuratedCollectionFeedEntry orig) {
		super(orig);
		mCuratedCollectionId = orig.mCuratedCollectionId;
		mName = orig.mName;
		mDescription = orig.mDescription;
		mSponsoredBy = orig.mSponsoredBy;
		// The copy refers to the same ImageUrls object as the original rather than to a new one.
		mImageUrl = orig.mImageUrl;
	}
	
	public CuratedCollectionFeedEntry(JSONObject json) {
		super(json);
		mCuratedCollectionId = json.optString(JSON_KEY_CURATED_COLLECTION_ID, null);
		mName = json.optString(JSON_KEY_NAME, null);
		mDescription = json.optString(JSON_KEY_DESCRIPTION, null);
		mSponsoredBy = json.optString(JSON_KEY_SPONSORED_BY, null);
		// optJSONObject returns null when the key is missing or its value is not an object, so a
		// plain string under "image_url" leaves the image null.
		final JSONObject imageUrlObj = json.optJSONObject(JSON_KEY_IMAGE_URL);
		mImageUrl = (imageUrlObj != null) ? new ImageUrls(imageUrlObj) : null;
	}

	public final String getCuratedCollectionId() {
		return mCuratedCollectionId;
	}

	public final void setCuratedCollectionId(String curatedCollectionId) {
		mCuratedCollectionId = curatedCollectionId;
	}

	public final String getName() {
		return mName;
	}

	public final void setName(String name) {
		mName = name;
	}

	public final String getDescription() {
		return mDescription;
	}

	public final void setDescription(String description) {
		mDescription = description;
	}

	public final String getSponsoredBy() {
		return mSponsoredBy;
	}

	public final void setSponsoredBy(String sponsoredBy) {
		mSponsoredBy = sponsoredBy;
	}

	public final ImageUrls getImageUrl() {
		return mImageUrl;
	}

	public final void setImageUrl(ImageUrls imageUrl) {
		mImageUrl = imageUrl;
	}
	
	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = super.toJSONObject();
		json.put(JSON_KEY_CURATED_COLLECTION_ID, mCuratedCollectionId);
		json.put(JSON_KEY_NAME, mName);
		json.put(JSON_KEY_DESCRIPTION, mDescription);
		json.put(JSON_KEY_SPONSORED_BY, mSponsoredBy);
		// A null image writes null, which leaves the key out of the output.
		json.put(JSON_KEY_IMAGE_URL, (mImageUrl != null) ? mImageUrl.toJSONObject() : null);
		return json;
	}
}

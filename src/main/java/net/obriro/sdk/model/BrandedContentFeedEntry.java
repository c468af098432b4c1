package net.obriro.sdk.model;

import org.json.JSONObject;

/**
 * Class representing a branded content feed entry.
 */
public class BrandedContentFeedEntry extends FeedEntry {

	private static final String JSON_KEY_BRANDED_CONTENT_ID = "branded_content_id";
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_PREVIEW = "preview";
	private static final String JSON_KEY_IMAGE_URL = "image_url";
	private static final String JSON_KEY_URL = "url";

	private String mBrandedContentId;
	private String mTitle;
	private String mPreview;
	private ImageUrls mImageUrl;
	private String mUrl;

	/**
	 * Default constructor.
	 */
	public BrandedContentFeedEntry() {
		mBrandedContentId = null;
		mTitle = null;
		mPreview = null;
		mImageUrl = null;
		mUrl = null;
	}

	/**
	 * Default constructor.
	 * 
	 * @param other
	 *            instance to copy values from
	 */
	public BrandedContentFeedEntry(final BrandedContentFeedEntry other) {
		super(other);
		mBrandedContentId = other.mBrandedContentId;
		mTitle = other.mTitle;
		mPreview = other.mPreview;
		// The copy shares the same ImageUrls instance with the original, so changes to it show in
		// both.
		mImageUrl = other.mImageUrl;
		mUrl = other.mUrl;
	}

	/**
	 * Internal JSON-based constructor.
	 * 
	 * @param object
	 *            JSON object used for initialization
	 */
	public BrandedContentFeedEntry(final JSONObject object) {
		super(object);
		// These reads pass no fallback to optString, so a missing key yields an empty string, not
		// null as in most models here.
		mBrandedContentId = object.optString(JSON_KEY_BRANDED_CONTENT_ID);
		mTitle = object.optString(JSON_KEY_TITLE);
		mPreview = object.optString(JSON_KEY_PREVIEW);
		// A missing or non-object image_url leaves the image URLs null.
		final JSONObject imageObject = object.optJSONObject(JSON_KEY_IMAGE_URL);
		mImageUrl = imageObject != null ? new ImageUrls(imageObject) : null;
		mUrl = object.optString(JSON_KEY_URL);
	}

	/**
	 * Returns the ID.
	 * 
	 * @return ID
	 */
	public final String getBrandedContentId() {
		return mBrandedContentId;
	}

	/**
	 * Sets the ID.
	 * 
	 * @param id
	 *            new ID
	 */
	public final void setBrandedContentId(final String id) {
		mBrandedContentId = id;
	}

	/**
	 * Returns the title.
	 * 
	 * @return title
	 */
	public final String getTitle() {
		return mTitle;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 *            new title
	 */
	public final void setTitle(final String title) {
		mTitle = title;
	}

	/**
	 * Returns the preview.
	 * 
	 * @return preview
	 */
	public final String getPreview() {
		return mPreview;
	}

	/**
	 * Sets the preview.
	 * 
	 * @param description
	 *            new preview
	 */
	public final void setPreview(final String description) {
		mPreview = description;
	}

	/**
	 * Returns the list of image URLs.
	 * 
	 * @return list of image URLs
	 */
	public final ImageUrls getImageUrl() {
		return mImageUrl;
	}

	/**
	 * Sets the list of image URLs.
	 * 
	 * @param imageUrls
	 *            new list of image URLs
	 */
	public final void setImageUrl(final ImageUrls imageUrls) {
		mImageUrl = imageUrls;
	}

	/**
	 * Returns the URL.
	 * 
	 * @return URL
	 */
	public final String getUrl() {
		return mUrl;
	}

	/**
	 * Sets the URL.
	 * 
	 * @param url
	 *            new URL
	 */
	public final void setUrl(final String url) {
		mUrl = url;
	}

	/**
	 * Internal JSON-based converter.
	 * 
	 * @return JSON object built out of this class
	 */
	@Override
	public JSONObject toJSONObject() {
		try {
			// This starts from the FeedEntry JSON, so the entry's own keys are added to the base
			// keys. A null field removes its key instead of writing JSON null.
			final JSONObject object = super.toJSONObject();
			object.put(JSON_KEY_BRANDED_CONTENT_ID, mBrandedContentId);
			object.put(JSON_KEY_TITLE, mTitle);
			object.put(JSON_KEY_PREVIEW, mPreview);
			// A null image writes no key, which the JSON constructor reads back as null.
			object.put(JSON_KEY_IMAGE_URL, mImageUrl != null ? mImageUrl
					.toJSONObject() : null);
			object.put(JSON_KEY_URL, mUrl);
			return object;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Rethrows the given throwable as is, even if it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Lets the checked exception from put propagate unchecked. This never returns normally.
		throw (T) thrown;
	}

}

/*
 * A coupon filter for a curated collection that has no fields of its own. It maps the inherited
 * id, name, icon URL, coupon count and deep link onto curated-collection JSON keys. Reading uses
 * the superclass setters, and writing starts from a new object, so only these five keys take part
 * in each direction.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class CuratedCollectionCouponFilter extends CouponFilter {

	private static final String JSON_KEY_CURATED_COLLECTION_ID = "curated_collection_id";
	private static final String JSON_KEY_CURATED_COLLECTION_NAME = "curated_collection_name";
	private static final String JSON_KEY_CURATED_COLLECTION_ICON_URL = "curated_collection_icon_url";
	private static final String JSON_KEY_COUPON_COUNT = "coupon_count";

	public CuratedCollectionCouponFilter() {
		super();
	}

	public CuratedCollectionCouponFilter(CuratedCollectionCouponFilter orig) {
		super(orig);
	}

	public CuratedCollectionCouponFilter(JSONObject json) {
		// Uses the no-argument superclass constructor, so inherited fields not set below keep
		// their defaults.
		super();
		setId(json.optString(JSON_KEY_CURATED_COLLECTION_ID, null));
		setName(json.optString(JSON_KEY_CURATED_COLLECTION_NAME, null));
		setIconUrl(json.optString(JSON_KEY_CURATED_COLLECTION_ICON_URL, null));
		// A missing or non-numeric count becomes 0.
		setCouponCount(json.optInt(JSON_KEY_COUPON_COUNT, 0));
		// The deep link key is a literal that must stay identical to the one in toJSONObject.
		setDeepLink(json.optString("deeplink", null));
	}

	@Override
	@SneakyThrows
	public JSONObject toJSONObject() {
		final JSONObject json = new JSONObject();
		json.put(JSON_KEY_CURATED_COLLECTION_ID, getId());
		json.put(JSON_KEY_CURATED_COLLECTION_NAME, getName());
		json.put(JSON_KEY_CURATED_COLLECTION_ICON_URL, getIconUrl());
		json.put(JSON_KEY_COUPON_COUNT, getCouponCount());
		json.put("deeplink", getDeepLink());
		return json;
	}
}

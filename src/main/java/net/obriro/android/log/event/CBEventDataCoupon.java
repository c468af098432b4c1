/*
 * Carries the coupon section of an event, an id and an offer string. The values are copied from an
 * SDK Coupon or read from JSON, and the section renders itself as JSON or as a property map.
 */
package net.obriro.android.log.event;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.model.Coupon;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBEventDataCoupon  implements CBEventData
{
	public static final String PROPERTY_COUPON_ID = "Coupon Id";
	public static final String PROPERTY_COUPON_OFFER = "Coupon Offer";
	
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_OFFER = "offer";

	private String mId;
	private String mOffer;
	
	public CBEventDataCoupon()
	{
		mId = null;
		mOffer = null;
	}

	/**
	 * The coupon must be non-null; CBEvent.setCoupon checks this before calling.
	 */
	public CBEventDataCoupon(Coupon coupon)
	{
		mId = coupon.getId();
		mOffer = coupon.getOffer();
	}

	public CBEventDataCoupon(JSONObject json)
	{
		// Missing keys give null, the same as values that toJSONObject left out because they were
		// null.
		mId = json.optString(JSON_KEY_ID, null);
		mOffer = json.optString(JSON_KEY_OFFER, null);
	}

	// *********************************************************************************************
	// *
	// * Public accessors
	// *
	// *********************************************************************************************

	public final String getId()
	{
		return mId;
	}

	public final CBEventDataCoupon setId(String id)
	{
		mId = id;
		return this;
	}

	public final String getOffer()
	{
		return mOffer;
	}

	public final CBEventDataCoupon setOffer(String offer)
	{
		mOffer = offer;
		return this;
	}

	// *********************************************************************************************
	// *
	// * CBEventData
	// *
	// *********************************************************************************************

	@Override
	public final Map<String, String> toPropertiesMap()
	{
		final Map<String, String> map = new HashMap<String, String>();
		
		// The id decides everything. With an id, both properties are added, even when the offer is
		// null. Without one, the offer is dropped too: for example, a null id and a set offer
		// return null, not a one-entry map.
		if (mId != null)
		{
			map.put(PROPERTY_COUPON_ID, mId);
			map.put(PROPERTY_COUPON_OFFER, mOffer);
		}
		
		return (map.size() > 0) ? map : null;
	}
	
	@Override
	public final JSONObject toJSONObject()
	{
		final JSONObject json = new JSONObject();

		try
		{
			// Null fields are removed by put rather than written as JSON null.
			json.put(JSON_KEY_ID, mId);
			json.put(JSON_KEY_OFFER, mOffer);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		return json;
	}
}

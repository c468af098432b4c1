/*
 * Holds the branding section of an event as three optional string ids. toJSONObject writes them
 * under snake_case keys that the JSONObject constructor reads back. toPropertiesMap emits them
 * under readable property names and leaves out any that are null.
 */
package net.obriro.android.log.event;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBEventDataBranding implements CBEventData
{
	/**
	 * Readable names used only by toPropertiesMap; the JSON keys below are the stored form.
	 */
	private static final String PROPERTY_BRANDING_ID = "Branding Id";
	private static final String PROPERTY_COMMUNITY_ID = "Community Id";
	private static final String PROPERTY_FULL_ACCESS_CODE_BATCH_ID = "Full Access Code Batch Id";
	
	private static final String JSON_KEY_BRANDING_ID = "branding_id";
	private static final String JSON_KEY_COMMUNITY_ID = "community_id";
	private static final String JSON_KEY_FULL_ACCESS_CODE_BATCH_ID = "full_access_code_batch_id";

	private String mBrandingId;
	private String mCommunityId;
	private String mFullAccessCodeBatchId;

	public CBEventDataBranding()
	{
		mBrandingId = null;
		mCommunityId = null;
		mFullAccessCodeBatchId = null;
	}

	/**
	 * Each id falls back to null when its key is missing, which matches toJSONObject leaving null
	 * ids out.
	 */
	public CBEventDataBranding(JSONObject json)
	{
		mBrandingId = json.optString(JSON_KEY_BRANDING_ID, null);
		mCommunityId = json.optString(JSON_KEY_COMMUNITY_ID, null);
		mFullAccessCodeBatchId = json.optString(JSON_KEY_FULL_ACCESS_CODE_BATCH_ID, null);
	}

	// *********************************************************************************************
	// *
	// * Public accessors
	// *
	// *********************************************************************************************

	public final String getBrandingId()
	{
		return mBrandingId;
	}

	public final CBEventDataBranding setBrandingId(String brandingId)
	{
		mBrandingId = brandingId;
		return this;
	}

	public final String getCommunityId()
	{
		return mCommunityId;
	}

	public final CBEventDataBranding setCommunityId(String communityId)
	{
		mCommunityId = communityId;
		return this;
	}
	
	public final String getFullAccessCodeBatchId()
	{
		return mFullAccessCodeBatchId;
	}
	
	public final CBEventDataBranding setFullAccessCodeBatchId(String batchId)
	{
		mFullAccessCodeBatchId = batchId;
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
		
		if (mBrandingId != null)
		{
			map.put(PROPERTY_BRANDING_ID, mBrandingId);
		}
		
		if (mCommunityId != null)
		{
			map.put(PROPERTY_COMMUNITY_ID,  mCommunityId);
		}
		
		if (mFullAccessCodeBatchId != null)
		{
			map.put(PROPERTY_FULL_ACCESS_CODE_BATCH_ID,  mFullAccessCodeBatchId);
		}
		
		// Returns null rather than an empty map when all three ids are null, so callers must check
		// for null before using the result.
		return (map.size() > 0) ? map : null;
	}
	
	@Override
	public JSONObject toJSONObject()
	{
		final JSONObject json = new JSONObject();

		try
		{
			// put with a null value removes the key, so unset ids are absent from the output.
			json.put(JSON_KEY_BRANDING_ID, mBrandingId);
			json.put(JSON_KEY_COMMUNITY_ID, mCommunityId);
			json.put(JSON_KEY_FULL_ACCESS_CODE_BATCH_ID, mFullAccessCodeBatchId);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		return json;
	}
}

/*
 * Carries the location section of an event, an SDK location's id and name, and renders it as JSON
 * or as a string property map. Unlike the coupon section, each field here is kept or dropped on
 * its own.
 */
package net.obriro.android.log.event;

import java.util.HashMap;
import java.util.Map;

import net.obriro.sdk.model.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class CBEventDataLocation  implements CBEventData
{
	public static final String PROPERTY_LOCATION_ID = "Location Id";
	public static final String PROPERTY_LOCATION_NAME = "Location name";
	
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_NAME = "name";

	private String mId;
	private String mName;

	public CBEventDataLocation()
	{
		mId = null;
		mName = null;
	}

	/**
	 * Takes the SDK Location model, which must be non-null; CBEvent.setLocation checks this before
	 * calling.
	 */
	public CBEventDataLocation(Location location)
	{
		mId = location.getId();
		mName = location.getName();
	}

	public CBEventDataLocation(JSONObject json)
	{
		// Missing keys give null, which matches toJSONObject omitting null fields.
		mId = json.optString(JSON_KEY_ID, null);
		mName = json.optString(JSON_KEY_NAME, null);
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

	public final CBEventDataLocation setId(String id)
	{
		mId = id;
		return this;
	}

	public final String getName()
	{
		return mName;
	}

	public final CBEventDataLocation setName(String name)
	{
		mName = name;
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
		
		// Id and name are added independently, so a name without an id still yields a one-entry
		// map. With both null, the method returns null instead of an empty map.
		if (mId != null)
		{
			map.put(PROPERTY_LOCATION_ID, mId);
		}
		if (mName != null)
		{
			map.put(PROPERTY_LOCATION_NAME, mName);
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
			json.put(JSON_KEY_NAME, mName);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		return json;
	}
}

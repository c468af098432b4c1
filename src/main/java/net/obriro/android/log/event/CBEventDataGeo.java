/*
 * Holds a latitude, longitude and accuracy for an event, with NaN marking an unknown coordinate.
 * Values come from a platform Location, from JSON written by toJSONObject, or from the setters.
 * Both output forms skip NaN fields, so an unknown coordinate is omitted on write and comes back
 * as NaN on read.
 */
package net.obriro.android.log.event;

import android.location.Location;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBEventDataGeo  implements CBEventData
{
	public static final String PROPERTY_LATITUDE = "Latitude";
	public static final String PROPERTY_LONGITUDE = "Longitude";
	public static final String PROPERTY_ACCURACY = "Accuracy";

	private static final String		JSON_KEY_LATITUDE = "latitude";
	private static final String		JSON_KEY_LONGITUDE = "longitude";
	private static final String		JSON_KEY_ACCURACY = "accuracy";

	/**
	 * NaN when unknown; CBEvent.hasGeoData treats either coordinate being NaN as no geo data.
	 */
	private double	mLatitude;
	private double	mLongitude;
	private float	mAccuracy;

	public CBEventDataGeo()
	{
		mLatitude = Double.NaN;
		mLongitude = Double.NaN;
		// Accuracy defaults to 0, not NaN, so it is still written to both output forms even when
		// no position is known.
		mAccuracy = 0;
	}

	public CBEventDataGeo(Location location)
	{
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mAccuracy = location.getAccuracy();
	}
	
	public CBEventDataGeo(JSONObject json)
	{
		mLatitude = json.optDouble(JSON_KEY_LATITUDE, Double.NaN);
		mLongitude = json.optDouble(JSON_KEY_LONGITUDE, Double.NaN);
		// A missing accuracy reads as 0, matching the no-argument default; the double is narrowed
		// to float.
		mAccuracy = (float)json.optDouble(JSON_KEY_ACCURACY, 0.0);
	}

	// *********************************************************************************************
	// *
	// * Public accessors
	// *
	// *********************************************************************************************

	public final double getLatitude()
	{
		return mLatitude;
	}

	public final CBEventDataGeo setLatitude(double latitude)
	{
		mLatitude = latitude;
		return this;
	}

	public final double getLongitude()
	{
		return mLongitude;
	}

	public final CBEventDataGeo setLongitude(double longitude)
	{
		mLongitude = longitude;
		return this;
	}

	public final float getAccuracy()
	{
		return mAccuracy;
	}

	public final CBEventDataGeo setAccuracy(float accuracy)
	{
		mAccuracy = accuracy;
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
		
		if (!Double.isNaN(mLatitude))
		{
			// Locale.US keeps a dot as the decimal separator whatever the device locale; six
			// decimals turn 52.52000812 into 52.520008.
			map.put(PROPERTY_LATITUDE, String.format(Locale.US, "%1$.6f", mLatitude));	
		}
		
		if (!Double.isNaN(mLongitude))
		{
			map.put(PROPERTY_LONGITUDE, String.format(Locale.US, "%1$.6f", mLongitude));
		}
		
		// Skipped only when accuracy is NaN, which neither default path produces, since both give
		// 0.
		if (!Float.isNaN(mAccuracy))
		{
			map.put(PROPERTY_ACCURACY, String.format(Locale.US, "%1$.2f", mAccuracy));
		}
		
		return (map.size() > 0) ? map : null;
	}
	
	@Override
	public final JSONObject toJSONObject()
	{
		final JSONObject json = new JSONObject();

		try
		{
			// JSONObject.put rejects NaN with a JSONException, so unknown coordinates must be
			// skipped rather than written.
			if (!Double.isNaN(mLatitude))
			{
				json.put(JSON_KEY_LATITUDE, mLatitude);
			}
			if (!Double.isNaN(mLongitude))
			{
				json.put(JSON_KEY_LONGITUDE, mLongitude);
			}
			if (!Float.isNaN(mAccuracy))
			{
				// The float widens to double for put, so the same NaN rule applies.
				json.put(JSON_KEY_ACCURACY, mAccuracy);
			}
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}

		return json;
	}
}

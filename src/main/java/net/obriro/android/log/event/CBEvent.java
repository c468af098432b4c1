/*
 * Represents one logged event. The type, creation time, current user id, platform and app version
 * strings and a network snapshot are fixed at construction. Optional user, geo, location, coupon,
 * branding and unstructured sections are attached afterwards through setters that return the event
 * for chaining. toJSONObject writes the fixed fields at the top level and the sections under a
 * nested data object, and the JSONObject constructor reads that same layout back. Parceling goes
 * through this JSON form as a single string, so anything toJSONObject leaves out, including the
 * integer id, does not survive a trip through a Parcel.
 */
package net.obriro.android.log.event;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import net.obriro.android.CBApplication;
import net.obriro.android.api.CBApiManager;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CBEvent implements android.os.Parcelable
{
	private static final String JSON_KEY_TYPE = "type";
	private static final String	JSON_KEY_TIMESTAMP = "timestamp";
	private static final String JSON_KEY_USER_ID = "user_id";
	private static final String JSON_KEY_ANDROID_VERSION = "android_version";
	private static final String JSON_KEY_APP_VERSION = "app_version";
	private static final String JSON_KEY_DATA = "data";
	private static final String JSON_KEY_NETWORK = "network";
	private static final String JSON_KEY_GEO = "geo";
	private static final String JSON_KEY_USER = "user";
	private static final String JSON_KEY_COUPON = "coupon";
	private static final String JSON_KEY_LOCATION = "location";
	private static final String JSON_KEY_BRANDING = "branding";
	private static final String JSON_KEY_UNSTRUCTURED_DATA = "unstructured_data";
	
	/**
	 * Set only through setId and never written to JSON, so it is 0 on an event built from JSON or
	 * read back from a Parcel.
	 */
	private int					mId;
	private final EventType		mType;
	private final long			mTimestamp;
	private final String		mUserId;
	private final String		mAndroidVersion;
	private final String		mAppVersion;
	private final CBEventDataNetwork mNetworkData;
	private CBEventDataUser		mUserData;
	private CBEventDataGeo		mGeoData;
	private CBEventDataLocation	mLocationData;
	private CBEventDataCoupon	mCouponData;
	private CBEventDataBranding	mBrandingData;
	private CBUnstructuredEventData	mUnstructuredData;
	
	public CBEvent(EventType eventType)
	{
		mType = eventType;
		
		// Creation time in milliseconds since the epoch, taken once so it stays fixed however late
		// the event is serialized.
		mTimestamp = System.currentTimeMillis();
		
		UserSession userSession = CBApiManager.getInstance().getUserSession();
		// Null when there is no session; a null id is then left out of the JSON and reads back as
		// null.
		mUserId = (userSession != null) ? userSession.getUserId() : null;

		mAndroidVersion = android.os.Build.VERSION.RELEASE;
		
		mAppVersion = CBApplication.getInstance().versionName;
		
		// Network state is captured here, when the event is created, not when it is serialized.
		mNetworkData = CBEventDataNetwork.current();
		
		mUserData = null;
		mGeoData = null;
		mLocationData = null;
		mCouponData = null;
		mBrandingData = null;
		mUnstructuredData = null;
	}
	
	public CBEvent(JSONObject json)
	{
		// A missing type key falls back to Integer.MIN_VALUE before the lookup; what findById
		// returns for that value is up to EventType.
		mType = EventType.findById(json.optInt(JSON_KEY_TYPE, Integer.MIN_VALUE));
		
		// A missing timestamp reads as Long.MIN_VALUE rather than 0.
		mTimestamp = json.optLong(JSON_KEY_TIMESTAMP, Long.MIN_VALUE);
		
		// A missing key falls back to null, so a user id that was null when written reads back as
		// null here.
		mUserId = json.optString(JSON_KEY_USER_ID, null);

		// Without a fallback, optString yields an empty string, not null, when the key is missing;
		// the app version below behaves the same way.
		mAndroidVersion = json.optString(JSON_KEY_ANDROID_VERSION);
		
		mAppVersion = json.optString(JSON_KEY_APP_VERSION);
		
		final JSONObject data = json.optJSONObject(JSON_KEY_DATA);
		// Each section is built only when its key holds a nested object, and an absent key gives
		// null. toJSONObject leaves out the key of a null section, so such a section comes back as
		// null.
		if (data != null)
		{
			final JSONObject network = data.optJSONObject(JSON_KEY_NETWORK);
			mNetworkData = (network != null) ? new CBEventDataNetwork(network) : null;
			
			final JSONObject user = data.optJSONObject(JSON_KEY_USER);
			mUserData = (user != null) ? new CBEventDataUser(user) : null;
							
			final JSONObject geo = data.optJSONObject(JSON_KEY_GEO);
			mGeoData = (geo != null) ? new CBEventDataGeo(geo) : null;
			
			final JSONObject location = data.optJSONObject(JSON_KEY_LOCATION);
			mLocationData = (location != null) ? new CBEventDataLocation(location) : null;
			
			final JSONObject coupon = data.optJSONObject(JSON_KEY_COUPON);
			mCouponData = (coupon != null) ? new CBEventDataCoupon(coupon) : null;
			
			final JSONObject branding = data.optJSONObject(JSON_KEY_BRANDING);
			mBrandingData = (branding != null) ? new CBEventDataBranding(branding) : null;
			
			final JSONObject unstructured = data.optJSONObject(JSON_KEY_UNSTRUCTURED_DATA);
			mUnstructuredData = (unstructured != null) ? new CBUnstructuredEventData(unstructured) : null;
		}
		else
		{
			// mNetworkData is final, so it must be assigned on this path too; the other sections
			// are cleared to match.
			mNetworkData = null;
			mUserData = null;
			mGeoData = null;
			mLocationData = null;
			mCouponData = null;
			mBrandingData = null;
			mUnstructuredData = null;
		}
	}

	// *********************************************************************************************
	// *
	// * android.os.Parcelable
	// *
	// *********************************************************************************************

	public static final Parcelable.Creator<CBEvent> CREATOR =
		new Creator<CBEvent>()
		{
			@Override
			public final CBEvent createFromParcel(Parcel source)
			{
				// The parcel carries exactly one string, the JSON text from writeToParcel, so both
				// sides must read and write the same single value.
				final String eventJsonString = source.readString();
				
				try
				{
					final JSONObject eventJson = new JSONObject(eventJsonString);
					return new CBEvent(eventJson);
				}
				catch (JSONException e)
				{
					// A parse failure surfaces as an unchecked exception rather than a partly
					// filled event.
					throw new RuntimeException(e);
				}
			}

			@Override
			public final CBEvent[] newArray(int size)
			{
				return new CBEvent[size];
			}
		};

	@Override
	public final int describeContents()
	{
		// Only a string is written, with no file descriptors.
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// Goes through toJSONObject, so the id and any state outside the JSON form are dropped.
		final JSONObject eventJson = this.toJSONObject();
		final String eventJsonString = eventJson.toString();
		dest.writeString(eventJsonString);
	}

	// *********************************************************************************************
	// *
	// * Public accessors
	// *
	// *********************************************************************************************

	public final int getId()
	{
		return mId;
	}

	public final CBEvent setId(int id)
	{
		mId =  id;
		return this;
	}

	public final EventType getType()
	{
		return mType;
	}

	public final long getTimestamp()
	{
		return mTimestamp;
	}

	public final String getUserId()
	{
		return mUserId;
	}

	public final String getAndroidVersion()
	{
		return mAndroidVersion;
	}

	public final String getAppVersion()
	{
		return mAppVersion;
	}

	public final CBEventDataNetwork getNetworkData()
	{
		return mNetworkData;
	}
	
	/**
	 * Wraps the SDK user model in a new section; null clears the section, the same as
	 * setUserData(null).
	 */
	public final CBEvent setUserDetails(UserDetails userDetails)
	{
		mUserData = (userDetails != null) ? new CBEventDataUser(userDetails) : null;
		return this;
	}
	
	/**
	 * Copies latitude, longitude and accuracy from the platform Location; null clears the geo
	 * section.
	 */
	public final CBEvent setGeo(Location geoData)
	{
		mGeoData = (geoData != null) ? new CBEventDataGeo(geoData) : null;
		return this;
	}
	
	/**
	 * Takes the SDK's own Location model, not android.location.Location; null clears the location
	 * section.
	 */
	public final CBEvent setLocation(net.obriro.sdk.model.Location locationData)
	{
		mLocationData = (locationData != null) ? new CBEventDataLocation(locationData) : null;
		return this;
	}

	public final CBEvent setCoupon(Coupon couponData)
	{
		mCouponData = (couponData != null) ? new CBEventDataCoupon(couponData) : null;
		return this;
	}

	public final CBEventDataUser getUserData()
	{
		return mUserData;
	}

	public final CBEvent setUserData(CBEventDataUser userData)
	{
		mUserData = userData;
		return this;
	}

	public final boolean hasGeoData()
	{
		// True only when a geo section exists and both coordinates are numbers. A section from the
		// no-argument CBEventDataGeo constructor, or from JSON missing either coordinate, holds
		// NaN and gives false. Accuracy is not checked.
		return (mGeoData != null) && !Double.isNaN(mGeoData.getLatitude()) && !Double.isNaN(
			mGeoData.getLongitude());
	}

	public final CBEventDataGeo getGeoData()
	{
		return mGeoData;
	}

	public final CBEvent setGeoData(CBEventDataGeo geoData)
	{
		mGeoData = geoData;
		return this;
	}

	public final CBEventDataLocation getLocationData()
	{
		return mLocationData;
	}

	public final CBEvent setLocationData(CBEventDataLocation locationData)
	{
		mLocationData = locationData;
		return this;
	}

	public final CBEventDataCoupon getCouponData()
	{
		return mCouponData;
	}

	public final CBEvent setCouponData(CBEventDataCoupon couponData)
	{
		mCouponData = couponData;
		return this;
	}

	public final CBEventDataBranding getBrandingData()
	{
		return mBrandingData;
	}

	public final CBEvent setBrandingData(CBEventDataBranding brandingData)
	{
		mBrandingData = brandingData;
		return this;
	}

	public final CBUnstructuredEventData getUnstructuredData()
	{
		return mUnstructuredData;
	}

	public final CBEvent setUnstructuredData(CBUnstructuredEventData unstructuredData)
	{
		mUnstructuredData = unstructuredData;
		return this;
	}

	// *********************************************************************************************
	// *
	// * Public utility
	// *
	// *********************************************************************************************

	public JSONObject toJSONObject()
	{
		final JSONObject json = new JSONObject();

		try
		{
			// mType must be non-null here; its numeric id is what the JSON constructor looks up.
			json.put(JSON_KEY_TYPE, mType.id);
			json.put(JSON_KEY_TIMESTAMP, mTimestamp);
			json.put(JSON_KEY_USER_ID, mUserId);
			json.put(JSON_KEY_ANDROID_VERSION, mAndroidVersion);
			json.put(JSON_KEY_APP_VERSION, mAppVersion);
			
			// The data object is always written, even when every section is null and it ends up
			// empty.
			final JSONObject data = new JSONObject();
			// JSONObject.put with a null value removes the key rather than storing JSON null, so
			// null sections are absent and read back as null.
			data.put(JSON_KEY_NETWORK, (mNetworkData != null) ? mNetworkData.toJSONObject() : null);
			data.put(JSON_KEY_USER, (mUserData != null) ? mUserData.toJSONObject() : null);
			data.put(JSON_KEY_GEO, (mGeoData != null) ? mGeoData.toJSONObject() : null);
			data.put(JSON_KEY_LOCATION, (mLocationData != null) ? mLocationData.toJSONObject() : null);
			data.put(JSON_KEY_COUPON, (mCouponData != null) ? mCouponData.toJSONObject() : null);
			data.put(JSON_KEY_BRANDING, (mBrandingData != null) ? mBrandingData.toJSONObject() : null);
			data.put(JSON_KEY_UNSTRUCTURED_DATA, (mUnstructuredData != null) ?
				mUnstructuredData.toJSONObject() : null);
			json.put(JSON_KEY_DATA, data);
		}
		catch (JSONException e)
		{
			// Rethrown unchecked so callers need not handle JSONException.
			throw new RuntimeException(e);
		}

		return json;
	}
}

/*
 * Holds a punch card's offer text, branding, punch counts, a first-time-code flag, expiration
 * strings and redemption locations, as one kind of Redeemable, and converts them to and from a
 * flat JSON object. A composite id joins the card id and the user's card id around a separator
 * character; getId builds it and setId splits it back. Redemption locations are filled from the
 * "location_punchcard" JSON array, the copy constructor or the setter, and in every path an empty
 * list is stored as null. toJSONObject writes each field back under the same key the JSON
 * constructor reads.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class Punchcard implements Redeemable
{
	/**
	 * getId places this exactly once between the two halves, and setId splits on its first
	 * occurrence.
	 */
	public static final char ID_SERPARATOR_CHAR = '_';
	
	private static final String JSON_KEY_PUNCHCARD_ID = "punchcard_id";
	
	private static final String JSON_KEY_USER_PUNCHCARD_ID = "user_punchcard_id";
	
	private static final String JSON_KEY_ORGANIZATION_ID = "organization_id";
	
	private static final String JSON_KEY_ORGANIZATION_NAME = "organization_name";

	private static final String JSON_KEY_OFFER = "offer";

	private static final String JSON_KEY_OFFER_DETAILS = "offer_details";

	private static final String JSON_KEY_MESSAGE = "message";

	private static final String JSON_KEY_LOGO = "logo";
	
	private static final String JSON_KEY_BRANDING_URL = "branding_url";
	
	private static final String JSON_KEY_PUNCHES_REQUIRED = "punches_required";

	private static final String JSON_KEY_PUNCHES = "punches";

	private static final String JSON_KEY_PUNCHES_ADDED = "punches_added";

	private static final String JSON_KEY_USED_FIRST_TIME_CODE = "used_first_time_code";

	private static final String JSON_KEY_REDEMPTION_EXPIRATION = "redemption_expiration";

	private static final String JSON_KEY_REDEMPTION_EXPIRATION_DATE = "redemption_expiration_date";

	private static final String JSON_KEY_LOCATION_PUNCHCARD = "location_punchcard";

	private String mPunchcardId;
	
	private String mUserPunchcardId;

	private String mOrganizationId;

	private String mOrganizationName;

	private String mOffer;

	private String mOfferDetails;

	private String mMessage;

	private String mLogoUrl;
	
	private String mBrandingUrl;
	
	private int mPunchesRequired;

	private int mPunches;

	private int mPunchesAdded;

	private boolean mUsedFirstTimeCode;

	private String mRedemptionExpiration;

	private String mRedemptionExpirationDate;

	/**
	 * Every element stored here is a PunchcardRedemptionLocation, because each path that fills the
	 * array either creates that type or keeps an element already of it. The copy constructor's
	 * cast relies on this.
	 */
	private RedemptionLocation[] mRedemptionLocations;

	public Punchcard()
	{
		mPunchcardId = null;
		
		mUserPunchcardId = null;

		mOrganizationId = null;

		mOrganizationName = null;

		mOffer = null;

		mOfferDetails = null;

		mMessage = null;

		mLogoUrl = null;
		
		mBrandingUrl = null;
		
		mPunchesRequired = 0;

		mPunches = 0;

		mPunchesAdded = 0;

		mUsedFirstTimeCode = false;

		mRedemptionExpiration = null;

		mRedemptionExpirationDate = null;

		mRedemptionLocations = null;
	}
	
	public Punchcard(Punchcard punchcard)
	{
		mPunchcardId = punchcard.mPunchcardId;
		
		mUserPunchcardId = punchcard.mUserPunchcardId;

		mOrganizationId = punchcard.mOrganizationId;

		mOrganizationName = punchcard.mOrganizationName;

		mOffer = punchcard.mOffer;

		mOfferDetails = punchcard.mOfferDetails;

		mMessage = punchcard.mMessage;

		mLogoUrl = punchcard.mLogoUrl;
		
		mBrandingUrl = punchcard.mBrandingUrl;
		
		mPunchesRequired = punchcard.mPunchesRequired;

		mPunches = punchcard.mPunches;

		mPunchesAdded = punchcard.mPunchesAdded;

		mUsedFirstTimeCode = punchcard.mUsedFirstTimeCode;

		mRedemptionExpiration = punchcard.mRedemptionExpiration;

		mRedemptionExpirationDate = punchcard.mRedemptionExpirationDate;

		// Builds a new PunchcardRedemptionLocation for each source element, so the copy owns its
		// own location objects. A null or empty source array leaves null.
		RedemptionLocation[] locations = punchcard.getRedemptionLocations();
		
		final int numLocations = (locations != null) ? locations.length : 0;

		if (numLocations > 0)
		{
			mRedemptionLocations = new RedemptionLocation[numLocations];

			for (int i = 0; i < numLocations; i++)
			{
				// The cast holds because the array only ever holds PunchcardRedemptionLocation
				// elements.
				mRedemptionLocations[i] = new PunchcardRedemptionLocation((PunchcardRedemptionLocation) locations[i]);
			}
		}
		else
		{
			mRedemptionLocations = null;
		}
	}

	/**
	 * getJSONObject throws JSONException when an element of the locations array is not a JSON
	 * object, and SneakyThrows lets that escape undeclared.
	 */
	@SneakyThrows
	public Punchcard(JSONObject json)
	{
		mPunchcardId = json.optString(JSON_KEY_PUNCHCARD_ID, null);
		
		mUserPunchcardId = json.optString(JSON_KEY_USER_PUNCHCARD_ID, null);

		mOrganizationId = json.optString(JSON_KEY_ORGANIZATION_ID, null);

		mOrganizationName = json.optString(JSON_KEY_ORGANIZATION_NAME, null);

		mOffer = json.optString(JSON_KEY_OFFER, null);

		mOfferDetails = json.optString(JSON_KEY_OFFER_DETAILS, null);

		mMessage = json.optString(JSON_KEY_MESSAGE, null);

		mLogoUrl = json.optString(JSON_KEY_LOGO, null);
		
		mBrandingUrl = json.optString(JSON_KEY_BRANDING_URL, null);
		
		mPunchesRequired = json.optInt(JSON_KEY_PUNCHES_REQUIRED, 0);

		mPunches = json.optInt(JSON_KEY_PUNCHES, 0);

		mPunchesAdded = json.optInt(JSON_KEY_PUNCHES_ADDED, 0);

		// Any nonzero integer counts as true; a missing key gives false.
		mUsedFirstTimeCode = (json.optInt(JSON_KEY_USED_FIRST_TIME_CODE, 0) != 0);

		mRedemptionExpiration = json.optString(JSON_KEY_REDEMPTION_EXPIRATION, null);

		mRedemptionExpirationDate = json.optString(JSON_KEY_REDEMPTION_EXPIRATION_DATE, null);

		// A missing key, a value that is not an array, or an empty array all end with null
		// locations.
		JSONArray array = json.optJSONArray(JSON_KEY_LOCATION_PUNCHCARD);
		
		final int numLocations = (array != null) ? array.length() : 0;

		if (numLocations > 0)
		{
			mRedemptionLocations = new RedemptionLocation[numLocations];

			for (int i = 0; i < numLocations; i++)
			{
				mRedemptionLocations[i] = new PunchcardRedemptionLocation(array.getJSONObject(i));
			}
		}
		else
		{
			mRedemptionLocations = null;
		}
	}

	/**
	 * Example: card id "12" with user card id "34" returns "12_34".
	 */
	public final String getId()
	{
		return getId(mPunchcardId, mUserPunchcardId);
	}

	/**
	 * Clears both ids first, so a null or empty id leaves both null.
	 */
	public final void setId(String id)
	{
		mPunchcardId = null;
		
		mUserPunchcardId = null;

		if ((id != null) && (id.length() > 0))
		{
			// Only the first separator splits: "12_34" gives "12" and "34", "a_b_c" gives "a" and
			// "b_c", and "12" alone gives "12" with a null user card id.
			int index = id.indexOf(ID_SERPARATOR_CHAR);
			
			if (index == -1)
			{
				mPunchcardId = id;
			}
			else
			{
				mPunchcardId = id.substring(0, index);
				
				// Moves past the separator. If the separator was the last character, as in "12_",
				// the user card id stays null, which undoes getId("12", null).
				if (++index < id.length())
				{
					mUserPunchcardId = id.substring(index, id.length());
				}
			}
		}
	}
	
	public final String getPunchcardId()
	{
		return mPunchcardId;
	}

	public final void setPunchcardId(String punchcardId)
	{
		mPunchcardId = punchcardId;
	}

	public final String getUserPunchcardId()
	{
		return mUserPunchcardId;
	}

	public final void setUserPunchcardId(String userPunchcardId)
	{
		mUserPunchcardId = userPunchcardId;
	}

	public final String getOrganizationId()
	{
		return mOrganizationId;
	}

	public final void setOrganizationId(String organizationId)
	{
		mOrganizationId = organizationId;
	}

	public final String getOrganizationName()
	{
		return mOrganizationName;
	}

	public final void setOrganizationName(String organizationName)
	{
		mOrganizationName = organizationName;
	}

	public final String getOffer()
	{
		return mOffer;
	}

	public final void setOffer(String offer)
	{
		mOffer = offer;
	}

	public final String getOfferDetails()
	{
		return mOfferDetails;
	}

	public final void setOfferDetails(String offerDetails)
	{
		mOfferDetails = offerDetails;
	}

	public final String getMessage()
	{
		return mMessage;
	}

	public final void setMessage(String message)
	{
		mMessage = message;
	}

	public final String getLogoUrl()
	{
		return mLogoUrl;
	}

	public final void setLogoUrl(String logoUrl)
	{
		mLogoUrl = logoUrl;
	}

	/* (non-Javadoc)
	 * @see net.obriro.sdk.model.Redeemable#getBrandingUrl()
	 */
	@Override
	public final String getBrandingUrl()
	{
		return mBrandingUrl;
	}

	public final void setBrandingUrl(String brandingUrl)
	{
		mBrandingUrl = brandingUrl;
	}

	public final int getPunchesRequired()
	{
		return mPunchesRequired;
	}

	public final void setPunchesRequired(int punchesRequired)
	{
		mPunchesRequired = punchesRequired;
	}

	public final int getPunches()
	{
		return mPunches;
	}

	public final void setPunches(int punches)
	{
		mPunches = punches;
	}

	public final int getPunchesAdded()
	{
		return mPunchesAdded;
	}

	public final void setPunchesAdded(int punchesAdded)
	{
		mPunchesAdded = punchesAdded;
	}

	public final boolean hasUsedFirstTimeCode()
	{
		return mUsedFirstTimeCode;
	}

	public final void setUsedFirstTimeCode(boolean usedFirstTimeCode)
	{
		mUsedFirstTimeCode = usedFirstTimeCode;
	}

	public final String getRedemptionExpiration()
	{
		return mRedemptionExpiration;
	}

	public final void setRedemptionExpiration(String redemptionExpiration)
	{
		mRedemptionExpiration = redemptionExpiration;
	}

	public final String getRedemptionExpirationDate()
	{
		return mRedemptionExpirationDate;
	}

	public final void setRedemptionExpirationDate(String redemptionExpirationDate)
	{
		mRedemptionExpirationDate = redemptionExpirationDate;
	}

	/* (non-Javadoc)
	 * @see net.obriro.sdk.model.Redeemable#getRedemptionLocations()
	 */
	@Override
	public final RedemptionLocation[] getRedemptionLocations()
	{
		return mRedemptionLocations;
	}

	/* (non-Javadoc)
	 * @see net.obriro.sdk.model.Redeemable#setRedemptionLocations(net.obriro.sdk.model.RedemptionLocation[])
	 */
	@Override
	public final void setRedemptionLocations(RedemptionLocation[] redemptionLocations)
	{
		// A null or empty argument stores null, not an empty array.
		final int numLocations = (redemptionLocations != null) ? redemptionLocations.length : 0;

		if (numLocations > 0)
		{
			mRedemptionLocations = new RedemptionLocation[numLocations];
			
			RedemptionLocation redemptionLocation;
			
			for (int i = 0; i < numLocations; i++)
			{
				redemptionLocation = redemptionLocations[i];
				
				// A PunchcardRedemptionLocation is kept by reference, not copied; any other
				// RedemptionLocation is converted through the PunchcardRedemptionLocation
				// constructor. The array itself is always new, so later changes to the caller's
				// array do not reach this one.
				mRedemptionLocations[i] = (redemptionLocation instanceof PunchcardRedemptionLocation) ? (PunchcardRedemptionLocation) redemptionLocation : new PunchcardRedemptionLocation(redemptionLocation);
			}
		}
		else
		{
			mRedemptionLocations = null;
		}
	}

	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();

		// put with null removes the key, so any null string field is absent from the result and
		// the JSON constructor reads it back as null.
		json.put(JSON_KEY_PUNCHCARD_ID, mPunchcardId);
		
		json.put(JSON_KEY_USER_PUNCHCARD_ID, mUserPunchcardId);

		json.put(JSON_KEY_ORGANIZATION_ID, mOrganizationId);

		json.put(JSON_KEY_ORGANIZATION_NAME, mOrganizationName);

		json.put(JSON_KEY_OFFER, mOffer);

		json.put(JSON_KEY_OFFER_DETAILS, mOfferDetails);

		json.put(JSON_KEY_MESSAGE, mMessage);

		json.put(JSON_KEY_LOGO, mLogoUrl);
		
		json.put(JSON_KEY_BRANDING_URL, mBrandingUrl);
		
		json.put(JSON_KEY_PUNCHES_REQUIRED, mPunchesRequired);

		json.put(JSON_KEY_PUNCHES, mPunches);

		json.put(JSON_KEY_PUNCHES_ADDED, mPunchesAdded);

		// Written as 1 or 0, the integer form the JSON constructor reads back.
		json.put(JSON_KEY_USED_FIRST_TIME_CODE, (mUsedFirstTimeCode ? (byte) 1 : (byte) 0));

		json.put(JSON_KEY_REDEMPTION_EXPIRATION, mRedemptionExpiration);

		json.put(JSON_KEY_REDEMPTION_EXPIRATION_DATE, mRedemptionExpirationDate);

		// With no locations the array stays null, so the put below drops "location_punchcard", and
		// reading the result back also gives null locations.
		final int numLocations = (mRedemptionLocations != null) ? mRedemptionLocations.length : 0;

		JSONArray array = null;

		if (numLocations > 0)
		{
			array = new JSONArray();

			for (int i = 0; i < numLocations; i++)
			{
				array.put(mRedemptionLocations[i].toJSONObject());
			}
		}

		json.put(JSON_KEY_LOCATION_PUNCHCARD, array);

		return json;
	}
	
	/**
	 * Null parts become empty strings, and the separator is always present: getId(null, "34")
	 * gives "_34" and getId(null, null) gives "_". Passing "_" to setId yields an empty card id
	 * rather than null.
	 */
	public static final String getId(String punchcardId, String userPunchcardId)
	{
		String id = String.format("%1$s%2$c%3$s",
									((punchcardId != null) ? punchcardId : ""),
									ID_SERPARATOR_CHAR,
									((userPunchcardId != null) ? userPunchcardId : ""));

		return id;
	}

	/* (non-Javadoc)
	 * @see net.obriro.sdk.model.Redeemable#getRedemptionType()
	 */
	@Override
	public final int getRedemptionType()
	{
		// A fixed constant that does not depend on any field.
		return 1;
	}
}

/*
 * Groups up to six optional parts: affiliate, promoter, statistics, leaderboard, and text for a
 * promote action and for a become-promoter action. Each part is read from, and written to, its own
 * sub-object under a fixed key, and any part may be null. The copy constructor builds new part
 * objects through each part type's copy constructor instead of sharing them, while the setters
 * store the given reference as is. The two nested classes hold the plain strings for the promote
 * and become-promoter parts.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PromoterStatus
{
	private static final String JSON_KEY_AFFILIATE = "affiliate";
	
	private static final String JSON_KEY_PROMOTER = "promoter";
	
	private static final String JSON_KEY_STATISTICS = "statistics";
	
	private static final String JSON_KEY_LEADERBOARD = "leaderboard";
	
	private static final String JSON_KEY_PROMOTE = "promote";
	
	private static final String JSON_KEY_BECOME_PROMOTER = "become_promoter";
	
	private Affiliate mAffiliate;
	
	private Promoter mPromoter;
	
	private PromoterStatistics mStatistics;
	
	private PromoterLeaderboard mLeaderboard;
	
	private PromoteData mPromoteData;
	
	private BecomePromoterData mBecomePromoterData;
	
	public PromoterStatus()
	{
		mAffiliate = null;
		
		mPromoter = null;
		
		mStatistics = null;
		
		mLeaderboard = null;
		
		mPromoteData = null;
		
		mBecomePromoterData = null;
	}
	
	/**
	 * A null part in the source stays null here. PromoterStatistics, PromoteData and
	 * BecomePromoterData are copied field by field, so later setter calls on either object's parts
	 * do not reach the other.
	 */
	public PromoterStatus(PromoterStatus status)
	{
		mAffiliate = (status.mAffiliate != null) ? new Affiliate(status.mAffiliate) : null;
		
		mPromoter = (status.mPromoter != null) ? new Promoter(status.mPromoter) : null;
		
		mStatistics = (status.mStatistics != null) ? new PromoterStatistics(status.mStatistics) : null;
		
		mLeaderboard = (status.mLeaderboard != null) ? new PromoterLeaderboard(status.mLeaderboard) : null;
		
		mPromoteData = (status.mPromoteData != null) ? new PromoteData(status.mPromoteData) : null;
		
		mBecomePromoterData = (status.mBecomePromoterData != null) ? new BecomePromoterData(status.mBecomePromoterData) : null;
	}

	/**
	 * Each key is looked up with optJSONObject, so a missing key or a value that is not a JSON
	 * object gives a null part rather than an exception. One subJson variable is reused for all
	 * six lookups.
	 */
	public PromoterStatus(JSONObject json)
	{
		JSONObject subJson = json.optJSONObject(JSON_KEY_AFFILIATE);
		
		mAffiliate = (subJson != null) ? new Affiliate(subJson) : null;
		
		subJson = json.optJSONObject(JSON_KEY_PROMOTER);
		
		mPromoter = (subJson != null) ? new Promoter(subJson) : null;
		
		subJson = json.optJSONObject(JSON_KEY_STATISTICS);
		
		mStatistics = (subJson != null) ? new PromoterStatistics(subJson) : null;
		
		subJson = json.optJSONObject(JSON_KEY_LEADERBOARD);
		
		mLeaderboard = (subJson != null) ? new PromoterLeaderboard(subJson) : null;
		
		subJson = json.optJSONObject(JSON_KEY_PROMOTE);
		
		mPromoteData = (subJson != null) ? new PromoteData(subJson) : null;
		
		subJson = json.optJSONObject(JSON_KEY_BECOME_PROMOTER);
		
		mBecomePromoterData = (subJson != null) ? new BecomePromoterData(subJson) : null;
	}

	public final Affiliate getAffiliate()
	{
		return mAffiliate;
	}

	/**
	 * Stores the reference without copying, so later changes made through the caller's object show
	 * up here.
	 */
	public final void setAffiliate(Affiliate affiliate)
	{
		mAffiliate = affiliate;
	}

	public final Promoter getPromoter()
	{
		return mPromoter;
	}

	public final void setPromoter(Promoter promoter)
	{
		mPromoter = promoter;
	}

	public final PromoterStatistics getStatistics()
	{
		return mStatistics;
	}

	public final void setStatistics(PromoterStatistics statistics)
	{
		mStatistics = statistics;
	}

	public final PromoterLeaderboard getLeaderboard()
	{
		return mLeaderboard;
	}

	public final void setLeaderboard(PromoterLeaderboard leaderboard)
	{
		mLeaderboard = leaderboard;
	}

	public final PromoteData getPromoteData()
	{
		return mPromoteData;
	}

	public final void setPromoteData(PromoteData promoteData)
	{
		mPromoteData = promoteData;
	}

	public final BecomePromoterData getBecomePromoterData()
	{
		return mBecomePromoterData;
	}

	public final void setBecomePromoterData(BecomePromoterData becomePromoterData)
	{
		mBecomePromoterData = becomePromoterData;
	}

	/**
	 * Each null part is passed to put as null, which removes the key, so the output holds keys
	 * only for parts that are set, and the JSON constructor reads the missing ones back as null. A
	 * statistics part with null labels and zero values is different: it is written as an empty
	 * object and reads back as a non-null statistics object with those defaults.
	 */
	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();
		
		json.put(JSON_KEY_AFFILIATE, (mAffiliate != null) ? mAffiliate.toJSONObject() : null);
		
		json.put(JSON_KEY_PROMOTER, (mPromoter != null) ? mPromoter.toJSONObject() : null);
		
		json.put(JSON_KEY_STATISTICS, (mStatistics != null) ? mStatistics.toJSONObject() : null);
		
		json.put(JSON_KEY_LEADERBOARD, (mLeaderboard != null) ? mLeaderboard.toJSONObject() : null);
		
		json.put(JSON_KEY_PROMOTE, (mPromoteData != null) ? mPromoteData.toJSONObject() : null);
		
		json.put(JSON_KEY_BECOME_PROMOTER, (mBecomePromoterData != null) ? mBecomePromoterData.toJSONObject() : null);
		
		return json;
	}

	/**
	 * Text for a promote action: a button label, instructions and a message, each null when absent
	 * from the JSON.
	 */
	public static class PromoteData
	{
		private static final String JSON_KEY_BUTTON_LABEL = "button_label";
		
		private static final String JSON_KEY_INSTRUCTIONS = "instructions";
		
		private static final String JSON_KEY_MESSAGE = "message";
		
		private String mButtonLabel;
		
		private String mInstructions;
		
		private String mMessage;
		
		public PromoteData()
		{
			mButtonLabel = null;
			
			mInstructions = null;
			
			mMessage = null;
		}

		public PromoteData(PromoteData promoteData)
		{
			mButtonLabel = promoteData.mButtonLabel;
			
			mInstructions = promoteData.mInstructions;
			
			mMessage = promoteData.mMessage;
		}
		
		/**
		 * optString with a null fallback keeps a missing key as null rather than an empty string,
		 * so toJSONObject leaves it out again on output.
		 */
		public PromoteData(JSONObject json)
		{
			mButtonLabel = json.optString(JSON_KEY_BUTTON_LABEL, null);
			
			mInstructions = json.optString(JSON_KEY_INSTRUCTIONS, null);
			
			mMessage = json.optString(JSON_KEY_MESSAGE, null);
		}
		
		public final String getButtonLabel()
		{
			return mButtonLabel;
		}

		public final void setButtonLabel(String buttonLabel)
		{
			mButtonLabel = buttonLabel;
		}

		public final String getInstructions()
		{
			return mInstructions;
		}

		public final void setInstructions(String instructions)
		{
			mInstructions = instructions;
		}

		public final String getMessage()
		{
			return mMessage;
		}

		public final void setMessage(String message)
		{
			mMessage = message;
		}

		/**
		 * Null fields are left out of the result, since putting null removes the key.
		 */
		@SneakyThrows
		public JSONObject toJSONObject()
		{
			JSONObject json = new JSONObject();
			
			json.put(JSON_KEY_BUTTON_LABEL, mButtonLabel);
			
			json.put(JSON_KEY_INSTRUCTIONS, mInstructions);
				
			json.put(JSON_KEY_MESSAGE, mMessage);
			
			return json;
		}
	}

	/**
	 * Text for a become-promoter action: a button label and instructions, read and written like
	 * PromoteData but without the message.
	 */
	public static class BecomePromoterData
	{
		private static final String JSON_KEY_BUTTON_LABEL = "button_label";
		
		private static final String JSON_KEY_INSTRUCTIONS = "instructions";
		
		private String mButtonLabel;
		
		private String mInstructions;
		
		public BecomePromoterData()
		{
			mButtonLabel = null;
			
			mInstructions = null;
		}
		
		public BecomePromoterData(BecomePromoterData promoter)
		{
			mButtonLabel = promoter.mButtonLabel;
			
			mInstructions = promoter.mInstructions;
		}

		public BecomePromoterData(JSONObject json)
		{
			mButtonLabel = json.optString(JSON_KEY_BUTTON_LABEL, null);
			
			mInstructions = json.optString(JSON_KEY_INSTRUCTIONS, null);
		}
		
		public final String getButtonLabel()
		{
			return mButtonLabel;
		}

		public final void setButtonLabel(String buttonLabel)
		{
			mButtonLabel = buttonLabel;
		}

		public final String getInstructions()
		{
			return mInstructions;
		}

		public final void setInstructions(String instructions)
		{
			mInstructions = instructions;
		}

		@SneakyThrows
		public JSONObject toJSONObject()
		{
			JSONObject json = new JSONObject();
			
			json.put(JSON_KEY_BUTTON_LABEL, mButtonLabel);
			
			json.put(JSON_KEY_INSTRUCTIONS, mInstructions);
			
			return json;
		}
	}
}

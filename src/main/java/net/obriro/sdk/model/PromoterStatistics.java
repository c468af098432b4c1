/*
 * Holds two labelled numbers, a promotion count and a sales total, and converts them to and from
 * JSON where each sits in its own sub-object under "label" and "value". The JSON constructor and
 * toJSONObject mirror each other, so an empty statistic survives a round trip unchanged.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PromoterStatistics
{
	private static final String JSON_KEY_PROMOTIONS_SENT = "promotions_sent";
	
	private static final String JSON_KEY_TOTAL_SALES = "total_sales";
	
	private static final String JSON_KEY_LABEL = "label";
	
	private static final String JSON_KEY_VALUE = "value";
	
	private String mPromotionsSentLabel;
	
	private int mPromotionsSent;
	
	private String mTotalSalesLabel;
	
	private float mTotalSales;
	
	public PromoterStatistics()
	{
		mPromotionsSentLabel = null;
		
		mPromotionsSent = 0;
		
		mTotalSalesLabel = null;
		
		mTotalSales = 0;
	}

	public PromoterStatistics(PromoterStatistics statistics)
	{
		mPromotionsSentLabel = statistics.mPromotionsSentLabel;
		
		mPromotionsSent = statistics.mPromotionsSent;
		
		mTotalSalesLabel = statistics.mTotalSalesLabel;
		
		mTotalSales = statistics.mTotalSales;
	}

	/**
	 * A missing key, or one whose value is not a JSON object, leaves that statistic at a null
	 * label and zero. Missing keys inside a sub-object fall back the same way.
	 */
	public PromoterStatistics(JSONObject json)
	{
		JSONObject subJson = null;
		
		subJson = json.optJSONObject(JSON_KEY_PROMOTIONS_SENT);
		
		if (subJson != null)
		{
			mPromotionsSentLabel = subJson.optString(JSON_KEY_LABEL, null);
			
			mPromotionsSent = subJson.optInt(JSON_KEY_VALUE, 0);
		}
		else
		{
			mPromotionsSentLabel = null;
			
			mPromotionsSent = 0;
		}
		
		subJson = json.optJSONObject(JSON_KEY_TOTAL_SALES);
		
		if (subJson != null)
		{
			mTotalSalesLabel = subJson.optString(JSON_KEY_LABEL, null);
			
			// The value is read as a double and narrowed to float, so digits beyond float
			// precision are lost.
			mTotalSales = (float) subJson.optDouble(JSON_KEY_VALUE, 0);
		}
		else
		{
			mTotalSalesLabel = null;
			
			mTotalSales = 0;
		}
	}
	
	public final String getPromotionsSentLabel()
	{
		return mPromotionsSentLabel;
	}

	public final void setPromotionsSentLabel(String promotionsSentLabel)
	{
		mPromotionsSentLabel = promotionsSentLabel;
	}

	public final int getPromotionsSent()
	{
		return mPromotionsSent;
	}

	public final void setPromotionsSent(int promotionsSent)
	{
		mPromotionsSent = promotionsSent;
	}

	public final String getTotalSalesLabel()
	{
		return mTotalSalesLabel;
	}

	public final void setTotalSalesLabel(String totalSalesLabel)
	{
		mTotalSalesLabel = totalSalesLabel;
	}

	public final float getTotalSales()
	{
		return mTotalSales;
	}

	public final void setTotalSales(float totalSales)
	{
		mTotalSales = totalSales;
	}

	/**
	 * Lombok's SneakyThrows lets a JSONException from put escape without a throws clause.
	 */
	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject json = new JSONObject();
		
		JSONObject subJson = null;
		
		// A statistic is skipped only when its label is null and its value is zero; a zero value
		// with a label is still written.
		if ((mPromotionsSentLabel != null) || (mPromotionsSent != 0))
		{
			subJson = new JSONObject();
			
			// Putting null removes the key instead of storing JSON null, so a null label is just
			// absent from the sub-object.
			subJson.put(JSON_KEY_LABEL, mPromotionsSentLabel);
			
			subJson.put(JSON_KEY_VALUE, mPromotionsSent);
			
			json.put(JSON_KEY_PROMOTIONS_SENT, subJson);
		}
		
		if ((mTotalSalesLabel != null) || (mTotalSales != 0))
		{
			subJson = new JSONObject();
			
			subJson.put(JSON_KEY_LABEL, mTotalSalesLabel);
			
			subJson.put(JSON_KEY_VALUE, mTotalSales);
			
			json.put(JSON_KEY_TOTAL_SALES, subJson);
		}
		
		return json;
	}
}

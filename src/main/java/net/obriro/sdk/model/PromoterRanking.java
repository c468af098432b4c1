/*
 * Holds one leaderboard row (index, name and amount) and converts it to and from JSON.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class PromoterRanking
{
	private final static String JSON_KEY_INDEX	= "index";
	private final static String JSON_KEY_NAME	= "name";
	private final static String JSON_KEY_AMOUNT	= "amount";

	/**
	 * MIN_VALUE and NaN mark an index and an amount that were never set; the JSON constructor
	 * falls back to the same values.
	 */
	private int 	mIndex	= Integer.MIN_VALUE;
	private String 	mName	= null;
	private float 	mAmount	= Float.NaN;

	public PromoterRanking()
	{
	}

	public PromoterRanking( final PromoterRanking srcPromoterRanking )
	{
		mIndex	= srcPromoterRanking.mIndex;
		mName	= srcPromoterRanking.mName;
		mAmount	= srcPromoterRanking.mAmount;
	}

	public PromoterRanking( final JSONObject promoterRanking )
	{
		mIndex	= promoterRanking.optInt( JSON_KEY_INDEX, Integer.MIN_VALUE );
		mName	= promoterRanking.optString( JSON_KEY_NAME, null );
		// A missing or unreadable amount yields the NaN default, and the float cast keeps it NaN.
		mAmount	= (float)promoterRanking.optDouble( JSON_KEY_AMOUNT, Double.NaN );
	}

	public final int getIndex()
	{
		return mIndex;
	}

	public final void setIndex( final int index )
	{
		this.mIndex = index;
	}

	public final String getName()
	{
		return mName;
	}

	public final void setName( final String name )
	{
		this.mName = name;
	}

	public final float getAmount()
	{
		return mAmount;
	}

	public final void setAmount( final float amount )
	{
		this.mAmount = amount;
	}

	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject promoterRanking = new JSONObject();

		promoterRanking.put( JSON_KEY_INDEX, mIndex );
		promoterRanking.put( JSON_KEY_NAME, mName );
		// JSON numbers cannot be NaN, so an unset amount is left out and a later parse restores
		// NaN from the default. The index, by contrast, is always written, even when it holds the
		// sentinel.
		if ( !Float.isNaN( mAmount ) )
		{
			promoterRanking.put( JSON_KEY_AMOUNT, mAmount );
		}

		return promoterRanking;
	}
}

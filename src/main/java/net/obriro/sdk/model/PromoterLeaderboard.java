/*
 * Holds a titled list of PromoterRanking entries and converts it to and from JSON, with the
 * rankings under an items array. Both constructors turn a missing or empty list into a null array,
 * and toJSONObject writes items only when the array has at least one slot.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromoterLeaderboard
{
	private final static String JSON_KEY_TITLE	= "title";
	private final static String JSON_KEY_ITEMS	= "items";

	private String mTitle = null;
	/**
	 * Null stands for "no rankings"; neither constructor leaves a zero-length array here.
	 */
	private PromoterRanking[] mRankings = null;

	public PromoterLeaderboard()
	{
	}

	public PromoterLeaderboard( final PromoterLeaderboard srcPromoterLeaderboard )
	{
		mTitle = srcPromoterLeaderboard.mTitle;
		final int itemCount = (srcPromoterLeaderboard.mRankings != null)
								? srcPromoterLeaderboard.mRankings.length
								: 0;
		if( itemCount == 0 )
		{
			mRankings = null;
		} else {
			mRankings = new PromoterRanking[itemCount];
			for( int i = 0; i < itemCount; ++i )
			{
				// Each non-null entry gets its own PromoterRanking copy; null slots stay null in
				// the same position.
				mRankings[i] = (srcPromoterLeaderboard.mRankings[i] != null)
								? new PromoterRanking( srcPromoterLeaderboard.mRankings[i] )
								: null;
			}
		}
	}

	@SneakyThrows
	public PromoterLeaderboard( final JSONObject promoterLeaderboard )
	{
		mTitle = promoterLeaderboard.optString( JSON_KEY_TITLE, null );
		final JSONArray items = promoterLeaderboard.optJSONArray( JSON_KEY_ITEMS );
		final int itemCount = (items != null)
								? items.length()
								: 0;
		if( itemCount == 0 )
		{
			mRankings = null;
		} else {
			mRankings = new PromoterRanking[itemCount];
			for( int i = 0; i < itemCount; ++i )
			{
				// getJSONObject throws when an element is not an object, which ends construction.
				mRankings[i] = new PromoterRanking( items.getJSONObject( i ) );
			}
		}
	}

	public final String getTitle()
	{
		return mTitle;
	}

	public final void setTitle( final String title )
	{
		this.mTitle = title;
	}

	/**
	 * Returns the held array itself, so changes to its slots show up in this object and in its
	 * JSON.
	 */
	public final PromoterRanking[] getRankings()
	{
		return mRankings;
	}

	public final void setRankings( final PromoterRanking[] rankings )
	{
		this.mRankings = rankings;
	}

	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject promoterLeaderboard = new JSONObject();
		final int itemCount = (mRankings != null)
									? mRankings.length
									: 0;

		promoterLeaderboard.put( JSON_KEY_TITLE, mTitle );
		// With no rankings the items key is left out, and a later parse restores null from the
		// missing key.
		if( itemCount > 0 )
		{
			final JSONArray items = new JSONArray();
			for( int i = 0; i < itemCount; ++i )
			{
				// Null slots are skipped, so the JSON array can be shorter than mRankings: three
				// slots with a null middle one give two items, and a later parse has no gap to
				// restore.
				if( mRankings[i] != null )
				{
					items.put( mRankings[i].toJSONObject() );
				}
			}
			promoterLeaderboard.put( JSON_KEY_ITEMS, items );
		}

		return promoterLeaderboard;
	}
}

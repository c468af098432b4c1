/*
 * Holds a promoter's id, code, name and optional Affiliate, and converts it to and from JSON.
 * PaymentDetails copies and serializes its nested promoter through this class.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class Promoter
{
	private final static String JSON_KEY_ID			= "id";
	private final static String JSON_KEY_CODE		= "code";
	private final static String JSON_KEY_NAME		= "name";
	private final static String JSON_KEY_AFFILIATE	= "affiliate";

	/**
	 * Integer.MIN_VALUE marks an id that was never set; the JSON constructor uses the same
	 * fallback.
	 */
	private int			mId			= Integer.MIN_VALUE;
	private String		mCode		= null;
	private String		mName		= null;
	private Affiliate	mAffiliate	= null;

	public Promoter()
	{
	}

	public Promoter( final Promoter srcPromoter )
	{
		mId			= srcPromoter.mId;
		mCode		= srcPromoter.mCode;
		mName		= srcPromoter.mName;
		mAffiliate	= (srcPromoter.mAffiliate != null)
						? new Affiliate( srcPromoter.mAffiliate )
						: null;
	}

	public Promoter( final JSONObject promoter )
	{
		mId			= promoter.optInt( JSON_KEY_ID, Integer.MIN_VALUE );
		mCode		= promoter.optString( JSON_KEY_CODE, null );
		mName		= promoter.optString( JSON_KEY_NAME, null );
		// optJSONObject yields null when the key is absent, holds JSON null, or holds a
		// non-object, so such input leaves the affiliate null instead of throwing. PaymentDetails
		// reads its nested objects with getJSONObject, which throws in those cases.
		mAffiliate	= ((promoter.optJSONObject( JSON_KEY_AFFILIATE ) != null))
						? new Affiliate( promoter.optJSONObject( JSON_KEY_AFFILIATE ) )
						: null;
	}

	public final int getId()
	{
		return mId;
	}

	public final void setId( final int id )
	{
		this.mId = id;
	}

	public final String getCode()
	{
		return mCode;
	}

	public final void setCode( final String code )
	{
		this.mCode = code;
	}

	public final String getName()
	{
		return mName;
	}

	public final void setName( final String name )
	{
		this.mName = name;
	}

	public final Affiliate getAffiliate()
	{
		return mAffiliate;
	}

	public final void setAffiliate( final Affiliate affiliate )
	{
		this.mAffiliate = affiliate;
	}

	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject promoter = new JSONObject();

		// The id is written even when it holds the MIN_VALUE sentinel, so -2147483648 can appear
		// in the output and reads back unchanged.
		promoter.put( JSON_KEY_ID, mId );
		promoter.put( JSON_KEY_CODE, mCode );
		promoter.put( JSON_KEY_NAME, mName );
		promoter.put( JSON_KEY_AFFILIATE, (mAffiliate != null) ? mAffiliate.toJSONObject() : null );

		return promoter;
	}
}

/*
 * Holds the figures of one purchase (card details, access price, discount, tax, totals, coupon
 * counts, renewal flags, and an optional affiliate and promoter) and converts them to and from an
 * org.json JSONObject. Three constructors fill the fields: one keeps the declared defaults, one
 * copies another instance, and one parses a JSONObject with lenient opt* reads that fall back to
 * those same defaults. toJSONObject writes the reverse mapping under the same keys. It leaves out
 * nulls and the zero card and amount values, so a later parse gets the same defaults back. Nested
 * Affiliate and Promoter objects are copied and serialized through their own constructors and
 * toJSONObject.
 */
package net.obriro.sdk.model;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class PaymentDetails
{
	/**
	 * Wire keys shared by the JSON constructor and toJSONObject; renaming a key on one side only
	 * breaks round trips between the two.
	 */
	private final static String JSON_KEY_USER_EMAIL					= "user_email";
	private final static String JSON_KEY_CREDIT_CARD_LAST_FOUR_DIGITS	= "credit_card_last_four_digits";
	private final static String JSON_KEY_CREDIT_CARD_EXPIRATION_MONTH	= "credit_card_expiration_month";
	private final static String JSON_KEY_CREDIT_CARD_EXPIRATION_YEAR	= "credit_card_expiration_year";
	private final static String JSON_KEY_FULL_ACCESS_DESCRIPTION		= "full_access_description";
	private final static String JSON_KEY_FULL_ACCESS_PRICE			= "full_access_price";
	private final static String JSON_KEY_FULL_ACCESS_END_DATE		= "full_access_end_date";
	private final static String JSON_KEY_DISCOUNT_DESCRIPTION		= "discount_description";
	private final static String JSON_KEY_DISCOUNT_AMOUNT			= "discount_amount";
	private final static String JSON_KEY_TAX_DESCRIPTION			= "tax_description";
	private final static String JSON_KEY_TAX_AMOUNT				= "tax_amount";
	private final static String JSON_KEY_TOTAL_PRICE				= "total_price";
	private final static String JSON_KEY_MARKET_NAME				= "market_name";
	private final static String JSON_KEY_MARKET_COUPONS			= "market_coupons";
	private final static String JSON_KEY_TOTAL_COUPONS_DESCRIPTION	= "total_coupons_description";
	private final static String JSON_KEY_TOTAL_COUPONS				= "total_coupons";
	private final static String JSON_KEY_AUTO_RENEWAL				= "auto_renewal";
	private final static String JSON_KEY_AUTO_RENEW_WARNING			= "auto_renew_warning";
	private final static String JSON_KEY_NEW_FULL_ACCESS_END_DATE	= "new_full_access_end_date";
	private final static String JSON_KEY_REFILL_COUPON_COUNT		= "refill_coupon_count";
	private final static String JSON_KEY_AFFILIATE					= "affiliate";
	private final static String JSON_KEY_BENEFITING_PROMOTER			= "benefiting_promoter";
	private final static String JSON_KEY_PURCHASE_BENEFITS			= "purchase_benefits";
	private final static String JSON_KEY_PURCHASE_ATTRIBUTED_TO		= "purchase_attributed_to";

	/**
	 * These defaults match the fallbacks passed to the opt* reads in the JSON constructor, so a
	 * new instance and one parsed from an empty JSONObject hold the same values.
	 */
	private String		mUserEmail					= null;
	private String		mCardEndDigits				= null;
	private int			mCardExpirationMonth		= 0;
	private int			mCardExpirationYear			= 0;
	private String		mFullAccessDescription		= null;
	private float		mFullAccessPrice			= 0.0f;
	private String		mFullAccessEndDate			= null;
	private String		mDiscountDescription		= null;
	private float		mDiscountAmount				= 0.0f;
	private String		mTaxDescription				= null;
	private float		mTaxAmount					= 0.0f;
	/**
	 * Total price and the coupon counts are kept as text, unlike the float amounts, and pass
	 * through both directions without conversion.
	 */
	private String		mTotalPrice					= null;
	private String		mMarketName					= null;
	private String		mMarketCouponsCount			= null;
	private String		mTotalCouponsDescription	= null;
	private String		mTotalCouponsCount			= null;
	/**
	 * Auto renewal starts off while the warning flag starts on; both travel as 1 or 0 in JSON.
	 */
	private boolean		mAutoRenewal				= false;
	private boolean		mAutoRenewWarning			= true;
	private String		mNewFullAccessEndDate		= null;
	private int			mRefillCouponCount			= 0;
	private Affiliate	mAffiliate					= null;
	private Promoter	mBenefitingPromoter			= null;
	private String		mPurchaseBeneficiary		= null;
	private String		mPurchaseAttribution		= null;

	/**
	 * Leaves every field at its declared default; fill it through the setters.
	 */
	public PaymentDetails()
	{
	}

	/**
	 * The source must be non-null. Strings and primitives are assigned directly because strings
	 * are immutable, while Affiliate and Promoter are rebuilt through their own copy constructors
	 * so the copy and the source do not share those nested instances.
	 */
	public PaymentDetails( final PaymentDetails srcPaymentDetails )
	{
		mUserEmail					= srcPaymentDetails.mUserEmail;
		mCardEndDigits				= srcPaymentDetails.mCardEndDigits;
		mCardExpirationMonth		= srcPaymentDetails.mCardExpirationMonth;
		mCardExpirationYear			= srcPaymentDetails.mCardExpirationYear;
		mFullAccessDescription		= srcPaymentDetails.mFullAccessDescription;
		mFullAccessPrice			= srcPaymentDetails.mFullAccessPrice;
		mFullAccessEndDate			= srcPaymentDetails.mFullAccessEndDate;
		mDiscountDescription		= srcPaymentDetails.mDiscountDescription;
		mDiscountAmount				= srcPaymentDetails.mDiscountAmount;
		mTaxDescription				= srcPaymentDetails.mTaxDescription;
		mTaxAmount					= srcPaymentDetails.mTaxAmount;
		mTotalPrice					= srcPaymentDetails.mTotalPrice;
		mMarketName					= srcPaymentDetails.mMarketName;
		mMarketCouponsCount			= srcPaymentDetails.mMarketCouponsCount;
		mTotalCouponsDescription	= srcPaymentDetails.mTotalCouponsDescription;
		mTotalCouponsCount			= srcPaymentDetails.mTotalCouponsCount;
		mAutoRenewal				= srcPaymentDetails.mAutoRenewal;
		mAutoRenewWarning			= srcPaymentDetails.mAutoRenewWarning;
		mNewFullAccessEndDate		= srcPaymentDetails.mNewFullAccessEndDate;
		mRefillCouponCount			= srcPaymentDetails.mRefillCouponCount;
		mAffiliate					= (srcPaymentDetails.mAffiliate != null)
										? new Affiliate( srcPaymentDetails.mAffiliate )
										: null;
		mBenefitingPromoter			= (srcPaymentDetails.mBenefitingPromoter != null)
										? new Promoter( srcPaymentDetails.mBenefitingPromoter )
										: null;
		mPurchaseBeneficiary		= srcPaymentDetails.mPurchaseBeneficiary;
		mPurchaseAttribution		= srcPaymentDetails.mPurchaseAttribution;
	}

	@SneakyThrows
	public PaymentDetails( final JSONObject paymentDetails )
	{
		// Each opt* read returns the given default when the key is absent, holds JSON null, or
		// can't be read as that type, so a sparse payload still builds; optString also turns
		// non-string values into their text.
		mUserEmail					= paymentDetails.optString( JSON_KEY_USER_EMAIL, null );
		mCardEndDigits				= paymentDetails.optString( JSON_KEY_CREDIT_CARD_LAST_FOUR_DIGITS, null );
		mCardExpirationMonth		= paymentDetails.optInt( JSON_KEY_CREDIT_CARD_EXPIRATION_MONTH	, 0 );
		mCardExpirationYear			= paymentDetails.optInt( JSON_KEY_CREDIT_CARD_EXPIRATION_YEAR	, 0 );
		mFullAccessDescription		= paymentDetails.optString( JSON_KEY_FULL_ACCESS_DESCRIPTION, null );
		// Amounts arrive as double and are narrowed to float, so 19.99 is stored as the nearest
		// float rather than exactly 19.99.
		mFullAccessPrice			= (float)paymentDetails.optDouble( JSON_KEY_FULL_ACCESS_PRICE, 0.0 );
		mFullAccessEndDate			= paymentDetails.optString( JSON_KEY_FULL_ACCESS_END_DATE, null );
		mDiscountDescription		= paymentDetails.optString( JSON_KEY_DISCOUNT_DESCRIPTION, null );
		mDiscountAmount				= (float)paymentDetails.optDouble( JSON_KEY_DISCOUNT_AMOUNT, 0.0 );
		mTaxDescription				= paymentDetails.optString( JSON_KEY_TAX_DESCRIPTION, null );
		mTaxAmount					= (float)paymentDetails.optDouble( JSON_KEY_TAX_AMOUNT, 0.0 );
		// optString turns a JSON number into its text, so a total_price of 12.5 is stored as
		// "12.5" and later written back out as a string.
		mTotalPrice					= paymentDetails.optString( JSON_KEY_TOTAL_PRICE, null );
		mMarketName					= paymentDetails.optString( JSON_KEY_MARKET_NAME, null );
		mMarketCouponsCount			= paymentDetails.optString( JSON_KEY_MARKET_COUPONS, null );
		mTotalCouponsDescription	= paymentDetails.optString( JSON_KEY_TOTAL_COUPONS_DESCRIPTION, null );
		mTotalCouponsCount			= paymentDetails.optString( JSON_KEY_TOTAL_COUPONS, null );
		// Any nonzero integer counts as true, e.g. 2 gives true. A missing key gives false here
		// but true for the warning flag, whose default is 1. A JSON true or false is not a number
		// to optInt, so it falls back to the default.
		mAutoRenewal				= (paymentDetails.optInt( JSON_KEY_AUTO_RENEWAL, 0 ) != 0);
		mAutoRenewWarning			= (paymentDetails.optInt( JSON_KEY_AUTO_RENEW_WARNING, 1 ) != 0);
		mNewFullAccessEndDate		= paymentDetails.optString( JSON_KEY_NEW_FULL_ACCESS_END_DATE, null );
		mRefillCouponCount			= paymentDetails.optInt( JSON_KEY_REFILL_COUPON_COUNT, 0 );
		// Unlike the opt* reads, a present affiliate or benefiting_promoter key must hold an
		// object: getJSONObject throws on JSON null or any other value, and the exception leaves
		// the constructor. toJSONObject never writes these keys for a null field, so its own
		// output parses back.
		mAffiliate					= (paymentDetails.has( JSON_KEY_AFFILIATE ))
										? new Affiliate( paymentDetails.getJSONObject( JSON_KEY_AFFILIATE ) )
										: null;
		mBenefitingPromoter			= (paymentDetails.has( JSON_KEY_BENEFITING_PROMOTER ))
										? new Promoter( paymentDetails.getJSONObject( JSON_KEY_BENEFITING_PROMOTER ) )
										: null;
		mPurchaseBeneficiary		= paymentDetails.optString( JSON_KEY_PURCHASE_BENEFITS, null );
		mPurchaseAttribution		= paymentDetails.optString( JSON_KEY_PURCHASE_ATTRIBUTED_TO, null );
	}

	public final String getUserEmail()
	{
		return mUserEmail;
	}

	/**
	 * Setters store the given value as is, with no validation; a null string is simply left out by
	 * toJSONObject.
	 */
	public final void setUserEmail( final String userEmail )
	{
		this.mUserEmail = userEmail;
	}

	public final String getCardEndDigits()
	{
		return mCardEndDigits;
	}

	public final void setCardEndDigits( final String cardEndDigits )
	{
		this.mCardEndDigits = cardEndDigits;
	}

	public final int getCardExpirationMonth()
	{
		return mCardExpirationMonth;
	}

	/**
	 * No range check: 0 means unset and is dropped from JSON output, while any other value, even
	 * 13, is written.
	 */
	public final void setCardExpirationMonth( final int cardExpirationMonth )
	{
		this.mCardExpirationMonth = cardExpirationMonth;
	}

	public final int getCardExpirationYear()
	{
		return mCardExpirationYear;
	}

	public final void setCardExpirationYear( final int cardExpirationYear )
	{
		this.mCardExpirationYear = cardExpirationYear;
	}

	public final String getFullAccessDescription()
	{
		return mFullAccessDescription;
	}

	public final void setFullAccessDescription( final String fullAccessDescription )
	{
		this.mFullAccessDescription = fullAccessDescription;
	}

	public final float getFullAccessPrice()
	{
		return mFullAccessPrice;
	}

	/**
	 * Setting 0 makes toJSONObject omit the price key, which a reader then sees as the 0.0
	 * default.
	 */
	public final void setFullAccessPrice( final float fullAccessPrice )
	{
		this.mFullAccessPrice = fullAccessPrice;
	}

	public final String getFullAccessEndDate()
	{
		return mFullAccessEndDate;
	}

	public final void setFullAccessEndDate( final String fullAccessEndDate )
	{
		this.mFullAccessEndDate = fullAccessEndDate;
	}

	public final String getDiscountDescription()
	{
		return mDiscountDescription;
	}

	public final void setDiscountDescription( final String discountDescription )
	{
		this.mDiscountDescription = discountDescription;
	}

	public final float getDiscountAmount()
	{
		return mDiscountAmount;
	}

	public final void setDiscountAmount( final float discountAmount )
	{
		this.mDiscountAmount = discountAmount;
	}

	public final String getTaxDescription()
	{
		return mTaxDescription;
	}

	public final void setTaxDescription( final String taxDescription )
	{
		this.mTaxDescription = taxDescription;
	}

	public final float getTaxAmount()
	{
		return mTaxAmount;
	}

	public final void setTaxAmount( final float taxAmount )
	{
		this.mTaxAmount = taxAmount;
	}

	public final String getTotalPrice()
	{
		return mTotalPrice;
	}

	public final void setTotalPrice( final String totalPrice )
	{
		this.mTotalPrice = totalPrice;
	}

	public final String getMarketName()
	{
		return mMarketName;
	}

	public final void setMarketName( final String marketName )
	{
		this.mMarketName = marketName;
	}

	public final String getMarketCouponsCount()
	{
		return mMarketCouponsCount;
	}

	public final void setMarketCouponsCount( final String marketCouponsCount )
	{
		this.mMarketCouponsCount = marketCouponsCount;
	}

	public final String getTotalCouponsDescription()
	{
		return mTotalCouponsDescription;
	}

	public final void setTotalCouponsDescription( final String totalCouponsDescription )
	{
		this.mTotalCouponsDescription = totalCouponsDescription;
	}

	public final String getTotalCouponsCount()
	{
		return mTotalCouponsCount;
	}

	public final void setTotalCouponsCount( final String totalCouponsCount )
	{
		this.mTotalCouponsCount = totalCouponsCount;
	}

	public final boolean isAutoRenewal()
	{
		return mAutoRenewal;
	}

	public final void setAutoRenewal( final boolean autoRenewal )
	{
		this.mAutoRenewal = autoRenewal;
	}

	public final boolean isAutoRenewWarning()
	{
		return mAutoRenewWarning;
	}

	public final void setAutoRenewWarning( final boolean autoRenewWarning )
	{
		this.mAutoRenewWarning = autoRenewWarning;
	}

	public final String getNewFullAccessEndDate()
	{
		return mNewFullAccessEndDate;
	}

	public final void setNewFullAccessEndDate( final String newFullAccessEndDate )
	{
		this.mNewFullAccessEndDate = newFullAccessEndDate;
	}

	public final int getRefillCouponCount()
	{
		return mRefillCouponCount;
	}

	public final void setRefillCouponCount( final int refillCouponCount )
	{
		this.mRefillCouponCount = refillCouponCount;
	}

	/**
	 * Returns the held instance, so edits made through it change this object and its JSON output.
	 */
	public final Affiliate getAffiliate()
	{
		return mAffiliate;
	}

	/**
	 * Stores the reference without copying, unlike the copy constructor, so the caller and this
	 * object share it.
	 */
	public final void setAffiliate( final Affiliate affiliate )
	{
		this.mAffiliate = affiliate;
	}

	public final Promoter getBenefitingPromoter()
	{
		return mBenefitingPromoter;
	}

	public final void setBenefitingPromoter( final Promoter promoter )
	{
		this.mBenefitingPromoter = promoter;
	}

	public final String getPurchaseBeneficiary()
	{
		return mPurchaseBeneficiary;
	}

	public final void setPurchaseBeneficiary( final String purchaseBeneficiary )
	{
		this.mPurchaseBeneficiary = purchaseBeneficiary;
	}

	public final String getPurchaseAttribution()
	{
		return mPurchaseAttribution;
	}

	public final void setPurchaseAttribution( final String purchaseAttribution )
	{
		this.mPurchaseAttribution = purchaseAttribution;
	}

	/**
	 * Builds a fresh JSONObject on each call. org.json's put with a null value removes the key, so
	 * null strings and null nested objects are left out rather than written as JSON null.
	 */
	@SneakyThrows
	public JSONObject toJSONObject()
	{
		JSONObject paymentDetails = new JSONObject();

		paymentDetails.put( JSON_KEY_USER_EMAIL, mUserEmail );
		paymentDetails.put( JSON_KEY_CREDIT_CARD_LAST_FOUR_DIGITS, mCardEndDigits );
		// A month or year of 0 means unset and is skipped; parsing then restores 0 from the
		// default.
		if( mCardExpirationMonth != 0 )
		{
			paymentDetails.put( JSON_KEY_CREDIT_CARD_EXPIRATION_MONTH, mCardExpirationMonth );
		}
		if( mCardExpirationYear != 0 )
		{
			paymentDetails.put( JSON_KEY_CREDIT_CARD_EXPIRATION_YEAR, mCardExpirationYear );
		}
		paymentDetails.put( JSON_KEY_FULL_ACCESS_DESCRIPTION, mFullAccessDescription );
		// Float.compare tells 0.0f apart from -0.0f, so only positive zero is skipped; a discount
		// of -0.0f, for example, is still written.
		if( Float.compare( mFullAccessPrice, 0.0f ) != 0 )
		{
			paymentDetails.put( JSON_KEY_FULL_ACCESS_PRICE, mFullAccessPrice );
		}
		paymentDetails.put( JSON_KEY_FULL_ACCESS_END_DATE, mFullAccessEndDate );
		paymentDetails.put( JSON_KEY_DISCOUNT_DESCRIPTION, mDiscountDescription );
		if( Float.compare( mDiscountAmount, 0.0f ) != 0 )
		{
			paymentDetails.put( JSON_KEY_DISCOUNT_AMOUNT, mDiscountAmount );
		}
		paymentDetails.put( JSON_KEY_TAX_DESCRIPTION, mTaxDescription );
		if( Float.compare( mTaxAmount, 0.0f ) != 0 )
		{
			paymentDetails.put( JSON_KEY_TAX_AMOUNT, mTaxAmount );
		}
		// The coupon counts and total price go out as strings, the same form optString stored them
		// in.
		paymentDetails.put( JSON_KEY_TOTAL_PRICE, mTotalPrice );
		paymentDetails.put( JSON_KEY_MARKET_NAME, mMarketName );
		paymentDetails.put( JSON_KEY_MARKET_COUPONS, mMarketCouponsCount );
		paymentDetails.put( JSON_KEY_TOTAL_COUPONS_DESCRIPTION, mTotalCouponsDescription );
		paymentDetails.put( JSON_KEY_TOTAL_COUPONS, mTotalCouponsCount );
		// Booleans go out as 1 or 0, the form the constructor reads back with optInt.
		paymentDetails.put( JSON_KEY_AUTO_RENEWAL, mAutoRenewal ? 1 : 0 );
		paymentDetails.put( JSON_KEY_AUTO_RENEW_WARNING, mAutoRenewWarning ? 1 : 0 );
		paymentDetails.put( JSON_KEY_NEW_FULL_ACCESS_END_DATE, mNewFullAccessEndDate );
		// Written even when 0, unlike the card fields and the float amounts.
		paymentDetails.put( JSON_KEY_REFILL_COUPON_COUNT, mRefillCouponCount );
		// Each nested object serializes itself; a null field puts null, which removes the key.
		paymentDetails.put( JSON_KEY_AFFILIATE, (mAffiliate != null) ? mAffiliate.toJSONObject() : null );
		paymentDetails.put( JSON_KEY_BENEFITING_PROMOTER, (mBenefitingPromoter != null) ? mBenefitingPromoter.toJSONObject() : null );
		paymentDetails.put( JSON_KEY_PURCHASE_BENEFITS, mPurchaseBeneficiary );
		paymentDetails.put( JSON_KEY_PURCHASE_ATTRIBUTED_TO, mPurchaseAttribution );

		return paymentDetails;
	}
}

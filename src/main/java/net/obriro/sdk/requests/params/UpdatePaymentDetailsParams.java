/*
 * Carries latitude, longitude, a card token and an auto-renewal flag for a payment details update;
 * the setters return this so calls can be chained.
 */
package net.obriro.sdk.requests.params;

public class UpdatePaymentDetailsParams {

	/**
	 * NaN stands for a coordinate that was not set, until a setter is called.
	 */
	private double mLatitude = Double.NaN;
	private double mLongitude = Double.NaN;
	private String mCardToken = null;
	private boolean mFullAccessAutoRenewal = false;
	
	
	public UpdatePaymentDetailsParams() {}
	
	/**
	 * Copies all four fields, so the copy shares the source's card token String; a null source
	 * throws NullPointerException.
	 */
	public UpdatePaymentDetailsParams(UpdatePaymentDetailsParams params) {
		mLatitude = params.mLatitude;
		mLongitude = params.mLongitude;
		mCardToken = params.mCardToken;
		mFullAccessAutoRenewal = params.mFullAccessAutoRenewal;
	}
	
	
	public final double getLatitude() {
		return mLatitude;
	}
	
	
	public final UpdatePaymentDetailsParams setLatitude(double latitude) {
		this.mLatitude = latitude;
		return this;
	}
	
	
	public final double getLongitude() {
		return mLongitude;
	}
	
	
	public final UpdatePaymentDetailsParams setLongitude(double longitude) {
		this.mLongitude = longitude;
		return this;
	}
	
	
	public final String getCardToken() {
		return mCardToken;
	}
	
	
	public final UpdatePaymentDetailsParams setCardToken(String cardToken) {
		this.mCardToken = cardToken;
		return this;
	}
	
	
	public final boolean isFullAccessAutoRenewal() {
		return mFullAccessAutoRenewal;
	}
	
	
	public final UpdatePaymentDetailsParams setFullAccessAutoRenewal(boolean fullAccessAutoRenewal) {
		this.mFullAccessAutoRenewal = fullAccessAutoRenewal;
		return this;
	}
		
}

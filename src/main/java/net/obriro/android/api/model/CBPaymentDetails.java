/*
 * Adds Android parcel support and card display formatting to the SDK payment details model. The
 * static helpers fill a card number or expiry into the KCreditCardNumberMask string resource,
 * where each '#' marks one digit slot. The parcel constructor and writeToParcel are a matched
 * pair: they must read and write the same fields in the same order and with the same types. Nested
 * affiliate and promoter values are turned into their parcelable subclasses before writing, so the
 * reading side can cast them back.
 */
package net.obriro.android.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.Promoter;

public final class CBPaymentDetails extends PaymentDetails implements Parcelable {

	/**
	 * Goes through String.valueOf, so leading zeros are lost. An input of 42 places only "4" and
	 * "2", and the remaining '#' slots become 'X'.
	 */
	public static final String formatCardNumberEndDigits(int endDigits) {

		return formatCardNumberEndDigits(String.valueOf(endDigits));

	}

	/**
	 * Fills the mask's '#' slots from right to left with digits taken from the end of endDigits,
	 * leaves the other mask characters in place, and writes 'X' into any slot left over. With a
	 * mask such as "#### ####" and input "123", slots 8, 7 and 6 get 3, 2 and 1, and the rest
	 * become X, giving "XXXX X123". Extra leading digits beyond the slot count are dropped.
	 */
	public static final String formatCardNumberEndDigits(String endDigits) {

		String mask = CBApplication.getInstance().getString(R.string.KCreditCardNumberMask);
		
		StringBuilder result = new StringBuilder(mask);
		
		// Index of the next digit to place, counting down from the last digit.
		int charAt = endDigits.length() - 1;
		
		for (int index=mask.length() - 1; index >= 0; index --) {
			
			if (mask.charAt(index) == '#') {
				
				if (charAt >= 0) {
					
					result.setCharAt(index, endDigits.charAt(charAt));
					charAt -= 1;
					
				} else {
					
					result.setCharAt(index, Character.valueOf('X'));
					
				}
				
			}
			
		}
		
		return result.toString();

	}
	
	/**
	 * Walks the mask from left to right, copying one digit for each '#' and copying mask literals
	 * as they come, and stops as soon as every digit is placed. With mask "#### ####" and "12345"
	 * the result is "1234 5", so trailing mask literals are never emitted. An empty input gives
	 * "".
	 */
	public static final String formatCardNumber(String endDigits) {

		String mask = CBApplication.getInstance().getString(R.string.KCreditCardNumberMask);
		
		StringBuilder result = new StringBuilder();
		
		int numberAt = 0;
		int maskAt = 0;
		
		while (numberAt < endDigits.length()) {
			
			
			if (maskAt < mask.length()) {
				
				char maskDigit = mask.charAt(maskAt);
				
				if (maskDigit == '#') {
					
					result.append(endDigits.charAt(numberAt));
					numberAt ++;
					
				} else {
					
					result.append(maskDigit);
					
				}
				
				maskAt ++;
				
			} else {
				
				// In case the destination string is longer than the template, just reproduce the string
				
				result.append(endDigits.charAt(numberAt));
				numberAt ++;
				
			}

		}
		
		return result.toString();

	}

	/**
	 * Joins both strings unchanged as month/year, with no padding or trimming.
	 */
	public static final String formatCardExpirationDate(String month, String year) {

		return String.format("%1$s/%2$s", month, year);
		
	}

	/**
	 * year % 100 keeps only the last two digits, and neither part is zero-padded, so a year ending
	 * in 05 prints as "5". Locale.US keeps the digits ASCII whatever the device locale.
	 */
	public static final String formatCardExpirationDate(int month, int year) {

		return String.format(Locale.US, "%1$d/%2$d", month, (year % 100));
		
	}

	public CBPaymentDetails() {

		super();
		
	}

	public CBPaymentDetails(PaymentDetails details) {

		super(details);
		
	}
	
	/**
	 * Reads fields in exactly the order and types that writeToParcel writes them. Changing one
	 * side without the other shifts every later read onto the wrong bytes.
	 */
	public CBPaymentDetails(Parcel in) {
		
		setUserEmail(in.readString());
		setCardEndDigits(in.readString());
		setCardExpirationMonth(in.readInt());
		setCardExpirationYear(in.readInt());
		setFullAccessDescription(in.readString());
		setFullAccessPrice(in.readFloat());
		setFullAccessEndDate(in.readString());
		setDiscountDescription(in.readString());
		setDiscountAmount(in.readFloat());
		setTaxDescription(in.readString());
		setTaxAmount(in.readFloat());
		setTotalPrice(in.readString());
		setMarketName(in.readString());
		setMarketCouponsCount(in.readString());
		setTotalCouponsDescription(in.readString());
		setTotalCouponsCount(in.readString());
		// Booleans travel as one byte, where any nonzero value means true.
		setAutoRenewal(in.readByte() != 0 ? true : false);
		setAutoRenewWarning(in.readByte() != 0 ? true : false);
		setNewFullAccessEndDate(in.readString());
		setRefillCouponCount(in.readInt());
		// The cast relies on writeToParcel having stored a CBAffiliate or null. A null written
		// there reads back as null.
		setAffiliate((CBAffiliate) in.readParcelable(CBAffiliate.class.getClassLoader()));
		setBenefitingPromoter((CBPromoter) in.readParcelable(CBPromoter.class.getClassLoader()));
		setPurchaseBeneficiary(in.readString());
		setPurchaseAttribution(in.readString());

	}

	public static final Parcelable.Creator<CBPaymentDetails> CREATOR = new Parcelable.Creator<CBPaymentDetails>() {

		public CBPaymentDetails createFromParcel(Parcel in) {
			
			return new CBPaymentDetails(in);
			
		}

		public CBPaymentDetails[] newArray(int size) {
			return new CBPaymentDetails[size];
		}

	};

	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(getUserEmail());
		dest.writeString(getCardEndDigits());
		dest.writeInt(getCardExpirationMonth());
		dest.writeInt(getCardExpirationYear());
		dest.writeString(getFullAccessDescription());
		dest.writeFloat(getFullAccessPrice());
		dest.writeString(getFullAccessEndDate());
		dest.writeString(getDiscountDescription());
		dest.writeFloat(getDiscountAmount());
		dest.writeString(getTaxDescription());
		dest.writeFloat(getTaxAmount());
		dest.writeString(getTotalPrice());
		dest.writeString(getMarketName());
		dest.writeString(getMarketCouponsCount());
		dest.writeString(getTotalCouponsDescription());
		dest.writeString(getTotalCouponsCount());
		dest.writeByte((byte) (isAutoRenewal() ? 1 : 0));
		dest.writeByte((byte) (isAutoRenewWarning() ? 1 : 0));
		dest.writeString(getNewFullAccessEndDate());
		dest.writeInt(getRefillCouponCount());

		// A plain Affiliate is copied into a CBAffiliate so it can be written and later cast back
		// by the parcel constructor. A null is still written so the reader consumes the same slot.
		Affiliate affiliate = getAffiliate();
		
		if (affiliate != null) {
			
			if (!(affiliate instanceof CBAffiliate)) {
				
				affiliate = new CBAffiliate(affiliate);
				
			}
			
			dest.writeParcelable((Parcelable) affiliate, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}
		

		// Same conversion as the affiliate, so the constructor's CBPromoter cast holds.
		Promoter promoter = getBenefitingPromoter();
		
		if (promoter != null){
			
			if (!(promoter instanceof CBPromoter)) {
				
				promoter = new CBPromoter(promoter);
				
			}
			
			dest.writeParcelable((Parcelable) promoter, 0);
			
		} else {
			
			dest.writeParcelable(null, 0);
			
		}

		dest.writeString(getPurchaseBeneficiary());
		dest.writeString(getPurchaseAttribution());

	}
	
}

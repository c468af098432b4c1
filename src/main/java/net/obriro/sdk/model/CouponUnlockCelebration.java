/*
 * A celebration whose type is fixed to coupon unlock, carrying a savings amount, a count of
 * coupons added, and a display label for each. The JSON constructor lets Celebration read its own
 * keys first and then reads these four. The class adds no JSON writer of its own.
 */
package net.obriro.sdk.model;

import org.json.JSONObject;

public class CouponUnlockCelebration extends Celebration {

	private static final String JSON_KEY_LABEL_SAVINGS_POTENTIAL = "label_savings_potential";
	private static final String JSON_KEY_SAVINGS_POTENTIAL = "savings_potential";
	private static final String JSON_KEY_LABEL_COUPONS_ADDED = "label_coupons_added";
	private static final String JSON_KEY_COUPONS_ADDED = "coupons_added";

	private String mSavingsPotentialLabel;
	/**
	 * Stored as float even though JSON numbers are read as double.
	 */
	private float mSavingsPotential;
	private String mCouponsAddedLabel;
	private int mCouponsAdded;

	/**
	 * Implicitly runs the superclass no-argument constructor before clearing these fields.
	 */
	public CouponUnlockCelebration() {
		mSavingsPotentialLabel = null;
		mSavingsPotential = 0.0f;
		mCouponsAddedLabel = null;
		mCouponsAdded = 0;
	}

	public CouponUnlockCelebration(CouponUnlockCelebration orig) {
		super(orig);
		mSavingsPotentialLabel = orig.mSavingsPotentialLabel;
		mSavingsPotential = orig.mSavingsPotential;
		mCouponsAddedLabel = orig.mCouponsAddedLabel;
		mCouponsAdded = orig.mCouponsAdded;
	}

	public CouponUnlockCelebration(JSONObject json) {
		super(json);
		mSavingsPotentialLabel = json.optString(JSON_KEY_LABEL_SAVINGS_POTENTIAL, null);
		// optDouble yields a double that is narrowed to float, which keeps about seven significant
		// digits: 12.345678901 becomes about 12.345679. A missing or non-numeric value gives 0.
		mSavingsPotential = (float) json.optDouble(JSON_KEY_SAVINGS_POTENTIAL, 0.0f);
		mCouponsAddedLabel = json.optString(JSON_KEY_LABEL_COUPONS_ADDED, null);
		// A missing or non-numeric count gives 0.
		mCouponsAdded = json.optInt(JSON_KEY_COUPONS_ADDED, 0);
	}

	/**
	 * Returns a constant rather than a stored field, so neither copying nor JSON input can change
	 * the type.
	 */
	public final Celebration.Type getType() {
		return Celebration.Type.COUPON_UNLOCK;
	}

	public final String getSavingsPotentialLabel() {
		return mSavingsPotentialLabel;
	}

	public final void setSavingsPotentialLabel(String savingsPotentialLabel) {
		mSavingsPotentialLabel = savingsPotentialLabel;
	}

	public final float getSavingsPotential() {
		return mSavingsPotential;
	}

	public final void setSavingsPotential(float savingsPotential) {
		mSavingsPotential = savingsPotential;
	}

	public final String getCouponsAddedLabel() {
		return mCouponsAddedLabel;
	}

	public final void setCouponsAddedLabel(String couponsAddedLabel) {
		mCouponsAddedLabel = couponsAddedLabel;
	}

	public final int getCouponsAdded() {
		return mCouponsAdded;
	}

	public final void setCouponsAdded(int couponsAdded) {
		mCouponsAdded = couponsAdded;
	}
}

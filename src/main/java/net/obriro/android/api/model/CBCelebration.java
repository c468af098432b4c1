/*
 * Marks celebrations that can be parcelled, and converts an SDK celebration into one.
 */
package net.obriro.android.api.model;

import android.os.Parcelable;

import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.CouponUnlockCelebration;

public interface CBCelebration extends Parcelable {
    public static class ParcelableBuilder {
        public static final CBCelebration build(Celebration celebration) {
            // Only coupon unlock celebrations have a parcelable form.
            if (celebration instanceof CouponUnlockCelebration) {
                return new CBCouponUnlockCelebration((CouponUnlockCelebration) celebration);
            }

            // Any other celebration type yields null.
            return null;
        }
    }
}

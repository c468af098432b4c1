/*
 * Shows a coupon-unlock celebration. celebrate stores the celebration and, once the view exists,
 * fills in the labels, starts the Lottie progress animation and fades the root view in;
 * onCreateView replays a celebration that arrived before the view was built. Each progress frame
 * drives counting displays for the savings value and the number of coupons added. When progress
 * ends at 1.0, the confetti and the done button appear, and the button hands off to
 * onCelebrationComplete.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import net.obriro.android.R;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBCouponUnlockCelebration;

public final class CBCouponUnlockCelebrationFragment extends CBBaseCelebrationFragment
{

    /**
     *  Celebration displayed by the fragment
     */
    private CBCouponUnlockCelebration mCouponUnlockCelebration;

    /**
     *  Root fragment View
     */
    private View mFragmentView;

    /**
     *  TextView for displaying the celebration title
     */
    private TextView mTitleTextView;

    /**
     *  TextView for displaying the celebration subtitle
     */
    private TextView mSubtitleTextView;

    /**
     *  View for confetti animation
     */
    private LottieAnimationView mConfettiAnimationView;

    /**
     *  View for time-based progress animation
     */
    private LottieAnimationView mCelebrationProgressAnimationView;

    /**
     *  TextView label for savings potential, displayed below the count animation display
     */
    private TextView mSavingsPotentialLabelTextView;

    /**
     *  TextView for displaying a (currency-formatted) value representing the most the user could save
     *  by using all coupons in the celebration
     */
    private TextView mSavingsPotentialValueTextView;

    /**
     *  TextView label for the coupons added count, displayed below the count animation display
     */
    private TextView mCouponsAddedLabelTextView;

    /**
     *  TextView for the coupons added count, displayed below the count animation display
     */
    private TextView mCouponsAddedValueTextView;

    /**
     *  Button to dismiss the celebration
     */
    private Button mDoneButton;

    /**
     *  Currency formatter for displaying a (currency-formatted) value representing the most the user could save
     *    by using all coupons in the celebration
     */
    private final NumberFormat mCurrencyFormat;

    /**
     *  Constructor
     */
    public CBCouponUnlockCelebrationFragment()
    {
        // initialize a currency formatter with no fraction digits, rounding down
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        // Rounding down with no fraction digits makes a value such as 12.99 show as "$12", so the
        // counter never shows more than has been reached; the US locale fixes dollar formatting
        // whatever the device locale.
        format.setRoundingMode(RoundingMode.DOWN);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        mCurrencyFormat = format;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFragmentView = inflater.inflate(R.layout.fragment_coupon_unlock_celebration, container, false);
        // The root stays hidden until celebrate fades it in, so an unfilled layout is never shown.
        mFragmentView.setVisibility(View.INVISIBLE);

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                int id = view.getId();
                if (id == R.id.button_done) {
                    onDoneButtonPressed();
                }
            }

        };

        mTitleTextView = (TextView) mFragmentView.findViewById(R.id.text_title);
        mSubtitleTextView = (TextView) mFragmentView.findViewById(R.id.text_subtitle);
        mConfettiAnimationView = (LottieAnimationView) mFragmentView.findViewById(R.id.view_animation_confetti);
        // Confetti and the done button stay hidden until the progress animation ends, as handled
        // in onCelebrationProgressChanged.
        mConfettiAnimationView.setVisibility(View.INVISIBLE);
        mCelebrationProgressAnimationView = (LottieAnimationView) mFragmentView.findViewById(R.id.view_animation_progress);
        mSavingsPotentialLabelTextView = (TextView) mFragmentView.findViewById(R.id.text_savings_potential_label);
        mSavingsPotentialValueTextView = (TextView) mFragmentView.findViewById(R.id.text_savings_potential_value);
        mCouponsAddedLabelTextView = (TextView) mFragmentView.findViewById(R.id.text_coupons_added_label);
        mCouponsAddedValueTextView = (TextView) mFragmentView.findViewById(R.id.text_coupons_added_value);
        mDoneButton = (Button) mFragmentView.findViewById(R.id.button_done);
        mDoneButton.setVisibility(View.INVISIBLE);
        mDoneButton.setOnClickListener(clickListener);

        // A celebrate call made before the view existed only stored the celebration, so it is
        // applied here once the views are bound.
        if (null != mCouponUnlockCelebration) {
            celebrate(mCouponUnlockCelebration);
        }

        return mFragmentView;
    }

    @Override
    public final void celebrate(CBCelebration celebration)
    {
        // Null and any other celebration type are ignored, leaving the previously stored
        // celebration in place.
        if (null == celebration || !(celebration instanceof CBCouponUnlockCelebration)) {
            return;
        }

        mCouponUnlockCelebration = (CBCouponUnlockCelebration) celebration;
        // The celebration is kept even without a view so that onCreateView can apply it later.
        if (null == mFragmentView) {
            return;
        }

        mTitleTextView.setText(mCouponUnlockCelebration.getTitle());
        mSubtitleTextView.setText(mCouponUnlockCelebration.getSubtitle());
        mSavingsPotentialLabelTextView.setText(mCouponUnlockCelebration.getSavingsPotentialLabel());
        mCouponsAddedLabelTextView.setText(mCouponUnlockCelebration.getCouponsAddedLabel());
        mDoneButton.setText(mCouponUnlockCelebration.getButtonLabel());

        // Clearing old listeners first keeps repeated celebrate calls from stacking listeners that
        // would each update the values and trigger the completion effects again.
        mCelebrationProgressAnimationView.removeAllUpdateListeners();
        mCelebrationProgressAnimationView.removeAllAnimatorListeners();
        mCelebrationProgressAnimationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float currentProgress = mCelebrationProgressAnimationView.getProgress();
                // Frames at 1.0 are skipped here because the end listener below always delivers
                // 1.0, so the completion effects in onCelebrationProgressChanged fire once per
                // play rather than twice.
                if (Float.compare(currentProgress,1.0f) < 0) {
                    onCelebrationProgressChanged(currentProgress);
                }
            }
        });
        mCelebrationProgressAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onCelebrationProgressChanged(1.0f);
            }
        });
        mCelebrationProgressAnimationView.playAnimation();
        mFragmentView.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before the 150 ms fade so that a repeated celebrate call fades in
        // again instead of jumping to full opacity.
        mFragmentView.setAlpha(0);
        mFragmentView.animate().alpha(1).setDuration(150).start();
    }

    private final void onCelebrationProgressChanged(float progress)
    {
        // Without a celebration both targets are zero, so the displays show "$0" and "0".
        float savingsPotential = null != mCouponUnlockCelebration ? mCouponUnlockCelebration.getSavingsPotential() : 0;
        int couponsAdded = null != mCouponUnlockCelebration ? mCouponUnlockCelebration.getCouponsAdded() : 0;

        // Worked example: savings of 25.5 and 7 coupons at progress 0.4 give 10.2, shown as "$10",
        // and 2.8, truncated by the int cast to 2; at 1.0 the full values appear.
        float animatedSavings = savingsPotential * progress;
        int animatedCouponsAdded = (int) ((float) couponsAdded * progress);

        mSavingsPotentialValueTextView.setText(mCurrencyFormat.format(animatedSavings));
        mCouponsAddedValueTextView.setText(String.valueOf(animatedCouponsAdded));

        // Only the end listener passes exactly 1.0, so this block runs once, when the animation
        // finishes.
        if (0 == Float.compare(progress,1.0f)) {
            mConfettiAnimationView.setVisibility(View.VISIBLE);
            mConfettiAnimationView.setAlpha(0);
            mConfettiAnimationView.animate().alpha(1).setDuration(300).start();
            mConfettiAnimationView.playAnimation();
            mDoneButton.setVisibility(View.VISIBLE);
            mDoneButton.setAlpha(0);
            // The button begins its 320 ms fade 520 ms after this call, well after the 300 ms
            // confetti fade-in has finished, so the celebration shows before the user can dismiss
            // it.
            mDoneButton.animate().alpha(1).setStartDelay(500 + 20).setDuration(320).start();
        }
    }

    private final void onDoneButtonPressed()
    {
        onCelebrationComplete();
    }

}

/*
 * Shows a savings celebration that counts redemptions and a whole-dollar savings amount up from
 * zero as a progress animation plays. When the animation ends, confetti and a details button fade
 * in. Values, title and message set before the view exists are stored and applied in onCreateView.
 * The view stays invisible until celebrate runs with acceptable numbers. The details button calls
 * the listener's onCelebrationDismissed.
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
import net.obriro.android.util.StringUtil;

public final class CBSavingsCelebrationFragment extends CBBaseFragment {

    private Listener mListener                                                      = null;
    private View mFragmentView;
    private LottieAnimationView mConfettiAnimationView;
    private LottieAnimationView mCelebrationProgressAnimationView;
    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private TextView mSavedAmountTextView;
    private TextView mRedemptionsCountTextView;
    private Button mDetailsButton;
    /**
     * US currency format, so amounts show with a dollar sign regardless of device locale.
     */
    private final NumberFormat mCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    private String mTitle;
    private String mMessage;
    /**
     * Sentinels meaning no celebration requested yet. They fail the checks in onCreateView, so
     * nothing plays until celebrate stores real values.
     */
    private int mRedemptionsCount = Integer.MIN_VALUE;
    private float mEstimatedSavings = Float.NaN;


    public interface Listener {
        void onCelebrationDismissed();
    }

    /**
     * Formats whole dollars, rounding down: 12.99 shows as "$12".
     */
    public CBSavingsCelebrationFragment() {

        mCurrencyFormat.setRoundingMode(RoundingMode.DOWN);
        mCurrencyFormat.setMinimumFractionDigits(0);
        mCurrencyFormat.setMaximumFractionDigits(0);
    }

    public final void setListener(final Listener listener) {

        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mFragmentView = inflater.inflate(R.layout.fragment_savings_celebration, container, false);
        // Hidden until celebrate fades it in.
        mFragmentView.setVisibility(View.INVISIBLE);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {

                switch (view.getId()) {
                    case R.id.button_details: {
                        onDetailsButtonPressed();
                    }
                }
            }
        };

        mTitleTextView = mFragmentView.findViewById(R.id.text_title);
        // A null or empty title leaves the layout's text in place; setTitle applies the same rule
        // once the view exists.
        if (StringUtil.length(mTitle) > 0) mTitleTextView.setText(mTitle);

        mMessageTextView = mFragmentView.findViewById(R.id.text_message);
        if (StringUtil.length(mMessage) > 0) mMessageTextView.setText(mMessage);

        mConfettiAnimationView = mFragmentView.findViewById(R.id.view_animation_confetti);
        // Confetti and the details button start hidden and appear only when progress reaches 1.0.
        mConfettiAnimationView.setVisibility(View.INVISIBLE);

        mCelebrationProgressAnimationView = mFragmentView.findViewById(R.id.view_animation_progress);
        mSavedAmountTextView = mFragmentView.findViewById(R.id.text_saved_amount);
        mRedemptionsCountTextView = mFragmentView.findViewById(R.id.text_redemptions_count);

        mDetailsButton = mFragmentView.findViewById(R.id.button_details);
        mDetailsButton.setVisibility(View.INVISIBLE);
        mDetailsButton.setOnClickListener(clickListener);

        // Replays a celebrate call that arrived before the view was created, using the same
        // validity checks.
        if ((mRedemptionsCount >= 0) && !Float.isNaN(mEstimatedSavings) && (Float.compare(mEstimatedSavings, 0) >= 0)) celebrate(mRedemptionsCount, mEstimatedSavings);

        return (mFragmentView);
    }

    public final void setTitle(final String title) {

        mTitle = title;
        if ((mTitleTextView != null) && (StringUtil.length(mTitle) > 0)) mTitleTextView.setText(mTitle);
    }

    public final void setMessage(final String message) {

        mMessage = message;
        if ((mMessageTextView != null) && (StringUtil.length(mMessage) > 0)) mMessageTextView.setText(mMessage);
    }

    public final void celebrate(final int redemptionsCount, final float estimatedSavings) {

        // A negative count, NaN or negative savings is ignored entirely, leaving any earlier
        // stored values unchanged.
        if ((redemptionsCount >= 0) && !Float.isNaN(estimatedSavings) && (Float.compare(estimatedSavings, 0) >= 0)) {

            mRedemptionsCount = redemptionsCount;
            mEstimatedSavings = estimatedSavings;

            // Before the view exists the values are only stored; onCreateView starts the animation
            // later.
            if (mFragmentView == null) return;

            mCelebrationProgressAnimationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // Reads the view's own progress. Updates only below 1.0 are forwarded, so the
                    // final state is delivered once by onAnimationEnd.
                    final float progress = mCelebrationProgressAnimationView.getProgress();
                    if (Float.compare(progress, 1.0f) < 0) onCelebrationProgressChanged(progress);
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
            mFragmentView.setAlpha(0.0f);
            // The fragment fades in over 150 ms while the progress animation starts.
            mFragmentView.animate().alpha(1.0f).setDuration(150).start();
        }
    }

    private final void onCelebrationProgressChanged(final float progress) {

        // Both values scale with progress. At 0.5 with savings 25.0 and count 7, the text shows
        // "$12" and 3, since (int)3.5 truncates.
        final float currentSavedAmount = (progress * mEstimatedSavings);
        final int currentRedemptionsCount = (int)(progress * mRedemptionsCount);

        mSavedAmountTextView.setText(mCurrencyFormat.format(currentSavedAmount));
        mRedemptionsCountTextView.setText(String.valueOf(currentRedemptionsCount));

        // Only the end-of-animation call passes exactly 1.0, so the reveal happens then.
        if (Float.compare(progress, 1.0f) == 0) {

            mConfettiAnimationView.setVisibility(View.VISIBLE);
            mConfettiAnimationView.setAlpha(0.0f);
            mConfettiAnimationView.animate().alpha(1.0f).setDuration(300).start();
            mConfettiAnimationView.playAnimation();

            mDetailsButton.setVisibility(View.VISIBLE);
            mDetailsButton.setAlpha(0.0f);
            // The button waits 520 ms before its 320 ms fade, appearing after the confetti has
            // started.
            mDetailsButton.animate().alpha(1.0f).setStartDelay(520).setDuration(320).start();
        }
    }

    private final void onDetailsButtonPressed() {

        if (mListener != null) mListener.onCelebrationDismissed();
    }
}

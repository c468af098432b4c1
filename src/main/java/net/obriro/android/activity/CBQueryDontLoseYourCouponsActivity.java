package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBQueryDontLoseYourCouponsFragment;

/**
 * Activity for displaying a dialog warning the user not to lose their coupons.
 */
public class CBQueryDontLoseYourCouponsActivity extends CBBaseActivity {

    private CBQueryDontLoseYourCouponsFragment mDontLoseYourCouponsFragment;



    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_dont_lose_your_coupons);
        setTitleVisibility(View.GONE);

        // The fragment comes from the layout inflated above, so this lookup must follow
        // setContentView.
        mDontLoseYourCouponsFragment = (CBQueryDontLoseYourCouponsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_query_dont_lose_your_coupons);
        // All three buttons end in finish(), so any answer closes the activity. The buttons differ
        // only inside the fragment.
        mDontLoseYourCouponsFragment.setListener(new CBQueryDontLoseYourCouponsFragment.Listener() {
            @Override
            public final void onPositiveButtonPressed() {
                CBQueryDontLoseYourCouponsActivity.this.onPositiveButtonPressed();
            }

            @Override
            public final void onNeutralButtonPressed() {
                CBQueryDontLoseYourCouponsActivity.this.onNeutralButtonPressed();
            }

            @Override
            public final void onNegativeButtonPressed() {
                CBQueryDontLoseYourCouponsActivity.this.onNegativeButtonPressed();
            }

        });
    }

    /**
     * Back goes to the fragment and super is not called, so the activity does not close by default
     * on back.
     */
    @Override
    public final void onBackPressed() {
        mDontLoseYourCouponsFragment.onBackPressed();
    }

    /**
     * Called when the positive button of the dialog has been pressed.
     */
    private final void onPositiveButtonPressed() {
        finish();
    }

    /**
     * Called when the neutral button of the dialog has been pressed.
     */
    private final void onNeutralButtonPressed() {
        finish();
    }

    /**
     * Called when the negative button of the dialog has been pressed.
     */
    private final void onNegativeButtonPressed() {
        finish();
    }

}

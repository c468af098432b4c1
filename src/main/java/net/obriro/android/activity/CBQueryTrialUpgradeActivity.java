package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBQueryTrialUpgradeFragment;

/**
 * Activity for displaying a dialog offering the user a trial upgrade.
 */
public final class CBQueryTrialUpgradeActivity extends CBBaseActivity {

    private CBQueryTrialUpgradeFragment mQueryTrialUpgradeFragment;

    
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_trial_upgrade);
        setTitleVisibility(View.GONE);

        // The fragment comes from the layout inflated above, so this lookup must follow
        // setContentView.
        mQueryTrialUpgradeFragment = (CBQueryTrialUpgradeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_query_trial_upgrade);
        // The Try and Dismiss buttons both close the activity here.
        mQueryTrialUpgradeFragment.setListener(new CBQueryTrialUpgradeFragment.Listener() {
            @Override
            public final void onTryButtonPressed() {
                CBQueryTrialUpgradeActivity.this.onTryButtonPressed();
            }
            @Override
            public final void onDetailsButtonPressed() {
                CBQueryTrialUpgradeActivity.this.onDetailsButtonPressed();
            }
            @Override
            public final void onDismissButtonPressed() {
                CBQueryTrialUpgradeActivity.this.onDismissButtonPressed();
            }
        });
    }
    
    
    /**
     * Back goes to the fragment and super is not called, so the fragment decides whether anything
     * closes.
     */
    @Override
    public final void onBackPressed() {
        mQueryTrialUpgradeFragment.onBackPressed();
    }
    
    
    /**
     * Called when the Try button of the dialog has been pressed.
     */
    private final void onTryButtonPressed() {
        finish();
    }

    /**
     * Called when the Details button of the dialog has been pressed.
     */
    private final void onDetailsButtonPressed() {
    }

    /**
     * Called when the Dismiss button of the dialog has been pressed.
     */
    private final void onDismissButtonPressed() {
        finish();
    }
    
}

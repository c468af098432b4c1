package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBQueryFullAccessEndedFragment;

/**
 * Activity for displaying a dialog when the user's full access has expired.
 */
public class CBQueryFullAccessEndedActivity extends CBBaseActivity {

    private CBQueryFullAccessEndedFragment mQueryFullAccessExpiredFragment;

    
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_full_access_expired);
        setTitleVisibility(View.GONE);

        // The fragment comes from the layout inflated above, so this lookup must follow
        // setContentView.
        mQueryFullAccessExpiredFragment = (CBQueryFullAccessEndedFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_query_full_access_ended);
        // Positive, neutral and negative all end in finish(), so any answer closes the activity.
        // The buttons differ only inside the fragment.
        mQueryFullAccessExpiredFragment.setListener(new CBQueryFullAccessEndedFragment.Listener() {
            @Override
            public final void onPositiveButtonPressed() {
                CBQueryFullAccessEndedActivity.this.onPositiveButtonPressed();
            }
            @Override
            public final void onNeutralButtonPressed() {
                CBQueryFullAccessEndedActivity.this.onNeutralButtonPressed();
            }
            @Override
            public final void onNegativeButtonPressed() {
                CBQueryFullAccessEndedActivity.this.onNegativeButtonPressed();
            }
        });
    }
    
    
    /**
     * Back goes to the fragment and super is not called, so the activity does not close by default
     * on back.
     */
    @Override
    public final void onBackPressed() {
        mQueryFullAccessExpiredFragment.onBackPressed();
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

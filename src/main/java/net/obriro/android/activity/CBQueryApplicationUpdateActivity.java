package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBQueryApplicationUpdateFragment;

/**
 * Activity for displaying a dialog to the user when an application update is available.
 */
public class CBQueryApplicationUpdateActivity extends CBBaseActivity {

    private CBQueryApplicationUpdateFragment mQueryApplicationUpdateFragment;

    
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_update_application);
        setTitleVisibility(View.GONE);

        // The fragment comes from the layout inflated above, so this lookup must follow
        // setContentView.
        mQueryApplicationUpdateFragment = (CBQueryApplicationUpdateFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_query_application_update);
        // Both dialog buttons end in finish(), so either choice closes the activity.
        mQueryApplicationUpdateFragment.setListener(new CBQueryApplicationUpdateFragment.Listener() {
            @Override
            public final void onPositiveButtonPressed() {
                CBQueryApplicationUpdateActivity.this.onPositiveButtonPressed();
            }
            @Override
            public final void onNeutralButtonPressed() {
                CBQueryApplicationUpdateActivity.this.onNeutralButtonPressed();
            }
        });
    }
    
    
    /**
     * Back is handed to the fragment and super is not called, so back alone never finishes the
     * activity here.
     */
    @Override
    public final void onBackPressed() {
        mQueryApplicationUpdateFragment.onBackPressed();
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
    
}

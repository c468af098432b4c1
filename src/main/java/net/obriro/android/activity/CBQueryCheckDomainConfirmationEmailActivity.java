/*
 * Shows a title-less screen that hosts a dialog fragment about checking the domain confirmation
 * email, and closes itself when that fragment reports its positive button. onCreate must set the
 * content view before looking up the fragment, because the fragment is found by its id in that
 * layout. It then points the fragment's listener at this activity.
 */
package net.obriro.android.activity;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBQueryCheckDomainConfirmationEmailFragment;

/**
 * Activity for displaying a dialog asking the user to check their domain confirmation email.
 */
public class CBQueryCheckDomainConfirmationEmailActivity extends CBBaseActivity {

    private CBQueryCheckDomainConfirmationEmailFragment mQueryCheckDomainConfirmationEmailFragment;

    
    
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_check_domain_confirmation_email);
        setTitleVisibility(View.GONE);

        mQueryCheckDomainConfirmationEmailFragment = (CBQueryCheckDomainConfirmationEmailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_query_check_domain_confirmation_email);
        // The listener is set on every onCreate, so it always refers to the current activity
        // instance.
        mQueryCheckDomainConfirmationEmailFragment.setListener(new CBQueryCheckDomainConfirmationEmailFragment.Listener() {
            @Override
            public final void onPositiveButtonPressed() {
                CBQueryCheckDomainConfirmationEmailActivity.this.onPositiveButtonPressed();
            }
        });
    }
    
    
    @Override
    public final void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish the activity by itself and
        // the fragment decides what happens.
        mQueryCheckDomainConfirmationEmailFragment.onBackPressed();
    }


    /**
     * Called when the positive button of the dialog has been pressed.
     */
    private final void onPositiveButtonPressed() {
        finish();
    }
    
}

/*
 * Hosts the promoter-details fragment and tells the caller whether the details were saved.
 * onCreate sets RESULT_CANCELED as the default, so leaving with back reports canceled. The
 * fragment's listener callback changes the result to RESULT_OK and closes the activity.
 */
package net.obriro.android.activity;

import android.app.Activity;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBUpdatePromoterDetailsFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;

/**
 * An Activity to set the promoter details.
 */
public final class CBUpdatePromoterDetailsActivity extends CBBaseMenuActivity {
    private CBUpdatePromoterDetailsFragment mUpdatePromoterDetailsFragment;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_SET_UPDATE_PROMOTER_DETAILS));

        // Set Content View
        setContentView(R.layout.activity_update_promoter_details);
        setTitle(getString(R.string.KBecomeAPromoter));

        // Fragment
        mUpdatePromoterDetailsFragment = (CBUpdatePromoterDetailsFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_update_promoter_details);
        // The fragment is looked up from the inflated layout, so this call depends on
        // activity_update_promoter_details declaring a fragment with this id.
        mUpdatePromoterDetailsFragment.setListener(new CBUpdatePromoterDetailsFragment.Listener() {
            @Override
            public final void onPromoterDetailsUpdated() {
                CBUpdatePromoterDetailsActivity.this.onPromoterDetailsUpdated();
            }
        });

        // Default Return Value
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * This is reached only through the fragment listener. setResult must run before finish so the
     * caller receives RESULT_OK.
     */
    private void onPromoterDetailsUpdated() {
        // Set Return Value
        setResult(Activity.RESULT_OK);

        // Close
        finish();
    }
}

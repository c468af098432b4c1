package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.api.params.CBGetStaticContentParams;
import net.obriro.android.fragment.CBWebViewFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.requests.params.GetStaticContentParams;

/**
 * Merchant criteria web view activity.
 */
public final class CBCriteriaActivity extends CBWebViewActivity {

    /**
     * A VIEW_CRITERIA event is logged on every creation, including recreation from saved state,
     * because savedInstanceState is not checked.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onCreate(savedInstanceState);

        /*
         * Log CBEvent
         */
        // Create event
        final CBEvent event = new CBEvent(EventType.VIEW_CRITERIA);
        // Log event
        CBLogger.getInstance().log(event);

        // Set title
        setTitle(getString(R.string.KMerchantCriteria));
        // Create static content params
        final CBGetStaticContentParams requestParams = new CBGetStaticContentParams();
        // The web view shows the MERCHANT_CRITERIA static content loaded with these params.
        requestParams.setType(GetStaticContentParams.ContentType.MERCHANT_CRITERIA);
        // Set web view loader
        setWebViewLoader(new CBWebViewFragment.StaticContentWevViewLoader(requestParams));
    }
}

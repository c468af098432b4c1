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
 * CBFundraisingAdvertisingActivity displays fundraising information in a WebView, loaded as static content.
 * 
 */
public final class CBFundraisingAdvertisingActivity extends CBWebViewActivity
{
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Log a screen view event.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_FUNDRAISING_ADVERTISING));

        // Set title.
        setTitle(getString(R.string.KFundraisingAndAdvertising));

        // Initialize Fragment to load static HTML content.
        CBGetStaticContentParams getStaticContentParams = new CBGetStaticContentParams();
        // Setting the type before handing the params to the loader means the static content
        // request is made for the fundraising content.
        getStaticContentParams.setType(GetStaticContentParams.ContentType.FUNDRAISING);
        // The base activity owns loading. This screen only chooses what gets loaded.
        setWebViewLoader(new CBWebViewFragment.StaticContentWevViewLoader(getStaticContentParams));
    }
}

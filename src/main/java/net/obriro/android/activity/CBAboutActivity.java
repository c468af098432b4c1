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
 * A {@link CBWebViewActivity} that shows the "About Us" web page.
 */
public final class CBAboutActivity extends CBWebViewActivity
{
    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle Methods
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        // Let the superclass do it's thing first
        super.onCreate(savedInstanceState);

        // The title is set only after super.onCreate, so it replaces any title the superclass
        // applies during its own setup.
        this.setTitle(this.getString(R.string.KAboutUs));

        // Log the view
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_ABOUT));

        // Set the WebViewLoader
        CBGetStaticContentParams params = new CBGetStaticContentParams();
        params.setType(GetStaticContentParams.ContentType.ABOUT_US);
        // The superclass loads its web view through this loader, and the ABOUT_US type set just
        // above decides which static page gets fetched.
        this.setWebViewLoader(new CBWebViewFragment.StaticContentWevViewLoader(params));
    }
}

/*
 * Shows the privacy policy in the web view activity. It logs a VIEW_PRIVACY event, sets the title,
 * and hands the web view a static content loader whose params request the PRIVACY content type.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.api.params.CBGetStaticContentParams;
import net.obriro.android.fragment.CBWebViewFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.requests.params.GetStaticContentParams;

public final class CBPrivacyPolicyActivity extends CBWebViewActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_PRIVACY));

        setTitle(getString(R.string.KPrivacyPolicy));

        CBGetStaticContentParams getStaticContentParams = new CBGetStaticContentParams();
        getStaticContentParams.setType(GetStaticContentParams.ContentType.PRIVACY);

        // The type is set before the loader is constructed, so the loader receives params already
        // set to PRIVACY.
        setWebViewLoader(new CBWebViewFragment.StaticContentWevViewLoader(getStaticContentParams));
    }
}

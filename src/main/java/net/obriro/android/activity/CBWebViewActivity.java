/*
 * Authenticated activity that shows a CBWebViewFragment set up by a parcelable WebViewLoader. On
 * first creation the loader comes from the intent; after recreation it comes from the saved state.
 * onSaveInstanceState stores the fragment's current loader under the same key so both paths read
 * alike. Location awareness is turned off and popup screens are suppressed.
 */
package net.obriro.android.activity;

import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBWebViewFragment;
import net.obriro.android.fragment.CBWebViewFragment.WebViewLoader;

public class CBWebViewActivity extends CBBaseAuthenticatedActivity {
    // ---------
    // Constants
    // ---------

    public static final String EXTRA_WEB_VIEW_LOADER = "EXTRA_WEB_VIEW_LOADER";

    // ---------
    // Lifecycle
    // ---------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLocationAware(false);

        // Set Content View
        setContentView(R.layout.activity_web_view);

        // Fragment
        mWebViewFragment = (CBWebViewFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_web_view);

        // WebViewLoader
        final WebViewLoader webViewLoader;
        if (savedInstanceState == null) {
            webViewLoader = getIntent().getParcelableExtra(EXTRA_WEB_VIEW_LOADER);
        } else {
            webViewLoader = savedInstanceState.getParcelable(EXTRA_WEB_VIEW_LOADER);
        }
        // A null loader leaves the fragment without one.
        if (webViewLoader != null) setWebViewLoader(webViewLoader);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The loader saved is the fragment's current one, not the intent's, so a loader set later
        // through setWebViewLoader survives recreation.
        outState.putParcelable(EXTRA_WEB_VIEW_LOADER, mWebViewFragment.getWebViewLoader());
    }

    /**
     * mWebViewFragment is assigned in onCreate, so calls made before then fail.
     */
    protected void setWebViewLoader(WebViewLoader webViewLoader) {
        mWebViewFragment.setWebViewLoader(webViewLoader);
    }

    private CBWebViewFragment mWebViewFragment;

    @Override
    protected final boolean handlesPopupScreens() {
        // Do not show popup screens in web views
        return false;
    }
}

/*
 * Hosts a web browser fragment for a content page. It reads the URI, share flag and share event
 * from intent extras and applies them to the fragment through a controller. The controller is an
 * anonymous subclass whose onClose finishes the activity. The same controller lets back navigate
 * the web history before the activity is left.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.fragment.CBWebBrowserFragment;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.StringUtil;

/**
 * A <code>CBBaseActivity</code> that displays a <code>CBWebBrowserFragment</code> that shows a content web page.
 */
public class CBWebBrowserActivity extends CBBaseActivity {
    // ---------
    // Constants
    // ---------

    // Extras
    public static final String EXTRA_URI = "URI";
    /**
     * If absent, this defaults to false, so sharing is off unless the caller enables it.
     */
    public static final String EXTRA_SHARE_ENABLED = "SHARE_ENABLED";
    /**
     * The event is read as a parcelable CBEvent. When the extra is absent, the fragment receives
     * null.
     */
    public static final String EXTRA_SHARE_EVENT = "SHARE_EVENT";

    // ---------
    // Lifecycle
    // ---------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Content View
        setContentView(R.layout.activity_web_browser);
        // The title is hidden so the browser fragment takes the whole screen.
        setTitleVisibility(View.GONE);

        // Intent
        Intent intent = getIntent();

        // Fragment
        mWebBrowserFragmentController = new CBWebBrowserFragment.Controller() {
            @Override
            protected void onClose() {
                CBWebBrowserActivity.this.onWebBrowserFragmentClose();
            }
        };
        CBWebBrowserFragment webBrowserFragment = (CBWebBrowserFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_web_browser);
        // loadUri, canGoBack and goBack are all called on the controller rather than on the
        // fragment, so the controller is attached here before any of them is used.
        webBrowserFragment.setController(mWebBrowserFragmentController);
        webBrowserFragment.setShareEnabled(intent.getBooleanExtra(EXTRA_SHARE_ENABLED, false));
        webBrowserFragment.setShareEvent(intent.<CBEvent>getParcelableExtra(EXTRA_SHARE_EVENT));

        // Load Uri
        if (savedInstanceState == null) {
            String uri = intent.getStringExtra(EXTRA_URI);
            // StringUtil.length covers both a missing extra and an empty string, and in either
            // case nothing is loaded.
            if (StringUtil.length(uri) > 0)
                mWebBrowserFragmentController.loadUri(uri);
        }
    }

    // ----------
    // Navigation
    // ----------

    @Override
    public void onBackPressed() {
        // Web Browser Fragment
        if (mWebBrowserFragmentController.canGoBack()) {
            // Back first steps through the web history. Normal back handling, which closes the
            // activity, happens only when there is no page to return to.
            mWebBrowserFragmentController.goBack();
            return;
        }

        // Default Behavior
        super.onBackPressed();
    }

    // ---------------------------------
    // CBWebBrowserFragment.Controller
    // ---------------------------------

    /**
     * The controller for the main <code>CBWebBrowserFragment</code>.
     */
    private CBWebBrowserFragment.Controller mWebBrowserFragmentController;

    /**
     * This is called through the controller's onClose.
     */
    private void onWebBrowserFragmentClose() {
        // Close
        finish();
    }
}

package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import net.obriro.android.R;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.fragment.CBDeepLinkHandlerFragment;
import net.obriro.android.util.StringUtil;

/**
 * Activity that is meant to be used to handle deep links. Popup screens are not handled in
 * this activity.
 */
public final class CBDeepLinkHandlerActivity extends CBBaseAuthenticatedActivity {

    /**
     * {@link android.os.Parcelable} extra that is the Uri of the deep link that must be handled.
     */
    public final static String EXTRA_DEEP_LINK_URI
            = "DEEP_LINK_URI";

    /**
     * The activity finishes at once when no deep link URI extra is given.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onCreate(savedInstanceState);

        // Get deep link Uri
        final Uri deepLink = (Uri)getIntent().getParcelableExtra(EXTRA_DEEP_LINK_URI);
        // Validate deep link Uri argument
        if (deepLink == null) {
            // Log parameter not provided
            Log.w(LOG_TAG,
                    String.format("%1$s - Extra '%2$s' not provided or empty! Finishing...",
                            "CBDeepLinkHandlerActivity", EXTRA_DEEP_LINK_URI));

            // Finish activity
            finish();

            // Without this return, the layout would be set and the fragment would be asked to
            // handle a null URI.
            return;
        }

        // We will not use this activity's title
        setTitleVisibility(View.GONE);

        // Set activity content
        setContentView(R.layout.activity_deep_link_handler);

        // Get deep link handler fragment
        final CBDeepLinkHandlerFragment fragment
                = (CBDeepLinkHandlerFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_deep_link_handler);
        // Register listener
        fragment.setListener(new CBDeepLinkHandlerFragment.Listener() {

            // The fragment's result is forwarded so that the redirect and finish happen in one
            // place.
            @Override
            public final void onDeepLinkHandled(final Uri deepLink,
                                                final boolean redirectRequired,
                                                final Intent redirectIntent) {
                // Handle deep link handled
                CBDeepLinkHandlerActivity.this.onDeepLinkHandled(deepLink,
                        redirectRequired, redirectIntent);
            }
        });

        // Handle deep link
        fragment.handleDeepLink(deepLink);
    }

    //
    // Event handling
    //

    /**
     * Method called when the fragment flow is done handling the deep link.
     * @param uri The URI that has been handled
     * @param redirectRequired If {@code true} the activity will redirect before finishing.
     *                         Otherwise, it only finishes.
     * @param redirectIntent Started if the
     *                       {@link net.obriro.android.deeplink.CBDeepLink.Parameter#REDIRECT_PATH}
     *                       parameter of {@code uri} is empty. If neither is given, the feed
     *                       activity is started.
     */
    private final void onDeepLinkHandled(final Uri uri, final boolean redirectRequired,
                                         final Intent redirectIntent) {
        // Redirects are chosen in this order: the REDIRECT_PATH query parameter first, then
        // redirectIntent, then the feed. For example, the path "coupons/12" becomes the
        // application scheme followed by "://coupons/12", which is handed back to
        // CBDeepLinkManager. The activity finishes whether or not it redirects.
        if (redirectRequired) {
            // Get redirect path
            final String redirectPath
                    = uri.getQueryParameter(CBDeepLink.Parameter.REDIRECT_PATH.value);

            // Check if we need to use redirectPath
            if (StringUtil.length(redirectPath) > 0) {
                // Get redirect URI
                final Uri redirectUri = Uri.parse(
                        String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, redirectPath));

                // Redirect to redirect URL
                CBDeepLinkManager.getInstance().handle(this, redirectUri);
            }
            else if (redirectIntent != null) {
                // Start given redirect intent
                startActivity(redirectIntent);
            }
            else {
                // Redirect to feed activity
                final Intent redirectIntentToFeed = new Intent(this, CBFeedActivity.class);
                // Activities above an existing CBFeedActivity in the task are cleared instead of
                // stacking another feed on top of them.
                redirectIntentToFeed.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(redirectIntentToFeed);
            }
        }

        // Finish activity
        finish();
    }

    /**
     * Since this activity's main job is to open another activity in this app it does not
     * handle any popup screen.
     * @return {@code false} no matter what
     */
    @Override
    protected final boolean handlesPopupScreens() {
        // Popup screens are left to the activity opened by the redirect.
        return false;
    }
}

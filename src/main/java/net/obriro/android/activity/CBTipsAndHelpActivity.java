/*
 * Shows a tips-and-help menu to signed-in users and turns each of its three buttons into an in-app
 * deep link. onCreate logs a view event and closes at once when the user is signed out. Otherwise
 * it inflates the layout, fills the intro text from the localization manager and attaches one
 * shared click listener to the buttons. Each button handler builds a URI from the application
 * scheme string resource and a deep-link host, then passes the URI and this activity to the
 * deep-link manager.
 */
package net.obriro.android.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserSession;

public final class CBTipsAndHelpActivity extends CBBaseMenuActivity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_TIPS_AND_HELP));

        // If signed-out, close
        UserSession userSession = CBApiManager.getInstance().getUserSession();
        // The session is checked for null before getUserDetails is read, so a missing session and
        // a session without user details both count as signed out. The view event above is logged
        // in either case.
        if (((userSession != null) ? userSession.getUserDetails() : null) == null) {
            // The return is needed so that setContentView and the findViewById calls below never
            // run on an activity that is already finishing.
            finish();
            return;
        }

        // Set Content View
        setContentView(R.layout.activity_tips_help);
        setTitle(getString(R.string.KTipsAndHelp));

        // Event Listener
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // One listener serves all three buttons and picks the action by view id. Any other
                // id does nothing.
                switch (view.getId()) {
                    case R.id.button_help_center:
                        onHelpCenterButtonPressed();
                        break;
                    case R.id.button_contact_us:
                        onContactUsButtonPressed();
                        break;
                    case R.id.button_support_requests:
                        onSupportRequestsButtonPressed();
                        break;
                }
            }
        };

        // Set Views
        final TextView introTextView = (TextView) findViewById(R.id.text_intro);
        introTextView.setText(CBLocalizationManager.getInstance().getString("tips_help_center_intro"));
        findViewById(R.id.button_help_center).setOnClickListener(onClickListener);
        findViewById(R.id.button_contact_us).setOnClickListener(onClickListener);
        findViewById(R.id.button_support_requests).setOnClickListener(onClickListener);
    }

    private void onHelpCenterButtonPressed() {
        // Log
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_HELP_CENTER));

        String uriString = String.format(
            "%1$s://%2$s?%3$s=true",
            getString(R.string.KApplicationScheme),
            CBDeepLink.Host.HELP_CENTER.name,
            CBDeepLink.Parameter.COLLAPSED.value);
        Uri uri = Uri.parse(uriString);

        CBDeepLinkManager.getInstance().handle(this, uri);
    }

    private void onContactUsButtonPressed() {
        // Log
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_CONTACT_US));

        // Disable in Testing
        if (!CBApplication.IS_TESTING) {
            String uriString = String.format(
                "%1$s://%2$s",
                getString(R.string.KApplicationScheme),
                CBDeepLink.Host.CONTACT_US.name);
            Uri uri = Uri.parse(uriString);

            CBDeepLinkManager.getInstance().handle(this, uri);
        }
    }

    private void onSupportRequestsButtonPressed() {
        // Unlike the other two handlers, this one logs no event, and its URI has no query string.
        String uriString = String.format(
            "%1$s://%2$s",
            getString(R.string.KApplicationScheme),
            CBDeepLink.Host.SUPPORT_REQUESTS.name);
        Uri uri = Uri.parse(uriString);

        CBDeepLinkManager.getInstance().handle(this, uri);
    }
}

/*
 * Shows a prompt telling the user to check their domain confirmation email, with a single button.
 * The constructor reads the configured attempt count and computes this display's number from the
 * stored total. onCreateView fills in the localized texts, inserts the community name into the
 * description or hides the description, and records the count, time and session in preferences.
 * The button and back both log an event, bring the feed activity to the front and notify the
 * listener.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBFeedActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;

public final class CBQueryCheckDomainConfirmationEmailFragment extends CBBaseFragment {

    private static final String EVENT_PROPERTY_CONFIG_ATTEMPTS = "config_attempts";
    private static final String EVENT_PROPERTY_CURRENT_ATTEMPT = "current_attempt";

    private CBLocalizationManager mLocalizationManager;
    private CBConfigsManager mConfigsManager;
    private CBPreferencesManager mPreferencesManager;
    private int mCheckDomainConfirmationEmailQueryAttemptsConfig;
    /**
     * Running count of displays, not reset by day; this display is included.
     */
    private int mCheckDomainConfirmationEmailQueryDisplayCount;
    private Listener mListener;

    public CBQueryCheckDomainConfirmationEmailFragment() {
        mLocalizationManager = CBLocalizationManager.getInstance();
        mConfigsManager = CBConfigsManager.getInstance();
        mPreferencesManager = CBPreferencesManager.getInstance();

        mCheckDomainConfirmationEmailQueryAttemptsConfig =
                mConfigsManager.getInt("check_your_domain_confirmation_email_attempts");
        // If it was shown twice before, the stored value is 2 and this display is 3.
        mCheckDomainConfirmationEmailQueryDisplayCount =
                mPreferencesManager.getCheckDomainConfirmationEmailQueryDisplayCount() + 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_query_check_domain_confirmation_email, container, /* attachToRoot */ false);

        TextView textViewTitle = view.findViewById(R.id.text_title);
        textViewTitle.setText(mLocalizationManager.getString("check_your_domain_confirmation_email_title"));

        // The community name comes from the current user session's details.
        String communityName = CBApiManager.getInstance().getUserSession().getUserDetails()
                .getDomainConfirmationEmailCommunityName();
        // Only a name with a length above zero is put into the description; otherwise the
        // description view is hidden.
        if (StringUtil.length(communityName) > 0) {
            TextView textViewDescription = view.findViewById(R.id.text_description);
            String description = mLocalizationManager.getString("check_your_domain_confirmation_email_description");
            // String.replace substitutes every occurrence of the placeholder, and the result is
            // then rendered as HTML, so the localized text may carry markup.
            description = description.replace("{community_name}", communityName);
            textViewDescription.setText(CompatUtils.Html.fromHtml(description));
        } else {
            view.findViewById(R.id.text_description).setVisibility(View.GONE);
        }

        Button buttonPositive = view.findViewById(R.id.button_positive);

        buttonPositive.setOnClickListener(mClickListener);
        buttonPositive.setText(mLocalizationManager.getString("check_your_domain_confirmation_email_button_label"));

        // Record information about this display
        mPreferencesManager.setCheckDomainConfirmationEmailQueryDisplayCount(mCheckDomainConfirmationEmailQueryDisplayCount);
        // Stored at view creation, so constructing the fragment alone records nothing.
        mPreferencesManager.setCheckDomainConfirmationEmailQueryLastShown(Calendar.getInstance().getTime());

        // Records the session counter's value at the time of this display.
        int currentSessionCount = mPreferencesManager.getUserSessionsCount();
        mPreferencesManager.setCheckDomainConfirmationEmailQueryLastShownSession(currentSessionCount);

        return view;
    }

    /**
     * Back acts exactly like the button: it logs the event, opens the feed and notifies the
     * listener.
     */
    public void onBackPressed() {
        onPositiveButtonPressed();
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_positive:
                    onPositiveButtonPressed();
                    break;
            }
        }
    };

    private void onPositiveButtonPressed() {
        CBLogger logger = CBLogger.getInstance();
        // No user action property is added, because the prompt offers only one choice.
        CBEvent event = new CBEvent(EventType.APP_PROMPT_CHECK_DOMAIN_CONFIRMATION_EMAIL)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS,
                                String.valueOf(mCheckDomainConfirmationEmailQueryAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT,
                                String.valueOf(mCheckDomainConfirmationEmailQueryDisplayCount)));

        logger.log(event);

        Activity activity = getActivity();

        Intent intent = new Intent(activity, CBFeedActivity.class);
        // With CLEAR_TOP, an existing feed activity in the task comes to the front and the
        // activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // The listener is notified after the feed has been started; a null listener is skipped.
        if (mListener != null) {
            mListener.onPositiveButtonPressed();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Called after the event is logged and the feed activity has been started.
     */
    public interface Listener {
        void onPositiveButtonPressed();
    }
}

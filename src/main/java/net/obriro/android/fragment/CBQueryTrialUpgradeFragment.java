/*
 * Shows a prompt offering a free-trial upgrade, filling a header and count from the session's
 * offer count when it is positive and hiding the content group otherwise. Building the view
 * records in preferences that the prompt was shown once more and when. Each of the three buttons,
 * and back via onBackPressed, logs an APP_PROMPT_TRIAL_UPGRADE event. The event carries the
 * configured attempt limit, the current display number and the chosen action. The button then runs
 * its own action, if any, and notifies an optional Listener. Accept opens an unlock-code deep link
 * built from config, and details starts the purchase activity.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Calendar;
import java.util.Locale;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.EventType;

public final class CBQueryTrialUpgradeFragment extends CBBaseFragment {

    ////////////////////////////////////////////////////////////////////////////
    // Private Constants
    ////////////////////////////////////////////////////////////////////////////
    private static final String EVENT_PROPERTY_USER_ACTION                              = "user_action";
    /**
     * Values written under the user_action key, one per button; dismiss is also sent when back is
     * pressed.
     */
    private static final String EVENT_PROPERTY_VALUE_ACTION_ACCEPT                      = "accept";
    private static final String EVENT_PROPERTY_VALUE_ACTION_DETAILS                     = "details";
    private static final String EVENT_PROPERTY_VALUE_ACTION_DISMISS                     = "dismiss";
    /**
     * Keys for the two attempt numbers attached to every logged event, so each event records which
     * showing it came from.
     */
    private static final String EVENT_PROPERTY_CONFIG_ATTEMPTS                          = "config_attempts";
    private static final String EVENT_PROPERTY_CURRENT_ATTEMPT                          = "current_attempt";


    ////////////////////////////////////////////////////////////////////////////
    // Private Members
    ////////////////////////////////////////////////////////////////////////////
    private final CBLocalizationManager mLocalizationManager                            = CBLocalizationManager.getInstance();
    private final CBConfigsManager mConfigsManager                                      = CBConfigsManager.getInstance();
    private final CBPreferencesManager mPreferencesManager                              = CBPreferencesManager.getInstance();
    /**
     * Read once when the fragment is constructed; here it is only logged, never compared against
     * the display count.
     */
    private final int mTrialUpgradeAttemptsConfig                                       = mConfigsManager.getInt("upgrade_free_trial_attempts");
    /**
     * One more than the stored count, fixed at construction so the number saved in onCreateView
     * matches the number logged by the handlers. For example, a stored 2 becomes 3. If the view is
     * created again for the same instance, 3 is saved again rather than 4.
     */
    private final int mTrialUpgradeQueryDisplayCount                                    = (mPreferencesManager.getTrialUpgradeQueryDisplayCount() + 1);
    /**
     * May stay null; every handler checks it before calling, so logging and actions still happen
     * without a listener.
     */
    private Listener mListener;


    ////////////////////////////////////////////////////////////////////////////
    // Classes
    ////////////////////////////////////////////////////////////////////////////
    public interface Listener {
        void onTryButtonPressed();
        void onDetailsButtonPressed();
        void onDismissButtonPressed();
    }


    /**
     * Routes clicks by view id to the three handlers; clicks from any other id fall through and
     * are ignored.
     */
    private final View.OnClickListener mClickListener                                   = new View.OnClickListener( ) {

        @Override
        public final void onClick(final View view) {

            switch (view.getId()) {

                case R.id.button_try:
                    CBQueryTrialUpgradeFragment.this.onTryButtonPressed();
                    return;

                case R.id.button_details:
                    CBQueryTrialUpgradeFragment.this.onDetailsButtonPressed();
                    return;

                case R.id.button_dismiss:
                    CBQueryTrialUpgradeFragment.this.onDismissButtonPressed();
                    return;
            }
        }
    };


    ////////////////////////////////////////////////////////////////////////////
    // Override Implementations
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view                                                                       = inflater.inflate(R.layout.fragment_query_trial_upgrade, container, false);
        int trialVerificationCount                                                      = 0;
        Button tryButton;
        Button detailsButton;
        Button dismissButton;

        // Assigns and tests in one step. A count of 3 shows "3" between the middle and top
        // headers. A count of 0 or less hides the whole content group, but the buttons below are
        // still wired and labelled.
        if ((trialVerificationCount = CBApiManager.getInstance().getUserSession().getUserDetails().getUpgradeFreeTrialOfferCount()) > 0) {

            ((TextView)view.findViewById(R.id.text_header_top)).setText(CompatUtils.Html.fromHtml(mLocalizationManager.getString("upgrade_free_trial_header_top")));
            ((TextView)view.findViewById(R.id.text_count)).setText(String.valueOf(trialVerificationCount));
            ((TextView)view.findViewById(R.id.text_header_middle)).setText(CompatUtils.Html.fromHtml(mLocalizationManager.getString("upgrade_free_trial_header_middle")));
            ((TextView)view.findViewById(R.id.text_header_bottom)).setText(CompatUtils.Html.fromHtml(mLocalizationManager.getString("v6_upgrade_free_trial_header_bottom")));

            ((LottieAnimationView)view.findViewById(R.id.view_confetti)).setProgress(0.79f);
            ((LottieAnimationView)view.findViewById(R.id.view_progress)).setProgress(1.00f);
        }
        else view.findViewById(R.id.group_content).setVisibility(View.GONE);

        // Buttons are set up in both branches, so the user can always answer the prompt even when
        // the content is hidden.
        tryButton                                                                       = ((Button)view.findViewById(R.id.button_try));
        detailsButton                                                                   = ((Button)view.findViewById(R.id.button_details));
        dismissButton                                                                   = ((Button)view.findViewById(R.id.button_dismiss));

        tryButton.setOnClickListener(mClickListener);
        tryButton.setText(mLocalizationManager.getString("upgrade_free_trial_button_label_accept"));

        detailsButton.setOnClickListener(mClickListener);
        detailsButton.setText(mLocalizationManager.getString("upgrade_free_trial_button_label_details"));

        dismissButton.setOnClickListener(mClickListener);
        dismissButton.setText(mLocalizationManager.getString("upgrade_free_trial_button_label_dismiss"));

        // Runs every time the view is created, including when the content group is hidden. The
        // display count and last-shown time are therefore updated on any showing.
        mPreferencesManager.setTrialUpgradeQueryDisplayCount(mTrialUpgradeQueryDisplayCount);
        mPreferencesManager.setTrialUpgradeQueryLastShown(Calendar.getInstance().getTime());

        return (view);
    }


    /**
     * Back is treated exactly as dismiss: it logs a dismiss event and notifies the listener's
     * onDismissButtonPressed.
     */
    public final void onBackPressed() {

        onDismissButtonPressed();
    }


    private final void onTryButtonPressed() {

        // user_action is marked as the primary data key, so the action value is the event's main
        // field.
        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_TRIAL_UPGRADE).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mTrialUpgradeAttemptsConfig)).put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mTrialUpgradeQueryDisplayCount)).put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_ACCEPT).setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));

        CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(String.format(Locale.US, "%1$s://%2$s/%3$s", getString(R.string.KApplicationScheme), CBDeepLink.Host.UNLOCK_CODE.name, mConfigsManager.getString("upgrade_free_trial_code"))));

        if (mListener != null) mListener.onTryButtonPressed();
    }


    private final void onDetailsButtonPressed() {

        final Intent purchaseIntent;

        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_TRIAL_UPGRADE).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mTrialUpgradeAttemptsConfig)).put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mTrialUpgradeQueryDisplayCount)).put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_DETAILS).setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));

        purchaseIntent                                                                  = new Intent(getActivity(), CBPurchaseActivity.class);
        // Passes a tab view id so the purchase screen opens on that tab.
        purchaseIntent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_inside);
        startActivity(purchaseIntent);

        if (mListener != null) mListener.onDetailsButtonPressed();
    }


    private final void onDismissButtonPressed() {

        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_TRIAL_UPGRADE).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mTrialUpgradeAttemptsConfig)).put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mTrialUpgradeQueryDisplayCount)).put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_DISMISS).setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));

        if (mListener != null) mListener.onDismissButtonPressed();
    }


    ////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////
    public final void setListener(final Listener listener) {

        mListener                                                                       = listener;
    }
}

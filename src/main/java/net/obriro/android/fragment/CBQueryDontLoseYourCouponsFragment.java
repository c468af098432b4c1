/*
 * Shows a prompt before full access ends that offers a purchase, a postponement or a refusal, and
 * counts how many times the prompt has been shown. The display number is the stored count plus
 * one, read when the fragment is constructed. onCreateView writes that number back with the
 * current time, so each inflation records one showing. Comparing the number with a configured
 * attempt limit decides which buttons appear, what the back key does, and whether a refusal is
 * stored as denied. Each button handler logs an analytics event with the limit, the current number
 * and the chosen action, then notifies an optional Listener.
 */
package net.obriro.android.fragment;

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
import net.obriro.android.activity.CBPurchaseActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PaymentDetails;

public final class CBQueryDontLoseYourCouponsFragment extends CBBaseFragment {

    /**
     * Property keys and action values attached to every logged prompt event; the user action key
     * is also set as the event's primary data key.
     */
    private static final String EVENT_PROPERTY_CONFIG_ATTEMPTS = "config_attempts";
    private static final String EVENT_PROPERTY_CURRENT_ATTEMPT = "current_attempt";
    private static final String EVENT_PROPERTY_USER_ACTION = "user_action";
    private static final String EVENT_PROPERTY_VALUE_ACTION_ACCEPT = "accept";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NEVER = "never";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NO = "no";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NOT_NOW = "not_now";

    /**
     * Callbacks fired after a handler has done its own logging and navigation, so the host can
     * follow up; they are skipped while no listener is set.
     */
    public interface Listener {
        void onPositiveButtonPressed();
        void onNeutralButtonPressed();
        void onNegativeButtonPressed();
    }

    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();
    private final CBConfigsManager mConfigsManager = CBConfigsManager.getInstance();
    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

    /**
     * Configured maximum number of showings; once the display number reaches it, the current
     * showing is the last attempt.
     */
    private final int mDontLoseYourCouponsAttemptsConfig = mConfigsManager.getInt("dont_lose_your_coupons_attempts");
    /**
     * One-based number of this showing, fixed at construction as the stored count plus one. For
     * example, a stored count of 2 gives 3 here, and with a limit of 3 this showing is the last
     * attempt.
     */
    private final int mDontLoseYourCouponsQueryDisplayCount = mPreferencesManager.getDontLoseYourCouponsQueryDisplayCount() + 1;

    /**
     * One listener shared by all three buttons, which dispatches on the clicked view's id; clicks
     * from any other id do nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_positive:
                    onPositiveButtonPressed();
                    break;
                case R.id.button_neutral:
                    onNeutralButtonPressed();
                    break;
                case R.id.button_negative:
                    onNegativeButtonPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Optional; every handler checks it for null before calling it.
     */
    private Listener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // True once the display number has reached or passed the limit; a limit of zero or less
        // makes even the first showing the last.
        final boolean isLastAttempt = mDontLoseYourCouponsQueryDisplayCount >= mDontLoseYourCouponsAttemptsConfig;
        final View rootView = inflater.inflate(R.layout.fragment_query_dont_lose_your_coupons, container, false);

        ((TextView)rootView.findViewById(R.id.text_title)).setText(
                mLocalizationManager.getString("dont_lose_your_coupons_title"));

        // The description is shown only when payment details exist and their end date splits on
        // '-' into exactly three parts; a null or empty date, or any other part count, hides it.
        String[] dateSubstrings = null;
        PaymentDetails paymentDetails = mPreferencesManager.getPaymentDetails();
        String fullAccessEndDate = paymentDetails == null ? null : paymentDetails.getFullAccessEndDate();
        if (StringUtil.length(fullAccessEndDate) > 0) {
            dateSubstrings = fullAccessEndDate.split("-");
        }
        if (dateSubstrings != null && dateSubstrings.length == 3) {
            // Convert the full access end date string from yyyy-mm-dd to mm/dd/yyyy.
            // The text description contains the substitution key '{full_access_end_date}' to be replaced.
            String fullAccessEndDateString = String.format("%1$s/%2$s/%3$s", dateSubstrings[1], dateSubstrings[2], dateSubstrings[0]);
            // The localized text may contain HTML, so it is converted before being set on the
            // view.
            String descriptionText = mLocalizationManager.getString("dont_lose_your_coupons_description")
                    .replace("{full_access_end_date}", fullAccessEndDateString);
            ((TextView) rootView.findViewById(R.id.text_description)).setText(CompatUtils.Html.fromHtml(descriptionText));
        }
        else {
            // Hide the description because there is no valid full access end date to show in it.
            rootView.findViewById(R.id.text_description).setVisibility(View.GONE);
        }

        // If the current user is not affiliated to any company, hide the purchase benefit to affiliate section.
        final View affiliatePurchaseBenefitContainer = rootView.findViewById(R.id.container_affiliate);
        // The affiliate section is shown only when the user's affiliate has a non-empty name; a
        // null affiliate is treated the same as an empty name.
        final Affiliate affiliate = CBApiManager.getInstance().getUserSession().getUserDetails().getAffiliate();
        final String affiliateName = affiliate == null ? null : affiliate.getName();
        if (StringUtil.length(affiliateName) > 0) {
            // Replace the substitution key with the company name, handle the possible HTML tags, and populate
            // the text view element.
            affiliatePurchaseBenefitContainer.setVisibility(View.VISIBLE);
            String affiliatePurchaseBenefitText = mLocalizationManager.getString("dont_lose_your_coupons_affiliate_purchase_benefit");
            affiliatePurchaseBenefitText = affiliatePurchaseBenefitText.replace("{affiliate_name}", affiliateName);
            ((TextView)affiliatePurchaseBenefitContainer.findViewById(R.id.text_purchase_beneficiary))
                    .setText(CompatUtils.Html.fromHtml(affiliatePurchaseBenefitText));
        }
        else {
            // Hide the entire affiliate purchase benefit element because there is no affiliate name.
            affiliatePurchaseBenefitContainer.setVisibility(View.GONE);
        }

        final Button positiveButton = (Button)rootView.findViewById(R.id.button_positive);
        final Button neutralButton = (Button)rootView.findViewById(R.id.button_neutral);
        final Button negativeButton = (Button)rootView.findViewById(R.id.button_negative);

        positiveButton.setOnClickListener(mClickListener);
        positiveButton.setText(mLocalizationManager.getString("dont_lose_your_coupons_button_label_accept"));
        neutralButton.setOnClickListener(mClickListener);
        // On the last attempt the postpone option is removed and the refusal button reads no
        // instead of never, leaving only accept or decline.
        neutralButton.setVisibility(isLastAttempt ? View.GONE : View.VISIBLE);
        neutralButton.setText(mLocalizationManager.getString("dont_lose_your_coupons_button_label_not_now"));
        negativeButton.setOnClickListener(mClickListener);
        negativeButton.setText(isLastAttempt ?
                mLocalizationManager.getString("dont_lose_your_coupons_button_label_no") :
                mLocalizationManager.getString("dont_lose_your_coupons_button_label_never"));

        // The count is persisted here rather than on a button press, so a showing counts even when
        // the user leaves without choosing; the time of this showing is stored with it.
        mPreferencesManager.setDontLoseYourCouponsQueryDisplayCount(mDontLoseYourCouponsQueryDisplayCount);
        mPreferencesManager.setDontLoseYourCouponsQueryLastShown(Calendar.getInstance().getTime());

        return rootView;
    }

    /**
     * Back maps to whichever choice fits the visible buttons. Before the last attempt it acts as
     * not now. On the last attempt, where not now is hidden, it acts as the negative button.
     */
    public void onBackPressed() {
        if (mDontLoseYourCouponsQueryDisplayCount < mDontLoseYourCouponsAttemptsConfig) {
            onNeutralButtonPressed();
        }
        else {
            onNegativeButtonPressed();
        }
    }

    /**
     * Logs accept, starts the purchase activity and then notifies the listener, in that order.
     */
    private void onPositiveButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mDontLoseYourCouponsAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mDontLoseYourCouponsQueryDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_ACCEPT)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        startActivity(new Intent(getActivity(), CBPurchaseActivity.class));
        if (mListener != null) {
            mListener.onPositiveButtonPressed();
        }
    }

    /**
     * Logs not now and notifies the listener without changing any stored flag.
     */
    private void onNeutralButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mDontLoseYourCouponsAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mDontLoseYourCouponsQueryDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NOT_NOW)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        if (mListener != null) {
            mListener.onNeutralButtonPressed();
        }
    }

    /**
     * This button has two meanings. Before the last attempt it is labelled never: it logs never
     * and stores the denied flag. On the last attempt it is labelled no: it logs no and leaves the
     * flag unchanged. With a limit of 3, a press on showing 2 stores denied, but a press on
     * showing 3 does not.
     */
    private void onNegativeButtonPressed() {
        if (mDontLoseYourCouponsQueryDisplayCount < mDontLoseYourCouponsAttemptsConfig) {
            CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mDontLoseYourCouponsAttemptsConfig))
                            .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mDontLoseYourCouponsQueryDisplayCount))
                            .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NEVER)
                            .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
            mPreferencesManager.setDontLoseYourCouponsQueryDenied(true);
        }
        else {
            CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDING)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mDontLoseYourCouponsAttemptsConfig))
                            .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mDontLoseYourCouponsQueryDisplayCount))
                            .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NO)
                            .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        }
        if (mListener != null) {
            mListener.onNegativeButtonPressed();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}

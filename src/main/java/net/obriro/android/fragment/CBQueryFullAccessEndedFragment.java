/*
 * Shows a prompt after full access has ended that offers a purchase, a postponement or a refusal,
 * and counts the showings in its own stored counter. The display number is the stored count plus
 * one, read at construction, and onCreateView writes it back with the current time. Comparing that
 * number with a configured attempt limit decides the buttons shown, what the back key does, and
 * whether a refusal is stored as denied. Each handler logs an analytics event with the limit, the
 * number and the action, then calls an optional Listener.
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
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.EventType;

public final class CBQueryFullAccessEndedFragment extends CBBaseFragment {

    /**
     * Event property keys and values; the user action key is the primary data key of every logged
     * event.
     */
    private static final String EVENT_PROPERTY_CONFIG_ATTEMPTS = "config_attempts";
    private static final String EVENT_PROPERTY_CURRENT_ATTEMPT = "current_attempt";
    private static final String EVENT_PROPERTY_USER_ACTION = "user_action";
    private static final String EVENT_PROPERTY_VALUE_ACTION_ACCEPT = "accept";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NEVER = "never";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NO = "no";
    private static final String EVENT_PROPERTY_VALUE_ACTION_NOT_NOW = "not_now";

    /**
     * Host callbacks invoked after each handler's logging and navigation; they are skipped while
     * no listener is set.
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
     * Configured limit of showings; reaching it makes the current showing the last attempt.
     */
    private final int mFullAccessEndedAttemptsConfig = mConfigsManager.getInt("full_access_ended_attempts");
    /**
     * One-based number of this showing, fixed at construction. A stored count of 0 gives 1 here,
     * and with a limit of 2 the second showing is the last.
     */
    private final int mFullAccessEndedQueryDisplayCount = mPreferencesManager.getFullAccessEndedQueryDisplayCount() + 1;

    /**
     * Shared by the three buttons and dispatched by view id; any other id is ignored.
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

    private Listener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // True when the number has reached the limit; a limit of zero or less makes every showing
        // the last.
        final boolean isLastAttempt = mFullAccessEndedQueryDisplayCount >= mFullAccessEndedAttemptsConfig;
        final View rootView = inflater.inflate(R.layout.fragment_query_full_access_ended, container, false);

        ((TextView)rootView.findViewById(R.id.text_title)).setText(mLocalizationManager.getString("full_access_ended_title"));

        final Button positiveButton = (Button)rootView.findViewById(R.id.button_positive);
        final Button neutralButton = (Button)rootView.findViewById(R.id.button_neutral);
        final Button negativeButton = (Button)rootView.findViewById(R.id.button_negative);

        positiveButton.setOnClickListener(mClickListener);
        positiveButton.setText(mLocalizationManager.getString("full_access_ended_button_label_accept"));
        neutralButton.setOnClickListener(mClickListener);
        // On the last attempt not now is hidden and the negative button reads no instead of never.
        neutralButton.setVisibility(isLastAttempt ? View.GONE : View.VISIBLE);
        neutralButton.setText(mLocalizationManager.getString("full_access_ended_button_label_not_now"));
        negativeButton.setOnClickListener(mClickListener);
        negativeButton.setText(isLastAttempt ?
                mLocalizationManager.getString("full_access_ended_button_label_no") :
                mLocalizationManager.getString("full_access_ended_button_label_never"));

        // The count and time are persisted on inflation, so a showing counts even if no button is
        // pressed.
        mPreferencesManager.setFullAccessEndedQueryDisplayCount(mFullAccessEndedQueryDisplayCount);
        mPreferencesManager.setFullAccessEndedQueryLastShown(Calendar.getInstance().getTime());

        return rootView;
    }

    /**
     * Back acts as not now while that button is shown, and as the negative button on the last
     * attempt, when not now is hidden.
     */
    public void onBackPressed() {
        if (mFullAccessEndedQueryDisplayCount < mFullAccessEndedAttemptsConfig) {
            onNeutralButtonPressed();
        }
        else {
            onNegativeButtonPressed();
        }
    }

    /**
     * Logs accept, starts the purchase activity, then notifies the listener.
     */
    private void onPositiveButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDED)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mFullAccessEndedAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mFullAccessEndedQueryDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_ACCEPT)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        startActivity(new Intent(getActivity(), CBPurchaseActivity.class));
        if (mListener != null) {
            mListener.onPositiveButtonPressed();
        }
    }

    /**
     * Logs not now and changes no stored flag before notifying the listener.
     */
    private void onNeutralButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDED)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mFullAccessEndedAttemptsConfig))
                        .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mFullAccessEndedQueryDisplayCount))
                        .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NOT_NOW)
                        .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        if (mListener != null) {
            mListener.onNeutralButtonPressed();
        }
    }

    /**
     * Before the last attempt this logs never and sets the denied flag; on the last attempt it
     * logs no and leaves the flag as it is. With a limit of 2, a press on showing 1 stores denied,
     * but a press on showing 2 does not.
     */
    private void onNegativeButtonPressed() {
        if (mFullAccessEndedQueryDisplayCount < mFullAccessEndedAttemptsConfig) {
            CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDED)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mFullAccessEndedAttemptsConfig))
                            .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mFullAccessEndedQueryDisplayCount))
                            .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NEVER)
                            .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
            mPreferencesManager.setFullAccessEndedQueryDenied(true);
        }
        else {
            CBLogger.getInstance().log(new CBEvent(EventType.APP_PROMPT_FULL_ACCESS_ENDED)
                    .setUnstructuredData(new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_CONFIG_ATTEMPTS, String.valueOf(mFullAccessEndedAttemptsConfig))
                            .put(EVENT_PROPERTY_CURRENT_ATTEMPT, String.valueOf(mFullAccessEndedQueryDisplayCount))
                            .put(EVENT_PROPERTY_USER_ACTION, EVENT_PROPERTY_VALUE_ACTION_NO)
                            .setPrimaryDataKey(EVENT_PROPERTY_USER_ACTION)));
        }
        if (mListener != null) {
            mListener.onNegativeButtonPressed();
        }
    }

    /**
     * Replaces any earlier listener; passing null disables the callbacks.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}

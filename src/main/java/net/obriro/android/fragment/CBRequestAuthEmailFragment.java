/*
 * Collects an email address on an auth screen. Both the keyboard's Done action and the submit
 * button run the same submit path, which validates the text. Validation sets or clears an error on
 * the input layout. Only a passing address is handed to the optional Listener. A privacy-policy
 * sentence is styled so its label portion stands out, and tapping the sentence opens the privacy
 * policy screen.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBPrivacyPolicyActivity;
import net.obriro.android.util.StringUtil;

public final class CBRequestAuthEmailFragment extends CBBaseFragment {

    /**
     * The layout is kept so validation can set or clear its error; the edit text is kept for
     * reading input and moving focus.
     */
    private TextInputLayout mEmailInputLayout;
    private TextInputEditText mEmailEditText;
    private TextView mPrivacyPolicyTextView;
    private Listener mListener;


    public interface Listener {
        void onEmailSubmitted(final String email);
    }


    /**
     * Shared by the submit button and the privacy text view; it dispatches on the clicked view's
     * id.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(final View view) {

            switch (view.getId()) {
                case R.id.button_submit: {
                    onSubmitButtonPressed();
                    break;
                }
                case R.id.text_privacy_policy: {
                    onPrivacyPolicyLinkPressed();
                    break;
                }
            }
        }
    };

    /**
     * Only the email field is handled; any other view returns false so the system applies its
     * default editor behaviour.
     */
    private final TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public final boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {

            switch (view.getId()) {
                case R.id.edit_email: return (onEmailEditorAction(actionId, event));
            }

            return (false);
        }
    };


    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_request_auth_email, container, false);

        final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();

        ((TextView)view.findViewById(R.id.text_title)).setText(localizationManager.getString("social_email_title"));

        mEmailInputLayout = view.findViewById(R.id.layout_email);
        // Looked up inside the input layout rather than the root view.
        mEmailEditText = mEmailInputLayout.findViewById(R.id.edit_email);
        mEmailEditText.setOnEditorActionListener(mEditorActionListener);

        final Button submitButton = view.findViewById(R.id.button_submit);
        submitButton.setOnClickListener(mClickListener);
        submitButton.setText(localizationManager.getString("social_email_button_label"));

        mPrivacyPolicyTextView = view.findViewById(R.id.text_privacy_policy);

        final String privacyPolicyLabel = getString(R.string.KPrivacyPolicy);
        final String agreeToPrivacyPolicyText = getString(R.string.KYourAccountIsCoveredByPrivacyPolicy);
        // The style spans cover the first occurrence of the label in the sentence. For example, a
        // label of length 14 found at index 30 spans 30 to 44, with exclusive ends.
        final int privacyPolicyLabelStartIndex = agreeToPrivacyPolicyText.indexOf(privacyPolicyLabel);
        final int privacyPolicyLabelEndIndex = (privacyPolicyLabelStartIndex + privacyPolicyLabel.length());

        final SpannableString spanString = new SpannableString(agreeToPrivacyPolicyText);
        // Reuses the text view's own current colour, so the label keeps that colour while gaining
        // bold and underline.
        spanString.setSpan(new ForegroundColorSpan(mPrivacyPolicyTextView.getCurrentTextColor()), privacyPolicyLabelStartIndex, privacyPolicyLabelEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), privacyPolicyLabelStartIndex, privacyPolicyLabelEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new UnderlineSpan(), privacyPolicyLabelStartIndex, privacyPolicyLabelEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mPrivacyPolicyTextView.setText(spanString);
        // The whole text view is clickable, not just the styled span.
        mPrivacyPolicyTextView.setOnClickListener(mClickListener);

        return (view);
    }


    public final void setListener(final Listener listener) {

        mListener = listener;
    }


    /**
     * Only IME_ACTION_DONE is consumed and reported as handled; other action ids return false. The
     * key event is not used.
     */
    private final boolean onEmailEditorAction(final int actionId, final KeyEvent event) {

        boolean handled = false;

        switch (actionId) {

            case EditorInfo.IME_ACTION_DONE: {
                onSubmit();
                handled = true;
                break;
            }
        }

        return (handled);
    }


    private final void onSubmitButtonPressed() {

        onSubmit();
    }


    private final void onPrivacyPolicyLinkPressed() {

        // Hides the keyboard before leaving the screen.
        hideKeyboard(mPrivacyPolicyTextView, 0);
        final Intent intent = new Intent(getActivity(), CBPrivacyPolicyActivity.class);
        // Extra asks the privacy policy screen to skip its authentication check, since the user is
        // not signed in yet.
        intent.putExtra("SKIP_AUTHENTICATION_CHECK", true);
        // CLEAR_TOP reuses an existing privacy policy activity in the task instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    private final void onSubmit() {

        // Hides the keyboard first, so it is gone even when validation fails and the error is
        // shown.
        hideKeyboard(mEmailEditText, 0);

        final String email = mEmailEditText.getText().toString();

        if (validateEmail(email)) {

            // Nothing happens when no listener is set, apart from the error being cleared.
            if (mListener != null) mListener.onEmailSubmitted(email);
        }
    }


    private final boolean validateEmail(final String email) {

        boolean valid = false;

        if ((StringUtil.length(email) > 0) && email.toUpperCase(Locale.ROOT).matches("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b")) valid = true;

        if (valid) mEmailInputLayout.setError(null);
        else {
            // On failure the error shows under the field and focus returns to it.
            mEmailInputLayout.setError(getString(R.string.KErrInvalidEmail));
            mEmailEditText.requestFocus();
        }

        return (valid);
    }
}

/*
 * Lets a user claim an affiliate trial. The host passes in the update-affiliate result, and its
 * trial days and affiliate name fill the message. The positive button runs the claim loader behind
 * a progress indicator. On HTTP 200 the claim result is kept: if it carries a celebration, that
 * screen is shown before onClaimed is reported, otherwise onClaimed is reported right away. Any
 * other outcome shows the server's first error message or a fallback toast and reports onCancel.
 * Both results are saved in instance state, so they survive recreation.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCelebrationActivity;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBClaimAffiliateTrialLoader;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBClaimAffiliateTrialResult;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.ClaimAffiliateTrialResult;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "unused"})
public final class CBAffiliateTrialClaimFragment extends CBBaseFragment {

    public interface Listener {

        void onCancel();

        void onClaimed(CBClaimAffiliateTrialResult result);
    }

    // Incrementing the shared counter gives this class its own request code.
    private static final int REQUEST_CODE_CELEBRATION = ++REQUEST_CODE_GENERATOR;

    // Bundle keys used to save and restore the two result fields across recreation.
    private static final String EXTRA_UPDATE_AFFILIATE_RESULT   = "UPDATE_AFFILIATE_RESULT";
    private static final String EXTRA_CLAIM_AFFILIATE_TRIAL_RESULT  = "CLAIM_AFFILIATE_TRIAL_RESULT";

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            switch (v.getId()) {
                case R.id.button_neutral:   onNeutralButtonClicked();   break;
                case R.id.button_positive:  onPositiveButtonClicked();  break;
            }
        }
    };

    // This is the input that drives the message text.
    private CBUpdateAffiliateResult     mUpdateAffiliateResult;
    // The output handed to Listener.onClaimed. It stays null if the claim returned no body.
    private CBClaimAffiliateTrialResult mClaimAffiliateTrialResult;
    private Listener mListener;

    public CBAffiliateTrialClaimFragment() {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, and then both fields keep their defaults or any
        // value set before attach.
        if (savedInstanceState != null) {
            mUpdateAffiliateResult      = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE_RESULT);
            mClaimAffiliateTrialResult  = savedInstanceState.getParcelable(EXTRA_CLAIM_AFFILIATE_TRIAL_RESULT);
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_affiliate_trial_claim, container, false);
        view.findViewById(R.id.button_positive).setOnClickListener(mClickListener);
        view.findViewById(R.id.button_neutral).setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the result is not known yet, setUpdateAffiliateResult calls setup once it arrives.
        if (mUpdateAffiliateResult != null) {
            setup();
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_CELEBRATION) {
            // The claim counts as done whatever the celebration screen returns.
            onClaimed();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_UPDATE_AFFILIATE_RESULT, mUpdateAffiliateResult);
        outState.putParcelable(EXTRA_CLAIM_AFFILIATE_TRIAL_RESULT, mClaimAffiliateTrialResult);
    }

    public final void onBackPressed() {
        // The host must forward back presses here, since the fragment does not intercept them.
        onCancel();
    }

    /* Loaders */

    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        if (id == CBClaimAffiliateTrialLoader.LOADER_ID) {
            return new CBClaimAffiliateTrialLoader(getActivity());
        }
        else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        final int id = loader.getId();
        // Destroying the loader after its result means another tap on the button sends a new
        // request instead of redelivering the old result.
        getLoaderManager().destroyLoader(id);

        if (id == CBClaimAffiliateTrialLoader.LOADER_ID) {
            onClaimAffiliateTrialFinished((CBApiLoadResult<ClaimAffiliateTrialResult>) data);
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }

    /* Input */

    private void onPositiveButtonClicked() {
        claimAffiliateTrial();
    }

    private void onNeutralButtonClicked() {
        onCancel();
    }

    /* Claim Trial */

    private void claimAffiliateTrial() {
        // The progress key must match the one used in hideIndeterminateProgress when the load
        // finishes.
        showIndeterminateProgress(CBClaimAffiliateTrialLoader.class.hashCode());
        // initLoader reuses a loader that already has this id, so a second tap while a claim is
        // running does not send another request.
        getLoaderManager().initLoader(CBClaimAffiliateTrialLoader.LOADER_ID, null, this);
    }

    private void onClaimAffiliateTrialFinished(final CBApiLoadResult<ClaimAffiliateTrialResult> result) {
        hideIndeterminateProgress(CBClaimAffiliateTrialLoader.class.hashCode());

        final HttpResponse<ClaimAffiliateTrialResult> response = result.getResult();
        // With no response the code falls back to 0, which goes down the error path.
        final int code          = response != null ? response.getCode() : 0;
        final ClaimAffiliateTrialResult claimResult = response != null ? response.getObject() : null;

        if (code == HttpURLConnection.HTTP_OK) {
            onAffiliateTrialClaimed(claimResult);
        }
        else {
            //something went wrong, display the server's error message or a fallback
            final byte[] data       = response != null ? response.getData() : null;
            // The body is decoded with the platform default charset, and an empty body counts as
            // no body.
            final String jsonString = data != null && data.length > 0 ? new String(data) : null;
            ResponseError responseError = null;
            String errorMessage     = null;
            // Each step passes null along, and any parse failure is logged and caught. In both
            // cases errorMessage stays null and the fallback string is shown. Otherwise only the
            // first error's message is used.
            try {
                final JSONObject json   = jsonString != null ? new JSONObject(jsonString) : null;
                responseError           = json != null ? new ResponseError(json) : null;
                final ResponseError.Error[] errors  = responseError != null ? responseError.getErrors() : null;
                errorMessage            = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            }
            catch (final Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // getString and getActivity need the fragment attached, so the toast is skipped once
            // it is detached.
            if (isAdded()) {
                Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrUpdatePartner), Toast.LENGTH_LONG).show();
            }

            // The cancel is reported even when the toast was skipped.
            onCancel();
        }
    }

    private void onAffiliateTrialClaimed(final ClaimAffiliateTrialResult claimAffiliateTrialResult) {
        // The SDK result is wrapped in the parcelable model so it can be saved and passed to the
        // listener. It is null when the server sent no object.
        mClaimAffiliateTrialResult = claimAffiliateTrialResult != null ? new CBClaimAffiliateTrialResult(claimAffiliateTrialResult) : null;
        // The celebration is read from the raw SDK result, and the null check on the wrapped field
        // guards against a missing result.
        final Celebration celebration = mClaimAffiliateTrialResult != null ? claimAffiliateTrialResult.getCelebration() : null;
        if (celebration == null) {
            // Without a celebration, the claim is reported right away instead of after the
            // celebration screen.
            onClaimed();
        }
        else {
            final Intent intent = new Intent(getActivity(), CBCelebrationActivity.class);
            intent.putExtra("CELEBRATION", CBCelebration.ParcelableBuilder.build(celebration));
            startActivityForResult(intent, REQUEST_CODE_CELEBRATION);
        }
    }

    private void onCancel() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onClaimed() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.onClaimed(mClaimAffiliateTrialResult);
        }
    }

    /* Setup */

    public final void setUpdateAffiliateResult(final CBUpdateAffiliateResult result) {
        mUpdateAffiliateResult = result;
        // Before attach, the value is only stored, and onActivityCreated runs setup later.
        if (isAdded()) {
            setup();
        }
    }

    public final void setup() {
        final View view = getView();
        // With no view yet there is nothing to fill, and onActivityCreated calls this again.
        if (view == null) {
            return;
        }

        CharSequence message  = null;
        if (mUpdateAffiliateResult != null) {
            final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();
            String text  = localizationManager.getString("affiliate_trial_user_grant");
            // The trial days are turned into text with String.valueOf, so 14 becomes "14" in the
            // template.
            text  = text.replace("{trial_days}", String.valueOf(mUpdateAffiliateResult.getTrialDays()));
            text  = text.replace("{affiliate_name}", mUpdateAffiliateResult.getAffiliateName());
            // With no update result the message stays null, which clears the text view.
            message  = CompatUtils.Html.fromHtml(text);
        }
        ((TextView) view.findViewById(R.id.text_message)).setText(message);
    }

    /* Accessors */

    public final void setListener(final Listener listener) {
        mListener = listener;
    }
}

/*
 * Runs a chain of asynchronous steps for the card screen: onCreate reads the option flags and
 * wires the views with saving disabled, onPostCreate starts a location fix, and the fix drives a
 * loader that fetches the current payment details and only then enables saving. A save validates
 * every field, optionally applies a partner ID through a second loader, asks Stripe for a card
 * token and sends it through a third loader, finishing with the saved details as the result. The
 * fetched details and the location they were fetched with are kept in fields and reused by the
 * update, so the update depends on the first load having succeeded. Each loader is destroyed as
 * soon as it reports, so its id can be started again with new arguments.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Address;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardNumberEditText;
import com.stripe.android.view.DateUtils;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetPaymentDetailsLoader;
import net.obriro.android.api.loader.CBUpdatePaymentDetailsLoader;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBPaymentDetails;
import net.obriro.android.api.params.CBGetPaymentDetailsParams;
import net.obriro.android.api.params.CBUpdatePaymentDetailsParams;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UpdateAffiliateResult;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Locale;

/**
 * Enters or changes the card on file. The number, expiry and zip are checked on the device, the
 * card is turned into a Stripe token, and the token is saved with the payment details. Extras, all
 * optional booleans defaulting to false: VALIDATE_CARD_EXPIRY_TO_RENEWAL (the card must not expire
 * before full access ends), SHOW_AFFILIATE_FIELD (a partner ID, applied before the card is saved),
 * SHOW_PURCHASE_DETAILS (the full-access description and price), SHOW_CHARGE_NOTICE and
 * SHOW_AUTO_RENEW_DISCLAIMER (a disclaimer that must be ticked, which turns auto-renew on). The
 * result is RESULT_OK with the saved details in {@link CBManagePaymentActivity#EXTRA_PAYMENT_DETAILS}.
 */
public final class CBManageCardActivity extends CBBaseSearchActivity {

    /**
     * Keys inside the loader argument bundles, not Intent extras; each loader reads its params
     * back under its own key in onCreateLoader.
     */
    private static final String EXTRA_GET_PAYMENT_DETAILS_PARAMS = "EXTRA_GET_PAYMENT_DETAILS_PARAMS";
    private static final String EXTRA_UPDATE_PAYMENT_DETAILS_PARAMS = "EXTRA_UPDATE_PAYMENT_DETAILS_PARAMS";
    private static final String EXTRA_UPDATE_USER_AFFILIATE_PARAMS = "UPDATE_USER_AFFILIATE_PARAMS";

    /**
     * Zip codes must be exactly this many digits, e.g. "12345" passes while "1234" or "12a45"
     * fail.
     */
    private static final int ZIP_CODE_LENGTH = 5;

    /**
     * Read once from the Intent in onCreate and fixed for the life of the screen.
     */
    private boolean mValidateCardExpiryToRenewal;
    private boolean mShowAffiliateField;
    private boolean mShowPurchaseDetails;
    private boolean mShowAutoRenewDisclaimer;

    private EditText mCardNumberEditText;
    private EditText mCardExpirationEditText;
    private EditText mZipCodeEditText;
    private EditText mAffiliateEditText;
    private TextView mFullAccessDetailsTextView;
    private TextView mFullAccessPriceTextView;
    private CheckBox mDisclaimerCheckbox;
    private Button mSaveButton;

    /**
     * Never shown; used for Stripe's brand and number checks, as on the purchase screen.
     */
    private CardNumberEditText mUtilCardNumberEditText;

    /**
     * Set when the payment details are requested and reused by the update, so both calls send the
     * same coordinates.
     */
    private Location mPaymentDetailsLocation;
    /**
     * Null until the first load succeeds; the save button stays disabled until then, so later
     * steps can rely on it.
     */
    private CBPaymentDetails mPaymentDetails;
    /**
     * Created on the first token request and kept for retries.
     */
    private Stripe mStripe;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(this.getString(R.string.KChangeCreditCard));
        this.setContentView(R.layout.activity_manage_card);

        Intent intent = this.getIntent();
        // Every option defaults to false when the caller leaves the extra out.
        mValidateCardExpiryToRenewal = intent.getBooleanExtra("VALIDATE_CARD_EXPIRY_TO_RENEWAL", false);
        mShowAffiliateField = intent.getBooleanExtra("SHOW_AFFILIATE_FIELD", false);
        mShowPurchaseDetails = intent.getBooleanExtra("SHOW_PURCHASE_DETAILS", false);
        mShowAutoRenewDisclaimer = intent.getBooleanExtra("SHOW_AUTO_RENEW_DISCLAIMER", false);

        mCardNumberEditText = (EditText)this.findViewById(R.id.edit_card_number);
        mCardExpirationEditText = (EditText)this.findViewById(R.id.edit_card_expiry);
        mZipCodeEditText = (EditText)this.findViewById(R.id.edit_zip);
        mAffiliateEditText = (EditText)this.findViewById(R.id.edit_affiliate);
        mFullAccessDetailsTextView = (TextView)this.findViewById(R.id.text_full_access_details);
        mFullAccessPriceTextView = (TextView)this.findViewById(R.id.text_full_access_price);
        mDisclaimerCheckbox = (CheckBox)this.findViewById(R.id.checkbox_disclaimer);
        mSaveButton = (Button)this.findViewById(R.id.button_save);

        // Built in code and never added to the layout, so it exists only to run the card checks.
        mUtilCardNumberEditText = new CardNumberEditText(this);

        this.findViewById(R.id.container_affiliate).setVisibility(mShowAffiliateField ? View.VISIBLE : View.GONE);
        // The charge notice has no field of its own, so its flag is used here only.
        this.findViewById(R.id.text_charge_notice).setVisibility(intent.getBooleanExtra("SHOW_CHARGE_NOTICE", false) ? View.VISIBLE : View.GONE);
        mDisclaimerCheckbox.setVisibility(mShowAutoRenewDisclaimer ? View.VISIBLE : View.GONE);
        mFullAccessDetailsTextView.setVisibility(View.GONE);
        mFullAccessPriceTextView.setVisibility(View.GONE);

        // Any change of the tick replaces the red error background set by a failed save with the
        // normal one.
        mDisclaimerCheckbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                mDisclaimerCheckbox.setBackgroundResource(R.drawable.background_checkbox_purchase));
        mSaveButton.setOnClickListener(v -> this.onSaveButtonPressed());
        // Saving waits for the current details, whose auto-renew setting is sent with the card.
        mSaveButton.setEnabled(false);
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called with null so the first step is getting a location fix.
        this.loadPaymentDetails(null);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each branch rebuilds its loader from the params stored under its own key in args; other
        // ids go to the base class.
        if(id == CBGetPaymentDetailsLoader.LOADER_ID) {
            return new CBGetPaymentDetailsLoader(this, (CBGetPaymentDetailsParams)args.getParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS));
        } else if(id == CBUpdateUserAffiliateLoader.LOADER_ID) {
            return new CBUpdateUserAffiliateLoader(this, (CBUpdateUserAffiliateParams)args.getParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS));
        } else if(id == CBUpdatePaymentDetailsLoader.LOADER_ID) {
            return new CBUpdatePaymentDetailsLoader(this, (CBUpdatePaymentDetailsParams)args.getParcelable(EXTRA_UPDATE_PAYMENT_DETAILS_PARAMS));
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The id decides which handler gets the result; unknown ids fall through to the base
        // class.
        final int id = loader.getId();
        // Destroyed at once, so the next initLoader with this id runs with its new args.
        this.getSupportLoaderManager().destroyLoader(id);
        if(id == CBGetPaymentDetailsLoader.LOADER_ID) {
            this.onLoadPaymentDetailsFinished((CBApiLoadResult<PaymentDetails>)data);
        } else if(id == CBUpdateUserAffiliateLoader.LOADER_ID) {
            this.onUpdateUserAffiliateFinished((CBApiLoadResult<UpdateAffiliateResult>)data);
        } else if(id == CBUpdatePaymentDetailsLoader.LOADER_ID) {
            this.onUpdatePaymentDetailsFinished((CBApiLoadResult<PaymentDetails>)data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Destroying on reset as well keeps no stale loader behind under these ids.
        this.getSupportLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * With no location yet, a fix is asked for first, and the callback calls back in with it.
     */
    private void loadPaymentDetails(Location location) {
        // Keyed by the loader class's hash code; onLoadPaymentDetailsFinished hides the same key.
        this.showIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());

        // Without a location the request waits: the listener below calls this method again once a
        // fix arrives.
        if(location == null) {
            LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);
            GeoUtils.tryUpdateLocation(locationRequest, new LocationListener() {

                @Override
                public void onLocationChanged(final Location location) {
                    // A null fix is ignored, leaving the progress shown and saving disabled.
                    if(location != null) {
                        CBManageCardActivity.this.loadPaymentDetails(location);
                    }
                }

            }, 1L, Float.POSITIVE_INFINITY, true, true);
        } else {
            // Stored for updatePaymentDetails, which sends the same coordinates.
            mPaymentDetailsLocation = location;

            CBGetPaymentDetailsParams params = new CBGetPaymentDetailsParams();
            params.setLatitude(location.getLatitude());
            params.setLongitude(location.getLongitude());

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS, params);
            // initLoader starts a new load only because any earlier loader with this id was
            // destroyed in onLoadFinished.
            this.getSupportLoaderManager().initLoader(CBGetPaymentDetailsLoader.LOADER_ID, args, this);
        }
    }

    private void onLoadPaymentDetailsFinished(CBApiLoadResult<PaymentDetails> apiLoadResult) {
        this.hideIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());

        HttpResponse<PaymentDetails> response = apiLoadResult.getResult();
        // Only a 200 answer counts; anything else, including no response, shows an error and keeps
        // saving disabled.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            mPaymentDetails = new CBPaymentDetails(response.getObject());
            mSaveButton.setEnabled(true);
            if(mShowPurchaseDetails) {
                mFullAccessDetailsTextView.setVisibility(View.VISIBLE);
                mFullAccessDetailsTextView.setText(mPaymentDetails.getFullAccessDescription());
                mFullAccessPriceTextView.setVisibility(View.VISIBLE);
                // Locale.US fixes the decimal point, e.g. a price of 49.5 shows as "$ 49.50".
                mFullAccessPriceTextView.setText(String.format(Locale.US, "$ %1$.2f", mPaymentDetails.getFullAccessPrice()));
            }
        } else {
            // The server's first error message is shown when the body has one, else the generic
            // loading error.
            this.showError(response, R.string.KErrLoadingData);
        }
    }

    /**
     * Every field is checked and each failure marked, so all errors show at once. Only valid input
     * goes on to the partner ID (when one is typed) and then to the card token.
     */
    private void onSaveButtonPressed() {
        // Called before validating so error marks on the fields are not hidden behind the
        // keyboard.
        this.hideKeyboard(mSaveButton, 0);

        // All marks from an earlier attempt are cleared first, so only this attempt's failures
        // show.
        this.setError(mCardNumberEditText, R.id.divider_card_number, R.id.text_error_card_number, 0);
        this.setError(mCardExpirationEditText, R.id.divider_card_expiry, R.id.text_error_card_expiry, 0);
        this.setError(mZipCodeEditText, R.id.divider_zip, R.id.text_error_zip, 0);
        this.setError(mAffiliateEditText, R.id.divider_affiliate, R.id.text_error_affiliate, 0);
        boolean isValid = true;
        // setError always returns false, so each failed check marks its field and clears isValid
        // in one step.
        if(!this.validateCardNumber(mCardNumberEditText.getText().toString())) {
            isValid = this.setError(mCardNumberEditText, R.id.divider_card_number, R.id.text_error_card_number, R.string.KErrCardNumberInvalid);
        }
        // Null covers a wrong length and an expired or impossible date.
        final int[] expiry = this.parseCardExpiry(mCardExpirationEditText.getText().toString());
        if(expiry == null) {
            isValid = this.setError(mCardExpirationEditText, R.id.divider_card_expiry, R.id.text_error_card_expiry, R.string.KErrCardExpirationInvalid);
        } else if(mValidateCardExpiryToRenewal && this.expiresBeforeRenewal(expiry[0], expiry[1])) {
            isValid = this.setError(mCardExpirationEditText, R.id.divider_card_expiry, R.id.text_error_card_expiry, R.string.KErrCardExpiresBeforeRenewal);
        }
        final String zipCode = mZipCodeEditText.getText().toString();
        // keepDigits drops non-digits, so the comparison fails on any letter, space or dash.
        if(zipCode.length() != ZIP_CODE_LENGTH || !StringUtil.keepDigits(zipCode).equals(zipCode)) {
            isValid = this.setError(mZipCodeEditText, R.id.divider_zip, R.id.text_error_zip, R.string.KErrInvalidZipCode);
        }
        // The unticked disclaimer is flagged by the red background alone, without a text message.
        if(mShowAutoRenewDisclaimer && !mDisclaimerCheckbox.isChecked()) {
            isValid = false;
            mDisclaimerCheckbox.setBackgroundResource(R.drawable.background_checkbox_purchase_error);
        }
        if(!isValid) {
            return;
        }

        // Disabled for the whole chain; each failure path below turns it back on.
        mSaveButton.setEnabled(false);
        // With the field hidden any typed text is ignored and the card is saved directly.
        final String affiliateCode = mShowAffiliateField ? mAffiliateEditText.getText().toString().trim() : "";
        if(affiliateCode.length() > 0) {
            this.showIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
            CBUpdateUserAffiliateParams params = new CBUpdateUserAffiliateParams();
            params.setAffiliateCode(affiliateCode);
            Bundle args = new Bundle();
            args.putParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS, params);
            this.getSupportLoaderManager().initLoader(CBUpdateUserAffiliateLoader.LOADER_ID, args, this);
        } else {
            this.createCardToken();
        }
    }

    private void onUpdateUserAffiliateFinished(CBApiLoadResult<UpdateAffiliateResult> apiLoadResult) {
        this.hideIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());

        HttpResponse<UpdateAffiliateResult> response = apiLoadResult.getResult();
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            // Locks the accepted partner ID so a later retry of the card step cannot change it.
            mAffiliateEditText.setEnabled(false);
            this.createCardToken();
        } else {
            // Re-enabled so the user can correct the partner ID and save again; no card token is
            // made.
            mSaveButton.setEnabled(true);
            this.setError(mAffiliateEditText, R.id.divider_affiliate, R.id.text_error_affiliate, R.string.KErrApplyingPartner);
            // A server message, when present, replaces the generic partner error under the field.
            String message = this.errorMessage(response);
            if(message != null) {
                ((TextView)this.findViewById(R.id.text_error_affiliate)).setText(message);
            }
        }
    }

    private void createCardToken() {
        if(mStripe == null) {
            mStripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");
        }
        // Only reached after onSaveButtonPressed accepted the expiry, so expiry is not null here.
        final int[] expiry = this.parseCardExpiry(mCardExpirationEditText.getText().toString());
        // Spaces and dashes are stripped from the number; the expiry is {month, four-digit year}
        // and only the zip is sent as the address.
        CardParams cardParams = new CardParams(
                mCardNumberEditText.getText().toString().replaceAll("[ -]", ""),
                expiry[0],
                expiry[1],
                null,
                null,
                new Address.Builder().setPostalCode(mZipCodeEditText.getText().toString()).build());

        // Keyed by the Stripe class's hash code so it does not clash with the loaders' progress
        // keys.
        final int progressId = Stripe.class.hashCode();
        this.showIndeterminateProgress(progressId);
        mStripe.createCardToken(cardParams, new ApiResultCallback<Token>() {

            @Override
            public void onSuccess(Token result) {
                CBManageCardActivity.this.hideIndeterminateProgress(progressId);
                // Only the token id goes on to the server; the card number itself is not sent
                // there.
                CBManageCardActivity.this.updatePaymentDetails(result.getId());
            }

            @Override
            public void onError(Exception e) {
                CBManageCardActivity.this.hideIndeterminateProgress(progressId);
                // Re-enabled so the user can fix the card and try again.
                mSaveButton.setEnabled(true);
                String message = e.getLocalizedMessage();
                // Falls back to the generic card error when Stripe's exception has no message.
                Toast.makeText(CBManageCardActivity.this, message != null ? message : CBManageCardActivity.this.getString(R.string.KErrProcessingCard), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * The auto-renew setting is sent with every update: on when the disclaimer was ticked,
     * otherwise as it was.
     */
    private void updatePaymentDetails(String cardToken) {
        this.showIndeterminateProgress(CBUpdatePaymentDetailsLoader.class.hashCode());

        CBUpdatePaymentDetailsParams params = new CBUpdatePaymentDetailsParams();
        // mPaymentDetailsLocation and mPaymentDetails are set, since saving is only enabled after
        // the load succeeded.
        params.setLatitude(mPaymentDetailsLocation.getLatitude());
        params.setLongitude(mPaymentDetailsLocation.getLongitude());
        params.setCardToken(cardToken);
        // A ticked disclaimer turns auto-renew on; without one the current setting is sent back,
        // so a saved off stays off.
        params.setFullAccessAutoRenewal(mShowAutoRenewDisclaimer || mPaymentDetails.isAutoRenewal());

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_PAYMENT_DETAILS_PARAMS, params);
        // Again relies on onLoadFinished having destroyed any earlier loader with this id.
        this.getSupportLoaderManager().initLoader(CBUpdatePaymentDetailsLoader.LOADER_ID, args, this);
    }

    private void onUpdatePaymentDetailsFinished(CBApiLoadResult<PaymentDetails> apiLoadResult) {
        this.hideIndeterminateProgress(CBUpdatePaymentDetailsLoader.class.hashCode());

        HttpResponse<PaymentDetails> response = apiLoadResult.getResult();
        // On 200 the caller receives the details as the server returned them after the update.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            Intent data = new Intent();
            data.putExtra(CBManagePaymentActivity.EXTRA_PAYMENT_DETAILS, new CBPaymentDetails(response.getObject()));
            this.setResult(RESULT_OK, data);
            Toast.makeText(this, R.string.KCardSaved, Toast.LENGTH_LONG).show();
            this.finish();
        } else {
            // On failure the screen stays open with saving enabled for another try.
            mSaveButton.setEnabled(true);
            this.showError(response, R.string.KErrProcessingCard);
        }
    }

    private boolean validateCardNumber(String value) {
        // The stripped number is run through Stripe's own brand and checksum test.
        mUtilCardNumberEditText.setText(value.replaceAll("[ -]", ""));
        return mUtilCardNumberEditText.isCardNumberValid();
    }

    /**
     * Returns {month, four-digit year} for a valid, unexpired MM/YY (or MMYY), else null.
     */
    private int[] parseCardExpiry(String value) {
        // Accepts "MM/YY", "MMYY" or any other form with exactly four digits, e.g. "05/26" gives
        // "0526".
        String digits = StringUtil.keepDigits(value);
        if(StringUtil.length(digits) != 4) {
            return null;
        }
        int month = Integer.parseInt(digits.substring(0, 2));
        // The two-digit year goes through Stripe's conversion to four digits, e.g. 26 gives 2026.
        int year = DateUtils.INSTANCE.convertTwoDigitYearToFour(Integer.parseInt(digits.substring(2)));
        // Stripe's check rejects impossible months and dates in the past.
        return DateUtils.isExpiryDataValid(month, year) ? new int[] { month, year } : null;
    }

    /**
     * A card is good through the last day of its expiry month; full access ends on its end date
     * (yyyy-mm-dd). Without an end date there is nothing to renew.
     */
    private boolean expiresBeforeRenewal(int month, int year) {
        String endDate = mPaymentDetails != null ? mPaymentDetails.getFullAccessEndDate() : null;
        // A date without exactly three dash-separated parts is treated like a missing one.
        String[] parts = endDate != null ? endDate.split("-") : new String[0];
        if(parts.length != 3) {
            return false;
        }
        Calendar expiry = Calendar.getInstance();
        expiry.clear();
        // Calendar months count from 0, so the 1-based card month lands on the first day of the
        // next month, e.g. 05/2026 becomes June 1 2026, and month 12 rolls into January of the
        // next year.
        expiry.set(year, month, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        // The end date's month is made 0-based, e.g. "2026-05-31" becomes May 31 2026.
        end.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        // True when the day after the card's last valid day is not after the end date: card
        // 05/2026 against an end of 2026-06-15 gives true, against 2026-05-31 gives false.
        return !expiry.after(end);
    }

    /**
     * Marks the field with the message, or clears its mark when messageId is 0. Returns false, the
     * verdict on the field.
     */
    private boolean setError(EditText editText, int dividerId, int errorId, int messageId) {
        // The error icon sits at the end side of the field; 0 removes it.
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, messageId != 0 ? R.drawable.icon_validation_error : 0, 0);
        ((TextView)this.findViewById(errorId)).setText(messageId != 0 ? this.getString(messageId) : null);
        // The divider under the field turns red while the error is shown and goes back to its
        // normal colour when cleared.
        this.findViewById(dividerId).setBackgroundColor(messageId != 0 ? CBColors.ERROR : CBColors.DIVIDER);
        // The constant false lets callers write isValid = setError(...) when a check fails.
        return false;
    }

    private String errorMessage(HttpResponse<?> response) {
        // Works on a null response or an empty body and returns null for both.
        byte[] data = response != null ? response.getData() : null;
        try {
            // The body is read as a JSON object; a body that is not JSON throws and ends in the
            // catch below.
            JSONObject json = data != null && data.length > 0 ? new JSONObject(new String(data)) : null;
            // Only the first error's message is used; a missing or empty error list gives null.
            ResponseError.Error[] errors = json != null ? new ResponseError(json).getErrors() : null;
            return errors != null && errors.length > 0 ? errors[0].getMessage() : null;
        } catch(Throwable tr) {
            // Any parse failure is logged and treated as no message, so callers fall back to their
            // default text.
            Log.e(LOG_TAG, tr.getMessage(), tr);
            return null;
        }
    }

    /**
     * Shows the server's message when the body has one, otherwise the string resource given by the
     * caller.
     */
    private void showError(HttpResponse<?> response, int defaultMessageId) {
        String message = this.errorMessage(response);
        Toast.makeText(this, message != null ? message : this.getString(defaultMessageId), Toast.LENGTH_LONG).show();
    }
}

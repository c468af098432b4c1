/*
 * Shows the user's subscription payment state (full-access end date, card end digits, auto-renew
 * switch, partner code with its promoter and purchase beneficiary) and lets the user change each
 * of them. Payment details come from the launching intent or saved state; when there are none,
 * onPostCreate calls loadPaymentDetails, which first asks for a location fix and then calls itself
 * again with that fix to start the get-payment-details loader. Loader results pass through
 * onLoadFinished to a handler for each request, which either rebuilds the screen through setup or
 * shows the server's error message. Auto-renew changes run in a background CBAsyncTask, while
 * applying and removing a partner use loaders and disable the other controls until they finish.
 * mPaymentDetails and mPaymentDetailsLocation are shared by all these paths, saved across
 * recreation, and the stored location is reused for every reload.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBColors;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBClearUserAffiliateLoader;
import net.obriro.android.api.loader.CBGetPaymentDetailsLoader;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBPaymentDetails;
import net.obriro.android.api.params.CBGetPaymentDetailsParams;
import net.obriro.android.api.params.CBUpdatePaymentDetailsParams;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBBubbleLayout;
import net.obriro.android.widget.CBButton;
import net.obriro.android.widget.CBTooltipPopupWindow;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.UpdatePaymentDetailsParams;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public final class CBManagePaymentActivity extends CBBaseSearchActivity {

    /**
     * Keys and values attached as unstructured data to the partner-ID events: "method" is the
     * primary data key and is paired with "screen", and "method_location" is paired with
     * "manage-subscription".
     */
    private static final String EVENT_PROPERTY_VALUE_SCREEN = "screen";
    private static final String EVENT_PROPERTY_METHOD = "method";
    private static final String EVENT_PROPERTY_METHOD_LOCATION = "method_location";
    private static final String EVENT_PROPERTY_VALUE_MANAGE_SUBSCRIPTION = "manage-subscription";

    /**
     * One key for three uses: reading details from the launching intent, saving and restoring
     * state, and reading updated details returned by the card-editing screen.
     */
    public static final String EXTRA_PAYMENT_DETAILS = "EXTRA_PAYMENT_DETAILS";

    /**
     * Private keys: one for the saved location, and one for each parcelled params object that
     * onCreateLoader reads back out of the loader args.
     */
    private static final String EXTRA_PAYMENT_DETAILS_LOCATION = "EXTRA_PAYMENT_DETAILS_LOCATION";
    private static final String EXTRA_GET_PAYMENT_DETAILS_PARAMS = "EXTRA_GET_PAYMENT_DETAILS_PARAMS";
    private static final String EXTRA_UPDATE_USER_AFFILIATE_PARAMS = "UPDATE_USER_AFFILIATE_PARAMS";

    /**
     * Passed to GeoUtils.tryUpdateLocation as the accepted-accuracy limit; positive infinity sets
     * no finite bound.
     */
    private static final float PAYMENT_DETAILS_LOCATION_MAX_ACCEPTED_ACCURACY = Float.POSITIVE_INFINITY;
    /**
     * Passed to GeoUtils.tryUpdateLocation as its maximum-wait argument.
     */
    private static final long PAYMENT_DETAILS_LOCATION_MAX_WAIT = 1L;

    /**
     * Each pre-increments the counter inherited from the base class, so the two codes differ from
     * each other and from any code taken earlier from the same counter; static initializers run in
     * textual order, so the edit-card code is the lower of the two.
     */
    private static final int REQUEST_CODE_EDIT_CARD = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_PURCHASE = ++REQUEST_CODE_GENERATOR;

    /**
     * Singleton used for the user session, which supplies the account type in setup, and for the
     * synchronous auto-renew update call.
     */
    private CBApiManager mApiManager;

    /**
     * Details currently shown. Null means nothing is loaded: setup then hides the data views and
     * onPostCreate starts a fetch. This value is also what onSaveInstanceState stores.
     */
    private CBPaymentDetails mPaymentDetails;
    /**
     * Location sent with the last payment-details request. It stays null until a fix arrives, and
     * it is reused for reloads after edits and as the coordinates of auto-renew updates.
     */
    private Location mPaymentDetailsLocation;

    /**
     * Despite their names these are plain TextViews: the end-date label and value, and the card
     * digits value.
     */
    private TextView mFullAccessEndDateLabelEditText;
    private TextView mFullAccessEndDateValueEditText;
    private TextView mCardEndDigitsValueEditText;
    private Switch mAutoRenewSwitch;
    private TextView mAffiliateLabelTextView;
    private EditText mAffiliateEditText;
    /**
     * Edit and remove are shown while an existing partner is displayed; cancel is shown only while
     * a new code is being typed over an existing partner.
     */
    private ImageButton mEditAffiliateButton, mRemoveAffiliateButton, mCancelAffiliateButton;
    private CBButton mApplyAffiliateButton;
    private TextView mAffiliateErrorTextView;
    private ViewGroup mAffiliationContainer;
    private TextView mPromoterLabelTextView;
    private TextView mPromoterTextView;
    private ViewGroup mPurchaseBeneficiaryContainer;
    private TextView mPurchaseBeneficiaryTextView;
    private Button mEditCardButton;
    private Button mPurchaseButton;

    /**
     * Shared by the partner label and every button. It dispatches on the view id, so every id
     * handled here must be unique in the layout. The label gets this listener only while it
     * carries the tooltip icon.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            final int id = v.getId();
            switch(id) {
                case R.id.text_label_affiliate:
                    onAffiliateLabelTextViewPressed();
                    break;
                case R.id.button_edit_affiliate:
                    onEditAffiliateButtonPressed();
                    break;
                case R.id.button_remove_affiliate:
                    onRemoveAffiliateButtonPressed();
                    break;
                case R.id.button_cancel_affiliate:
                    onCancelAffiliateButtonPressed();
                    break;
                case R.id.button_apply_affiliate:
                    onApplyAffiliateButtonPressed();
                    break;
                case R.id.button_edit_card:
                    onEditCardButtonPressed();
                    break;
                case R.id.button_purchase:
                    onPurchaseButtonPressed();
                    break;
            }

        }

    };

    /**
     * Kept as a field so that setup and the auto-renew failure path can detach it, set the checked
     * state themselves, and reattach it without sending another update request.
     */
    private CompoundButton.OnCheckedChangeListener mAutoRenewCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onAutoRenewSwitchChanged(isChecked);
        }

    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate also runs on recreation, so the view event is logged again, for example after a
        // rotation.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_MANAGE_SUBSCRIPTION));

        this.setTitle(this.getString(R.string.KManageMySubscription));

        this.setContentView(R.layout.activity_manage_payment);

        mApiManager = CBApiManager.getInstance();

        mFullAccessEndDateLabelEditText = (TextView)this.findViewById(R.id.text_label_full_access_end_date);
        mFullAccessEndDateValueEditText = (TextView)this.findViewById(R.id.text_value_full_access_end_date);
        mCardEndDigitsValueEditText = (TextView)this.findViewById(R.id.text_value_card_end_digits);
        mAutoRenewSwitch = (Switch)this.findViewById(R.id.switch_auto_renew);

        mAffiliationContainer = (ViewGroup)this.findViewById(R.id.container_affiliation);
        // The partner views are looked up inside the affiliation container, so these ids only need
        // to be unique within that container.
        mAffiliateLabelTextView = (TextView)mAffiliationContainer.findViewById(R.id.text_label_affiliate);
        mAffiliateEditText = (EditText)mAffiliationContainer.findViewById(R.id.edit_value_affiliate);
        mEditAffiliateButton = (ImageButton)mAffiliationContainer.findViewById(R.id.button_edit_affiliate);
        mRemoveAffiliateButton = (ImageButton)mAffiliationContainer.findViewById(R.id.button_remove_affiliate);
        mCancelAffiliateButton = (ImageButton)mAffiliationContainer.findViewById(R.id.button_cancel_affiliate);
        mApplyAffiliateButton = (CBButton)mAffiliationContainer.findViewById(R.id.button_apply_affiliate);
        mAffiliateErrorTextView = (TextView)mAffiliationContainer.findViewById(R.id.text_error_affiliate);

        mPromoterLabelTextView = (TextView)mAffiliationContainer.findViewById(R.id.text_label_promoter);
        mPromoterTextView = (TextView)mAffiliationContainer.findViewById(R.id.text_value_affiliate_promoter);

        mPurchaseBeneficiaryContainer = (ViewGroup)mAffiliationContainer.findViewById(R.id.container_beneficiary);
        mPurchaseBeneficiaryTextView = (TextView)mPurchaseBeneficiaryContainer.findViewById(R.id.text_purchase_beneficiary);

        mEditCardButton = (Button)this.findViewById(R.id.button_edit_card);
        mPurchaseButton = (Button)this.findViewById(R.id.button_purchase);

        mEditAffiliateButton.setOnClickListener(mClickListener);
        mRemoveAffiliateButton.setOnClickListener(mClickListener);
        mCancelAffiliateButton.setOnClickListener(mClickListener);
        mApplyAffiliateButton.setOnClickListener(mClickListener);
        mEditCardButton.setOnClickListener(mClickListener);
        mPurchaseButton.setOnClickListener(mClickListener);
        mAutoRenewSwitch.setOnCheckedChangeListener(mAutoRenewCheckedChangedListener);

        // Each text change clears any error shown on the field and decides again whether the apply
        // button is visible.
        mAffiliateEditText.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public final void afterTextChanged(Editable s) {
                onAffiliateChanged();
            }

        } );

        // Handles the keyboard's done action; see onAffiliateEditAction.
        mAffiliateEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onAffiliateEditAction(actionId);
            }

        } );

        CBPaymentDetails paymentDetails;
        // On first launch the details come from the intent and may be absent, which gives null. On
        // recreation both the details and the location are restored, so a screen that had loaded
        // does not fetch again.
        if(savedInstanceState == null) {
            Intent intent = this.getIntent();
            mPaymentDetailsLocation = null;
            paymentDetails = intent.getParcelableExtra(EXTRA_PAYMENT_DETAILS);
        } else {
            mPaymentDetailsLocation = savedInstanceState.getParcelable(EXTRA_PAYMENT_DETAILS_LOCATION);
            paymentDetails = savedInstanceState.getParcelable(EXTRA_PAYMENT_DETAILS);
        }

        // Runs before any fetch. With null details it only hides the data views, and onPostCreate
        // then starts the load.
        this.setup(paymentDetails);

    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Fetches only when neither the intent nor saved state supplied details. Passing null
        // makes loadPaymentDetails request a location fix first.
        if(mPaymentDetails == null) {
            this.loadPaymentDetails(null);
        }

    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);

       // Saving both lets recreation rebuild the screen and reuse the same coordinates without
       // asking for a new fix.
       outState.putParcelable(EXTRA_PAYMENT_DETAILS_LOCATION, mPaymentDetailsLocation);
       outState.putParcelable(EXTRA_PAYMENT_DETAILS, mPaymentDetails);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the card screen, any details it returns are shown at once, whatever the result code.
        // With RESULT_OK a fresh fetch follows using the stored location, or a new fix if none is
        // stored. For a purchase, only RESULT_OK triggers a reload.
        if(requestCode == REQUEST_CODE_EDIT_CARD) {
            CBPaymentDetails paymentDetails = data != null ? (CBPaymentDetails)data.getParcelableExtra(EXTRA_PAYMENT_DETAILS) : null;
            if(paymentDetails != null) {
                this.onPaymentDetailsLoaded(paymentDetails);
            }
            if(resultCode == RESULT_OK) {
                this.loadPaymentDetails(mPaymentDetailsLocation);
            }
        } else if(requestCode == REQUEST_CODE_PURCHASE) {
            if(resultCode == RESULT_OK) {
                this.loadPaymentDetails(mPaymentDetailsLocation);
            }
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader;
        // Each loader's params come from the args under the key its starter used. The clear loader
        // needs no args, because removeUserAffiliate passes null. Any other id is left to the base
        // class.
        if(id == CBGetPaymentDetailsLoader.LOADER_ID) {
            CBGetPaymentDetailsParams params = (CBGetPaymentDetailsParams)args.getParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS);
            loader = new CBGetPaymentDetailsLoader(this, params);
        } else if(id == CBUpdateUserAffiliateLoader.LOADER_ID) {
            CBUpdateUserAffiliateParams params = (CBUpdateUserAffiliateParams)args.getParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS);
            loader = new CBUpdateUserAffiliateLoader(this, params);
        } else if(id == CBClearUserAffiliateLoader.LOADER_ID) {
            loader = new CBClearUserAffiliateLoader(this);
        } else {
            loader = super.onCreateLoader(id, args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        final int id = loader.getId();
        // The loader is destroyed before its result is handled. LoaderManager.initLoader reuses an
        // existing loader with the same id and ignores new args, so without this the next request
        // would get the old loader and its old result instead of a fresh one.
        this.getSupportLoaderManager().destroyLoader(id);
        if(id == CBGetPaymentDetailsLoader.LOADER_ID) {
            // The unchecked casts depend on each loader id producing a result of the matching
            // payload type.
            this.onLoadPaymentDetailsFinished((CBApiLoadResult<PaymentDetails>)data);
        } else if(id == CBUpdateUserAffiliateLoader.LOADER_ID) {
            this.onUpdateUserAffiliateFinished((CBApiLoadResult<UpdateAffiliateResult>)data);
        } else if(id == CBClearUserAffiliateLoader.LOADER_ID) {
            this.onRemoveUserAffiliateFinished((CBApiLoadResult<Void>)data);
        } else {
            super.onLoadFinished(loader, data);
        }

    }

    @Override
    public void onLoaderReset(Loader loader) {
        final int id = loader.getId();
        // Destroyed here too, so a later initLoader with this id always creates a new loader.
        this.getSupportLoaderManager().destroyLoader(id);
    }

    /**
     * Both listener-detaching paths (setup and the auto-renew failure handler) set the switch with
     * the listener removed, so this runs only when the user toggles the switch; it logs the change
     * and then sends the update.
     */
    private void onAutoRenewSwitchChanged(boolean isChecked) {
        CBLogger.getInstance().log(new CBEvent(isChecked ? EventType.FULL_ACCESS_CARD_RENEW_ON : EventType.FULL_ACCESS_CARD_RENEW_OFF));
        this.updateAutoRenew(isChecked);
    }

    private void onAffiliateLabelTextViewPressed() {
        // The keyboard is hidden first so it does not cover the tooltip, which drops down below
        // the label.
        this.hideKeyboard(mAffiliateLabelTextView, 0);
        CBTooltipPopupWindow tooltip = new CBTooltipPopupWindow(this);
        tooltip.setBubbleArrowGravity(Gravity.TOP);
        tooltip.setBubbleArrowPositionMode(CBBubbleLayout.ARROW_POSITION_MODE_FRACTION);
        // In fraction mode, 0.1 puts the arrow a tenth of the way along the bubble. The negative y
        // offset of one small spacing pulls the popup up that many pixels, toward the label.
        tooltip.setBubbleArrowPosition(0.1f);
        tooltip.setText(CBLocalizationManager.getInstance().getString("tooltip_how_to_use_affiliate_code"));
        tooltip.showAsDropDown(mAffiliateLabelTextView, 0, -this.getResources().getDimensionPixelSize(R.dimen.KSpacingSmall));
    }

    private void onAffiliateChanged() {

        // clear error
        if(mAffiliateEditText.getError() != null) {
            // Undoes exactly what the apply-failure path sets: the error text, the trailing error
            // icon, and the error colour on either divider.
            mAffiliateEditText.setError(null);
            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            final View dividerView = mAffiliationContainer.findViewById(R.id.divider_affiliate);
            dividerView.setBackgroundResource(R.drawable.drawable_divider_dashed);
            mAffiliationContainer.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);
        }

        // show/hide apply button
        mApplyAffiliateButton.setVisibility(mAffiliateEditText.isEnabled() && (mAffiliateEditText.length() > 0) ? View.VISIBLE : View.GONE);

    }

    private boolean onAffiliateEditAction(int actionId) {

        // on ime action done, apply the entered affiliate, or cancel editing if nothing was entered
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            if(mAffiliateEditText.length() > 0) {
                this.onApplyAffiliateButtonPressed();
            } else if(mCancelAffiliateButton.getVisibility() == View.VISIBLE) {
                mCancelAffiliateButton.performClick();
            }
        }

        // Returning false lets the IME still run its default handling for the action.
        return false; // continue processing

    }

    private void onEditAffiliateButtonPressed() {

        // Logged with the shared method keys so edit, set, cancel and delete events carry the same
        // data shape.
        CBLogger.getInstance().log(new CBEvent(EventType.EDIT_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MANAGE_SUBSCRIPTION)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        // the label has a different drawable to indicate that it is clickable to show tooltip on how to use
        Drawable drawable = CompatUtils.Resources.getDrawable(this.getResources(), R.drawable.icon_tooltip_info);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Two spaces are appended and the image span covers only the last one, so one plain space
        // separates the text from the icon. For a 10-character label the length becomes 12,
        // spanIndex is 11, and the span covers the range 11 to 12.
        SpannableStringBuilder labelBuilder = new SpannableStringBuilder(this.getString(R.string.KPartnerID));
        labelBuilder.append("  ");
        final int spanIndex = labelBuilder.length()-1;
        labelBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), spanIndex, spanIndex+1, 0);
        mAffiliateLabelTextView.setText(labelBuilder);
        mAffiliateLabelTextView.setOnClickListener(mClickListener);

        // The field is enabled before being cleared, so the text watcher runs on an editable but
        // empty field and keeps the apply button hidden.
        mAffiliateEditText.setEnabled(true);
        mAffiliateEditText.setText(null);
        mAffiliateEditText.setSingleLine(true);
        mAffiliateEditText.setMaxLines(1);
        mAffiliateEditText.setLines(1);

        // Only cancel remains; apply appears once the user types, through onAffiliateChanged.
        mEditAffiliateButton.setVisibility(View.GONE);
        mRemoveAffiliateButton.setVisibility(View.GONE);
        mApplyAffiliateButton.setVisibility(View.GONE);
        mCancelAffiliateButton.setVisibility(View.VISIBLE);

        mAffiliateEditText.requestFocus();
        this.showKeyboard(mAffiliateEditText, 0);

    }

    private void onRemoveAffiliateButtonPressed() {

        CBLogger.getInstance().log(new CBEvent(EventType.DELETE_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MANAGE_SUBSCRIPTION)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        // Passing true shows a confirmation dialog first; the request is sent only if the user
        // confirms.
        this.removeUserAffiliate(true);
    }

    private void onCancelAffiliateButtonPressed() {

        CBLogger.getInstance().log(new CBEvent(EventType.CANCEL_EDIT_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MANAGE_SUBSCRIPTION)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        // Returns to the display state for an existing partner. This relies on mPaymentDetails
        // having a partner: cancel is made visible only by the edit flow, which setup offers only
        // when a partner exists, and after a failed apply only when one exists.
        this.hideKeyboard(mAffiliateEditText, 0);

        // set back to state where affiliate is present but not editable
        mAffiliateLabelTextView.setText(R.string.KPartner);
        mAffiliateLabelTextView.setOnClickListener(null);

        // setText runs the watcher while the field is still enabled and non-empty, which makes
        // apply visible; it is hidden again below.
        mAffiliateEditText.setText(mPaymentDetails.getAffiliate().getName());
        mAffiliateEditText.setEnabled(false);
        mAffiliateEditText.setSingleLine(false);
        mAffiliateEditText.setMaxLines(2);
        mAffiliateEditText.setLines(2);
        mAffiliateEditText.setError(null);
        mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mAffiliationContainer.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
        mAffiliationContainer.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);

        mEditAffiliateButton.setVisibility(View.VISIBLE);
        mRemoveAffiliateButton.setVisibility(View.VISIBLE);
        mCancelAffiliateButton.setVisibility(View.GONE);
        mApplyAffiliateButton.setVisibility(View.GONE);

    }

    private void onApplyAffiliateButtonPressed() {

        this.hideKeyboard(mApplyAffiliateButton, 0);

        mAffiliateEditText.setError(null);
        mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mAffiliationContainer.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
        mAffiliationContainer.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);

        // A disabled field contributes no name at all (null), rather than its displayed text.
        String affiliateName = mAffiliateEditText.isEnabled() ? mAffiliateEditText.getText().toString() : null;
        // Returns without logging or sending a request when the name is empty, unless the label's
        // full text equals the plain Partner ID string.
        if(StringUtil.length(affiliateName) == 0 && SafeComparator.STRING.compare(this.getString(R.string.KPartnerID), mAffiliateLabelTextView.getText().toString()) != 0) {
            return;
        }

        CBLogger.getInstance().log(new CBEvent(EventType.SET_PARTNER_ID).setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_MANAGE_SUBSCRIPTION)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        // The name may be null or empty here when the label check above lets it through; it is
        // sent as the partner code unchanged.
        this.updateUserAffiliate(affiliateName);

    }

    private void onEditCardButtonPressed() {
        Intent intent = new Intent(this, CBManageCardActivity.class);

        // no validation of card expiry against renewal; no affiliate, purchase details, charge notice
        // or auto renew disclaimer when editing the card from here
        intent.putExtra("VALIDATE_CARD_EXPIRY_TO_RENEWAL", false);
        intent.putExtra("SHOW_AFFILIATE_FIELD", false);
        intent.putExtra("SHOW_PURCHASE_DETAILS", false);
        intent.putExtra("SHOW_CHARGE_NOTICE", false);
        intent.putExtra("SHOW_AUTO_RENEW_DISCLAIMER", false);

        // The card screen may hand back payment details under EXTRA_PAYMENT_DETAILS;
        // onActivityResult shows them and reloads on RESULT_OK.
        this.startActivityForResult(intent, REQUEST_CODE_EDIT_CARD);
    }

    private void onPurchaseButtonPressed() {
        Intent intent = new Intent(this, CBPurchaseActivity.class);
        // No extras are passed; onActivityResult reloads the details only on RESULT_OK.
        this.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
    }

    private void setup(CBPaymentDetails paymentDetails) {
        // Stored first so later handlers and onSaveInstanceState see the same details that are
        // being shown.
        mPaymentDetails = paymentDetails;

        // With null details every data view and the whole affiliation block are hidden, and the
        // method returns before the purchase-button title step.
        if(mPaymentDetails == null) {

            mFullAccessEndDateValueEditText.setVisibility(View.GONE);
            mCardEndDigitsValueEditText.setVisibility(View.GONE);
            mAutoRenewSwitch.setVisibility(View.GONE);

            mAffiliationContainer.setVisibility(View.GONE);

            mEditCardButton.setVisibility(View.GONE);
            mPurchaseButton.setVisibility(View.GONE);

            return;

        } else {

            mFullAccessEndDateValueEditText.setVisibility(View.VISIBLE);
            mCardEndDigitsValueEditText.setVisibility(View.VISIBLE);
            mAutoRenewSwitch.setVisibility(View.VISIBLE);

            mAffiliationContainer.setVisibility(View.VISIBLE);

            mEditCardButton.setVisibility(View.VISIBLE);
            mPurchaseButton.setVisibility(View.VISIBLE);

            // A value of the form YYYY-MM-DD is shown as MM/DD/YYYY by reordering its three parts.
            // A non-empty value that does not split into exactly three parts leaves the text null,
            // so the view shows nothing. A null or empty value shows the no-full-access string.
            String endDateText = mPaymentDetails.getFullAccessEndDate();
            if(endDateText != null && endDateText.length() != 0) {
                String text = null;
                String[] parts = endDateText.split("-");
                if(parts != null && parts.length == 3) {
                    //YYYY-MM-DD
                    text = String.format("%1$s/%2$s/%3$s", parts[1], parts[2], parts[0]);
                }
                mFullAccessEndDateValueEditText.setText(text);
            } else {
                mFullAccessEndDateValueEditText.setText(R.string.KNoFullAccess);
            }

            String lastFour = mPaymentDetails.getCardEndDigits();
            // The listener is detached while the switch is set from the details, so this refresh
            // sends no update; it is reattached after both branches.
            mAutoRenewSwitch.setOnCheckedChangeListener(null);
            // The end-date label becomes the auto-renew-date label only when a card exists and
            // auto-renewal is on. Without a card the switch is unchecked and disabled, and the
            // card button invites the user to enter one.
            int labelResId = R.string.KFullAccessEndDate;
            if(lastFour != null && lastFour.length() > 0) {
                boolean autoRenewal = mPaymentDetails.isAutoRenewal();
                labelResId = autoRenewal ? R.string.KFullAccessAutoRenewDate : labelResId;
                mFullAccessEndDateLabelEditText.setText(labelResId);
                mCardEndDigitsValueEditText.setText(lastFour);
                mAutoRenewSwitch.setChecked(autoRenewal);
                mAutoRenewSwitch.setEnabled(true);
                mEditCardButton.setText(R.string.KChangeCreditCard);
            } else {
                mFullAccessEndDateLabelEditText.setText(R.string.KFullAccessEndDate);
                mCardEndDigitsValueEditText.setText(R.string.KNoCard);
                mAutoRenewSwitch.setChecked(false);
                mAutoRenewSwitch.setEnabled(false);
                mEditCardButton.setText(R.string.KEnterCreditCardToAutoRenew);
            }
            mAutoRenewSwitch.setOnCheckedChangeListener(mAutoRenewCheckedChangedListener);

            Affiliate affiliate = mPaymentDetails.getAffiliate();
            Promoter promoter = mPaymentDetails.getBenefitingPromoter();


            // No partner: the field is opened for entry with the tooltip label and a hint. Every
            // partner button starts hidden, and apply appears once text is typed. The promoter
            // row, its divider and the beneficiary block are hidden.
            if(affiliate == null) {

                // the label has a different drawable to indicate that it is clickable to show tooltip on how to use
                Drawable drawable = CompatUtils.Resources.getDrawable(this.getResources(), R.drawable.icon_tooltip_info);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                SpannableStringBuilder labelBuilder = new SpannableStringBuilder(this.getString(R.string.KPartnerID));
                labelBuilder.append("  ");
                final int spanIndex = labelBuilder.length()-1;
                labelBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), spanIndex, spanIndex+1, 0);
                mAffiliateLabelTextView.setText(labelBuilder);
                mAffiliateLabelTextView.setOnClickListener(mClickListener);

                mAffiliateEditText.setEnabled(true);
                mAffiliateEditText.setText(null);
                mAffiliateEditText.setSingleLine(true);
                mAffiliateEditText.setMaxLines(1);
                mAffiliateEditText.setLines(1);
                mAffiliateEditText.setHint(R.string.KEnterPartnerID);

                mApplyAffiliateButton.setVisibility(View.GONE);
                mEditAffiliateButton.setVisibility(View.GONE);
                mRemoveAffiliateButton.setVisibility(View.GONE);
                mCancelAffiliateButton.setVisibility(View.GONE);

                this.findViewById(R.id.divider_affiliate).setVisibility(View.GONE);
                mPromoterLabelTextView.setVisibility(View.GONE);
                mPromoterTextView.setVisibility(View.GONE);
                mPurchaseBeneficiaryContainer.setVisibility(View.GONE);

            } else {

                // A partner exists: its name is shown read-only over two lines, edit and remove
                // are offered, and any leftover error styling is cleared.
                mAffiliateLabelTextView.setText(R.string.KPartner);
                mAffiliateLabelTextView.setOnClickListener(null);

                mAffiliateEditText.setEnabled(false);
                mAffiliateEditText.setText(affiliate.getName());
                mAffiliateEditText.setError(null);
                mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                mAffiliationContainer.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
                mAffiliationContainer.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);
                mAffiliateEditText.setSingleLine(false);
                mAffiliateEditText.setMaxLines(2);
                mAffiliateEditText.setLines(2);

                mEditAffiliateButton.setVisibility(View.VISIBLE);
                mEditAffiliateButton.setEnabled(true);
                mRemoveAffiliateButton.setVisibility(View.VISIBLE);
                mRemoveAffiliateButton.setEnabled(true);
                mCancelAffiliateButton.setVisibility(View.GONE);
                mApplyAffiliateButton.setVisibility(View.GONE);

                // The promoter row and the divider above it are shown only for a non-empty
                // promoter name.
                String promoterName = promoter != null ? promoter.getName() : null;
                if(StringUtil.length(promoterName) > 0) {
                    this.findViewById(R.id.divider_affiliate).setVisibility(View.VISIBLE);
                    mPromoterLabelTextView.setVisibility(View.VISIBLE);
                    mPromoterTextView.setVisibility(View.VISIBLE);
                    mPromoterTextView.setText(promoterName);
                } else {
                    this.findViewById(R.id.divider_affiliate).setVisibility(View.GONE);
                    mPromoterLabelTextView.setVisibility(View.GONE);
                    mPromoterTextView.setVisibility(View.GONE);
                }

                String beneficiary = mPaymentDetails.getPurchaseBeneficiary();
                String attribution = mPaymentDetails.getPurchaseAttribution();
                boolean hasBeneficiary = StringUtil.length(beneficiary) > 0;
                boolean hasAttribution = StringUtil.length(attribution) > 0;
                // Beneficiary and attribution are joined with one space only when both are
                // non-empty: "A" and "B" give "A B", while only "B" gives "B". The joined text is
                // parsed as HTML.
                if(hasBeneficiary || hasAttribution) {
                    mPurchaseBeneficiaryContainer.setVisibility(View.VISIBLE);
                    final StringBuilder purchaseDetailsBuilder = new StringBuilder()
                            .append(hasBeneficiary ? beneficiary : "")
                            .append(hasBeneficiary && hasAttribution ? " " : "")
                            .append(hasAttribution ? attribution : "");
                    mPurchaseBeneficiaryTextView.setText(CompatUtils.Html.fromHtml(purchaseDetailsBuilder.toString()));
                } else {
                    mPurchaseBeneficiaryContainer.setVisibility(View.GONE);
                }

            }

        }

        // Reached only with non-null details. Paid full-access accounts get the refill title and
        // every other account type gets the purchase title.
        UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
        final int purchaseButtonTitleResId = userDetails.getAccountType() == AccountType.FULL_ACCESS_PAID
                ? R.string.KPurchaseFullAccessRefill
                : R.string.KPurchaseFullAccess;
        mPurchaseButton.setText(purchaseButtonTitleResId);

    }

    private void loadPaymentDetails(Location location) {

        // Keyed by the loader class hash; onLoadPaymentDetailsFinished hides it with the same key.
        this.showIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());

        // The data views stay hidden until a successful load calls setup. A failed load leaves
        // them hidden.
        mFullAccessEndDateValueEditText.setVisibility(View.GONE);
        mCardEndDigitsValueEditText.setVisibility(View.GONE);
        mAutoRenewSwitch.setVisibility(View.GONE);
        mEditCardButton.setVisibility(View.GONE);
        mPurchaseButton.setVisibility(View.GONE);
        mAffiliationContainer.setVisibility(View.GONE);

        // Without a location, a high-accuracy fix is requested with zero interval and
        // displacement, and its callback calls this method again with the fix. A null fix is
        // ignored, so no request starts from it.
        if(location == null) {
            LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0)
            ;
            GeoUtils.tryUpdateLocation(locationRequest, new LocationListener() {

                @Override
                public void onLocationChanged(final Location location) {
                    if(location != null) {
                        CBManagePaymentActivity.this.loadPaymentDetails(location);
                    }
                }

            }, PAYMENT_DETAILS_LOCATION_MAX_WAIT, PAYMENT_DETAILS_LOCATION_MAX_ACCEPTED_ACCURACY, true, true);
        } else {

            // Stored before the request so that later reloads and auto-renew updates reuse the
            // same coordinates.
            mPaymentDetailsLocation = location;

            CBGetPaymentDetailsParams params = new CBGetPaymentDetailsParams();

            params.setLatitude(location.getLatitude());
            params.setLongitude(location.getLongitude());

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS, params);

            // The id is fixed. Since onLoadFinished destroys the loader, each call normally
            // creates a new one; while one is still running, initLoader reuses it and ignores
            // these args.
            this.getSupportLoaderManager().initLoader(CBGetPaymentDetailsLoader.LOADER_ID, args, this);

        }

    }

    private void onLoadPaymentDetailsFinished(CBApiLoadResult<PaymentDetails> apiLoadResult) {

        this.hideIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());

        HttpResponse<PaymentDetails> response = apiLoadResult.getResult();

        // Only HTTP 200 counts as success. Anything else, including the case where no response is
        // available, goes to the error branch.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            PaymentDetails paymentDetails = response.getObject();
            this.onPaymentDetailsLoaded(paymentDetails);
        } else {

            String responseString = null;
            final byte[] responseData = response != null ? response.getData() : null;
            if(responseData != null && responseData.length > 0) {
                // The body bytes are decoded with the platform default charset and parsed as the
                // server's JSON error format.
                responseString = new String(responseData);
            }

            String error = null;
            try {
                final JSONObject responseJson = responseString != null ? new JSONObject(responseString) : null;
                final ResponseError responseError = responseJson != null ? new ResponseError(responseJson) : null;
                final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                // Only the first error's message is shown. A missing body, an empty error list or
                // a parse failure (which is logged) falls back to the generic loading-error
                // string.
                error = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch(Throwable tr) {
                Log.e(LOG_TAG, tr.getMessage(), tr);
            }

            Toast.makeText(this, error != null ? error : this.getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();

        }

    }

    private void onPaymentDetailsLoaded(PaymentDetails paymentDetails) {
        // Wraps the SDK model in the parcelable CBPaymentDetails that setup keeps and
        // onSaveInstanceState stores.
        CBPaymentDetails cbpaymentDetails = new CBPaymentDetails(paymentDetails);
        this.setup(cbpaymentDetails);
    }

    private void updateAutoRenew(boolean isAutoRenew) {

        final CBUpdatePaymentDetailsParams params = new CBUpdatePaymentDetailsParams();
        // Without a stored location, NaN is sent for both coordinates.
        params.setLatitude(mPaymentDetailsLocation != null ? mPaymentDetailsLocation.getLatitude() : Double.NaN);
        params.setLongitude(mPaymentDetailsLocation != null ? mPaymentDetailsLocation.getLongitude() : Double.NaN);
        params.setFullAccessAutoRenewal(isAutoRenew);

        // The API call is synchronous, so it runs in the background. Any throwable is captured in
        // the result rather than thrown, and the result is delivered on the main thread.
        new CBAsyncTask<Void, Void, CBApiLoadResult<PaymentDetails>>() {

            @Override
            protected final CBApiLoadResult<PaymentDetails> doInBackground(Void... voids) {
                try {
                    HttpResponse<PaymentDetails> response = mApiManager.updatePaymentDetails(params);
                    return new CBApiLoadResult<PaymentDetails>(response);
                } catch (Throwable tr) {
                    return new CBApiLoadResult<PaymentDetails>(tr);
                }
            }

            @Override
            protected final void onPostExecute(CBApiLoadResult<PaymentDetails> apiLoadResult) {
                // Results arriving after the activity starts finishing are dropped, so no views
                // are touched during teardown.
                if(!CBManagePaymentActivity.this.isFinishing()) {
                    // The request params are passed along so the failure path knows which value
                    // the user asked for.
                    CBManagePaymentActivity.this.onUpdateAutoRenewFinished(apiLoadResult, params);
                }
            }

        }.execute();

    }

    private void onUpdateAutoRenewFinished(CBApiLoadResult<PaymentDetails> apiLoadResult, UpdatePaymentDetailsParams requestParams) {

        HttpResponse<PaymentDetails> response = apiLoadResult.getResult();

        // On HTTP 200 with a body, setup redraws everything from the server's view of the details.
        // On HTTP 200 with no body, nothing changes and the switch keeps the user's position.
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            PaymentDetails paymentDetails = response.getObject();
            if(paymentDetails != null) {
                this.onAutoRenewUpdated(paymentDetails);
            }
        } else {

            String responseString = null;
            final byte[] responseData = response != null ? response.getData() : null;
            if(responseData != null && responseData.length > 0) {
                responseString = new String(responseData);
            }

            String error = null;
            try {
                final JSONObject responseJson = responseString != null ? new JSONObject(responseString) : null;
                final ResponseError responseError = responseJson != null ? new ResponseError(responseJson) : null;
                final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                error = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch(Throwable tr) {
                Log.e(LOG_TAG, tr.getMessage(), tr);
            }

            // The first server error message is shown, or the generic auto-renew error if no
            // message can be read.
            Toast.makeText(this, error != null ? error : this.getString(R.string.KErrChangeAutoRenewSetting), Toast.LENGTH_LONG).show();
            // revert the switch without triggering another update
            mAutoRenewSwitch.setOnCheckedChangeListener(null);
            // Reverts to the opposite of what was requested: a failed request to turn auto-renew
            // on sets the switch back to off.
            mAutoRenewSwitch.setChecked(!requestParams.isFullAccessAutoRenewal());
            mAutoRenewSwitch.setOnCheckedChangeListener(mAutoRenewCheckedChangedListener);

        }

    }

    private void onAutoRenewUpdated(PaymentDetails paymentDetails) {
        // Same wrapping as onPaymentDetailsLoaded, so a successful update redraws the screen from
        // the returned details.
        CBPaymentDetails cbpaymentDetails = new CBPaymentDetails(paymentDetails);
        this.setup(cbpaymentDetails);
    }

    private void updateUserAffiliate(String affiliateName) {

        this.showIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());

        // Every other control is locked while the request runs, and cancel is hidden so the edit
        // state cannot change underneath it; onUpdateUserAffiliateFinished restores them.
        mPurchaseButton.setEnabled(false);
        mEditCardButton.setEnabled(false);
        mAutoRenewSwitch.setEnabled(false);
        mAffiliateEditText.setEnabled(false);
        mApplyAffiliateButton.setEnabled(false);
        mCancelAffiliateButton.setVisibility(View.GONE);

        CBUpdateUserAffiliateParams params = new CBUpdateUserAffiliateParams();
        params.setAffiliateCode(affiliateName);

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS, params);

        // Uses a fixed loader id, destroyed in onLoadFinished, so each apply normally gets a new
        // loader with these args.
        this.getSupportLoaderManager().initLoader(CBUpdateUserAffiliateLoader.LOADER_ID, args, this);

    }

    private void onUpdateUserAffiliateFinished(CBApiLoadResult<UpdateAffiliateResult> apiLoadResult) {

        this.hideIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());

        // Purchase and card buttons are always re-enabled. The switch is re-enabled only when card
        // digits are known, matching the rule in setup.
        mPurchaseButton.setEnabled(true);
        mEditCardButton.setEnabled(true);
        mAutoRenewSwitch.setEnabled(mPaymentDetails != null && StringUtil.length(mPaymentDetails.getCardEndDigits()) > 0);

        HttpResponse<UpdateAffiliateResult> response = apiLoadResult.getResult();
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {

            // On success the field stays disabled and the details are reloaded, and setup then
            // redraws the partner block.
            this.onUserAffiliateUpdated();

        } else {

            // On failure the field and apply button are usable again. Cancel comes back only when
            // there is text and an existing partner to return to.
            mAffiliateEditText.setEnabled(true);
            mApplyAffiliateButton.setEnabled(true);
            mCancelAffiliateButton.setVisibility(mAffiliateEditText.length() > 0 && mPaymentDetails != null && mPaymentDetails.getAffiliate() != null ? View.VISIBLE : View.GONE);

            String responseString = null;
            final byte[] responseData = response != null ? response.getData() : null;
            if(responseData != null && responseData.length > 0) {
                responseString = new String(responseData);
            }

            ResponseError.Error[] errors = null;
            try {
                final JSONObject responseJson = responseString != null ? new JSONObject(responseString) : null;
                final ResponseError responseError = responseJson != null ? new ResponseError(responseJson) : null;
                errors = responseError != null ? responseError.getErrors() : null;

                // Each error for the affiliate_code param marks the field with its message and the
                // error icon, and colours the promoter divider if it is showing, otherwise the
                // outer divider; every other error is shown as a toast. With several field errors,
                // the last message stays on the field.
                if(ArrayUtil.length(errors) > 0) {
                    for(ResponseError.Error error : errors) {
                        final String param = error.getParam();
                        final String message = error.getMessage();

                        if(SafeComparator.STRING.compare(param, "affiliate_code") == 0) {
                            mAffiliateEditText.setError(message);
                            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                            View dividerView = mAffiliationContainer.findViewById(R.id.divider_affiliate);
                            if(dividerView.getVisibility() == View.VISIBLE) {
                                dividerView.setBackgroundColor(CBColors.ERROR);
                            } else {
                                mAffiliationContainer.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.ERROR);
                            }
                        } else {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // A response with no readable errors, or one that cannot be parsed, shows the
                    // generic apply-partner error.
                    Toast.makeText(this, this.getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG).show();
                }

            } catch(Throwable tr) {
                Toast.makeText(this, this.getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG).show();
                Log.e(LOG_TAG, tr.getMessage(), tr);
            }

        }

    }

    private void onUserAffiliateUpdated() {

        // Kept disabled until the reload finishes and setup shows the new partner read-only.
        mAffiliateEditText.setEnabled(false);

        this.loadPaymentDetails(mPaymentDetailsLocation);
        // Re-enabled here so the button works the next time the edit flow shows it; setup controls
        // its visibility.
        mApplyAffiliateButton.setEnabled(true);

    }

    private void removeUserAffiliate(boolean promptForConfirmation) {

        // Does nothing when no details are loaded or no partner exists.
        final Affiliate affiliate = mPaymentDetails != null ? mPaymentDetails.getAffiliate() : null;
        if(affiliate == null) {
            return;
        }

        // With a prompt, the server-provided confirmation message is shown. Both dialog buttons
        // share one listener that always dismisses, and only the positive button calls back in
        // with false to send the request.
        if(promptForConfirmation) {
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public final void onClick(View v) {

                    // dismiss
                    alertDialogFragment.dismiss();

                    final int id = v.getId();

                    if(id == R.id.button_positive) {
                        CBManagePaymentActivity.this.removeUserAffiliate(false);
                    }
                }

            };
            alertDialogFragment.setMessage(affiliate.getRemoveConfirmationMessage());
            alertDialogFragment.setPositiveButton(this.getString(R.string.KYes), onClickListener);
            alertDialogFragment.setNegativeButton(this.getString(R.string.KNo), onClickListener);
            alertDialogFragment.setCancelable(true);
            // Shown with a null tag. The dialog is cancelable, and cancelling it sends nothing.
            alertDialogFragment.show(this.getSupportFragmentManager(), null/*tag*/);
            return;
        }

        this.showIndeterminateProgress(CBClearUserAffiliateLoader.class.hashCode());

        // The other controls and both partner buttons are locked until
        // onRemoveUserAffiliateFinished.
        mPurchaseButton.setEnabled(false);
        mEditCardButton.setEnabled(false);
        mAutoRenewSwitch.setEnabled(false);
        mEditAffiliateButton.setEnabled(false);
        mRemoveAffiliateButton.setEnabled(false);

        // The clear loader takes no args; onCreateLoader builds it from the activity alone.
        this.getSupportLoaderManager().initLoader(CBClearUserAffiliateLoader.LOADER_ID, null, this);

    }

    private void onRemoveUserAffiliateFinished(CBApiLoadResult<Void> apiLoadResult) {

        this.hideIndeterminateProgress(CBClearUserAffiliateLoader.class.hashCode());

        // Same re-enabling rule as after an apply: the switch is enabled only when card digits are
        // known.
        mPurchaseButton.setEnabled(true);
        mEditCardButton.setEnabled(true);
        mAutoRenewSwitch.setEnabled(mPaymentDetails != null && StringUtil.length(mPaymentDetails.getCardEndDigits()) > 0);

        HttpResponse<Void> response = apiLoadResult.getResult();
        if(response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            this.onUserAffiliateRemoved();
        } else {

            // On failure only the partner buttons are unlocked; the partner stays displayed, and
            // the first server error message or the generic remove error is shown.
            mEditAffiliateButton.setEnabled(true);
            mRemoveAffiliateButton.setEnabled(true);

            String responseString = null;
            final byte[] responseData = response != null ? response.getData() : null;
            if(responseData != null && responseData.length > 0) {
                responseString = new String(responseData);
            }

            String error = null;
            try {
                final JSONObject responseJson = responseString != null ? new JSONObject(responseString) : null;
                final ResponseError responseError = responseJson != null ? new ResponseError(responseJson) : null;
                final ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                error = errors != null && errors.length > 0 ? errors[0].getMessage() : null;
            } catch(Throwable tr) {
                Log.e(LOG_TAG, tr.getMessage(), tr);
            }

            Toast.makeText(this, error != null ? error : this.getString(R.string.KErrRemovePartner), Toast.LENGTH_LONG).show();

        }

    }

    private void onUserAffiliateRemoved() {
        // After a successful removal the screen is rebuilt from a fresh load with the stored
        // location, and setup then shows the partner-entry state.
        this.loadPaymentDetails(mPaymentDetailsLocation);
    }

}

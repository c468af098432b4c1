package net.obriro.android.fragment;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.loader.content.Loader;

import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Address;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardNumberEditText;
import com.stripe.android.view.DateUtils;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBColors;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBClearUserAffiliateLoader;
import net.obriro.android.api.loader.CBCreateSubscriptionLoader;
import net.obriro.android.api.loader.CBGetPaymentDetailsLoader;
import net.obriro.android.api.loader.CBUpdateUserAffiliateLoader;
import net.obriro.android.api.model.CBPaymentDetails;
import net.obriro.android.api.params.CBCreateSubscriptionParams;
import net.obriro.android.api.params.CBGetPaymentDetailsParams;
import net.obriro.android.api.params.CBUpdateUserAffiliateParams;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBBubbleLayout;
import net.obriro.android.widget.CBTooltipPopupWindow;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SubscriptionResult;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.GetPaymentDetailsParams;

import org.json.JSONObject;

/**
 * The fragment owns its form state between loads; the base class supplies progress, keyboard,
 * loader and handler helpers used below.
 */
public final class CBPurchaseFragment extends CBBaseFragment {
    /***********************************************************************************************
     * Constants
     **********************************************************************************************/
    private static final String EXTRA_CARD_NUMBER_PATTERN = "EXTRA_CARD_NUMBER_PATTERN";
    /**
     * Bundle keys shared by two uses: saved instance state (card pattern, params, details) and the
     * argument bundles passed to initLoader and read back in onCreateLoader.
     */
    private static final String EXTRA_GET_PAYMENT_DETAILS_PARAMS = "EXTRA_GET_PAYMENT_DETAILS_PARAMS";
    private static final String EXTRA_PAYMENT_DETAILS = "EXTRA_PAYMENT_DETAILS";
    /**
     * Used only to carry the affiliate update params from updateUserAffiliate to onCreateLoader;
     * any key unique within the loader args bundle works.
     */
    private static final String EXTRA_UPDATE_USER_AFFILIATE_PARAMS = "UPDATE_USER_AFFILIATE_PARAMS";
    private static final String EXTRA_CREATE_SUBSCRIPTION_PARAMS = "EXTRA_CREATE_SUBSCRIPTION_PARAMS";

    /**
     * Used both when the expiry watcher builds "MM/YY" text and when parseCardExpiry splits it
     * back into two numbers.
     */
    private static final char DATE_SEPARATOR_CHAR = '/';
    /**
     * validateZipCode accepts only text of exactly this many characters that also parses as an
     * int, apart from the "on file" text.
     */
    private static final int ZIP_CODE_LENGTH = 5;

    /**
     * In a pattern '#' marks a digit slot and ' ' marks a slot that must hold a space; 16 digits
     * in groups of four make a 20-character pattern, so a complete number with the trailing space
     * trimmed is 19 characters (patternLength - 1).
     */
    private static final String CARD_NUMBER_PATTERN_DEFAULT = "#### #### #### #### ";
    /**
     * Groups 4-6-5 for American Express: 15 digits plus two spaces give 17 characters, one less
     * than the 18-character pattern, matching the completeness test in onCardNumberChanged.
     */
    private static final String CARD_NUMBER_PATTERN_AMERICAN_EXPRESS = "#### ###### ##### ";

    /**
     * The last two digits of the current year, computed once when the class loads; it is the
     * lowest year the expiry watcher lets the user type.
     */
    private static final int CARD_EXPIRATION_MIN_YEAR = Calendar.getInstance().get(Calendar.YEAR) % 100;
    /**
     * Allows up to 25 years ahead but caps at 99 so the limit stays two digits; for example a
     * minimum of 80 gives min(105, 99) = 99.
     */
    private static final int CARD_EXPIRATION_MAX_YEAR = Math.min(CARD_EXPIRATION_MIN_YEAR + 25, 99);

    /**
     * Passed to GeoUtils.tryUpdateLocation as the accuracy limit; positive infinity is larger than
     * any finite accuracy reading.
     */
    private static final float PAYMENT_DETAILS_LOCATION_MAX_ACCEPTED_ACCURACY = Float.POSITIVE_INFINITY;
    /**
     * Passed to GeoUtils.tryUpdateLocation as the wait limit for a location fix.
     */
    private static final long PAYMENT_DETAILS_LOCATION_MAX_WAIT = 1;

    /**
     * Keys and values for the unstructured data attached to partner-ID and card failure events
     * logged through CBLogger.
     */
    private static final String EVENT_PROPERTY_METHOD = "method";
    private static final String EVENT_PROPERTY_METHOD_LOCATION = "method_location";
    private static final String EVENT_PROPERTY_FAILURE_MESSAGE = "failure message";

    private static final String EVENT_PROPERTY_VALUE_SCREEN = "screen";
    private static final String EVENT_PROPERTY_VALUE_PURCHASE = "purchase";

    /***********************************************************************************************
     * Member Variables
     **********************************************************************************************/
    private FragmentListener mFragmentListener;
    /**
     * Root of the inflated layout; the divider views under each input have no fields and are
     * looked up from here whenever their color changes.
     */
    private View mFragmentView;

    /**
     * Shown only when the signed-in account is FULL_ACCESS_PAID, in which case a purchase is
     * treated as a refill.
     */
    private TextView mFullAccessRefillMessage;

    /**
     * Each input pairs with an error TextView and a divider found by id: an error shows an end
     * icon, a message and the ERROR divider color, and clearing restores no icon, no message and
     * the DIVIDER color.
     */
    private EditText mCardNumberEditText;
    private TextView mCardNumberErrorTextView;
    private EditText mCardExpirationEditText;
    private TextView mCardExpirationErrorTextView;
    private EditText mZipCodeEditText;
    private TextView mZipCodeErrorTextView;
    private TextView mDiscountCodeLabelTextView;
    private EditText mDiscountCodeEditText;
    private TextView mDiscountCodeErrorTextView;
    private Button mApplyDiscountButton;

    /**
     * The partner controls switch between an edit mode (label with info icon, editable single-line
     * field, apply and cancel buttons) and a display mode (plain label, disabled two-line name,
     * edit and remove buttons); setup, the edit and cancel handlers choose the mode.
     */
    private TextView mAffiliateLabelTextView;
    private EditText mAffiliateEditText;
    private Button mApplyAffiliateButton;
    private ImageButton mEditAffiliateButton;
    private ImageButton mRemoveAffiliateButton;
    private TextView mAffiliateErrorTextView;
    private ImageButton mCancelAffiliateButton;

    /**
     * Visible only in display mode and only when the loaded details name a benefiting promoter.
     */
    private TextView mPromoterLabelTextView;
    private TextView mPromoterTextView;

    private TextView mFullAccessDetailsTextView;
    private TextView mFullAccessPriceTextView;

    private TextView mDiscountDetailsTextView;
    private TextView mDiscountAmountTextView;

    private TextView mTaxDetailsTextView;
    private TextView mTaxAmountTextView;

    /**
     * The total row is shown only when a discount or tax line is shown; otherwise the full-access
     * price alone is the amount due.
     */
    private TextView mTotalTextView;
    private TextView mTotalPriceTextView;

    private TextView mAffiliateDetailsTextView;
    private TextView mAffiliateAmountTextView;

    /**
     * Hidden by setup when there are no details and by onSubscriptionCreated after a successful
     * purchase.
     */
    private Group mPurchaseGroup;

    /**
     * Holds the refill coupon count and new end date, shown only for FULL_ACCESS_PAID accounts.
     */
    private Group mRefillDetailsGroup;

    private TextView mAutoRenewSettingTextView;
    private CheckBox mAffiliateEmailRequestCheckbox;
    /**
     * Visible only when the details carry an auto-renew warning; while visible it must be checked
     * before onPurchaseButtonPressed goes further.
     */
    private CheckBox mDisclaimerCheckbox;
    private Button mPurchaseButton;

    /**
     * Snapshot taken in onCreate; its account type decides whether the purchase button and
     * keyboard actions start a refill confirmation.
     */
    private UserDetails mUserDetails;

    /**
     * An off-screen Stripe CardNumberEditText that is never added to the layout; setting its text
     * lets validateCardNumber and getCardNumberPattern reuse its validity check and brand
     * detection.
     */
    private CardNumberEditText mUtilCardNumberEditText;

    /**
     * Current grouping pattern for the card field, recomputed on every edit and kept across
     * recreation.
     */
    private String mCardNumberPattern;

    /**
     * Params of the last successful details load; reloads after partner changes reuse its
     * coordinates, and createSubscription reads its coordinates and discount code.
     */
    private CBGetPaymentDetailsParams mPaymentDetailsParams;
    /**
     * Last successfully loaded details, or null when nothing has loaded yet; null makes setup
     * empty the form and makes the purchase button do nothing.
     */
    private CBPaymentDetails mPaymentDetails;

    /**
     * Stripe client created lazily by the first card tokenization and reused afterwards.
     */
    private Stripe mStripe;

    /***********************************************************************************************
     * Fragment Lifecycle Methods
     **********************************************************************************************/
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every creation, so the host must call setFragmentListener again after the
        // fragment is recreated.
        mFragmentListener = null;

        // Read from the current session once; setup re-reads the account type from the session
        // each time it renders.
        mUserDetails = CBApiManager.getInstance().getUserSession().getUserDetails();
    }
    @Override
    public final View onCreateView(
        final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mFragmentView = inflater.inflate(R.layout.fragment_purchase, container, false);

        mFullAccessRefillMessage = mFragmentView.findViewById(R.id.text_refill_message);

        mCardNumberEditText = mFragmentView.findViewById(R.id.edit_card_number);
        mCardNumberErrorTextView = mFragmentView.findViewById(R.id.text_error_card_number);
        mCardExpirationEditText = mFragmentView.findViewById(R.id.edit_card_expiry);
        mCardExpirationErrorTextView = mFragmentView.findViewById(R.id.text_error_card_expiry);
        mZipCodeEditText = mFragmentView.findViewById(R.id.edit_zip);
        mZipCodeErrorTextView = mFragmentView.findViewById(R.id.text_error_zip);
        mDiscountCodeLabelTextView = mFragmentView.findViewById(R.id.text_discount_code);
        mDiscountCodeEditText = mFragmentView.findViewById(R.id.edit_discount_code);
        mDiscountCodeErrorTextView = mFragmentView.findViewById(R.id.text_error_discount);
        mApplyDiscountButton = mFragmentView.findViewById(R.id.button_apply_discount);

        mAffiliateLabelTextView = mFragmentView.findViewById(R.id.text_affiliate);
        mAffiliateEditText = mFragmentView.findViewById(R.id.edit_affiliate);
        mApplyAffiliateButton = mFragmentView.findViewById(R.id.button_apply_affiliate);
        mEditAffiliateButton = mFragmentView.findViewById(R.id.button_edit_affiliate);
        mRemoveAffiliateButton = mFragmentView.findViewById(R.id.button_remove_affiliate);
        mAffiliateErrorTextView = mFragmentView.findViewById(R.id.text_error_affiliate);
        mCancelAffiliateButton = mFragmentView.findViewById(R.id.button_cancel_affiliate);

        mPromoterLabelTextView = mFragmentView.findViewById(R.id.text_promoter);
        mPromoterTextView = mFragmentView.findViewById(R.id.text_promoter_name);

        mFullAccessDetailsTextView = mFragmentView.findViewById(R.id.text_full_access_details);
        mFullAccessPriceTextView = mFragmentView.findViewById(R.id.text_full_access_price);

        mDiscountDetailsTextView = mFragmentView.findViewById(R.id.text_discount_details);
        mDiscountAmountTextView = mFragmentView.findViewById(R.id.text_discount_amount);

        mTaxDetailsTextView = mFragmentView.findViewById(R.id.text_tax_details);
        mTaxAmountTextView = mFragmentView.findViewById(R.id.text_tax_amount);

        mTotalTextView = mFragmentView.findViewById(R.id.text_total);
        mTotalPriceTextView = mFragmentView.findViewById(R.id.text_total_price);

        mAffiliateDetailsTextView = mFragmentView.findViewById(R.id.text_affiliate_details);
        mAffiliateAmountTextView = mFragmentView.findViewById(R.id.text_affiliate_amount);

        mPurchaseGroup = mFragmentView.findViewById(R.id.group_purchase);

        mRefillDetailsGroup = mFragmentView.findViewById(R.id.group_refill_details);

        mAutoRenewSettingTextView = mFragmentView.findViewById(R.id.text_auto_renew_settings);
        mAffiliateEmailRequestCheckbox = mFragmentView.findViewById(R.id.checkbox_affiliate_email_request);
        mDisclaimerCheckbox = mFragmentView.findViewById(R.id.checkbox_disclaimer);
        mPurchaseButton = mFragmentView.findViewById(R.id.button_purchase);

        // Built with the fragment context purely as a helper for card checks; it never appears on
        // screen.
        mUtilCardNumberEditText = new CardNumberEditText(getContext());

        Drawable infoIcon = CompatUtils.Resources.getDrawable(getResources(), R.drawable.icon_tooltip_info);
        // An ImageSpan draws its drawable with the drawable's bounds, so bounds must be set to the
        // intrinsic size before the span is used.
        infoIcon.setBounds(0, 0, infoIcon.getIntrinsicWidth(), infoIcon.getIntrinsicHeight());

        // Two spaces are appended and only the last is covered by the icon, leaving one visible
        // space before it; for a 13-character label the text grows to 15 and the span covers [14,
        // 15).
        SpannableStringBuilder discountLabel = new SpannableStringBuilder(getString(R.string.KDiscountCode));
        discountLabel.append("  ");
        int position = discountLabel.length() - 1;
        discountLabel.setSpan(new ImageSpan(infoIcon, ImageSpan.ALIGN_BASELINE), position, position + 1, 0);
        mDiscountCodeLabelTextView.setText(discountLabel);

        // These watchers reformat or validate as the user types; the card and expiry ones rewrite
        // the field text, so they guard against firing on their own edits.
        mCardNumberEditText.addTextChangedListener(mCardNumberEditTextWatcher);
        mCardExpirationEditText.addTextChangedListener(mCardExpirationEditTextWatcher);
        mZipCodeEditText.addTextChangedListener(mZipCodeTextWatcher);
        mDiscountCodeEditText.addTextChangedListener(mDiscountCodeEditTextWatcher);
        mAffiliateEditText.addTextChangedListener(mAffiliateEditTextWatcher);

        // One listener serves three fields by switching on view id; it reports an action as
        // handled only for IME_ACTION_DONE on those fields, letting other actions such as NEXT
        // move focus normally.
        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (textView.getId()) {
                case R.id.edit_zip:
                    return onZipCodeEditAction(actionId);
                case R.id.edit_discount_code:
                    return onDiscountCodeEditAction(actionId);
                case R.id.edit_affiliate:
                    return onAffiliateEditAction(actionId);
                default:
                    return false;
                }
            }
        };
        mZipCodeEditText.setOnEditorActionListener(actionListener);
        mDiscountCodeEditText.setOnEditorActionListener(actionListener);
        mAffiliateEditText.setOnEditorActionListener(actionListener);

        // Focus changes are routed to the fragment's own onFocusChange, which flags invalid input
        // when a field loses focus and then forwards the event to the listener.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, final boolean hasFocus) {
                CBPurchaseFragment.this.onFocusChange(view, hasFocus);
            }
        };
        mCardNumberEditText.setOnFocusChangeListener(focusChangeListener);
        mCardExpirationEditText.setOnFocusChangeListener(focusChangeListener);
        mZipCodeEditText.setOnFocusChangeListener(focusChangeListener);
        mDiscountCodeEditText.setOnFocusChangeListener(focusChangeListener);
        mAffiliateEditText.setOnFocusChangeListener(focusChangeListener);

        // All clicks share one listener that switches on view id; the partner label is registered
        // later by setup or the edit handler, and only while in edit mode.
        mDiscountCodeLabelTextView.setOnClickListener(mClickListener);
        mApplyDiscountButton.setOnClickListener(mClickListener);
        mApplyAffiliateButton.setOnClickListener(mClickListener);
        mEditAffiliateButton.setOnClickListener(mClickListener);
        mRemoveAffiliateButton.setOnClickListener(mClickListener);
        mCancelAffiliateButton.setOnClickListener(mClickListener);
        mPurchaseButton.setOnClickListener(mClickListener);

        // Only the disclaimer box has a checked-change listener; its handler clears the error
        // background set by a failed purchase attempt.
        CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(
                final CompoundButton buttonView, final boolean isChecked) {
                switch (buttonView.getId()) {
                case R.id.checkbox_disclaimer:
                    onDisclaimerCheckedChanged(isChecked);
                    break;
                }
            }
        };
        mDisclaimerCheckbox.setOnCheckedChangeListener(checkedChangeListener);

        // On a fresh start the card pattern is the 16-digit default and no details exist; after
        // recreation the pattern, params and details come from the bundle so onViewCreated can
        // redraw them and onActivityCreated can skip reloading.
        if (savedInstanceState == null) {
            mCardNumberPattern = CARD_NUMBER_PATTERN_DEFAULT;

            mPaymentDetailsParams = null;
            mPaymentDetails = null;
        } else {
            mCardNumberPattern = savedInstanceState.getString(EXTRA_CARD_NUMBER_PATTERN);

            mPaymentDetailsParams = savedInstanceState.getParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS);

            mPaymentDetails = savedInstanceState.getParcelable(EXTRA_PAYMENT_DETAILS);
        }

        return mFragmentView;
    }
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after every view creation so the freshly inflated views match mPaymentDetails,
        // whether that is null or restored from the bundle.
        setup(mPaymentDetails);
    }
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loads only when nothing was restored; NaN coordinates make loadPaymentDetails fetch a
        // location before starting the loader.
        if (mPaymentDetails == null) {
            loadPaymentDetails(Double.NaN, Double.NaN);
        }
    }
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both parcelables may be null; the restore path in onCreateView reads them back as null
        // in that case.
        outState.putString(EXTRA_CARD_NUMBER_PATTERN, mCardNumberPattern);
        outState.putParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS, mPaymentDetailsParams);
        outState.putParcelable(EXTRA_PAYMENT_DETAILS, mPaymentDetails);
    }

    /***********************************************************************************************
     * Loader Callbacks
     **********************************************************************************************/
    @Override
    public final Loader onCreateLoader(final int id, final Bundle args) {
        // Each branch reads its params from the args bundle under the same key that the matching
        // initLoader call used; the clear-affiliate loader is started with null args and needs
        // none.
        if (id == CBGetPaymentDetailsLoader.LOADER_ID) {
            CBGetPaymentDetailsParams params = args.getParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS);

            return new CBGetPaymentDetailsLoader(getActivity(), params);
        } else if (id == CBUpdateUserAffiliateLoader.LOADER_ID) {
            CBUpdateUserAffiliateParams params = args.getParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS);

            return new CBUpdateUserAffiliateLoader(getActivity(), params);
        } else if (id == CBClearUserAffiliateLoader.LOADER_ID) {
            return new CBClearUserAffiliateLoader(getActivity());
        } else if (id == CBCreateSubscriptionLoader.LOADER_ID) {
            CBCreateSubscriptionParams createSubscriptionParams = args.getParcelable(EXTRA_CREATE_SUBSCRIPTION_PARAMS);

            return new CBCreateSubscriptionLoader(getActivity(), createSubscriptionParams);
        } else {
            // Ids not handled here are left to the base fragment, which also receives their
            // results in onLoadFinished.
            return super.onCreateLoader(id, args);
        }
    }
    @Override
    public final void onLoadFinished(final Loader loader, final Object data) {
        final int loaderId = loader.getId();
        // The loader is destroyed before handling the result because initLoader reuses an existing
        // loader with the same id; without this the next request with new args would get the old
        // loader and result back.
        getLoaderManager().destroyLoader(loaderId);

        if (loaderId == CBGetPaymentDetailsLoader.LOADER_ID) {
            // The loader's own params are passed along so the failure path can tell whether a
            // discount code was sent and the success path can keep the exact coordinates used.
            onLoadPaymentDetailsFinished((CBApiLoadResult) data, ((CBGetPaymentDetailsLoader) loader).getParams());
        } else if (loaderId == CBUpdateUserAffiliateLoader.LOADER_ID) {
            onUpdateUserAffiliateFinished((CBApiLoadResult) data);
        } else if (loaderId == CBClearUserAffiliateLoader.LOADER_ID) {
            onRemoveUserAffiliateFinished((CBApiLoadResult) data);
        } else if (loaderId == CBCreateSubscriptionLoader.LOADER_ID) {
            // Deliver the subscription result through the main handler.
            getMainHandler().post(new Runnable() {
                @Override
                public final void run() {
                    // The cast relies on this loader id always producing a CBApiLoadResult of
                    // SubscriptionResult.
                    onCreateSubscriptionFinished((CBApiLoadResult) data);
                }
            });
        } else {
            super.onLoadFinished(loader, data);
        }
    }
    @Override
    public final void onLoaderReset(final Loader loader) {
        // Destroys the loader on reset so a later initLoader for the same id builds a fresh one.
        final int id = loader.getId();

        getLoaderManager().destroyLoader(id);
    }

    /***********************************************************************************************
     * Public Instance Methods
     **********************************************************************************************/
    public final void setCardData(
        final String endDigits, final int expirationMonth, final int expirationYear) {
        // In relative order the compound drawables are start, top, end, bottom, so index 2 is the
        // end slot that holds the checkmark or error icon.
        Drawable[] drawables = mCardNumberEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Resets the error state before setText, since setText fires the card watcher, which
        // reformats the digits and may add a checkmark again.
        mCardNumberErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_card_number).setBackgroundColor(CBColors.DIVIDER);
        mCardNumberEditText.setText((StringUtil.length(endDigits) > 0) ? CBPaymentDetails.formatCardNumber(endDigits) : null);

        drawables = mCardExpirationEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        mCardExpirationErrorTextView.setText(null);
        // Setting the text here fires the expiry watcher, which reparses the value and rewrites it
        // in its own "MM/YY" form.
        mFragmentView.findViewById(R.id.divider_card_expiry).setBackgroundColor(CBColors.DIVIDER);
        // Month and year must both be positive; the year is reduced to two digits, so month 3 with
        // year 2027 gives "03/27".
        mCardExpirationEditText.setText(
            ((expirationMonth > 0) && (expirationYear > 0)) ?
            String.format(Locale.US, "%1$02d/%2$d", expirationMonth, expirationYear % 100) : null);
    }
    /**
     * The same reset sequence as setCardData, applied to the ZIP field.
     */
    public final void setZipCode(final int zipCode) {
        Drawable[] drawables = mZipCodeEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        mZipCodeErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_zip).setBackgroundColor(CBColors.DIVIDER);
        // Zero stands for no ZIP code and clears the field; setText fires the ZIP watcher, which
        // may add the checkmark.
        mZipCodeEditText.setText((zipCode != 0) ? String.valueOf(zipCode) : null);
    }
    public final void setDiscountCode(final String discountCode) {
        Drawable[] drawables = mDiscountCodeEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mDiscountCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        mDiscountCodeErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_discount).setBackgroundColor(CBColors.DIVIDER);
        mDiscountCodeEditText.setText((StringUtil.length(discountCode) > 0) ? discountCode : null);
    }
    /**
     * Unlike the other inputs, the partner input has two dividers: the dashed one below the
     * promoter row and the plain one below the partner row, and both are reset.
     */
    public final void setAffiliateCode(final String affiliateCode) {
        Drawable[] drawables = mAffiliateEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        mAffiliateErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
        mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);
        mAffiliateEditText.setText((StringUtil.length(affiliateCode) > 0) ? affiliateCode : null);
    }
    public final void setPromoterCode(final String promoterCode) {
        mPromoterTextView.setText((StringUtil.length(promoterCode) > 0) ? promoterCode : null);
    }
    /**
     * Fields are tried in screen order and the first one that is empty, focusable and enabled gets
     * focus; if every field is filled or disabled, focus stays where it is.
     */
    public final void focusFirstEditText() {
        EditText[] editTexts = new EditText[] {
            mCardNumberEditText,
            mCardExpirationEditText,
            mZipCodeEditText,
            mDiscountCodeEditText,
            mAffiliateEditText,
        };

        for (EditText editText : editTexts) {
            if ((editText.length() == 0) && editText.isFocusable() && editText.isEnabled()) {
                editText.requestFocus();

                break;
            }
        }
    }
    public final void setFragmentListener(final FragmentListener value) {
        mFragmentListener = value;
    }
    /**
     * Null until the first successful load or restore.
     */
    public final CBPaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    /***********************************************************************************************
     * Listeners
     **********************************************************************************************/
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            // Every branch hands off to a named handler; the purchase button passes true for
            // FULL_ACCESS_PAID accounts so the handler asks for refill confirmation first.
            switch (view.getId()) {
            case R.id.text_discount_code:
                onDiscountCodeLabelTextViewPressed();
                break;

            case R.id.button_apply_discount:
                onApplyDiscountButtonPressed();
                break;

            case R.id.text_affiliate:
                onAffiliateLabelTextViewPressed();
                break;

            case R.id.button_apply_affiliate:
                onApplyAffiliateButtonPressed();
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

            case R.id.button_purchase:
                onPurchaseButtonPressed(mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID);
                break;
            }
        }
    };
    /**
     * Calls onCardNumberChanged after each edit; that method detaches this watcher while it
     * rewrites the text and reattaches it at the end.
     */
    private final TextWatcher mCardNumberEditTextWatcher = new TextWatcherAdapter() {
        @Override
        public final void afterTextChanged(Editable s) {
            onCardNumberChanged();
        }
    };
    /**
     * The flag lives on this watcher instance and blocks re-entry, because onCardExpirationChanged
     * ends with setText and setSelection, which fire onTextChanged again on the same field.
     */
    private final TextWatcher mCardExpirationEditTextWatcher = new TextWatcherAdapter() {
        private boolean mSilent = false;

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mSilent) {
                mSilent = true;

                onCardExpirationChanged(s, start, before, count);

                mSilent = false;
            }
        }
    };
    /**
     * Runs onZipCodeChanged after every edit so the checkmark tracks validity as the user types.
     */
    private final TextWatcher mZipCodeTextWatcher = new TextWatcherAdapter() {
        @Override
        public final void afterTextChanged(Editable s) {
            onZipCodeChanged();
        }
    };
    private final TextWatcher mDiscountCodeEditTextWatcher = new TextWatcherAdapter() {
        @Override
        public final void afterTextChanged(Editable s) {
            onDiscountCodeChanged();
        }
    };
    private final TextWatcher mAffiliateEditTextWatcher = new TextWatcherAdapter() {
        @Override
        public final void afterTextChanged(Editable s) {
            onAffiliateChanged();
        }
    };

    /***********************************************************************************************
     * Event Handlers
     **********************************************************************************************/
    private final void onCardNumberChanged() {
        // The error state is cleared only when a message is showing, so typing after a failed
        // check resets the icon, message and divider color.
        if (mCardNumberErrorTextView.length() > 0) {
            mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mCardNumberErrorTextView.setText(null);
            mFragmentView.findViewById(R.id.divider_card_number).setBackgroundColor(CBColors.DIVIDER);
        }

        // Recomputed on every edit so that once the digits identify American Express the grouping
        // switches from 4-4-4-4 to 4-6-5.
        mCardNumberPattern = getCardNumberPattern(mCardNumberEditText.getText().toString());

        Editable text = mCardNumberEditText.getText();

        // Removed so the deletes and inserts below do not call this method again for every change
        // they make.
        mCardNumberEditText.removeTextChangedListener(mCardNumberEditTextWatcher);

        // Input filters such as a length limit could reject the inserted spaces, so they are
        // removed during reformatting and restored once the text is final.
        InputFilter[] filters = text.getFilters();
        text.setFilters(new InputFilter[0]);

        char patternChar;
        int patternLength = mCardNumberPattern.length();
        int i = 0;
        // Walks the text against the pattern, treating positions past the pattern as digit slots:
        // a non-digit in a digit slot is deleted and the same index is checked again, and a
        // missing space in a space slot is inserted; for "42424" with the default pattern, index 4
        // is a space slot holding '4', so a space is inserted giving "4242 4".
        while (i < text.length()) {
            patternChar = ((i >= patternLength) ? '#' : mCardNumberPattern.charAt(i));

            if (patternChar == '#') {
                if (!Character.isDigit(text.charAt(i))) {
                    // Re-check the same position after removing a non-digit.
                    text.delete(i, i + 1);
                    continue;
                }
            } else if (patternChar == ' ') {
                if (text.charAt(i) != ' ') {
                    // After the insert the loop advances past the new space, and the digit that
                    // was at this position is checked at the next index.
                    text.insert(i, " ");
                }
            }
            i++;
        }

        // The previous checkmark is removed first so it stays only when the rebuilt number passes
        // the checks below.
        Drawable[] drawables = mCardNumberEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        final int textLength = text.length();
        if (textLength > 0) {
            // A trailing space is trimmed so the field never ends on a separator; "4242 " becomes
            // "4242".
            if (text.charAt(textLength - 1) == ' ') {
                text.delete(textLength - 1, textLength);
            }
            // The checkmark needs full length as well as validity: 19 characters for the default
            // pattern and 17 for American Express, each one less than its pattern length.
            if ((text.length() == patternLength - 1) && validateCardNumber(text.toString())) {
                mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_checkmark, 0);
            }
        }

        text.setFilters(filters);

        mCardNumberEditText.addTextChangedListener(mCardNumberEditTextWatcher);
    }
    /**
     * Receives the raw onTextChanged arguments: text from start to start + count was just inserted
     * in place of before characters that were removed.
     */
    private final void onCardExpirationChanged(CharSequence s, int start, int before, int count) {
        if (mCardExpirationErrorTextView.length() > 0) {
            mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mCardExpirationErrorTextView.setText(null);
            mFragmentView.findViewById(R.id.divider_card_expiry).setBackgroundColor(CBColors.DIVIDER);
        }

        if (s.length() == 0) {
            // Nothing to reformat when the field is empty.
            return;
        }

        StringBuilder sb = new StringBuilder();

        // NOTE: we only consider entered text up to current cursor position.
        String text = s.toString().substring(0, start + count);
        // Characters after the edited span are dropped, so the rebuilt text reflects only what
        // lies before the cursor.
        int textLength = StringUtil.length(text);
        int separatorIndex = text.indexOf(DATE_SEPARATOR_CHAR);

        // Without a separator the first two characters are the month; with one, everything before
        // it is the month and everything after it the year, each reduced to digits.
        String textMonth = (separatorIndex == -1) ?
            text.substring(0, Math.min(textLength, 2)) : text.substring(0, separatorIndex);
        textMonth = StringUtil.keepDigits(textMonth);

        String textYear = "";
        if ((separatorIndex != -1) && (separatorIndex + 1 < textLength)) {
            textYear = text.substring(separatorIndex + 1);
            textYear = StringUtil.keepDigits(textYear);
        }

        final int monthLength = StringUtil.length(textMonth);
        final int yearLength = StringUtil.length(textYear);

        if (monthLength > 0) {
            // Safe to parse since keepDigits left only digits and at most two characters come from
            // the no-separator path.
            int month = Integer.parseInt(textMonth);

            // Clamp month to at most 12.
            if (month > 12) {
                month = 12;
            } else if (month <= 0) {
                month = (monthLength == 2) ? 1 : 0;
            }

            // NOTE: if first digit > 1, prepend with 0 and append a separator for user convenience.
            if ((month > 1) || (monthLength == 2)) {
                sb.append(String.format(Locale.US, "%02d", month));
                sb.append(DATE_SEPARATOR_CHAR);

                if (yearLength > 0) {
                    // Safe to parse since textYear holds only digits.
                    int year = Integer.parseInt(textYear);

                    // A single digit is clamped to the decade range and two digits to the full
                    // range; with a minimum of 24 and a maximum of 49, "1" becomes 2 and "60"
                    // becomes 49.
                    if (yearLength == 1) {
                        year = Math.max(CARD_EXPIRATION_MIN_YEAR / 10, Math.min(CARD_EXPIRATION_MAX_YEAR / 10, year));
                    } else {
                        year = Math.max(CARD_EXPIRATION_MIN_YEAR, Math.min(CARD_EXPIRATION_MAX_YEAR, year));
                    }

                    sb.append(year);
                }
            } else {
                // Reached only for a single-digit month of 0 or 1, which is written without the
                // separator so the user can type the second digit.
                sb.append(month);
            }
        }

        // Captured before the cursor adjustment because the text and the cursor position are set
        // separately below.
        String preConfiguredText = sb.toString();

        // NOTE: cursor position after the text is set.
        int selection = sb.length();

        // Clears the end icon so the checkmark reflects only the rebuilt text.
        Drawable[] drawables = mCardExpirationEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (selection > 0) {
            // Check whether we are deleting a separator.
            if ((sb.charAt(selection - 1) == DATE_SEPARATOR_CHAR) && (count < before)) {
                // Backspacing the slash from "04/" leaves "04", which is rebuilt as "04/" again;
                // moving the cursor before the slash lets the next backspace reach the month
                // digits.
                selection--;
            }

            // Checks the rebuilt text, not the raw input, since that is what the field shows after
            // setText.
            if (validateCardExpiry(preConfiguredText)) {
                mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_checkmark, 0);
            }
        }

        // This setText fires onTextChanged again, which the watcher's mSilent flag ignores.
        mCardExpirationEditText.setText(preConfiguredText);
        mCardExpirationEditText.setSelection(selection);
    }
    /**
     * The end icon is cleared first so a checkmark appears only for the current text.
     */
    private final void onZipCodeChanged() {
        Drawable[] drawables = mZipCodeEditText.getCompoundDrawablesRelative();
        if ((ArrayUtil.length(drawables) > 0) && (drawables[2] != null)) {
            mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (mZipCodeErrorTextView.length() > 0) {
            mZipCodeErrorTextView.setText(null);
            mFragmentView.findViewById(R.id.divider_zip).setBackgroundColor(CBColors.DIVIDER);
        }

        String zipCode = mZipCodeEditText.getText().toString();
        // The "on file" text also passes, so a prefilled ZIP shows as valid.
        if (validateZipCode(zipCode)) {
            mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                CompatUtils.Resources.getDrawable(getResources(), R.drawable.icon_validation_checkmark),
                null);
        }
    }
    private final void onDiscountCodeChanged() {
        if (mDiscountCodeErrorTextView.length() > 0) {
            mDiscountCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mDiscountCodeErrorTextView.setText(null);
            mFragmentView.findViewById(R.id.divider_discount).setBackgroundColor(CBColors.DIVIDER);
        }

        // The IME action depends on content: with text the keyboard offers Done, which applies the
        // code; with an empty field it offers Next when the partner field is editable, otherwise
        // Done, which goes on to purchase.
        final int inputType = mDiscountCodeEditText.getInputType();
        final int imeOptions = mDiscountCodeEditText.getImeOptions();
        int newImeOptions = EditorInfo.IME_ACTION_DONE;

        if (mDiscountCodeEditText.length() == 0) {
            mApplyDiscountButton.setVisibility(View.GONE);

            if (mAffiliateEditText.isEnabled()) {
                newImeOptions = EditorInfo.IME_ACTION_NEXT;
            }
        } else {
            mApplyDiscountButton.setVisibility(View.VISIBLE);
        }

        // Changed only when the action differs, so ordinary typing does not reset the input type
        // on every keystroke.
        if (newImeOptions != imeOptions) {
            // The input type is cleared and restored around setImeOptions so the field is
            // reconfigured with the new action.
            mDiscountCodeEditText.setInputType(0);
            mDiscountCodeEditText.setImeOptions(newImeOptions);
            mDiscountCodeEditText.setInputType(inputType);
        }
    }
    private final void onAffiliateChanged() {
        if (mAffiliateErrorTextView.length() > 0) {
            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            mAffiliateErrorTextView.setText(null);
            mFragmentView.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
            mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);
        }

        // In display mode the field is disabled, so the apply button stays hidden even though it
        // holds the partner name.
        mApplyAffiliateButton.setVisibility(
            (mAffiliateEditText.isEnabled() && (mAffiliateEditText.length() > 0)) ?
            View.VISIBLE : View.GONE);
    }
    /**
     * Done on the ZIP field submits the purchase, using the same refill rule as the purchase
     * button.
     */
    private final boolean onZipCodeEditAction(int actionId) {
        boolean isHandled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            isHandled = true;

            onPurchaseButtonPressed(mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID);
        }

        return isHandled;
    }
    /**
     * Done applies the discount when the field has text and submits the purchase when it is empty.
     */
    private final boolean onDiscountCodeEditAction(int actionId) {
        boolean isHandled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            isHandled = true;

            if (mDiscountCodeEditText.length() == 0) {
                onPurchaseButtonPressed(mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID);
            } else {
                onApplyDiscountButtonPressed();
            }
        }

        return isHandled;
    }
    /**
     * The same split as the discount field: Done applies a typed partner code, or purchases when
     * the field is empty.
     */
    private final boolean onAffiliateEditAction(int actionId) {
        boolean isHandled = false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            isHandled = true;

            if (mAffiliateEditText.length() == 0) {
                onPurchaseButtonPressed(mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID);
            } else {
                onApplyAffiliateButtonPressed();
            }
        }

        return isHandled;
    }
    /**
     * Checks run only when a field loses focus and only when it has text, so an empty field is not
     * flagged until validate runs on purchase; errors are cleared by the text watchers, not by
     * regaining focus.
     */
    private final void onFocusChange(final View view, final boolean focused) {
        switch (view.getId()) {
        case R.id.edit_card_number:
            final String cardNumber = mCardNumberEditText.getText().toString();

            if (!focused) {
                if (StringUtil.length(cardNumber) > 0) {
                    if (!validateCardNumber(cardNumber)) {
                        mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                        mCardNumberErrorTextView.setText(R.string.KErrCardNumberInvalid);
                        mFragmentView.findViewById(R.id.divider_card_number).setBackgroundColor(CBColors.ERROR);
                    }
                }
            }
            break;

        case R.id.edit_card_expiry:
            final String expiry = mCardExpirationEditText.getText().toString();

            if (!focused) {
                if (StringUtil.length(expiry) > 0) {
                    if (!validateCardExpiry(expiry)) {
                        mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                        mCardExpirationErrorTextView.setText(R.string.KErrCardExpirationInvalid);
                        mFragmentView.findViewById(R.id.divider_card_expiry).setBackgroundColor(CBColors.ERROR);
                    }
                }
            }
            break;

        case R.id.edit_zip:
            final String zipCode = mZipCodeEditText.getText().toString();

            if (!focused) {
                if (StringUtil.length(zipCode) > 0) {
                    if (!validateZipCode(zipCode)) {
                        mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                        mZipCodeErrorTextView.setText(R.string.KErrInvalidZipCode);
                        mFragmentView.findViewById(R.id.divider_zip).setBackgroundColor(CBColors.ERROR);
                    }
                }
            }
            break;
        }

        // The listener hears every focus change of the five registered fields, including those
        // without a check above.
        if (mFragmentListener != null) {
            mFragmentListener.onFocusChange(view, focused);
        }
    }

    /**
     * Hides the keyboard first so the tooltip is not covered; the arrow sits at 15% of the bubble
     * width and the popup is raised by the small spacing so it hugs the label.
     */
    private final void onDiscountCodeLabelTextViewPressed() {
        hideKeyboard(mDiscountCodeLabelTextView, 0);

        CBTooltipPopupWindow tooltipWindow = new CBTooltipPopupWindow(getActivity());
        tooltipWindow.setBubbleArrowGravity(Gravity.TOP);
        tooltipWindow.setBubbleArrowPositionMode(CBBubbleLayout.ARROW_POSITION_MODE_FRACTION);
        tooltipWindow.setBubbleArrowPosition(0.15f);
        tooltipWindow.setText(CBLocalizationManager.getInstance().getString("tooltip_how_to_use_discount_code"));
        tooltipWindow.showAsDropDown(
            mDiscountCodeLabelTextView,
            0,
            -getResources().getDimensionPixelSize(R.dimen.KSpacingSmall));
    }
    /**
     * Clears any earlier discount error and reloads the details with NaN coordinates, so a fresh
     * location is fetched; the code itself is read from the field by loadPaymentDetails.
     */
    private final void onApplyDiscountButtonPressed() {
        hideKeyboard(mApplyDiscountButton, 0);

        mDiscountCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mDiscountCodeErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_discount).setBackgroundColor(CBColors.DIVIDER);

        loadPaymentDetails(Double.NaN, Double.NaN);
    }
    /**
     * The same tooltip setup as the discount label, with the arrow at 10% of the bubble width.
     */
    private final void onAffiliateLabelTextViewPressed() {
        hideKeyboard(mAffiliateLabelTextView, 0);

        CBTooltipPopupWindow tooltipWindow = new CBTooltipPopupWindow(getActivity());
        tooltipWindow.setBubbleArrowGravity(Gravity.TOP);
        tooltipWindow.setBubbleArrowPositionMode(CBBubbleLayout.ARROW_POSITION_MODE_FRACTION);
        tooltipWindow.setBubbleArrowPosition(0.1f);
        tooltipWindow.setText(CBLocalizationManager.getInstance().getString("tooltip_how_to_use_affiliate_code"));
        tooltipWindow.showAsDropDown(
            mAffiliateLabelTextView,
            0,
            -getResources().getDimensionPixelSize(R.dimen.KSpacingSmall));
    }
    /**
     * Errors are reset before the request so only the new server response can flag the field.
     */
    private final void onApplyAffiliateButtonPressed() {
        hideKeyboard(mApplyAffiliateButton, 0);

        mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mAffiliateErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
        mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);

        // A disabled field means display mode, so its text is the partner name rather than a typed
        // code and null is sent instead.
        String affiliateCode = (mAffiliateEditText.isEnabled() ? mAffiliateEditText.getText().toString() : null);

        // When neither condition holds nothing is logged or sent.
        if (StringUtil.length(affiliateCode) > 0 ||
            (SafeComparator.STRING.compare(getString(R.string.KPartnerID), mAffiliateLabelTextView.getText().toString()) == 0)) {
            // NOTE: proceed when a code was entered or the label shows the plain partner ID text.
            CBLogger.getInstance().log(new CBEvent(EventType.SET_PARTNER_ID)
                .setUnstructuredData(new CBUnstructuredEventData()
                    .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                    .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_PURCHASE)
                    .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

            updateUserAffiliate(affiliateCode);
        }
    }
    /**
     * Logs the edit, switches the partner row to edit mode with an empty single-line field and a
     * cancel button, and opens the keyboard on it.
     */
    private final void onEditAffiliateButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.EDIT_PARTNER_ID)
            .setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_PURCHASE)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        Drawable infoIcon = CompatUtils.Resources.getDrawable(getResources(), R.drawable.icon_tooltip_info);
        infoIcon.setBounds(0, 0, infoIcon.getIntrinsicWidth(), infoIcon.getIntrinsicHeight());

        // The same icon label as the discount label, built the same way and made clickable to show
        // the partner tooltip.
        SpannableStringBuilder affiliateLabel = new SpannableStringBuilder(getString(R.string.KPartnerID));
        affiliateLabel.append("  ");
        int position = affiliateLabel.length() - 1;
        affiliateLabel.setSpan(new ImageSpan(infoIcon, ImageSpan.ALIGN_BASELINE), position, position + 1, 0);
        mAffiliateLabelTextView.setText(affiliateLabel);
        mAffiliateLabelTextView.setOnClickListener(mClickListener);
        mAffiliateEditText.setText(null);
        mAffiliateEditText.setEnabled(true);
        mAffiliateEditText.setSingleLine(true);
        mAffiliateEditText.setMaxLines(1);
        mAffiliateEditText.setLines(1);
        mEditAffiliateButton.setVisibility(View.GONE);
        mRemoveAffiliateButton.setVisibility(View.GONE);
        mApplyAffiliateButton.setVisibility(View.GONE);
        mCancelAffiliateButton.setVisibility(View.VISIBLE);

        mAffiliateEditText.requestFocus();
        showKeyboard(mAffiliateEditText, 0);
    }
    /**
     * Logs the removal request; the server call happens only after the user confirms in the dialog
     * opened by removeUserAffiliate.
     */
    private final void onRemoveAffiliateButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.DELETE_PARTNER_ID)
            .setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_PURCHASE)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        removeUserAffiliate(true);
    }
    /**
     * Restores display mode using the partner name from the current details; mPaymentDetails and
     * its affiliate must both be non-null here, as they are whenever the edit button was shown.
     */
    private final void onCancelAffiliateButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.CANCEL_EDIT_PARTNER_ID)
            .setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_METHOD, EVENT_PROPERTY_VALUE_SCREEN)
                .put(EVENT_PROPERTY_METHOD_LOCATION, EVENT_PROPERTY_VALUE_PURCHASE)
                .setPrimaryDataKey(EVENT_PROPERTY_METHOD)));

        hideKeyboard(mAffiliateEditText, 0);

        mAffiliateLabelTextView.setText(R.string.KPartner);
        mAffiliateLabelTextView.setOnClickListener(null);
        mAffiliateEditText.setText(mPaymentDetails.getAffiliate().getName());
        mAffiliateEditText.setEnabled(false);
        mAffiliateEditText.setSingleLine(false);
        mAffiliateEditText.setMaxLines(2);
        mAffiliateEditText.setLines(2);
        mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mAffiliateErrorTextView.setText(null);
        mFragmentView.findViewById(R.id.divider_affiliate).setBackgroundResource(R.drawable.drawable_divider_dashed);
        mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.DIVIDER);
        mApplyAffiliateButton.setVisibility(View.GONE);
        mEditAffiliateButton.setVisibility(View.VISIBLE);
        mRemoveAffiliateButton.setVisibility(View.VISIBLE);
        mCancelAffiliateButton.setVisibility(View.GONE);
    }
    /**
     * The new checked value is not read: any change resets the background, clearing the error look
     * that a purchase attempt without the box checked sets.
     */
    private final void onDisclaimerCheckedChanged(boolean checked) {
        mDisclaimerCheckbox.setBackgroundResource(R.drawable.background_checkbox_purchase);
    }

    /**
     * Does nothing until details have loaded; the isRefill flag is true only for FULL_ACCESS_PAID
     * accounts on the first call.
     */
    private final void onPurchaseButtonPressed(final boolean isRefill) {
        hideKeyboard(mPurchaseButton, 0);

        if (mPaymentDetails != null) {
            // First check whether disclaimer is checked.
            if ((mDisclaimerCheckbox.getVisibility() == View.VISIBLE) && !mDisclaimerCheckbox.isChecked()) {
                // Only the checkbox background changes; the purchase stops here without further
                // checks.
                mDisclaimerCheckbox.setBackgroundResource(R.drawable.background_checkbox_purchase_error);
            // Then validate input values.
            } else if (validate()) {
                // A refill first shows a Yes/No dialog; Yes calls this method again with false,
                // which skips the dialog and runs the purchase, while No only dismisses it.
                if (isRefill) {
                    final AlertDialogFragment dialogFragment = new AlertDialogFragment();
                    View.OnClickListener dialogButtonListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(final View view) {
                            dialogFragment.dismiss();

                            switch (view.getId()) {
                            case R.id.button_positive:
                                onPurchaseButtonPressed(false);
                                break;
                            }
                        }
                    };

                    // No title is shown; the message alone asks the user to confirm the refill.
                    dialogFragment.setTitle(null);

                    dialogFragment.setMessage(getString(R.string.KConfirmPurchaseFullAccessRefill));

                    dialogFragment.setNeutralButton(getString(R.string.KNo), dialogButtonListener);

                    dialogFragment.setPositiveButton(getString(R.string.KYes), dialogButtonListener);

                    dialogFragment.show(getFragmentManager(), null);
                } else {
                    // The label is restored to the normal text on token or subscription failure.
                    mPurchaseButton.setText(R.string.KPurchaseInProgress);

                    final String originalCardNumber = mPaymentDetails.getCardEndDigits();
                    final String cardNumber = mCardNumberEditText.getText().toString();

                    // A card is tokenized only when there is no saved card or the field no longer
                    // shows the masked saved card; otherwise a null token tells createSubscription
                    // to use the card on file.
                    if (StringUtil.length(originalCardNumber) == 0 ||
                        !cardNumber.equals(CBPaymentDetails.formatCardNumberEndDigits(originalCardNumber))) {
                        // validate already required parseCardExpiry to succeed, so the array is
                        // non-null with month and year.
                        int[] expiry = parseCardExpiry(mCardExpirationEditText.getText().toString());
                        final int month = expiry[0];
                        final int year = expiry[1];

                        String zipCode = mZipCodeEditText.getText().toString();

                        // Only the postal code is set in the billing address; the year is the
                        // two-digit value from the field.
                        CardParams cardParams = new CardParams(
                            cardNumber,
                            month,
                            year,
                            null,
                            null,
                            new Address.Builder()
                                .setPostalCode(zipCode)
                                .build());
                        createCardToken(cardParams, new ApiResultCallback<Token>() {
                            @Override
                            public final void onSuccess(final Token result) {
                                // Only the token id is sent to the server, not the card data.
                                CBPurchaseFragment.this.createSubscription(result.getId());
                            }

                            @Override
                            public final void onError(final Exception e) {
                                // Restores the button text so the user can try again.
                                mPurchaseButton.setText(R.string.KPurchaseNow);

                                // Falls back to a generic card processing message when the
                                // exception has no localized message.
                                String message = e.getLocalizedMessage();
                                if (message == null) {
                                    message = getString(R.string.KErrProcessingCard);
                                }
                                // Logs a refill or purchase failure event by account type, with
                                // the shown message attached.
                                CBLogger.getInstance().log(new CBEvent(
                                    (mUserDetails.getAccountType() == AccountType.FULL_ACCESS_PAID) ?
                                    EventType.FULL_ACCESS_CARD_REFILL_FAIULURE :
                                    EventType.FULL_ACCESS_CARD_PURCHASE_FAILURE)
                                    .setUnstructuredData(new CBUnstructuredEventData()
                                        .put(EVENT_PROPERTY_FAILURE_MESSAGE, message)));

                                // The toast is skipped when the fragment is no longer visible,
                                // since the callback may arrive after it has left the screen.
                                if (isVisible()) {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        createSubscription(null);
                    }
                }
            }
        }
    }

    /***********************************************************************************************
     * Private Methods
     **********************************************************************************************/
    private final void setup(final CBPaymentDetails details) {
        // Stored first so the validators called further down, such as the card and expiry checks,
        // already compare against these details.
        mPaymentDetails = details;

        // With no details every input is emptied and enabled, and every purchase control is
        // hidden, so nothing can be submitted.
        if (mPaymentDetails == null) {
            mFullAccessRefillMessage.setVisibility(View.GONE);

            mCardNumberEditText.setText(null);
            mCardExpirationEditText.setText(null);
            mZipCodeEditText.setText(null);
            mDiscountCodeEditText.setText(null);
            mDiscountCodeEditText.setEnabled(true);
            mApplyDiscountButton.setText(R.string.KApplyU);
            mApplyDiscountButton.setVisibility(View.GONE);
            mAffiliateEditText.setText(null);
            mAffiliateEditText.setEnabled(true);
            mApplyAffiliateButton.setVisibility(View.GONE);
            mEditAffiliateButton.setVisibility(View.GONE);
            mRemoveAffiliateButton.setVisibility(View.GONE);
            mCancelAffiliateButton.setVisibility(View.GONE);

            mPromoterLabelTextView.setVisibility(View.GONE);
            mPromoterTextView.setVisibility(View.GONE);

            mFragmentView.findViewById(R.id.divider_affiliate).setVisibility(View.GONE);

            mPurchaseGroup.setVisibility(View.GONE);

            mAutoRenewSettingTextView.setVisibility(View.GONE);
            mAffiliateEmailRequestCheckbox.setVisibility(View.GONE);
            mDisclaimerCheckbox.setVisibility(View.GONE);
            mPurchaseButton.setVisibility(View.GONE);
        } else {
            // Read from the session on each render rather than from mUserDetails, so the refill
            // message reflects the current account type.
            final AccountType accountType = CBApiManager.getInstance().getUserSession().getUserDetails().getAccountType();

            mFullAccessRefillMessage.setVisibility((accountType == AccountType.FULL_ACCESS_PAID) ? View.VISIBLE : View.GONE);

            final String cardEndDigits = mPaymentDetails.getCardEndDigits();
            final int cardExpirationMonth = mPaymentDetails.getCardExpirationMonth();
            final int cardExpirationYear = mPaymentDetails.getCardExpirationYear();

            final String fullAccessDescription = mPaymentDetails.getFullAccessDescription();
            final float fullAccessPrice = mPaymentDetails.getFullAccessPrice();

            final String discountDescription = mPaymentDetails.getDiscountDescription();
            final float discountAmount = mPaymentDetails.getDiscountAmount();

            final String taxDescription = mPaymentDetails.getTaxDescription();
            final float taxAmount = mPaymentDetails.getTaxAmount();

            final String totalPrice = mPaymentDetails.getTotalPrice();

            final Affiliate affiliate = mPaymentDetails.getAffiliate();
            final Promoter promoter = mPaymentDetails.getBenefitingPromoter();
            final boolean autoRenewWarning = mPaymentDetails.isAutoRenewWarning();

            // Float.compare is exact, so only an amount of exactly +0.0 hides the discount or tax
            // line; -0.0 and NaN still count as amounts to show.
            final boolean showCardDetails = ((cardEndDigits != null) && (cardEndDigits.length() > 0));
            final boolean showDiscountDetails = (Float.compare(discountAmount, 0.f) != 0);
            final boolean showTaxDetails = (Float.compare(taxAmount, 0.f) != 0);
            final boolean showAffiliateDetails = (affiliate != null);
            final boolean showPromoterDetails = (promoter != null);
            final String affiliateName = showAffiliateDetails ? affiliate.getName() : null;
            final String promoterName = showPromoterDetails ? promoter.getName() : null;
            final String affiliateCreditDescription = showAffiliateDetails ? affiliate.getCreditDescription() : null;
            final float affiliateCreditAmount = showAffiliateDetails ? affiliate.getCreditAmount() : 0.f;
            final boolean showAffiliateEmailRequestCheckbox = (showAffiliateDetails && affiliate.isRequestEmail());

            // Saved card values are filled only into empty fields, so anything the user already
            // typed survives a reload of the details.
            if (showCardDetails) {
                if (mCardNumberEditText.length() == 0) {
                    mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    mCardNumberErrorTextView.setText(null);
                    mFragmentView.findViewById(R.id.divider_card_number).setBackgroundColor(CBColors.DIVIDER);

                    // The normal watcher is detached so the masked number is not run through digit
                    // reformatting; a one-shot watcher takes its place.
                    mCardNumberEditText.removeTextChangedListener(mCardNumberEditTextWatcher);
                    mCardNumberEditText.setText(CBPaymentDetails.formatCardNumberEndDigits(cardEndDigits));
                    mCardNumberEditText.setSelection(mCardNumberEditText.length());
                    // The first edit of the masked number empties all three card fields and keeps
                    // only the newly typed characters; typing "5" leaves "5", while a deletion
                    // (count 0) leaves the field empty.
                    mCardNumberEditText.addTextChangedListener(new TextWatcherAdapter() {
                        private String mText;

                        @Override
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            mText = ((count > 0) && (start + count <= s.length())) ?
                                s.subSequence(start, start + count).toString() : null;
                        }
                        @Override
                        public final void afterTextChanged(Editable s) {
                            mCardNumberEditText.removeTextChangedListener(this);

                            // Clearing the other two fields fires their own one-shot watchers if
                            // still attached, so editing any prefilled field releases all three
                            // from prefilled mode.
                            clearCardDetails();

                            // This text is set before the normal watcher is reattached, so the
                            // first typed character is not reformatted until the next edit.
                            mCardNumberEditText.setText(mText);
                            mCardNumberEditText.setSelection((mText != null) ? mText.length() : 0);

                            mCardNumberEditText.addTextChangedListener(mCardNumberEditTextWatcher);
                        }
                    });
                }
                if (mCardExpirationEditText.length() == 0) {
                    // Filters are saved and removed so the formatted saved expiry is not rejected;
                    // the one-shot watcher puts them back on the first edit.
                    final InputFilter[] filters = mCardExpirationEditText.getFilters();

                    mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    mCardExpirationErrorTextView.setText(null);
                    mFragmentView.findViewById(R.id.divider_card_expiry).setBackgroundColor(CBColors.DIVIDER);

                    mCardExpirationEditText.setFilters(new InputFilter[0]);
                    mCardExpirationEditText.removeTextChangedListener(mCardExpirationEditTextWatcher);
                    mCardExpirationEditText.setText(
                        CBPaymentDetails.formatCardExpirationDate(cardExpirationMonth, cardExpirationYear));
                    mCardExpirationEditText.setSelection(mCardExpirationEditText.length());
                    mCardExpirationEditText.addTextChangedListener(new TextWatcherAdapter() {
                        private String mText;

                        @Override
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            mText = ((count > 0) && (start + count <= s.length())) ?
                                s.subSequence(start, start + count).toString() : null;
                        }
                        @Override
                        public final void afterTextChanged(Editable s) {
                            mCardExpirationEditText.removeTextChangedListener(this);

                            clearCardDetails();

                            mCardExpirationEditText.setText(mText);
                            mCardExpirationEditText.setSelection((mText != null) ? mText.length() : 0);

                            mCardExpirationEditText.setFilters(filters);

                            mCardExpirationEditText.addTextChangedListener(mCardExpirationEditTextWatcher);
                        }
                    });
                }
                if (mZipCodeEditText.length() == 0) {
                    final InputFilter[] filters = mZipCodeEditText.getFilters();

                    mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    mZipCodeErrorTextView.setText(null);
                    mFragmentView.findViewById(R.id.divider_zip).setBackgroundColor(CBColors.DIVIDER);

                    mZipCodeEditText.setFilters(new InputFilter[0]);
                    mZipCodeEditText.removeTextChangedListener(mZipCodeTextWatcher);
                    // The "on file" text passes validateZipCode, so purchasing with the saved card
                    // needs no ZIP input.
                    mZipCodeEditText.setText(R.string.KOnFile);
                    mZipCodeEditText.setSelection(mZipCodeEditText.length());
                    mZipCodeEditText.addTextChangedListener(new TextWatcherAdapter() {
                        private String mText;

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            mText = ((count > 0) && (start + count <= s.length())) ?
                                s.subSequence(start, start + count).toString() : null;
                        }
                        @Override
                        public final void afterTextChanged(Editable s) {
                            mZipCodeEditText.removeTextChangedListener(this);

                            clearCardDetails();

                            mZipCodeEditText.setText(mText);
                            mZipCodeEditText.setSelection((mText != null) ? mText.length() : 0);

                            mZipCodeEditText.setFilters(filters);

                            mZipCodeEditText.addTextChangedListener(mZipCodeTextWatcher);
                        }
                    });
                }
            }

            // A nonzero discount means the server accepted the code, so the field and button are
            // locked and marked as applied; otherwise the field is cleared and reopened.
            if (showDiscountDetails) {
                mDiscountCodeEditText.setEnabled(false);
                mApplyDiscountButton.setEnabled(false);
                mApplyDiscountButton.setText(R.string.KAppliedU);
            } else {
                mDiscountCodeEditText.setText(null);
                mDiscountCodeEditText.setEnabled(true);
                mApplyDiscountButton.setEnabled(true);
                mApplyDiscountButton.setText(R.string.KApplyU);
            }

            // With a partner attached the row is shown in display mode; the promoter row and
            // dashed divider appear only when a promoter name is present.
            if (showAffiliateDetails) {
                mAffiliateLabelTextView.setText(R.string.KPartner);
                mAffiliateLabelTextView.setOnClickListener(null);
                mAffiliateEditText.setText(affiliateName);
                mAffiliateEditText.setEnabled(false);
                mAffiliateEditText.setSingleLine(false);
                mAffiliateEditText.setMaxLines(2);
                mAffiliateEditText.setLines(2);
                mApplyAffiliateButton.setVisibility(View.GONE);
                mEditAffiliateButton.setVisibility(View.VISIBLE);
                mRemoveAffiliateButton.setVisibility(View.VISIBLE);
                mRemoveAffiliateButton.setEnabled(true);
                mCancelAffiliateButton.setVisibility(View.GONE);

                mPromoterTextView.setText(promoterName);
                // Visibility follows the text length, so a null or empty promoter name hides the
                // row.
                mPromoterTextView.setVisibility(
                    (mPromoterTextView.length() > 0) ? View.VISIBLE : View.GONE);

                mPromoterLabelTextView.setText(R.string.KPromoter);
                mPromoterLabelTextView.setVisibility(mPromoterTextView.getVisibility());

                View view = mFragmentView.findViewById(R.id.divider_affiliate);
                view.setVisibility(mPromoterTextView.getVisibility());
                view.setBackgroundResource(R.drawable.drawable_divider_dashed);
            } else {
                // Without a partner the row is shown in edit mode with an empty field and the
                // tooltip label.
                Drawable infoIcon = CompatUtils.Resources.getDrawable(getResources(), R.drawable.icon_tooltip_info);
                infoIcon.setBounds(0, 0, infoIcon.getIntrinsicWidth(), infoIcon.getIntrinsicHeight());

                SpannableStringBuilder affiliateLabel = new SpannableStringBuilder(getString(R.string.KPartnerID));
                affiliateLabel.append("  ");
                int position = affiliateLabel.length() - 1;
                affiliateLabel.setSpan(new ImageSpan(infoIcon, ImageSpan.ALIGN_BASELINE), position, position + 1, 0);
                mAffiliateLabelTextView.setText(affiliateLabel);
                mAffiliateLabelTextView.setOnClickListener(mClickListener);
                mAffiliateEditText.setText(null);
                mAffiliateEditText.setEnabled(true);
                mAffiliateEditText.setSingleLine(true);
                mAffiliateEditText.setMaxLines(1);
                mAffiliateEditText.setLines(1);
                mApplyAffiliateButton.setVisibility(View.GONE);
                mEditAffiliateButton.setVisibility(View.GONE);
                mRemoveAffiliateButton.setVisibility(View.GONE);
                mCancelAffiliateButton.setVisibility(View.GONE);

                mPromoterLabelTextView.setVisibility(View.GONE);
                mPromoterTextView.setVisibility(View.GONE);
                mFragmentView.findViewById(R.id.divider_affiliate).setVisibility(View.GONE);
            }

            // Used to look up the refill views, which have no fields.
            View view = getView();

            mFullAccessDetailsTextView.setVisibility(View.VISIBLE);
            mFullAccessDetailsTextView.setText(fullAccessDescription);

            mFullAccessPriceTextView.setVisibility(View.VISIBLE);
            // Formatted with the US locale so the decimal mark is always a dot; 9.5 shows as "$
            // 9.50".
            mFullAccessPriceTextView.setText(
                String.format(Locale.US, "$ %1$.2f", fullAccessPrice));

            // With neither discount nor tax the total would equal the full-access price, so the
            // total row is hidden too.
            if (!showDiscountDetails && !showTaxDetails) {
                mDiscountDetailsTextView.setVisibility(View.GONE);
                mDiscountAmountTextView.setVisibility(View.GONE);
                mTaxDetailsTextView.setVisibility(View.GONE);
                mTaxAmountTextView.setVisibility(View.GONE);
                mTotalTextView.setVisibility(View.GONE);
                mTotalPriceTextView.setVisibility(View.GONE);
            } else {
                if (showDiscountDetails) {
                    mDiscountDetailsTextView.setVisibility(View.VISIBLE);
                    mDiscountDetailsTextView.setText(discountDescription);

                    mDiscountAmountTextView.setVisibility(View.VISIBLE);
                    // Shown without the currency sign, unlike the price and partner credit.
                    mDiscountAmountTextView.setText(
                        String.format(Locale.US, "%1$.2f", discountAmount));
                }

                if (showTaxDetails) {
                    mTaxDetailsTextView.setVisibility(View.VISIBLE);
                    mTaxDetailsTextView.setText(taxDescription);

                    mTaxAmountTextView.setVisibility(View.VISIBLE);
                    mTaxAmountTextView.setText(String.format(Locale.US, "%1$.2f", taxAmount));
                }

                mTotalTextView.setVisibility(View.VISIBLE);

                mTotalPriceTextView.setVisibility(View.VISIBLE);
                // The total is a server-supplied string and is shown as received.
                mTotalPriceTextView.setText(totalPrice);
            }

            if (showAffiliateDetails) {
                mAffiliateDetailsTextView.setVisibility(View.VISIBLE);
                mAffiliateDetailsTextView.setText(affiliateCreditDescription);

                mAffiliateAmountTextView.setVisibility(View.VISIBLE);
                // The partner credit is formatted like the price, so 2 shows as "$ 2.00".
                mAffiliateAmountTextView.setText(
                    String.format(Locale.US, "$ %1$.2f", affiliateCreditAmount));
            } else {
                mAffiliateDetailsTextView.setVisibility(View.GONE);
                mAffiliateAmountTextView.setVisibility(View.GONE);
            }

            // Refill details come from the loaded details and are shown only for accounts that
            // already have paid full access.
            if (accountType == AccountType.FULL_ACCESS_PAID) {
                mRefillDetailsGroup.setVisibility(View.VISIBLE);

                ((TextView) view.findViewById(R.id.text_refilled_offers_count))
                    .setText(String.valueOf(mPaymentDetails.getRefillCouponCount()));

                ((TextView) view.findViewById(R.id.text_new_full_access_end_date))
                    .setText(mPaymentDetails.getNewFullAccessEndDate());
            } else {
                mRefillDetailsGroup.setVisibility(View.GONE);
            }

            // The auto-renew settings text and the disclaimer checkbox are shown in turn: the
            // warning flag shows the checkbox and hides the text.
            mAutoRenewSettingTextView.setVisibility(autoRenewWarning ? View.GONE : View.VISIBLE);

            mAffiliateEmailRequestCheckbox.setVisibility(
                showAffiliateEmailRequestCheckbox ? View.VISIBLE : View.GONE);
            mAffiliateEmailRequestCheckbox.setText(
                showAffiliateEmailRequestCheckbox ? CBLocalizationManager.getInstance().getString("affiliate_request_email_checkbox") : null);
            // Both checkboxes are unchecked on every render, so after any reload the user must
            // tick them again.
            mAffiliateEmailRequestCheckbox.setChecked(false);

            mDisclaimerCheckbox.setVisibility(autoRenewWarning ? View.VISIBLE : View.GONE);
            mDisclaimerCheckbox.setChecked(false);
            mPurchaseButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Setting text fires whatever watchers are attached to each field at that moment, including
     * the one-shot prefill watchers.
     */
    private final void clearCardDetails() {
        mCardNumberEditText.setText(null);
        mCardExpirationEditText.setText(null);
        mZipCodeEditText.setText(null);
    }
    /**
     * Progress is keyed by the loader class hash so the matching hideIndeterminateProgress call in
     * onLoadPaymentDetailsFinished removes the same indicator.
     */
    private final void loadPaymentDetails(final double latitude, final double longitude) {
        showIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());

        String discountCode = mDiscountCodeEditText.getText().toString();
        // The button reads "Applying" only when a typed code is about to be sent, that is, the
        // field has text and is still editable.
        if ((StringUtil.length(discountCode) > 0) && mDiscountCodeEditText.isEnabled()) {
            mApplyDiscountButton.setText(R.string.KApplyingU);
        }
        // Every input is disabled until the load finishes so nothing changes while the request is
        // built and sent.
        mCardNumberEditText.setEnabled(false);
        mCardExpirationEditText.setEnabled(false);
        mZipCodeEditText.setEnabled(false);
        mDiscountCodeEditText.setEnabled(false);
        mApplyDiscountButton.setEnabled(false);
        mAffiliateEditText.setEnabled(false);
        mApplyAffiliateButton.setEnabled(false);
        mEditAffiliateButton.setEnabled(false);
        mCancelAffiliateButton.setEnabled(false);
        mPurchaseButton.setEnabled(false);

        // Without coordinates a single high-accuracy fix is requested; the listener calls this
        // method again with real coordinates, and a null location starts no request.
        if (Double.isNaN(latitude) || Double.isNaN(latitude)) {
            LocationRequest request = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0.f);
            GeoUtils.tryUpdateLocation(
                request,
                new LocationListener() {
                    @Override
                    public final void onLocationChanged(final Location location) {
                        if (location != null) {
                            loadPaymentDetails(location.getLatitude(), location.getLongitude());
                        }
                    }
                },
                PAYMENT_DETAILS_LOCATION_MAX_WAIT,
                PAYMENT_DETAILS_LOCATION_MAX_ACCEPTED_ACCURACY,
                true,
                true);
        } else {
            // The discount code is read when the request is built; an empty field sends null.
            CBGetPaymentDetailsParams params = new CBGetPaymentDetailsParams();
            params.setLatitude(latitude);
            params.setLongitude(longitude);
            params.setDiscountCode((StringUtil.length(discountCode) > 0) ? discountCode : null);

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS, params);
            // initLoader creates a fresh loader each time because onLoadFinished destroys the
            // previous one with this id.
            getLoaderManager().initLoader(CBGetPaymentDetailsLoader.LOADER_ID, args, this);
        }
    }
    private final void onLoadPaymentDetailsFinished(
        final CBApiLoadResult<PaymentDetails> result, final GetPaymentDetailsParams params) {
        // Inputs are re-enabled before setup runs, so setup's own choices, such as locking an
        // applied discount or a displayed partner, win.
        hideIndeterminateProgress(CBGetPaymentDetailsLoader.class.hashCode());
        mCardNumberEditText.setEnabled(true);
        mCardExpirationEditText.setEnabled(true);
        mZipCodeEditText.setEnabled(true);
        mDiscountCodeEditText.setEnabled(true);
        mApplyDiscountButton.setEnabled(true);
        mAffiliateEditText.setEnabled(true);
        mApplyAffiliateButton.setEnabled(true);
        mEditAffiliateButton.setEnabled(true);
        mCancelAffiliateButton.setEnabled(true);
        mPurchaseButton.setEnabled(true);

        final HttpResponse<PaymentDetails> response = result.getResult();

        // Only HTTP 200 counts as success; any other code or a missing response takes the error
        // path.
        if ((response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
            // Keeps the exact params used, converting the base type when the loader returns one,
            // for later reloads and for createSubscription.
            mPaymentDetailsParams = (params instanceof CBGetPaymentDetailsParams) ?
                (CBGetPaymentDetailsParams) params : new CBGetPaymentDetailsParams(params);

            onPaymentDetailsLoaded(response.getObject());
        } else {
            // Puts back the "Apply" label that loadPaymentDetails replaced with "Applying".
            if (StringUtil.length(params.getDiscountCode()) > 0) {
                mApplyDiscountButton.setText(R.string.KApplyU);
            }

            // The error body is decoded with the platform default charset and read as JSON
            // carrying a list of errors.
            byte[] data = (response != null) ? response.getData() : null;
            String responseString = (data != null) && (data.length > 0) ?
                new String(data) : null;

            try {
                JSONObject responseJSON = (responseString != null) ? new JSONObject(responseString) : null;
                ResponseError responseError = (responseJSON != null) ? new ResponseError(responseJSON) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;

                if (ArrayUtil.length(errors) > 0) {
                    for (ResponseError.Error error : errors) {
                        final String source = error.getParam();
                        final String errorMessage = error.getMessage();

                        // Errors tied to the discount_code parameter are shown inline under the
                        // discount field; any other error becomes a toast.
                        if (SafeComparator.STRING.compare(source, "discount_code") == 0) {
                            mDiscountCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                            mDiscountCodeErrorTextView.setText(errorMessage);
                            mFragmentView.findViewById(R.id.divider_discount).setBackgroundColor(CBColors.ERROR);
                        } else {
                            if (isVisible()) {
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // A response without structured errors gets a generic load error toast.
                    if (isVisible()) {
                        Toast.makeText(getActivity(), getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Throwable e) {
                if (isVisible()) {
                    Toast.makeText(getActivity(), getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();
                }

                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    /**
     * The raw result is wrapped for the form and rendered first, then passed unwrapped to the
     * listener.
     */
    private final void onPaymentDetailsLoaded(final PaymentDetails result) {
        CBPaymentDetails details = new CBPaymentDetails(result);

        setup(details);

        if (mFragmentListener != null) {
            mFragmentListener.onPaymentDetailsLoaded(result);
        }
    }
    /**
     * During the request purchase and editing are blocked and the cancel button is hidden so the
     * row cannot be reverted mid-request.
     */
    private final void updateUserAffiliate(final String affiliateCode) {
        showIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
        mPurchaseButton.setEnabled(false);
        mAffiliateEditText.setEnabled(false);
        mCancelAffiliateButton.setVisibility(View.GONE);

        CBUpdateUserAffiliateParams params = new CBUpdateUserAffiliateParams();
        params.setAffiliateCode(affiliateCode);

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_UPDATE_USER_AFFILIATE_PARAMS, params);
        getLoaderManager().initLoader(CBUpdateUserAffiliateLoader.LOADER_ID, args, this);
    }
    /**
     * On success the details are reloaded through onUserAffiliateUpdated; on failure the field is
     * reopened and the server errors are shown.
     */
    private final void onUpdateUserAffiliateFinished(final CBApiLoadResult<UpdateAffiliateResult> result) {
        hideIndeterminateProgress(CBUpdateUserAffiliateLoader.class.hashCode());
        mPurchaseButton.setEnabled(true);

        final HttpResponse<UpdateAffiliateResult> response = result.getResult();

        if ((response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
            onUserAffiliateUpdated(response.getObject());
        } else {
            mAffiliateEditText.setEnabled(true);
            // Cancel reappears only when there is a current partner to revert to and the field
            // holds text.
            mCancelAffiliateButton.setVisibility(
                ((mAffiliateEditText.length() > 0) && (mPaymentDetails != null) && (mPaymentDetails.getAffiliate() != null)) ?
                View.VISIBLE : View.GONE);

            byte[] data = (response != null) ? response.getData() : null;
            String responseString = (data != null) && (data.length > 0) ?
                new String(data) : null;

            try {
                JSONObject responseJSON = (responseString != null) ? new JSONObject(responseString) : null;
                ResponseError responseError = (responseJSON != null) ? new ResponseError(responseJSON) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;

                if (ArrayUtil.length(errors) > 0) {
                    for (ResponseError.Error error : errors) {
                        final String source = error.getParam();
                        final String errorMessage = error.getMessage();

                        if (SafeComparator.STRING.compare(source, "affiliate_code") == 0) {
                            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
                            mAffiliateErrorTextView.setText(errorMessage);

                            // The error color goes on the dashed divider when it is visible, which
                            // happens only when a promoter row is shown, and otherwise on the
                            // partner row divider.
                            View view = mFragmentView.findViewById(R.id.divider_affiliate);
                            if (view.getVisibility() == View.VISIBLE) {
                                view.setBackgroundColor(CBColors.ERROR);
                            } else {
                                mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.ERROR);
                            }
                        } else {
                            if (isVisible()) {
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    if (isVisible()) {
                        Toast.makeText(getActivity(), getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Throwable e) {
                if (isVisible()) {
                    Toast.makeText(getActivity(), getString(R.string.KErrApplyingPartner), Toast.LENGTH_LONG).show();
                }

                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }
    /**
     * The listener hears first, then the details are reloaded so the server can recompute the
     * price with the partner credit.
     */
    private final void onUserAffiliateUpdated(final UpdateAffiliateResult result) {
        if (mFragmentListener != null) {
            mFragmentListener.onUserAffiliateUpdated(result);
        }

        mAffiliateEditText.setEnabled(false);

        // Reuses the coordinates of the last good load; without one, NaN makes loadPaymentDetails
        // fetch a location first.
        if (mPaymentDetailsParams == null) {
            loadPaymentDetails(Double.NaN, Double.NaN);
        } else {
            loadPaymentDetails(mPaymentDetailsParams.getLatitude(), mPaymentDetailsParams.getLongitude());
        }
    }
    /**
     * Does nothing when no partner is attached; with isConfirm true it only asks, and Yes calls it
     * again with false to send the request.
     */
    private final void removeUserAffiliate(final boolean isConfirm) {
        Affiliate currentAffiliate = (mPaymentDetails != null) ? mPaymentDetails.getAffiliate() : null;

        if (currentAffiliate == null) return;

        if (isConfirm) {
            final AlertDialogFragment dialogFragment = new AlertDialogFragment();

            View.OnClickListener dialogButtonListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    dialogFragment.dismiss();

                    switch (view.getId()) {
                    case R.id.button_positive:
                        removeUserAffiliate(false);
                        break;
                    }
                }
            };

            dialogFragment.setMessage(currentAffiliate.getRemoveConfirmationMessage());

            dialogFragment.setPositiveButton(getString(R.string.KYes), dialogButtonListener);

            dialogFragment.setNeutralButton(getString(R.string.KNo), dialogButtonListener);

            // A cancelled dialog sends nothing, the same as choosing No.
            dialogFragment.setCancelable(true);

            dialogFragment.show(getFragmentManager(), null);
        } else {
            showIndeterminateProgress(CBClearUserAffiliateLoader.class.hashCode());
            mPurchaseButton.setEnabled(false);
            mEditAffiliateButton.setEnabled(false);
            mRemoveAffiliateButton.setEnabled(false);

            // The clear loader needs no params, so null args are passed and onCreateLoader ignores
            // them for this id.
            getLoaderManager().initLoader(CBClearUserAffiliateLoader.LOADER_ID, null, this);
        }
    }
    /**
     * On failure the edit and remove buttons are re-enabled and the first server error message, or
     * a generic one, is shown.
     */
    private final void onRemoveUserAffiliateFinished(final CBApiLoadResult<Void> result) {
        hideIndeterminateProgress(CBClearUserAffiliateLoader.class.hashCode());
        mPurchaseButton.setEnabled(true);

        final HttpResponse<Void> response = result.getResult();

        if ((response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
            onUserAffiliateRemoved();
        } else {
            mEditAffiliateButton.setEnabled(true);
            mRemoveAffiliateButton.setEnabled(true);

            byte[] data = (response != null) ? response.getData() : null;
            String responseString = (data != null) && (data.length > 0) ?
                new String(data) : null;
            String message = null;

            try {
                JSONObject responseJSON = (responseString != null) ? new JSONObject(responseString) : null;
                ResponseError responseError = (responseJSON != null) ? new ResponseError(responseJSON) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;
                // Only the first error's message is used; an empty list leaves message null and
                // the generic text is shown.
                message = ((errors != null) && (errors.length > 0)) ? errors[0].getMessage() : null;
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            if (isVisible()) {
                Toast.makeText(getActivity(), (message != null) ? message : getString(R.string.KErrRemovePartner), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Reloads the details the same way as after an update, so the partner row and credit line
     * disappear once the server drops the partner.
     */
    private final void onUserAffiliateRemoved() {
        if (mFragmentListener != null) {
            mFragmentListener.onUserAffiliateRemoved();
        }

        if (mPaymentDetailsParams == null) {
            loadPaymentDetails(Double.NaN, Double.NaN);
        } else {
            loadPaymentDetails(mPaymentDetailsParams.getLatitude(), mPaymentDetailsParams.getLongitude());
        }
    }
    private final void createCardToken(final CardParams params, final ApiResultCallback<Token> callback) {
        // The client is built on first use with the fragment's activity and kept for later
        // purchases.
        if (mStripe == null) {
            mStripe = new Stripe(getActivity(), "YOUR_STRIPE_PUBLISHABLE_KEY");
        }

        ApiResultCallback<Token> internalCallback = null;

        // A progress indicator keyed by the Stripe class hash is shown only when a callback
        // exists, and the wrapper hides it before passing either result on.
        if (callback != null) {
            final int progressId = Stripe.class.hashCode();
            showIndeterminateProgress(progressId);

            internalCallback = new ApiResultCallback<Token>() {
                @Override
                public final void onError(final Exception e) {
                    hideIndeterminateProgress(progressId);
                    callback.onError(e);
                }

                @Override
                public final void onSuccess(final Token result) {
                    hideIndeterminateProgress(progressId);
                    callback.onSuccess(result);
                }
            };
        }

        // With a null callback the token request still runs, but its result goes unobserved.
        mStripe.createCardToken(params, internalCallback);
    }
    /**
     * Requires mPaymentDetailsParams, set by a successful load or restored from state; a null
     * cardToken asks the server to use the saved card.
     */
    private final void createSubscription(final String cardToken) {
        showIndeterminateProgress(CBCreateSubscriptionLoader.class.hashCode());

        CBCreateSubscriptionParams params = new CBCreateSubscriptionParams();
        params.setLatitude(mPaymentDetailsParams.getLatitude());
        params.setLongitude(mPaymentDetailsParams.getLongitude());
        params.setDiscountCode(mPaymentDetailsParams.getDiscountCode());
        params.setCardToken(cardToken);
        // The confirmation is set only when the checkbox is visible, otherwise the params keep
        // their default for that field.
        if (mAffiliateEmailRequestCheckbox.getVisibility() == View.VISIBLE) {
            params.setAffiliateEmailRequestConfirmed(mAffiliateEmailRequestCheckbox.isChecked());
        }

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CREATE_SUBSCRIPTION_PARAMS, params);
        getLoaderManager().initLoader(CBCreateSubscriptionLoader.LOADER_ID, args, this);
    }
    /**
     * Only HTTP 201 Created counts as success; anything else restores the button label and shows
     * the first server error or a generic purchase error.
     */
    private final void onCreateSubscriptionFinished(final CBApiLoadResult<SubscriptionResult> result) {
        hideIndeterminateProgress(CBCreateSubscriptionLoader.class.hashCode());

        final HttpResponse<SubscriptionResult> response = result.getResult();

        if ((response != null) && (response.getCode() == HttpURLConnection.HTTP_CREATED)) {
            onSubscriptionCreated(response.getObject());
        } else {
            mPurchaseButton.setText(R.string.KPurchaseNow);

            byte[] data = (response != null) ? response.getData() : null;
            String responseString = (data != null) && (data.length > 0) ?
                new String(data) : null;
            String message = null;

            try {
                JSONObject responseJSON = (responseString != null) ? new JSONObject(responseString) : null;
                ResponseError responseError = (responseJSON != null) ? new ResponseError(responseJSON) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;
                message = ((errors != null) && (errors.length > 0)) ? errors[0].getMessage() : null;
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            if (isVisible()) {
                Toast.makeText(getActivity(), (message != null) ? message : getString(R.string.KErrPurchase), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Hides the form and the purchase button so a second purchase cannot be started, then notifies
     * the listener.
     */
    private final void onSubscriptionCreated(final SubscriptionResult result) {
        mPurchaseGroup.setVisibility(View.GONE);
        mPurchaseButton.setVisibility(View.GONE);

        if (mFragmentListener != null) {
            mFragmentListener.onSubscriptionCreated(result);
        }
    }

    /**
     * Every check runs even after one fails, so all field errors are shown at once rather than one
     * per attempt.
     */
    private final boolean validate() {
        boolean isValid = true;

        final String cardNumber = mCardNumberEditText.getText().toString();
        final String expiry = mCardExpirationEditText.getText().toString();
        final String zipCode = mZipCodeEditText.getText().toString();

        if (!validateCardNumber(cardNumber)) {
            isValid = false;

            mCardNumberEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            mCardNumberErrorTextView.setText(R.string.KErrCardNumberInvalid);
            mFragmentView.findViewById(R.id.divider_card_number).setBackgroundColor(CBColors.ERROR);
        }
        if (!validateCardExpiry(expiry)) {
            isValid = false;

            mCardExpirationEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            mCardExpirationErrorTextView.setText(R.string.KErrCardExpirationInvalid);
            mFragmentView.findViewById(R.id.divider_card_expiry).setBackgroundColor(CBColors.ERROR);
        }
        if (!validateZipCode(zipCode)) {
            isValid = false;

            mZipCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            mZipCodeErrorTextView.setText(R.string.KErrInvalidZipCode);
            mFragmentView.findViewById(R.id.divider_zip).setBackgroundColor(CBColors.ERROR);
        }
        // A discount code typed but not yet applied, so the field is still enabled, blocks the
        // purchase with a hint to apply it first.
        if (mDiscountCodeEditText.isEnabled() && (mDiscountCodeEditText.length() > 0)) {
            isValid = false;

            mDiscountCodeEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            mDiscountCodeErrorTextView.setText(CompatUtils.Html.fromHtml(
                getString(R.string.KErrPurchaseDiscountNotApplied)));
            mFragmentView.findViewById(R.id.divider_discount).setBackgroundColor(CBColors.ERROR);
        }
        // The same rule for a partner code typed in edit mode but not yet applied.
        if (mAffiliateEditText.isEnabled() && (mAffiliateEditText.length() > 0)) {
            isValid = false;

            mAffiliateEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_validation_error, 0);
            mAffiliateErrorTextView.setText(CompatUtils.Html.fromHtml(
                getString(R.string.KErrPurchasePartnerNotApplied)));
            View view = mFragmentView.findViewById(R.id.divider_affiliate);
            if (view.getVisibility() == View.VISIBLE) {
                view.setBackgroundColor(CBColors.ERROR);
            } else {
                mFragmentView.findViewById(R.id.divider_affiliation).setBackgroundColor(CBColors.ERROR);
            }
        }

        return isValid;
    }
    /**
     * The masked saved card is accepted as is; any other text has spaces and dashes removed and is
     * checked through the helper Stripe field, whose text this overwrites.
     */
    private final boolean validateCardNumber(final String value) {
        if ((value == null) || (value.length() == 0)) return false;

        String cardEndDigits = (mPaymentDetails != null) ? mPaymentDetails.getCardEndDigits() : null;
        if ((cardEndDigits != null) && (cardEndDigits.length() > 0) &&
            value.equals(CBPaymentDetails.formatCardNumberEndDigits(cardEndDigits))) {
            return true;
        }

        String cardNumber = value.replaceAll("[ -]", "");
        mUtilCardNumberEditText.setText(cardNumber);

        return mUtilCardNumberEditText.isCardNumberValid();
    }
    /**
     * The text must split into exactly two numeric parts, as parseCardExpiry requires; anything
     * else is invalid.
     */
    private final boolean validateCardExpiry(final String value) {
        if ((value == null) || (value.length() == 0)) return false;

        int[] parts = parseCardExpiry(value);
        if (parts == null) return false;

        return validateCardExpiry(parts[0], parts[1]);
    }
    /**
     * The two-digit year is expanded to four digits before Stripe's date check, so "04/27" is
     * checked as April of the year ending in 27 in the current century.
     */
    private final boolean validateCardExpiry(final int month, final int year) {
        return DateUtils.isExpiryDataValid(month, DateUtils.INSTANCE.convertTwoDigitYearToFour(year));
    }
    /**
     * The "on file" text counts as valid; otherwise exactly five characters that Integer.parseInt
     * accepts are required.
     */
    private final boolean validateZipCode(final String value) {
        if ((value == null) || (value.length() == 0)) return false;

        if (value.equals(getString(R.string.KOnFile))) return true;

        if (ZIP_CODE_LENGTH != value.length()) return false;

        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) { return false; }

        return true;
    }
    /**
     * Spaces and dashes are removed before brand detection, so a formatted number is judged by its
     * digits alone.
     */
    private final String getCardNumberPattern(final String cardNumber) {
        mUtilCardNumberEditText.setText(cardNumber.replaceAll("[ -]", ""));

        CardBrand brand = mUtilCardNumberEditText.getCardBrand();

        if (CardBrand.AmericanExpress.equals(brand)) {
            return CARD_NUMBER_PATTERN_AMERICAN_EXPRESS;
        } else {
            return CARD_NUMBER_PATTERN_DEFAULT;
        }
    }
    /**
     * Splitting on the separator must give exactly two non-empty parts; "12/" splits into one part
     * because trailing empty strings are dropped, and "1/2/3" into three, so both return null.
     */
    private final static int[] parseCardExpiry(final String value) {
        String[] parts = value.split(String.valueOf(DATE_SEPARATOR_CHAR));
        if ((parts == null) || (parts.length != 2)) return null;

        String monthString = parts[0];
        String yearString = parts[1];
        if ((monthString == null) ||
            (monthString.length() == 0) ||
            (yearString == null) ||
            (yearString.length() == 0)) {
            return null;
        }

        int month = 0;
        int year = 0;
        try {
            // A month or year that is not a valid int returns null instead of throwing.
            month = Integer.parseInt(monthString);
            year = Integer.parseInt(yearString);
        } catch (NumberFormatException e) { return null; }

        return new int[] { month, year };
    }

    /***********************************************************************************************
     * Helper Classes/Interface
     **********************************************************************************************/
    public interface FragmentListener {
        /**
         * Implemented by the host to follow focus on the fields and to react to loads, partner
         * changes and a created subscription.
         */
        void onFocusChange(View view, boolean hasFocus);

        void onPaymentDetailsLoaded(PaymentDetails details);

        void onUserAffiliateUpdated(UpdateAffiliateResult result);

        void onUserAffiliateRemoved();

        void onSubscriptionCreated(SubscriptionResult result);
    }
}

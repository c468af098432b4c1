/*
 * Runs the checkout screen for a full-access purchase or refill. Two radio tabs switch between the
 * purchase form fragment and a details fragment, and a title-bar button sends the user to card.io
 * camera scanning, whose result fills the form. The form fragment reports loaded payment details,
 * affiliate changes and a created subscription back through its listener. A created subscription
 * starts a chain: an optional celebration screen, then an optional promoter or sub-promoter offer,
 * then onPurchaseFinished, which opens the feed or just closes. The two extra-derived flags and
 * the two result objects are saved in onSaveInstanceState and restored in onCreate, and finish()
 * logs which form fields held input.
 */
package net.obriro.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.model.CBCelebration;
import net.obriro.android.api.model.CBSubscriptionResult;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.CBFullAccessLoadFragment;
import net.obriro.android.fragment.CBPurchaseFragment;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.util.ViewUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.Celebration;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.Promoter;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SubscriptionResult;
import net.obriro.sdk.model.UpdateAffiliateResult;
import net.obriro.sdk.model.UserDetails;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Activity to complete a purchase.
 * Extras: {@link #EXTRA_SELECTED_TAB} {@link #EXTRA_DISCOUNT_CODE} {@link #EXTRA_AFFILIATE_CODE}
 * {@link #EXTRA_PROMOTER_CODE} {@link #EXTRA_CHECK_BECOME_PROMOTER} {@link #EXTRA_JUST_FINISH_ON_PURCHASE}
 */
public final class CBPurchaseActivity extends CBBaseSearchActivity {

    /**
     * The initially selected tab.
     *
     * <p>
     * Optional.
     * Defaults to {@link net.obriro.android.R.id#radio_tab_purchase}.
     * </p>
     */
    public static final String EXTRA_SELECTED_TAB = "EXTRA_SELECTED_TAB";

    /**
     * The initial discount code.
     *
     * <p>
     * Optional.
     * </p>
     */
    public static final String EXTRA_DISCOUNT_CODE = "DISCOUNT_CODE";

    /**
     * The initial affiliate code.
     *
     * <p>
     * Optional.
     * </p>
     */
    public static final String EXTRA_AFFILIATE_CODE = "AFFILIATE_CODE";

    /**
     * The initially selected promoter code.
     *
     * <p>
     * Optional.
     * </p>
     */
    public static final String EXTRA_PROMOTER_CODE = "PROMOTER_CODE";

    /**
     * Determines whether we should check to update the account to be a promoter.
     *
     * <p>
     * Optional.
     * Defaults to true.
     * </p>
     */
    public static final String EXTRA_CHECK_BECOME_PROMOTER = "CHECK_BECOME_PROMOTER";

    /**
     * Determines whether on purchase, we should simply finish the activity and not navigate anywhere.
     *
     * <p>
     * Optional.
     * Defaults to false.
     * </p>
     */
    public static final String EXTRA_JUST_FINISH_ON_PURCHASE = "JUST_FINISH_ON_PURCHASE";

    /**
     * Bundle key used here only to save and restore mSubscriptionResult across activity
     * recreation.
     */
    public static final String EXTRA_SUBSCRIPTION_RESULT = "SUBSCRIPTION_RESULT";

    /**
     * Bundle key for saving mUpdateAffiliateResult; onClaimAffiliateTrial puts the same object
     * into its intent under a literal string equal to this value.
     */
    public static final String EXTRA_UPDATE_AFFILIATE_RESULT = "UPDATE_AFFILIATE_RESULT";

    /**
     * Each code pre-increments the shared REQUEST_CODE_GENERATOR counter, so the four codes get
     * distinct values from each other and from any other codes drawn from that counter; their
     * values depend on initialization order.
     */
    private static final int REQUEST_CODE_SCAN_CARD = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_CELEBRATION = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = ++REQUEST_CODE_GENERATOR;
    private static final int REQUEST_CODE_UPDATE_PROMOTER_DETAILS = ++REQUEST_CODE_GENERATOR;

    /**
     * Property keys and values attached to the tab-view analytics events in onTabChanged.
     */
    private static final String EVENT_PROPERTY_TYPE = "type";
    private static final String EVENT_PROPERTY_VALUE_MAIN = "main";
    private static final String EVENT_PROPERTY_MARKET = "market";
    private static final String EVENT_PROPERTY_VALUE_CURRENT = "current";

    /**
     * Property recorded on the card-scan event: success when a CreditCard came back, cancel
     * otherwise.
     */
    private static final String EVENT_PROPERTY_ACTION = "action";
    private static final String EVENT_PROPERTY_VALUE_SCAN_SUCCESS = "scan success";
    private static final String EVENT_PROPERTY_VALUE_SCAN_CANCEL = "scan cancel";

    /**
     * Keys for the input event logged in finish(); each records only yes or no for whether a field
     * had content, never the content itself.
     */
    private static final String EVENT_PROPERTY_CCN = "ccn";
    private static final String EVENT_PROPERTY_CEXP = "cexp";
    private static final String EVENT_PROPERTY_CCZIP = "cczip";
    private static final String EVENT_PROPERTY_CODE = "code";
    private static final String EVENT_PROPERTY_VALUE_YES = "yes";
    private static final String EVENT_PROPERTY_VALUE_NO = "no";
    private static final String EVENT_PROPERTY_RENEW_CHECKBOX_VISIBLE = "renew_checkbox_visble";
    private static final String EVENT_PROPERTY_RENEW_CHECKBOX = "renew_checkbox";

    /**
     * Singletons fetched in onCreate and used for the session, sub-promoter registration and event
     * logging.
     */
    private CBApiManager mApiManager;
    private CBLogger mLogger;

    private Button mScanCardButton;
    private RadioGroup mTabsRadioGroup;
    private CBPurchaseFragment mPurchaseFragment;
    private CBFullAccessLoadFragment mFullAccessLoadFragment;
    private ScrollView mScrollContainer;
    /**
     * Read once in onCreate and fixed for the activity's life; FREE selects the purchase wording
     * and events, and every other type selects the refill ones.
     */
    private AccountType mAccountType;

    /**
     * Id of the tab currently shown, or the Integer.MIN_VALUE sentinel until the first check, so
     * the first onTabChanged call is never skipped as a repeat.
     */
    private int mSelectedTabId;

    /**
     * Copied from intent extras on first launch and from the saved bundle on recreation, so they
     * keep their launch values across rotation.
     */
    private boolean mExtraCheckBecomePromoter;
    private boolean mExtraJustFinishOnPurchase;
    /**
     * Wrapped parcelable copy of the latest affiliate update; when its trial days are above 0,
     * onBackPressed opens the trial-claim screen.
     */
    private CBUpdateAffiliateResult mUpdateAffiliateResult;
    /**
     * Wrapped parcelable copy of the created subscription; onPurchaseFinished reads its redirect
     * deep link.
     */
    private CBSubscriptionResult mSubscriptionResult;

    @Override
    protected boolean handlesPopupScreens() {
        // Returns false so the base class is told this screen does not handle popup screens.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApiManager = CBApiManager.getInstance();
        mLogger = CBLogger.getInstance();

        setContentView(R.layout.activity_purchase);

        UserDetails userDetails = mApiManager.getUserSession().getUserDetails();//could be null, but should have already previously logged in
        // The account type is captured once here; changes to the session later on do not relabel
        // the screen.
        mAccountType = userDetails.getAccountType();

        // Any type other than FREE, paid accounts included, gets the refill title.
        setTitle(getString(mAccountType == AccountType.FREE ? R.string.KPurchaseFullAccess : R.string.KPurchaseFullAccessRefill));

        // Shared click handler that dispatches by view id; the scan button is the only view it is
        // attached to.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_scan_card) {
                    onScanCardButtonPressed();
                }
            }
        };

        // The scan button starts hidden and is shown only while the purchase tab is active and the
        // fragment already has payment details.
        mScanCardButton = (Button)getLayoutInflater().inflate(R.layout.view_title_bar_text_button, null);
        // The id is assigned by hand so the click handler's id check matches this inflated view.
        mScanCardButton.setId(R.id.button_scan_card);
        mScanCardButton.setText(R.string.KScanCard);
        mScanCardButton.setVisibility(View.GONE);
        mScanCardButton.setOnClickListener(onClickListener);
        addTitleViewRight(mScanCardButton);

        mScrollContainer = (ScrollView)findViewById(R.id.container_scroll);

        // The sentinel must be set before the listener below fires, so that the first check()
        // always reaches the fragment show and hide logic.
        mSelectedTabId = Integer.MIN_VALUE;
        mTabsRadioGroup = (RadioGroup)findViewById(R.id.tab_group);
        // The listener is attached before check() is called further down, so the initial tab
        // selection runs onTabChanged and shows the matching fragment.
        mTabsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChanged(checkedId);
            }
        });

        // Tab labels follow the same rule as the title: FREE gets purchase wording, every other
        // type gets refill wording.
        RadioButton purchaseRadioButton = (RadioButton)mTabsRadioGroup.findViewById(R.id.radio_tab_purchase);
        purchaseRadioButton.setText(mAccountType == AccountType.FREE ? R.string.KPurchase : R.string.KPurchaseRefill);
        RadioButton insideRadioButton = (RadioButton)mTabsRadioGroup.findViewById(R.id.radio_tab_inside);
        insideRadioButton.setText(mAccountType == AccountType.FREE ? R.string.KWhatIsInside : R.string.KRefillDetails);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments come from the layout by id; the listener is attached again on every
        // onCreate so the new activity instance receives the fragment's callbacks.
        mPurchaseFragment = (CBPurchaseFragment)fragmentManager.findFragmentById(R.id.fragment_purchase);
        mPurchaseFragment.setFragmentListener(new CBPurchaseFragment.FragmentListener() {
            @Override
            public void onPaymentDetailsLoaded(PaymentDetails paymentDetails) {
                CBPurchaseActivity.this.onPaymentDetailsLoaded(paymentDetails);
            }

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                CBPurchaseActivity.this.onFocusChange(view, hasFocus);
            }

            @Override
            public void onUserAffiliateUpdated(UpdateAffiliateResult updateAffiliateResult) {
                CBPurchaseActivity.this.onUserAffiliateUpdated(updateAffiliateResult);
            }

            @Override
            public void onUserAffiliateRemoved() {
                CBPurchaseActivity.this.onUserAffiliateRemoved();
            }

            @Override
            public void onSubscriptionCreated(@Nullable SubscriptionResult subscriptionResult) {
                CBPurchaseActivity.this.onSubscriptionCreated(subscriptionResult);
            }
        });

        mFullAccessLoadFragment = (CBFullAccessLoadFragment)fragmentManager.findFragmentById(R.id.fragment_full_access_load);

        // A null bundle means a fresh launch, so the extras are applied; on recreation the
        // fragment and flags come back from saved state instead.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // Only codes of positive length are forwarded, so an empty extra leaves the fragment's
            // field as it is.
            String discountCode = intent.getStringExtra(EXTRA_DISCOUNT_CODE);
            if (StringUtil.length(discountCode) > 0) {
                mPurchaseFragment.setDiscountCode(discountCode);
            }

            String affiliateCode = intent.getStringExtra(EXTRA_AFFILIATE_CODE);
            if (StringUtil.length(affiliateCode) > 0) {
                mPurchaseFragment.setAffiliateCode(affiliateCode);
            }

            String promoterCode = intent.getStringExtra(EXTRA_PROMOTER_CODE);
            if (StringUtil.length(promoterCode) > 0) {
                mPurchaseFragment.setPromoterCode(promoterCode);
            }

            // Falls back to the purchase tab; check() triggers onTabChanged through the listener
            // above.
            int selectedTabId = intent.getIntExtra(EXTRA_SELECTED_TAB, R.id.radio_tab_purchase);
            mTabsRadioGroup.check(selectedTabId);

            // With no extras the defaults apply: the promoter check is on and purchase navigates
            // to the feed.
            mExtraCheckBecomePromoter = intent.getBooleanExtra(EXTRA_CHECK_BECOME_PROMOTER, true);
            mExtraJustFinishOnPurchase = intent.getBooleanExtra(EXTRA_JUST_FINISH_ON_PURCHASE, false);
            mUpdateAffiliateResult = null;
            mSubscriptionResult = null;

            // On a fresh launch only, focus goes to the form's first field.
            mPurchaseFragment.focusFirstEditText();
        } else {
            // getBoolean returns false for a missing key, so these flags are only meaningful when
            // onSaveInstanceState wrote them.
            mExtraCheckBecomePromoter = savedInstanceState.getBoolean(EXTRA_CHECK_BECOME_PROMOTER);
            mExtraJustFinishOnPurchase = savedInstanceState.getBoolean(EXTRA_JUST_FINISH_ON_PURCHASE);
            mUpdateAffiliateResult = savedInstanceState.getParcelable(EXTRA_UPDATE_AFFILIATE_RESULT);
            mSubscriptionResult = savedInstanceState.getParcelable(EXTRA_SUBSCRIPTION_RESULT);
        }

        // The caller sees a cancel unless onSubscriptionCreated later sets RESULT_OK, including
        // when the user backs out.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_CHECK_BECOME_PROMOTER, mExtraCheckBecomePromoter);
        outState.putBoolean(EXTRA_JUST_FINISH_ON_PURCHASE, mExtraJustFinishOnPurchase);
        // A null result is stored as null and read back as null in onCreate, which keeps "no
        // result" across recreation.
        outState.putParcelable(EXTRA_UPDATE_AFFILIATE_RESULT, mUpdateAffiliateResult);
        outState.putParcelable(EXTRA_SUBSCRIPTION_RESULT, mSubscriptionResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The card.io result extra is absent when the user cancels, so scanResult stays null and
        // the event below records a cancel.
        if (requestCode == REQUEST_CODE_SCAN_CARD) {
            CreditCard scanResult = null;
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                scanResult = (CreditCard)data.getParcelableExtra("io.card.payment.scanResult");
                if (scanResult != null) {
                    // When the scanned expiry is not valid, 0 is passed for both month and year;
                    // for example, a card scanned without a readable date yields
                    // setCardData(number, 0, 0).
                    boolean hasExpDetails = scanResult.isExpiryValid();
                    mPurchaseFragment.setCardData(
                            scanResult.cardNumber,
                            hasExpDetails ? scanResult.expiryMonth : 0,
                            hasExpDetails ? scanResult.expiryYear : 0);
                }
            }
            // Logged for every scan return, whatever the resultCode, with the action as the
            // primary key.
            mLogger.log(new CBEvent(EventType.SCAN_CREDIT_CARD).setUnstructuredData(
                    new CBUnstructuredEventData()
                            .put(EVENT_PROPERTY_ACTION, scanResult != null ? EVENT_PROPERTY_VALUE_SCAN_SUCCESS : EVENT_PROPERTY_VALUE_SCAN_CANCEL)
                            .setPrimaryDataKey(EVENT_PROPERTY_ACTION)));
        } else if (requestCode == REQUEST_CODE_CELEBRATION) {
            // The celebration's result code is ignored; its return always moves the flow on to the
            // promoter check.
            onCelebrationFinished();
        } else if (requestCode == REQUEST_CODE_UPDATE_PROMOTER_DETAILS) {
            // Only RESULT_OK from the details screen leads to the promotions screen; any other
            // outcome, including a cancel, is treated as a finished purchase.
            if (resultCode == RESULT_OK) {
                onPromoterDetailsUpdated();
            } else {
                onPurchaseFinished();
            }
        }
    }

    @Override
    protected ViewGroup getIndeterminateProgressContainer() {
        // Gives the base class the layout container used for its indeterminate progress view.
        return (ViewGroup)findViewById(R.id.container_progress);
    }

    @Override
    public void onBackPressed() {
        // The trial screen opens only for a stored affiliate result with more than 0 trial days
        // and an account that is not FULL_ACCESS_PAID; it is started before the normal back
        // handling runs.
        if (mUpdateAffiliateResult != null && mUpdateAffiliateResult.getTrialDays() > 0) {
            if (mAccountType != AccountType.FULL_ACCESS_PAID) {
                //show the free trial popup
                onClaimAffiliateTrial();
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A grant re-enters onScanCardButtonPressed, which now passes the permission check; a
        // denial or an empty result array does nothing, and other codes go to the base class.
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onScanCardButtonPressed();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onScanCardButtonPressed() {
        // On API 23 and up, camera access is checked at runtime; without it the method requests it
        // and returns, and the scan resumes from onRequestPermissionsResult. Below 23 no runtime
        // check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSION_CAMERA);
                return;
            }
        }
        // card.io is set to scan and require the expiry, skip CVV and postal code, hide its logo
        // and keep the app theme.
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // customize these values to suit your needs.
        scanIntent.putExtra("io.card.payment.guideColor", CompatUtils.Resources.getColor(getResources(), R.color.KPeach));
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);

        scanIntent.putExtra("io.card.payment.scanExpiry", true);
        scanIntent.putExtra("io.card.payment.requireExpiry", true);

        scanIntent.putExtra("io.card.payment.requireCVV", false);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.useCardIOLogo", false);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // The result returns in onActivityResult under REQUEST_CODE_SCAN_CARD.
        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CARD);
    }

    private void onTabChanged(int tabId) {
        // Reselecting the current tab returns early, so no duplicate transaction or view events
        // are produced.
        if (mSelectedTabId == tabId) {
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (tabId == R.id.radio_tab_purchase) {
            fragmentTransaction.hide(mFullAccessLoadFragment);
            fragmentTransaction.show(mPurchaseFragment);
            // On the purchase tab the scan button appears only if payment details were already
            // loaded; otherwise onPaymentDetailsLoaded reveals it later.
            mScanCardButton.setVisibility(mPurchaseFragment.getPaymentDetails() == null ? View.GONE : View.VISIBLE);
            mLogger.log(new CBEvent(EventType.VIEW_PURCHASE));
        } else if (tabId == R.id.radio_tab_inside) {
            fragmentTransaction.hide(mPurchaseFragment);
            fragmentTransaction.show(mFullAccessLoadFragment);
            mScanCardButton.setVisibility(View.GONE);
            // Each tab switch logs two events, a view and a tap, chosen by whether the account is
            // FREE or refill.
            if (mAccountType == AccountType.FREE) {
                mLogger.log(new CBEvent(EventType.VIEW_WHATS_INSIDE));
                mLogger.log(new CBEvent(EventType.TAP_WHATS_INSIDE_FA).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TYPE, EVENT_PROPERTY_VALUE_MAIN).put(EVENT_PROPERTY_MARKET, EVENT_PROPERTY_VALUE_CURRENT).setPrimaryDataKey(EVENT_PROPERTY_TYPE)));
            } else {
                mLogger.log(new CBEvent(EventType.VIEW_REFILL_DETAILS));
                mLogger.log(new CBEvent(EventType.TAP_REFILL_DETAILS).setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TYPE, EVENT_PROPERTY_VALUE_MAIN).put(EVENT_PROPERTY_MARKET, EVENT_PROPERTY_VALUE_CURRENT).setPrimaryDataKey(EVENT_PROPERTY_TYPE)));
            }
        }
        // An id matching neither tab adds no operations, so nothing is committed, although
        // mSelectedTabId is still updated below.
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
        }
        mSelectedTabId = tabId;
    }

    private void onPaymentDetailsLoaded(PaymentDetails paymentDetails) {
        // The details argument is not read; the button is revealed only when the purchase tab is
        // active, and onTabChanged handles a later switch back.
        mScanCardButton.setVisibility(mSelectedTabId == R.id.radio_tab_purchase ? View.VISIBLE : View.GONE);
    }

    private void onFocusChange(View view, boolean hasFocus) {
        int id = view.getId();

        if (hasFocus) {
            //ensure EditText views are visible and not covered by keyboard
            if (id == R.id.edit_zip) {
                // Index 1 of the returned position is the view's y offset inside the scroll
                // container; a field at y=820 scrolls the container to 820, bringing the field's
                // top to the top of the visible area.
                int[] positionInContentView = ViewUtil.getViewPositionInParent(view, mScrollContainer, null);
                mScrollContainer.smoothScrollTo(0, positionInContentView[1]);

            } else if (id == R.id.edit_discount_code) {
                int[] positionInContentView = ViewUtil.getViewPositionInParent(view, mScrollContainer, null);
                mScrollContainer.smoothScrollTo(0, positionInContentView[1]);
            }
        }
    }

    public void onUserAffiliateUpdated(@Nullable UpdateAffiliateResult result) {
        // The SDK result is wrapped in its parcelable CB type so it can be saved in the bundle and
        // passed in an intent; a null result clears the stored one.
        mUpdateAffiliateResult = result != null ? new CBUpdateAffiliateResult(result) : null;
    }

    public void onUserAffiliateRemoved() {
        // Clearing the result means a later back press will not open the trial-claim screen.
        mUpdateAffiliateResult = null;
    }

    private void onSubscriptionCreated(@Nullable SubscriptionResult subscriptionResult) {
        //indicate that the purchase activity was successful
        setResult(RESULT_OK);

        mSubscriptionResult = subscriptionResult != null ? new CBSubscriptionResult(subscriptionResult) : null;

        // A celebration is shown only when the result exists and carries one; otherwise a toast is
        // shown and the promoter check runs at once.
        Celebration celebration = mSubscriptionResult != null ? mSubscriptionResult.getCelebration() : null;

        CBCelebration cbCelebration = celebration != null ? CBCelebration.ParcelableBuilder.build(celebration) : null;

        if (cbCelebration != null) {
            // The celebration path reaches onCheckBecomePromoter later, through onActivityResult
            // and onCelebrationFinished.
            onShowCelebration(cbCelebration);
        } else {
            String message = getString(R.string.KPurchaseSuccessful);
            Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
            t.show();

            onCheckBecomePromoter();
        }
    }

    private void onShowCelebration(CBCelebration celebration) {
        Intent intent = new Intent(this, CBCelebrationActivity.class);
        intent.putExtra("CELEBRATION", celebration);
        // Started for result so its return, whatever the code, lands in onActivityResult under
        // REQUEST_CODE_CELEBRATION.
        startActivityForResult(intent, REQUEST_CODE_CELEBRATION);
    }

    private void onCelebrationFinished() {
        onCheckBecomePromoter();
    }

    private void onCheckBecomePromoter() {
        //before moving on, see whether it makes sense to display a popup asking the customer to become a promoter
        if (mExtraCheckBecomePromoter) {
            // User details are read fresh from the session here rather than from onCreate, so
            // changes made by the purchase are seen.
            UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
            Affiliate affiliate = userDetails.getAffiliate();
            Promoter benefitingPromoter = userDetails.getBenefitingPromoter();
            Promoter promoter = userDetails.getPromoter();

            // Cases: flag off, no affiliate, or the user already a promoter all go to
            // onPurchaseFinished; an affiliate with no benefiting promoter opens the promote
            // offer; an affiliate with a benefiting promoter opens the sub-promote offer.
            if (affiliate != null && promoter == null) {
                if (benefitingPromoter == null) {
                    //offer to become a promoter for the affiliate
                    onConfirmPromote(affiliate);
                } else {
                    //offer to become a sub-promoter of the benefiting promoter
                    onConfirmSubPromote(affiliate, benefitingPromoter);
                }
                return;
            }
        }
        onPurchaseFinished();
    }

    private void onConfirmPromote(final Affiliate affiliate) {
        // The dialog is not cancelable, so only its two buttons can close it, and each button
        // dismisses it before continuing the flow.
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogFragment.dismiss();
                int vId = v.getId();
                if (v.getId() == R.id.button_positive) {
                    onPromoteConfirmed();
                } else if (vId == R.id.button_negative) {
                    onPurchaseFinished();//note that if the user doesn't confirm, we still consider them to have finished the purchase
                }
            }
        };

        alertDialogFragment.setTitle(null);
        // The string resource is a format with one argument for the affiliate name, and its result
        // is rendered as HTML.
        alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(String.format(getString(R.string.KPromoteForPartnerQFmt), affiliate.getName())));
        alertDialogFragment.setNegativeButton(getString(R.string.KNoThanks), onClickListener);
        alertDialogFragment.setPositiveButton(getString(R.string.KYesPlease), onClickListener);

        alertDialogFragment.setCancelable(false);

        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    private void onPromoteConfirmed() {
        // The outcome comes back in onActivityResult under REQUEST_CODE_UPDATE_PROMOTER_DETAILS.
        startActivityForResult(new Intent(this, CBUpdatePromoterDetailsActivity.class), REQUEST_CODE_UPDATE_PROMOTER_DETAILS);
    }

    private void onPromoterDetailsUpdated() {
        // Opens the promotions screen in place of the feed; finish() still logs the form input
        // event.
        startActivity(new Intent(this, CBPromotionsActivity.class));
        finish();
    }

    private void onConfirmSubPromote(final Affiliate affiliate, Promoter promoter) {
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogFragment.dismiss();
                int vId = v.getId();
                if (v.getId() == R.id.button_positive) {
                    onSubPromoteConfirmed();
                } else if (vId == R.id.button_negative) {
                    onPurchaseFinished();
                }
            }
        };

        alertDialogFragment.setTitle(null);
        // The format takes two arguments, the affiliate's name and then the benefiting promoter's
        // name.
        alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(String.format(getString(R.string.KPromoteForPartnerAnPromoterQFmt), affiliate.getName(), promoter.getName())));
        alertDialogFragment.setNegativeButton(getString(R.string.KNoThanks), onClickListener);
        alertDialogFragment.setPositiveButton(getString(R.string.KYesPlease), onClickListener);

        alertDialogFragment.setCancelable(false);

        alertDialogFragment.show(getSupportFragmentManager(), null);
    }

    private void onSubPromoteConfirmed() {
        // Confirming registers the user at once, with no details screen.
        registerSubPromoter();
    }

    private void registerSubPromoter() {
        // Runs the registration off the main thread: onPreExecute shows the progress dialog,
        // doInBackground makes the API call, and onPostExecute dismisses the dialog and hands over
        // the result.
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();

        final CBAsyncTask<Void, Void, CBApiLoadResult<Void>> updateTask = new CBAsyncTask<Void, Void, CBApiLoadResult<Void>>() {

            @Override
            protected void onPreExecute() {
                progressDialogFragment.show(getSupportFragmentManager(), null);
            }

            @Override
            protected CBApiLoadResult<Void> doInBackground(Void... params) {
                try {
                    HttpResponse<Void> httpResponse = mApiManager.registerSubpromoter();
                    return new CBApiLoadResult<>(httpResponse);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, t.getMessage(), t);
                    return new CBApiLoadResult<>(t);
                }
            }

            @Override
            protected void onPostExecute(CBApiLoadResult<Void> response) {
                progressDialogFragment.dismiss();
                onRegisterSubPromoterFinished(response);
            }
        };

        // The cancel button asks the task to stop and closes the dialog; an exception from cancel
        // is swallowed so the dismiss still runs.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    updateTask.cancel(true);
                }
                catch (Throwable ok) {
                    //cancel failed; the dialog is dismissed anyway
                }
                progressDialogFragment.dismiss();
            }
        };

        // Texts and the cancel button are set before execute(), so the dialog shown in
        // onPreExecute already has them.
        progressDialogFragment.setTitle(getString(R.string.KUpdateInProgress));
        progressDialogFragment.setMessage(getString(R.string.KPleaseWait));
        progressDialogFragment.setCancelButton(getString(R.string.KCancel), cancelListener);

        updateTask.execute();
    }

    private void onRegisterSubPromoterFinished(CBApiLoadResult<Void> response) {
        HttpResponse<Void> result = response.getResult();

        // Only HTTP 200 counts as success; any other code, or a null result from a thrown
        // exception, takes the error path.
        if (result != null && result.getCode() == HttpURLConnection.HTTP_OK) {
            onSubPromoterRegistered();
        } else {
            String rawResponse = null;
            // The error body is decoded with the platform default charset, parsed as a
            // ResponseError, and the first error's message is used.
            byte rawBytes[] = result != null ? result.getData() : null;
            if (rawBytes != null && rawBytes.length > 0) {
                rawResponse = new String(rawBytes);
            }
            String errorMessage = null;
            try {
                JSONObject jsonObject = rawResponse != null ? new JSONObject(rawResponse) : null;
                ResponseError error = jsonObject != null ? new ResponseError(jsonObject) : null;
                ResponseError.Error[] errors = error != null ? error.getErrors() : null;
                if (errors != null && errors.length > 0) {
                    errorMessage = errors[0].getMessage();
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            Toast t = Toast.makeText(this, errorMessage != null ? errorMessage : getString(R.string.KErrPurchase), Toast.LENGTH_LONG);
            t.show();
            // After an error toast the purchase still counts as finished, since the subscription
            // itself already succeeded.
            onPurchaseFinished();
        }
    }

    private void onSubPromoterRegistered() {
        // Same outcome as onPromoterDetailsUpdated: open the promotions screen and close this one.
        startActivity(new Intent(this, CBPromotionsActivity.class));
        finish();
    }

    private void onClaimAffiliateTrial() {
        Intent intent = new Intent(this, CBAffiliateTrialClaimActivity.class);
        // The parcelable CB copy is passed, under a key string equal to
        // EXTRA_UPDATE_AFFILIATE_RESULT.
        intent.putExtra("UPDATE_AFFILIATE_RESULT", mUpdateAffiliateResult);
        startActivity(intent);
    }

    private void onPurchaseFinished() {
        // When the caller asked for a plain finish, no screen is opened and the caller gets back
        // RESULT_OK.
        if (!mExtraJustFinishOnPurchase) {
            Intent intent = new Intent(this, CBFeedActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a feed activity already in the task and removes the
            // activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String redirectDeepLink = mSubscriptionResult != null ? mSubscriptionResult.getRedirectDeepLink() : null;
            // The deep link is attached only when the subscription result carries a non-empty one,
            // for the feed to run.
            if (StringUtil.length(redirectDeepLink) > 0) {
                intent.putExtra("EXECUTABLE_DEEP_LINK", Uri.parse(redirectDeepLink));
            }

            startActivity(intent);
        }
        // Every path through this method closes the activity.
        finish();
    }

    @Override
    public void finish() {
        // Every call to finish() records which form fields held input before closing; views
        // missing from the fragment are left out of the event.
        View fragmentView = mPurchaseFragment != null ? mPurchaseFragment.getView() : null;
        EditText editCardNumber = fragmentView != null ? (EditText)fragmentView.findViewById(R.id.edit_card_number) : null;
        EditText editCardExpiry = fragmentView != null ? (EditText)fragmentView.findViewById(R.id.edit_card_expiry) : null;
        EditText editZip = fragmentView != null ? (EditText)fragmentView.findViewById(R.id.edit_zip) : null;
        EditText discountCode = fragmentView != null ? (EditText)fragmentView.findViewById(R.id.edit_discount_code) : null;
        CheckBox renewCheckBox = fragmentView != null ? (CheckBox)fragmentView.findViewById(R.id.checkbox_disclaimer) : null;

        CBUnstructuredEventData unstructuredEventData = new CBUnstructuredEventData();
        if (editCardNumber != null) {
            unstructuredEventData.put(EVENT_PROPERTY_CCN, editCardNumber.length() > 0 ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
        }
        if (editCardExpiry != null) {
            unstructuredEventData.put(EVENT_PROPERTY_CEXP, editCardExpiry.length() > 0 ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
        }
        if (editZip != null) {
            unstructuredEventData.put(EVENT_PROPERTY_CCZIP, editZip.length() > 0 ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
        }
        if (discountCode != null) {
            unstructuredEventData.put(EVENT_PROPERTY_CODE, discountCode.length() > 0 ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
        }
        if (renewCheckBox != null) {
            // Renewal checkbox visibility is always recorded, but its checked state only when it
            // is visible.
            boolean isVisible = renewCheckBox.getVisibility() == View.VISIBLE;
            unstructuredEventData.put(EVENT_PROPERTY_RENEW_CHECKBOX_VISIBLE, isVisible ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
            if (isVisible) {
                unstructuredEventData.put(EVENT_PROPERTY_RENEW_CHECKBOX, renewCheckBox.isChecked() ? EVENT_PROPERTY_VALUE_YES : EVENT_PROPERTY_VALUE_NO);
            }
        }
        // The event type follows the account type: the purchase-input event for FREE, the
        // refill-input event otherwise.
        mLogger.log(new CBEvent(mAccountType == AccountType.FREE ? EventType.FULL_ACCESS_CARD_PURCHASE_INPUT : EventType.FULL_ACCESS_CARD_REFILL_INPUT).setUnstructuredData(unstructuredEventData));

        super.finish();
    }
}

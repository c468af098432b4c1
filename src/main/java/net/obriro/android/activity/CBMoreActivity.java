/*
 * Builds the app's "More" screen: a tappable account summary above a vertical list of option rows,
 * each opening another screen, a dialog or an inline panel. onCreate inflates the rows once from
 * the ordered OPTIONS table. Each onResume then refreshes the account text, row visibility, the
 * notifications badge and the subscription labels from the session's user details and cached
 * payment details. It also starts a location fix whose coordinates feed a payment-details loader,
 * and a successful response relabels the purchase and subscription rows. The distance row expands
 * and collapses a market-radius fragment in place with a height animation and a rotating arrow.
 */
package net.obriro.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBNotificationsManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetPaymentDetailsLoader;
import net.obriro.android.api.model.CBPaymentDetails;
import net.obriro.android.api.params.CBGetPaymentDetailsParams;
import net.obriro.android.fragment.CBMarketRadiusFragment;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.OfflineConfirmationDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBBadgeImageView;
import net.obriro.android.widget.animation.ViewSizeAnimation;
import net.obriro.android.widget.listener.AnimationAdapter;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Affiliate;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PaymentDetails;
import net.obriro.sdk.model.UserDetails;

/**
 * Every view the option handlers look up by id is created by setupOptions, so onResume and the
 * label setup methods depend on onCreate having run it first.
 */
public final class CBMoreActivity
		extends CBBaseMenuActivity {
	
	/**
	 * Bundle key under which loadPaymentDetails hands the request parameters to onCreateLoader.
	 */
	private static final String EXTRA_GET_PAYMENT_DETAILS_PARAMS	= "GET_PAYMENT_DETAILS_PARAMS";
	/**
	 * Saved-state key for mPaymentDetails, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String EXTRA_PAYMENT_DETAILS				= "PAYMENT_DETAILS";
	
	/**
	 * The manage-subscription tap event always sends this property with the "Yes" value below,
	 * because that row is shown only for non-FREE accounts.
	 */
	private static final String EVENT_PROPERTY_HAS_FULL_ACCESS		= "has_full_access";
	private static final String EVENT_PROPERTY_VALUE_YES			= "Yes";
	
	/**
	 * Shared by the expand and collapse animations; the arrow rotation copies it through
	 * getDuration so both finish together.
	 */
	private static final int DEFAULT_ANIMATION_DURATION				= 300; // milli
	
	/**
	 * Static description of one row in the options list; setupOptions reads each field to inflate
	 * and wire that row.
	 */
	private static final class Option {
		/**
		 * Assigned to the inflated row with setId, so mClickListener can dispatch on it and other
		 * methods can find the row again.
		 */
		public final int id;
		public final int layoutResId;
		public final int labelResId;
		public final int iconResId;
		/**
		 * Id given to the row's inner content container; it is hidden by default and only the
		 * radius row puts a fragment in it.
		 */
		public final int containerId;
		
		/**
		 * Uses R.id.container_contact as the container id, so every option except OPTION_RADIUS
		 * gets that same id on its hidden container.
		 */
		Option(final int id, final int layoutResId, final int labelResId, final int iconResId) {
			
			this(id, layoutResId, labelResId, iconResId, R.id.container_contact);
		}
		
		Option(final int id, final int layoutResId, final int labelResId, final int iconResId, final int containerId) {
			
			this.id = id;
			this.layoutResId = layoutResId;
			this.labelResId = labelResId;
			this.iconResId = iconResId;
			this.containerId = containerId;
		}
	}
	
	// See optionsContainer of activity_more.xml
	
	private static final Option		OPTION_ENTER_ACTIVATION_CODE	= new Option(R.id.more_option_enter_activation_code,		R.layout.view_list_item_more_option, R.string.KEnterActivationCode, R.drawable.icon_more_activation_code);
	private static final Option		OPTION_PURCHASE_FULL_ACCESS		= new Option(R.id.more_option_purchase_full_access,			R.layout.view_list_item_more_option, R.string.KPurchaseFullAccess, R.drawable.icon_more_purchase);
	private static final Option		OPTION_MANAGE_SUBSCRIPTION		= new Option(R.id.more_option_manage_subscription,			R.layout.view_list_item_more_option, R.string.KManageMySubscriptionMoreOptionFmt, R.drawable.icon_more_subscription);
	private static final Option		OPTION_MY_SAVINGS				= new Option(R.id.more_option_my_savings,					R.layout.view_list_item_more_option, R.string.KMySavings, R.drawable.icon_more_savings);
	private static final Option		OPTION_GIVE_TRIAL				= new Option(R.id.more_option_give_trial,					R.layout.view_list_item_more_option, R.string.KGiveATrialAndGetDaysFree, R.drawable.icon_more_trial);
	private static final Option		OPTION_MY_PUNCHCARDS			= new Option(R.id.more_option_my_punchcards,				R.layout.view_list_item_more_option, R.string.KMyPunchcards, R.drawable.icon_more_punchcards);
	private static final Option		OPTION_MY_PROMOTIONS			= new Option(R.id.more_option_my_promotions,				R.layout.view_list_item_more_option, R.string.KMyPromotions, R.drawable.icon_more_promotions);
	private static final Option		OPTION_MY_REMINDERS				= new Option(R.id.more_option_my_reminders,					R.layout.view_list_item_more_option, R.string.KMyReminders, R.drawable.icon_more_reminders);
	private static final Option		OPTION_NOTIFICATIONS			= new Option(R.id.more_option_notifications,				R.layout.view_list_item_more_option, R.string.KNotifications, R.drawable.icon_more_notifications);
	/**
	 * The only option built with its own container id, which is where setupOptions attaches
	 * CBMarketRadiusFragment and where the visibility methods look for the panel.
	 */
	private static final Option		OPTION_RADIUS					= new Option(R.id.more_option_radius,						R.layout.view_list_item_more_option,	R.string.KSetDistance,			R.drawable.icon_more_radius,		R.id.more_option_radius_container);
	private static final Option		OPTION_GO_OFFLINE				= new Option(R.id.more_option_go_offline,					R.layout.view_list_item_more_option, R.string.KGoOffline, R.drawable.icon_more_offline);
	// separator
	private static final Option		OPTION_TIPS_AND_HELP			= new Option(R.id.more_option_tips_and_help,				R.layout.view_list_item_more_option, R.string.KTipsAndHelp, R.drawable.icon_more_tips);
	private static final Option		OPTION_RESET_HINTS				= new Option(R.id.more_option_reset_hints,					R.layout.view_list_item_more_option, R.string.KResetHints, R.drawable.icon_more_reset_hints);
	private static final Option		OPTION_SUGGEST_MERCHANT			= new Option(R.id.more_option_suggest_merchant,				R.layout.view_list_item_more_option, R.string.KSuggestAMerchant, R.drawable.icon_more_merchant);
	private static final Option		OPTION_ABOUT					= new Option(R.id.more_option_about,						R.layout.view_list_item_more_option, R.string.KAboutObriRo, R.drawable.icon_more_about);
	private static final Option		OPTION_CRITERIA					= new Option(R.id.more_option_criteria,						R.layout.view_list_item_more_option, R.string.KCriteria, R.drawable.icon_more_criteria);
	private static final Option		OPTION_FUNDRAISING_AND_ADVERTISING	= new Option(R.id.more_option_fundraising_and_advertising,		R.layout.view_list_item_more_option, R.string.KFundraisingAndAdvertising, R.drawable.icon_more_fundrasing);
	private static final Option		OPTION_PRIVACY					= new Option(R.id.more_option_privacy,						R.layout.view_list_item_more_option, R.string.KPrivacy, R.drawable.icon_more_privacy);
	
	/**
	 * Array order is display order; a null entry is not an option but tells setupOptions to insert
	 * a horizontal separator at that point.
	 */
	private static final Option[]	OPTIONS							= {
		OPTION_ENTER_ACTIVATION_CODE,
		OPTION_PURCHASE_FULL_ACCESS,
		OPTION_MANAGE_SUBSCRIPTION,
		OPTION_MY_SAVINGS,
		OPTION_GIVE_TRIAL,
		OPTION_MY_PUNCHCARDS,
		OPTION_MY_PROMOTIONS,
		OPTION_MY_REMINDERS,
		OPTION_NOTIFICATIONS,
		OPTION_RADIUS,
		OPTION_GO_OFFLINE,
		// separator
		null,
		OPTION_TIPS_AND_HELP,
		OPTION_RESET_HINTS,
		OPTION_SUGGEST_MERCHANT,
		OPTION_ABOUT,
		OPTION_CRITERIA,
		OPTION_FUNDRAISING_AND_ADVERTISING,
		OPTION_PRIVACY,
	};
	
	//
	// member variables
	//
	
	private ViewGroup			mAccountStatusContainer;
	/**
	 * These views live inside mAccountStatusContainer and are looked up there rather than in the
	 * whole layout.
	 */
	private TextView			mEmailTextView;
	private TextView			mNicknameTextView;

	/**
	 * Parent of all inflated option rows; setupOptions empties and refills it, and the later
	 * lookups search it by option id.
	 */
	private ViewGroup			mOptionsContainer;
	
	/**
	 * One listener is shared by the status container and every option row and dispatches on the
	 * view id; any id it does not match is ignored.
	 */
	private final View.OnClickListener	mClickListener			= new View.OnClickListener() {
		@Override
		public final void onClick(final View view) {
			switch (view.getId()) {
				case R.id.container_status:
					onAccountStatusClicked(view);
					break;
				case R.id.more_option_enter_activation_code:
					onEnterActivationCodeOptionClicked(view);
					break;
				case R.id.more_option_purchase_full_access:
					onPurchaseFullAccessOptionClicked(view);
					break;
				case R.id.more_option_manage_subscription:
					onManageSubscriptionOptionClicked(view);
					break;
				case R.id.more_option_my_savings:
					onMySavingsOptionClicked(view);
					break;
				case R.id.more_option_give_trial:
					onGiveTrialOptionClicked(view);
					break;
				case R.id.more_option_my_punchcards:
					onMyPunchcardsOptionClicked(view);
					break;
				case R.id.more_option_my_promotions:
					onMyPromotionsOptionClicked(view);
					break;
				case R.id.more_option_my_reminders:
					onMyRemindersOptionClicked(view);
					break;
				case R.id.more_option_notifications:
					onNotificationsOptionClicked(view);
					break;
				case R.id.more_option_radius:
					onRadiusOptionClicked(view);
					break;
				case R.id.more_option_go_offline:
					onGoOfflineOptionClicked(view);
					break;
				case R.id.more_option_tips_and_help:
					onTipsAndHelpOptionClicked(view);
					break;
				case R.id.more_option_reset_hints:
					onResetHintsOptionClicked(view);
					break;
				case R.id.more_option_suggest_merchant:
					onSuggestMerchantOptionClicked(view);
					break;
				case R.id.more_option_about:
					onAboutOptionClicked(view);
					break;
				case R.id.more_option_criteria:
					onCriteriaOptionClicked(view);
					break;
				case R.id.more_option_fundraising_and_advertising:
					onFundraisingAndAdvertisingOptionClicked(view);
					break;
				case R.id.more_option_privacy:
					onPrivacyOptionClicked(view);
					break;
			}
		}
	};
	
	/**
	 * Source of the session's user details, which are read again on each refresh rather than
	 * stored in the activity.
	 */
	private final CBApiManager	mApiManager				= CBApiManager.getInstance();
	private final CBPreferencesManager	mPreferencesManager		= CBPreferencesManager.getInstance();
	/**
	 * Payment details from the last successful load, kept so they survive recreation through the
	 * saved-state bundle.
	 */
	private CBPaymentDetails	mPaymentDetails			= null;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		CBLogger.getInstance().log(new CBEvent(EventType.VIEW_MORE));
		
		setTitleVisibility(View.GONE);
		
		// The content view must be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.activity_more);
		
		mAccountStatusContainer = (ViewGroup)findViewById(R.id.container_status);
		mAccountStatusContainer.setOnClickListener(mClickListener);
		mEmailTextView = (TextView)mAccountStatusContainer.findViewById(R.id.text_email);
		mNicknameTextView = (TextView)mAccountStatusContainer.findViewById(R.id.text_nickname);
		
		mOptionsContainer = (ViewGroup)findViewById(R.id.container_options);
		
		// A fresh start has no loaded details; a recreated activity takes back what
		// onSaveInstanceState stored.
		if (savedInstanceState == null) {
			mPaymentDetails = null;
		} else {
			mPaymentDetails = (CBPaymentDetails)savedInstanceState.getParcelable(EXTRA_PAYMENT_DETAILS);
		}
		
		// Runs last because it needs mOptionsContainer and mClickListener to be ready.
		setupOptions();
	}
	
	@Override
	protected final void onResume() {
		
		super.onResume();
		
		// User details are fetched again on every resume so changes made on screens opened from
		// here show up when the user returns.
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		setupAccountStatus(userDetails);
		
		// Passing null starts with a location request; the actual load happens later from the
		// location callback, so the labels set at the end of this method show the cached details
		// until then.
		loadPaymentDetails(null);
		
		// Managing a subscription only makes sense for paid accounts, so the row is hidden for
		// AccountType.FREE.
		mOptionsContainer.findViewById(OPTION_MANAGE_SUBSCRIPTION.id)
				.setVisibility(userDetails.getAccountType() != AccountType.FREE ? View.VISIBLE : View.GONE);
		
		mOptionsContainer.findViewById(OPTION_MY_PUNCHCARDS.id).setVisibility(userDetails.isShowPunchcards() ? View.VISIBLE : View.GONE);
		
		mOptionsContainer.findViewById(OPTION_MY_PROMOTIONS.id).setVisibility(userDetails.getAffiliate() != null ? View.VISIBLE : View.GONE);
		
		// The trial row is shown only when a sharing URL exists; StringUtil.length is used so a
		// null URL counts as length 0.
		mOptionsContainer.findViewById(OPTION_GIVE_TRIAL.id).setVisibility(StringUtil.length(userDetails.getSharingUrlFATrial()) > 0 ? View.VISIBLE : View.GONE);
		
		// The warning badge logic applies only from Android N; on older versions the icon keeps
		// whatever state it was inflated with.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final CBBadgeImageView notificationsImageView = (CBBadgeImageView) mOptionsContainer.findViewById(OPTION_NOTIFICATIONS.id).findViewById(R.id.image_icon);
			// The badge is cleared first so a warning from an earlier resume disappears once its
			// cause is gone.
			notificationsImageView.setBadgeVisible(false);
			notificationsImageView.setBadgeLabel(null);
			final boolean notificationsManagerEnabled = CBNotificationsManager.getInstance().areOsNotificationsEnabled();
			// Flags the row with "!" when the user has at least one alert type turned on but
			// OS-level notifications are off, meaning those alerts cannot reach the user; the
			// trial-claim and promoter-purchase alerts count only where the account supports them.
			if ((userDetails.isLocationAlertEnabled() ||
					userDetails.isAlertNewCoupons() ||
					userDetails.isAlertCoolSuggestions() ||
					(userDetails.supportsTrialClaimAlert() && userDetails.isAlertTrialClaim()) ||
					(userDetails.supportsPromoterReceivedPurchaseAlert() && userDetails.isAlertPromoterReceivedPurchase()) ||
					userDetails.isAlertFavoriteExpiration() ||
					userDetails.isAlertMarketChange() ||
					userDetails.isAlertSubscriptionReminders()) && !notificationsManagerEnabled) {
				notificationsImageView.setBadgeVisible(true);
				notificationsImageView.setBadgeLabel("!");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				final boolean areLocationReminderNotificationsEnabled = userDetails.isLocationAlertEnabled();
				final boolean containsLocationReminders = userDetails.hasLocationReminders();
				final boolean hasBackgroundLocationPermission = GeoUtils.hasBackgroundLocationPermission();
				// All three must hold: location alerts on, at least one location reminder, and no
				// background permission; any one missing leaves the badge cleared.
				if (areLocationReminderNotificationsEnabled && containsLocationReminders && !hasBackgroundLocationPermission) {
					notificationsImageView.setBadgeVisible(true);
					notificationsImageView.setBadgeLabel("!");
				}
			}
		}
		
		// Fills the two payment-dependent labels from cached preferences right away;
		// onPaymentDetailsLoaded redraws them when fresh data arrives.
		setupPurchaseFullAccess(mPreferencesManager.getPaymentDetails());
		setupManageSubscription(mPreferencesManager.getPaymentDetails());
	}

	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// mPaymentDetails may still be null here, in which case a null parcelable is stored and
		// restored.
		outState.putParcelable(EXTRA_PAYMENT_DETAILS, mPaymentDetails);
	}
	
	@Override
	public Loader onCreateLoader(final int id, final Bundle args) {
	
		// The params come from the bundle built in loadPaymentDetails; any other loader id is left
		// to the base activity.
		if (id == CBGetPaymentDetailsLoader.LOADER_ID) {
			final CBGetPaymentDetailsParams params = args.getParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS);
			return new CBGetPaymentDetailsLoader(this, params);
		}
		
		return super.onCreateLoader(id, args);
	}
	
	@Override
	public void onLoadFinished(final Loader loader, final Object object) {
	
		final int loaderId = loader.getId();
		
		// The loader is destroyed as soon as it delivers, so the next initLoader call with this id
		// builds a new loader from new args; LoaderManager would otherwise hand back the finished
		// loader and ignore the new coordinates.
		getSupportLoaderManager().destroyLoader(loaderId);
		
		// The cast assumes CBGetPaymentDetailsLoader delivers a CBApiLoadResult of PaymentDetails.
		if (loaderId == CBGetPaymentDetailsLoader.LOADER_ID) {
			onLoadPaymentDetailsFinished((CBApiLoadResult<PaymentDetails>)object);
		} else {
			super.onLoadFinished(loader, object);
		}
	}
	
	@Override
	public void onLoaderReset(final Loader loader) {
	
		getSupportLoaderManager().destroyLoader(loader.getId());
	}

	//
	// CBBaseMenuActivity overrides
	//
	
	@Override
	protected CBBaseMenuActivity.MenuOption getSelectedMenuOption() {
	
		// Reports MORE to CBBaseMenuActivity as this screen's menu entry.
		return MenuOption.MORE;
	}
	
	//
	// private methods
	//	
	
	private final void onAccountStatusClicked(final View view) {
		
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_ACCOUNT_SETTINGS));
		
		final Intent intent= new Intent(this, CBAccountSettingsActivity.class);
		startActivity(intent);
	}
	
	private final void onEnterActivationCodeOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_ENTER_ACTIVATION_CODE));
		
		final Intent intent = new Intent(this, CBActivationCodeActivity.class);
		startActivity(intent);
	}
	
	private final void onPurchaseFullAccessOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_PURCHASE_FULL_ACCESS));
		
		final Intent intent = new Intent(this, CBPurchaseActivity.class);
		// Passes the layout id of a tab under a string key for CBPurchaseActivity to read.
		intent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_inside);
		startActivity(intent);
	}
	
	private final void onManageSubscriptionOptionClicked(final View view) {
	
		// Attaches has_full_access=Yes as unstructured data and marks that key as the event's
		// primary data key.
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_PURCHASE_FA_MANAGE_SUBSCRIPTION)
				.setUnstructuredData(new CBUnstructuredEventData()
						.put(EVENT_PROPERTY_HAS_FULL_ACCESS, EVENT_PROPERTY_VALUE_YES)
						.setPrimaryDataKey(EVENT_PROPERTY_HAS_FULL_ACCESS)));
		
		// Reads the cached preferences copy, not mPaymentDetails, to choose which screen to open.
		final PaymentDetails paymentDetails = mPreferencesManager.getPaymentDetails();
		// With payment details but no stored card digits, the user is sent to add a card, matching
		// the "add credit card" hint that setupManageSubscription shows in the same case; with no
		// details at all, or with a card, the payment screen opens instead.
		if (paymentDetails != null && StringUtil.length(paymentDetails.getCardEndDigits()) == 0) {
			final Intent intent = new Intent(this, CBManageCardActivity.class);
			intent.putExtra("VALIDATE_CARD_EXPIRY_TO_RENEWAL", false);
			intent.putExtra("SHOW_AFFILIATE_FIELD", true);
			intent.putExtra("SHOW_PURCHASE_DETAILS", true);
			intent.putExtra("SHOW_CHARGE_NOTICE", true);
			intent.putExtra("SHOW_AUTO_RENEW_DISCLAIMER", true);
			startActivity(intent);
		} else {
			final Intent intent = new Intent(this, CBManagePaymentActivity.class);
			startActivity(intent);
		}
	}
	
	private final void onMySavingsOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_MY_SAVINGS));
		
		final Intent intent = new Intent(this, CBSavingsActivity.class);
		startActivity(intent);
	}
	
	private final void onGiveTrialOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_GIVE_A_TRIAL));
		
		final Intent intent = new Intent(this, CBShareActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing CBShareActivity in the task is reused and the
		// activities above it are removed, instead of another copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SHARE_TYPE", CBShareActivity.ShareType.FULL_ACCESS_TRIAL);
		startActivity(intent);
	}
	
	private final void onMyPunchcardsOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_MY_PUNCHCARDS));
		
		final Intent intent = new Intent(this, CBPunchcardsActivity.class);
		startActivity(intent);
	}
	
	private final void onMyPromotionsOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_MY_PROMOTIONS));
		
		final Intent intent = new Intent(this, CBPromotionsActivity.class);
		startActivity(intent);
	}

	private final void onMyRemindersOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_MY_REMINDERS));
		
		final Intent intent = new Intent(this, CBRemindersActivity.class);
		startActivity(intent);
	}
	
	private final void onNotificationsOptionClicked(final View view) {
		
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_NOTIFICATIONS));
		
		final Intent intent = new Intent(this, CBNotificationSettingsActivity.class);
		startActivity(intent);
	}
	
	private final void onRadiusOptionClicked(final View view) {
	
		// Toggles the inline radius panel with animation; the row stays unclickable while an
		// animation runs, so repeated taps cannot start overlapping toggles.
		setRadiusFragmentVisibility(!isRadiusFragmentVisible(), true);
	}
	
	private final void onGoOfflineOptionClicked(final View view) {
	
		// Hands off to the base activity's offline request with USER_REQUEST as the reason.
		requestOfflineMode(OfflineConfirmationDialogFragment.Reason.USER_REQUEST, null, false);
	}
	
	private final void onTipsAndHelpOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_TIPS_HELP));
		
		final Intent intent = new Intent(this, CBTipsAndHelpActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Shows a confirm dialog; only a positive answer resets the context help hints and then shows
	 * a second dialog reporting success.
	 */
	private final void onResetHintsOptionClicked(final View view) {
	
		final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();
		
		final AlertDialogFragment confirmDialogFragment = new AlertDialogFragment();
		
		// One listener serves both buttons, so it dismisses the dialog first and only then checks
		// which button was pressed.
		final View.OnClickListener confirmListener = new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				
				confirmDialogFragment.dismiss();
				
				// The neutral (cancel) button falls through and does nothing after the dismiss.
				if (view.getId() == R.id.button_positive) {
					
					CBContextHelpManager.getInstance().reset();
					
					// The success dialog is built only after reset() has been called, so it never
					// appears for a cancelled request.
					final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
					
					final View.OnClickListener alertListener = new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							alertDialogFragment.dismiss();
						}
					};
					
					alertDialogFragment.setMessage(localizationManager.getString("context_onboarding_reset_successful_message"));
		        	alertDialogFragment.setPositiveButton(localizationManager.getString("context_onboarding_reset_successful_button"), alertListener);
		        	alertDialogFragment.setCancelable(true);
		        	alertDialogFragment.show(getSupportFragmentManager(), null);
				}
			}
		};
		
		confirmDialogFragment.setMessage(localizationManager.getString("context_onboarding_reset_confirm_message"));
		confirmDialogFragment.setPositiveButton(localizationManager.getString("context_onboarding_reset_confirm_button_confirm"), confirmListener);
		// Cancel is placed on the neutral button, which is why the listener above tests only for
		// button_positive.
		confirmDialogFragment.setNeutralButton(localizationManager.getString("context_onboarding_reset_confirm_button_cancel"), confirmListener);
        // Cancelable, so back or tapping outside also closes it without a reset.
        confirmDialogFragment.setCancelable(true);
        confirmDialogFragment.show(getSupportFragmentManager(), null);
	}
	
	private final void onSuggestMerchantOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_SUGGEST_MERCHANT));
		
		final Intent intent = new Intent(this, CBSuggestMerchantActivity.class);
		startActivity(intent);
	}
	
	private final void onAboutOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_ABOUT));
		
		final Intent intent = new Intent(this, CBAboutActivity.class);
		startActivity(intent);
	}
	
	private final void onCriteriaOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_CRITERIA));
		
		final Intent intent = new Intent(this, CBCriteriaActivity.class);
		startActivity(intent);
	}
	
	private final void onFundraisingAndAdvertisingOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_FUNDRASING_ADVERTISING));
		
		final Intent intent = new Intent(this, CBFundraisingAdvertisingActivity.class);
		startActivity(intent);
	}
	
	private final void onPrivacyOptionClicked(final View view) {
	
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_MORE_PRIVACY));
		
		final Intent intent = new Intent(this, CBPrivacyPolicyActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Runs in two stages: with a null location it asks for a fix and calls itself again from the
	 * callback, and with a location it starts the payment-details loader for those coordinates.
	 */
	private final void loadPaymentDetails(final Location location) {
	
		if (location == null) {
			// get the current location so we can get the payment details relative to the location
			final LocationRequest locationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(0)
					.setFastestInterval(0)
					.setSmallestDisplacement(0);
			
			// A callback with a null location is ignored, so no load starts until a real fix
			// arrives.
			GeoUtils.tryUpdateLocation(locationRequest,
					new LocationListener() {
						@Override
						public final void onLocationChanged(final Location location) {
							if (location != null) {
								loadPaymentDetails(location);
							}
						}
					},
					1000, Float.POSITIVE_INFINITY, true, true);
		} else {
			
			final CBGetPaymentDetailsParams params = new CBGetPaymentDetailsParams();
			params.setLatitude(location.getLatitude());
			params.setLongitude(location.getLongitude());
			
			final Bundle args = new Bundle();
			args.putParcelable(EXTRA_GET_PAYMENT_DETAILS_PARAMS, params);
			
			// initLoader with the fixed LOADER_ID; onLoadFinished destroys the loader, which lets
			// the next resume start a new request.
			getSupportLoaderManager().initLoader(CBGetPaymentDetailsLoader.LOADER_ID, args, this);
		}
	}
	
	private final void onLoadPaymentDetailsFinished(final CBApiLoadResult<PaymentDetails> result) {
	
		final HttpResponse<PaymentDetails> response = result.getResult();
		
		// Only an HTTP 200 response is used; a null or failed response leaves the labels drawn
		// from cached preferences in place.
		if (response != null && response.getCode() == 200) {
			onPaymentDetailsLoaded(response.getObject());
		}
	}
	
	private final void onPaymentDetailsLoaded(final PaymentDetails paymentDetails) {
	
		// Wrapped in CBPaymentDetails so the object can be written to the saved-state bundle.
		mPaymentDetails = new CBPaymentDetails(paymentDetails);
		
		setupPurchaseFullAccess(mPaymentDetails);
		
		setupManageSubscription(mPaymentDetails);
	}
	
	private final void setupAccountStatus(final UserDetails userDetails) {
		
		mNicknameTextView.setText(userDetails.getNickname());
		// Checks the text view's length after setting it, so a null or empty nickname hides the
		// line rather than leaving a blank gap.
		mNicknameTextView.setVisibility(mNicknameTextView.length() > 0 ? View.VISIBLE : View.GONE);
		
		mEmailTextView.setText(userDetails.getEmail());
	}
	
	private final void setupOptions() {
		
		// Clears any existing children so a second call would not duplicate the rows.
		mOptionsContainer.removeAllViews();
		
		final LayoutInflater layoutInflater = getLayoutInflater();
		
		for (final Option option : OPTIONS) {
			// A null entry in OPTIONS stands for a separator view instead of a row.
			if (option == null) {
				mOptionsContainer.addView(layoutInflater.inflate(R.layout.view_more_separator_horizontal, mOptionsContainer, false));
			} else {
				final View optionView = layoutInflater.inflate(option.layoutResId, mOptionsContainer, false);
				// The inflated layout's own id is replaced with the option id, which
				// mClickListener and the later findViewById lookups depend on.
				optionView.setId(option.id);
				optionView.setOnClickListener(mClickListener);
				((ImageView)optionView.findViewById(R.id.image_icon)).setImageResource(option.iconResId);
				((TextView)optionView.findViewById(R.id.text_label)).setText(CompatUtils.Html.fromHtml(getString(option.labelResId)));
				
				final View contentContainer = optionView.findViewById(R.id.container_content);
				// The shared content container is also renamed, giving the radius row the id its
				// fragment is attached to.
				contentContainer.setId(option.containerId);
				contentContainer.setVisibility(View.GONE);
				
				if (option == OPTION_RADIUS) {
					// After recreation the fragment manager has already restored the fragment
					// under this tag, so it is reused rather than added a second time.
					final CBMarketRadiusFragment existingFragment = (CBMarketRadiusFragment)getSupportFragmentManager().findFragmentByTag("CBMarketRadiusFragment");
					final CBMarketRadiusFragment marketRadiusFragment = existingFragment != null ? existingFragment : new CBMarketRadiusFragment();
					// The listener is set each time because a restored fragment does not bring
					// back the listener it had before recreation.
					marketRadiusFragment.setListener(new CBMarketRadiusFragment.Listener() {
						@Override
						public final void onSaved(final CBMarketRadiusFragment fragment, final UserDetails userDetails) {
							
							// After a save the panel collapses only if it is open, so it is not
							// toggled into view by mistake.
							final ViewGroup marketRadiusFragmentContainer = findViewById(R.id.more_option_radius).findViewById(R.id.more_option_radius_container);
							if (marketRadiusFragmentContainer.getVisibility() == View.VISIBLE) {
								setRadiusFragmentVisibility(false, true);
							}
						}
					});
					
					// A transaction is committed only for a new fragment; a restored one is
					// already attached to the container.
					if (existingFragment == null) {
						final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.add(option.containerId, marketRadiusFragment, "CBMarketRadiusFragment");
						fragmentTransaction.commit();
					}
				}
				
				mOptionsContainer.addView(optionView);
			}
		}
	}
	
	private final void setupPurchaseFullAccess(final PaymentDetails paymentDetails) {
		
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		final TextView labelTextView = (TextView)mOptionsContainer.findViewById(OPTION_PURCHASE_FULL_ACCESS.id).findViewById(R.id.text_label);
							
		final StringBuilder label = new StringBuilder();
		
		// The base text differs for free accounts and for accounts that already have full access.
		label.append(getString(userDetails.getAccountType() == AccountType.FREE ? R.string.KPurchaseFullAccess : R.string.KPurchaseFullAccessRefill));
		
		// Either a null payment-details object or a missing affiliate name leaves only the base
		// text.
		final Affiliate affiliate = paymentDetails != null ? paymentDetails.getAffiliate() : null;
		final String affiliateName = affiliate != null ? affiliate.getName() : null;
		// With an affiliate named Foo, the label becomes the base text, an HTML line break, then
		// the affiliate format string filled with Foo inside small tags.
		if (StringUtil.length(affiliateName) > 0) {
			label.append("<br>").append("<small>").append(String.format(getString(R.string.KAndBenefitAffiliateFmt), affiliateName)).append("</small>");
		}
		labelTextView.setText(CompatUtils.Html.fromHtml(label.toString()));
	}
	
	/**
	 * Does nothing for free accounts, whose row onResume hides.
	 */
	private final void setupManageSubscription(final PaymentDetails paymentDetails) {
		
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		if (userDetails.getAccountType() != AccountType.FREE) {
			
			final View optionView = mOptionsContainer.findViewById(OPTION_MANAGE_SUBSCRIPTION.id);
			final TextView labelTextView = (TextView)optionView.findViewById(R.id.text_label);
			final TextView moreTextView = (TextView)optionView.findViewById(R.id.text_more);
			
			String autoRenewOn = null;
			final String endDate = paymentDetails != null ? paymentDetails.getFullAccessEndDate() : null;
			// A value of three hyphen-separated parts such as YYYY-MM-DD becomes MM/DD/YYYY; any
			// other number of parts leaves autoRenewOn null.
			final String[] pieces = endDate != null ? endDate.split("-") : null;
			if (pieces != null && pieces.length == 3) {
				autoRenewOn = String.format("%1$s/%2$s/%3$s", pieces[1], pieces[2], pieces[0]);
			} 
			
			// Starts empty, so the row label is still filled when no usable end date exists.
			String fullAccessRenewal = "";
			if (autoRenewOn != null) {
				// autoRenewOn can only be set when paymentDetails was non-null, so this
				// dereference is reached only with details present.
				if (paymentDetails.isAutoRenewal()) {
					fullAccessRenewal = String.format(getString(R.string.KFullAccessAutoRenewsOnFmt),autoRenewOn);
				} else {
					// Non-renewing accounts get the end-date text, and when the account allows
					// full-access offers it is followed by two non-breaking spaces and a
					// parenthesized prompt to turn auto renew on.
					fullAccessRenewal = String.format("%1$s%2$s",
							String.format(getString(R.string.KFullAccessEndsOnFmt),autoRenewOn),
							userDetails.isSolicitFullAccess() ? String.format("\u00a0\u00a0(%1$s)", getString(R.string.KTurnOnAutoRenewNBSP)) : "");
				}
			}
			
			// The option's label resource is a format string that takes the renewal text as its
			// argument.
			labelTextView.setText(CompatUtils.Html.fromHtml(String.format(getString(OPTION_MANAGE_SUBSCRIPTION.labelResId), fullAccessRenewal)));
			
			// Same card-missing test as onManageSubscriptionOptionClicked, so the hint appears
			// exactly when a tap will go to the add-card screen.
			if (paymentDetails != null && StringUtil.length(paymentDetails.getCardEndDigits()) == 0) {
				moreTextView.setVisibility(View.VISIBLE);
				moreTextView.setText(R.string.KAddCreditCardU);
			} else {
				moreTextView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Open means the container is VISIBLE; during a collapse it stays VISIBLE until the animation
	 * ends.
	 */
	private final boolean isRadiusFragmentVisible() {
	
		final ViewGroup marketRadiusFragmentContainer = findViewById(R.id.more_option_radius).findViewById(R.id.more_option_radius_container);
		return marketRadiusFragmentContainer.getVisibility() == View.VISIBLE;
	}
	
	private final void setRadiusFragmentVisibility(final boolean visible, final boolean animated) {
		
		final View radiusOptionView = findViewById(R.id.more_option_radius);
		final ViewGroup marketRadiusFragmentContainer = radiusOptionView.findViewById(R.id.more_option_radius_container);
		// Expanding shows the container first, because measuring and animating need it laid out as
		// visible.
		if (visible) {
			marketRadiusFragmentContainer.setVisibility(View.VISIBLE);
			if (animated) {
				marketRadiusFragmentContainer.clearAnimation();
				// Measures at the parent's exact width with unbounded height, giving the natural
				// height of the fragment content; for a parent 1080 px wide, the content is
				// measured at 1080 px and may be any height.
				marketRadiusFragmentContainer.measure(View.MeasureSpec.makeMeasureSpec(
						((View) marketRadiusFragmentContainer.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				final int measuredHeight = marketRadiusFragmentContainer.getMeasuredHeight();
				// With zero measured height the container stays visible without animation and the
				// arrow is not rotated.
				if (measuredHeight > 0) {
					// Blocks taps on the row until the animation listener makes it clickable
					// again.
					radiusOptionView.setClickable(false);
					
					// The animation is given 0 and the measured height as its last two values, so
					// it grows the container from nothing to its content height.
					final ViewSizeAnimation expandAnimation = new ViewSizeAnimation(marketRadiusFragmentContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, measuredHeight);
					expandAnimation.setDuration(DEFAULT_ANIMATION_DURATION);
					expandAnimation.setAnimationListener(new AnimationAdapter() {
						@Override
						public final void onAnimationEnd(final Animation animation) {
							animation.setAnimationListener(null);
							expandAnimation.setAnimationListener(null);
							marketRadiusFragmentContainer.clearAnimation();
							radiusOptionView.setClickable(true);
						}
					});
					marketRadiusFragmentContainer.startAnimation(expandAnimation);
					// Layout height is set to 0 right after starting, so the container does not
					// appear at full size in layout before the animation changes it.
					marketRadiusFragmentContainer.getLayoutParams().height = 0;
					
					final ImageView arrowImageView = radiusOptionView.findViewById(R.id.icon_arrow);
					final ViewPropertyAnimator arrowRotateAnimation = arrowImageView.animate();
					// rotationBy is relative, so each expand's +90 is undone by a collapse's -90;
					// keeping the row unclickable during animations stops turns from stacking up.
					arrowRotateAnimation.rotationBy(90f).setDuration(expandAnimation.getDuration()).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animator) {
							animator.removeListener(this);
							arrowRotateAnimation.setListener(null);
                            arrowImageView.clearAnimation();
                        }
					}).start();
				}
			}
		} else {
			// An unanimated hide just sets GONE in the final else branch.
			if (animated) {
				marketRadiusFragmentContainer.clearAnimation();
				// Uses the height from the last layout pass rather than measuring again.
				final int measuredHeight = marketRadiusFragmentContainer.getMeasuredHeight();
				// A container that never got a height is hidden directly in the else branch.
				if (measuredHeight > 0) {
					radiusOptionView.setClickable(false);
					
					final ViewSizeAnimation collapseAnimation = new ViewSizeAnimation(marketRadiusFragmentContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, measuredHeight, 0);
					collapseAnimation.setDuration(DEFAULT_ANIMATION_DURATION);
					collapseAnimation.setAnimationListener(new AnimationAdapter() {
						@Override
						public final void onAnimationEnd(final Animation animation) {
							animation.setAnimationListener(null);
							collapseAnimation.setAnimationListener(null);
							marketRadiusFragmentContainer.clearAnimation();
							// GONE is set only once the collapse ends, so the content stays
							// visible while shrinking.
							marketRadiusFragmentContainer.setVisibility(View.GONE);
							radiusOptionView.setClickable(true);
						}
					});
					marketRadiusFragmentContainer.startAnimation(collapseAnimation);
					
					final ImageView arrowImageView = radiusOptionView.findViewById(R.id.icon_arrow);
					final ViewPropertyAnimator arrowRotateAnimation = arrowImageView.animate();
					// Turns the arrow back by the same 90 degrees, over the collapse duration.
					arrowRotateAnimation.rotationBy(-90f).setDuration(collapseAnimation.getDuration()).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(final Animator animator) {
							animator.removeListener(this);
							arrowRotateAnimation.setListener(null);
	                        arrowImageView.clearAnimation();
	                    }
					}).start();
				} else {
					// Nothing to animate, so the container is hidden immediately.
					marketRadiusFragmentContainer.setVisibility(View.GONE);
				}
			} else {
				// Without animation the container is hidden at once and the arrow is left as it
				// was.
				marketRadiusFragmentContainer.setVisibility(View.GONE);
			}
		}
	}
}

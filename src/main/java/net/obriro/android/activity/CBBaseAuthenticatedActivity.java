package net.obriro.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;

import com.calrebex.android.event.Event;
import com.calrebex.android.network.NetworkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBNotificationsManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.CBVersion;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBApiExceptionEvent;
import net.obriro.android.event.CBApiNetworkExceptionEvent;
import net.obriro.android.event.CBLoginTimeoutEvent;
import net.obriro.android.event.CBPunchcardScanPublishedEvent;
import net.obriro.android.event.CBSessionSourceEvent;
import net.obriro.android.fragment.dialog.OfflineConfirmationDialogFragment;
import net.obriro.android.fragment.dialog.PunchScanResultDialogFragment;
import net.obriro.android.util.StringUtil;
import net.obriro.android.util.TimeUtils;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.UserDetails;

/**
 * A base activity class for application views that require an authenticated user session.
 * 
 *
 */
public abstract class CBBaseAuthenticatedActivity extends CBBaseLocationAwareActivity {

	static {
		// Set up the handling of app visibility so that the next app session will handle popup screens again
		((CBApplication) CBApplication.getInstance()).addVisibilityListener(new CBApplication.ApplicationVisibilityAdapter() {
			@Override
			public final void onApplicationInBackground() {
				// Runs whenever the whole app goes to the background, so the next foreground
				// session shows its popup screens again even if a deep link turned them off.
				sHandlesPopupScreens = true;
			}
		});
	}

	/**
	 * This key is also used for the saved instance state, so the pending link survives recreation
	 * under the same name.
	 */
	public static final String EXTRA_EXECUTABLE_DEEP_LINK = "EXECUTABLE_DEEP_LINK";
	public static final String EXTRA_SKIP_AUTHENTICATION_CHECK = "SKIP_AUTHENTICATION_CHECK";

	/**
	 * Indicates whether the current or a following activity of this type is responsible for the popup screen handling such as
	 * {@link #shouldQueryDontLoseYourCoupons()}, {@link #shouldQueryFullAccessEnded()}, etc.
	 * 
	 */
	private static boolean sHandlesPopupScreens = true;

	/**
	 * Process-wide and never reset here, so the notification services screen is launched at most
	 * once per process.
	 */
	private static boolean sShownNotificationServices; 	

	private static final List<Class<? extends Event>> EVENTS = Arrays.asList(CBLoginTimeoutEvent.class, 
			CBApiExceptionEvent.class, CBApiNetworkExceptionEvent.class, CBPunchcardScanPublishedEvent.class,
			CBSessionSourceEvent.class);

	/**
	 * Deep link to execute when this activity resumes.
	 *
	 */
	private Uri mExecutableDeepLink;

	/**
	 * Prevents stacking a second offline dialog. The dismiss listener clears it again.
	 */
	private boolean mShowingOfflineDialog; 	
	
	private final CBApplication mApplication;
	private final CBApiManager mApiManager;
	private final CBConfigsManager mConfigsManager;	
	private final NetworkManager mNetworkManager;
	private final CBPreferencesManager mPreferencesManager;
	
	/**
	 * Listener that receives events from the {@link NetworkManager}.
	 * 
	 */
	private final NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
		@Override
		public final void onNetworkEvent(Intent intent) {
			CBBaseAuthenticatedActivity.this.onNetworkEvent(intent);
		}
	};	

	public CBBaseAuthenticatedActivity() {
		super();
		mApplication = (CBApplication)CBApplication.getInstance();
		mApiManager = CBApiManager.getInstance();
		mNetworkManager = NetworkManager.getInstance();
		mConfigsManager = CBConfigsManager.getInstance();
		mPreferencesManager = CBPreferencesManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
				
		// a user session is required for all authenticated activities so leave if there isn't one
		if (!intent.getBooleanExtra(EXTRA_SKIP_AUTHENTICATION_CHECK, false) && mApiManager.getUserSession() == null) {
			onSessionExpired();
			finish();
			return;
		}
			
		// A fresh launch takes the link from the intent. A recreated activity uses the saved value
		// instead, which is null once the link has run, so it is not executed twice.
		if (savedInstanceState == null) {
			mExecutableDeepLink = (Uri)intent.getParcelableExtra(EXTRA_EXECUTABLE_DEEP_LINK);
		} else {
			mExecutableDeepLink = (Uri)savedInstanceState.getParcelable(EXTRA_EXECUTABLE_DEEP_LINK);
		}
		
		mShowingOfflineDialog = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces any pending link. A new intent without the extra clears it.
		mExecutableDeepLink = (Uri)intent.getParcelableExtra(EXTRA_EXECUTABLE_DEEP_LINK);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mNetworkManager.addListener(mNetworkListener);

		// execute a pending deep link; popup screens are not handled by this session afterwards
		if (mExecutableDeepLink != null) {
			// After a deep link the popup screens stay off until the app next goes to the
			// background.
			sHandlesPopupScreens = false;

			CBDeepLinkManager.getInstance().handle(this, mExecutableDeepLink);

			// Cleared so the link runs only once, not again on a later resume.
			mExecutableDeepLink = null;
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	
		// Runs after onResume, so a deep link handled there has already turned popup handling off.
		if (handlesPopupScreens()) {
			handlePopupScreens();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mNetworkManager.removeListener(mNetworkListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_EXECUTABLE_DEEP_LINK, mExecutableDeepLink);
	}

	/**
	 * Requests this activity offer to switch to offline mode.  This can only succeed if this activity is still
	 * visible and if a similar request isn't already being handled.
	 *
	 * @param reason reason for offline mode request
	 * @param message override message or {@code null} to provide an appropriate default
	 * @param autoDismiss indicates whether the dialog will be auto dismissed
	 */
	protected void requestOfflineMode(final OfflineConfirmationDialogFragment.Reason reason,
			final String message, final boolean autoDismiss) {

		// Silently ignored when not visible or when an offline dialog is already up.
		if ((!isVisible()) || mShowingOfflineDialog) {
			return;
		}

		final OfflineConfirmationDialogFragment dialog = new OfflineConfirmationDialogFragment();
		dialog.setReason(reason);
		dialog.setAutoDismiss(autoDismiss);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mShowingOfflineDialog = false;
			}
		});
		
		// Only a non-empty message overrides the dialog's default text.
		if (StringUtil.length(message) > 0) {
			dialog.setMessage(message);
		}

		dialog.show(getSupportFragmentManager(), null);

		// Set after show(). Only the dismiss listener resets it.
		mShowingOfflineDialog = true;
	}		
	
	@Override
	protected List<Class<? extends Event>> getHandledEvents() {
		final List<Class<? extends Event>> superEventClasses = super.getHandledEvents();
		// Copies EVENTS because Arrays.asList returns a fixed-size list, and addAll on it would
		// throw.
		final List<Class<? extends Event>> result = new ArrayList<Class<? extends Event>>(EVENTS);
		if (superEventClasses != null && superEventClasses.size() > 0) {
			result.addAll(superEventClasses);
		}
		return result;
	}
	
	protected final CBApplication.NetworkingMode getNetworkingMode() {
		return mApplication.getNetworkingMode();
	}	
	
	@Override
	public final void onEvent(Event event) {
		// Error and scan dialogs are dropped while hidden, before the base class dispatches the
		// event.
		if ((!isVisible()) && 
			(event instanceof CBApiExceptionEvent || event instanceof CBPunchcardScanPublishedEvent)) {
			// there is no point in showing error dialogs if this activity isn't visible, and 
			// it's too difficult to differentiate between API exception intents triggered by 
			// actions on this activity and ones triggered elsewhere
			return;
		}
	
		super.onEvent(event);
	}
	
	@Override
	protected void handleEvent(Event event) {
		super.handleEvent(event);
		
		if (event instanceof CBLoginTimeoutEvent) {
			onLoginTimeoutEvent((CBLoginTimeoutEvent)event);
		} else if (event instanceof CBApiExceptionEvent) {
			onApiExceptionEvent((CBApiExceptionEvent)event);
		} else if (event instanceof CBPunchcardScanPublishedEvent) {
			onPunchcardScanPublishedEvent((CBPunchcardScanPublishedEvent)event);
		} else if (event instanceof CBSessionSourceEvent) {
			onSessionSourceEvent((CBSessionSourceEvent)event);
		}
	}

	/**
	 * Indicates whether the current activity is responsible for handling popup screens for
	 * a new session.
	 */
	protected boolean handlesPopupScreens() {
		return sHandlesPopupScreens;
	}

	/**
	 * Handles popup screens for a new session.
	 * 
	 * @see {@link #sHandlesPopupScreens}
	 */
	private final void handlePopupScreens() {
		// Only a DEFAULT session source shows popups. Other sources leave the flag set, so a later
		// CBSessionSourceEvent can retry.
		final CBApplication.SessionSource sessionSource = mApplication.getSessionSource();		
		if (sessionSource == CBApplication.SessionSource.DEFAULT) {
			// Cleared before any check, so a session gets at most one popup. The checks below run
			// in priority order, and only the first match is shown.
			sHandlesPopupScreens = false;

			if (shouldQueryApplicationUpdate()) {
				startActivity(new Intent(this, CBQueryApplicationUpdateActivity.class));
			} else if (shouldQueryCheckDomainConfirmationEmail()) {
				startActivity(new Intent(this, CBQueryCheckDomainConfirmationEmailActivity.class));
			} else if (shouldQueryFullAccessEnded()) {
				startActivity(new Intent(this, CBQueryFullAccessEndedActivity.class));
			} else if (shouldQueryDontLoseYourCoupons()) {
				startActivity(new Intent(this, CBQueryDontLoseYourCouponsActivity.class));
			} else if (shouldQueryTrialUpgrade()) {
				startActivity(new Intent(this, CBQueryTrialUpgradeActivity.class));
			} else if (shouldShowNotificationServices()) {
				startActivity(new Intent(this, CBNotificationServicesActivity.class));
				// Marks the process so shouldShowNotificationServices returns false from now on.
				sShownNotificationServices = true;
			}
		}
	}

	protected boolean shouldQueryApplicationUpdate() {
		// Requires a user session. These checks dereference it without a null test.
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		if (userDetails.isShowAppNeedsUpdateScreen()) {
			final Date lastShown = mPreferencesManager.getApplicationUpdateQueryLastShown();
			// The first showing on a given day is always allowed.
			if (lastShown == null || !DateUtils.isToday(lastShown.getTime())) {
				return true;
			}
			final int currentSessionCount = mPreferencesManager.getUserSessionsCount();
			final int lastShownSession = mPreferencesManager.getApplicationUpdateQueryLastShownSession();
			// Not twice in the same app session.
			if (currentSessionCount == lastShownSession) {
				return false;
			}
			final int maximumDailyCount = mConfigsManager.getInt("app_needs_update_attempts_per_day");
			// Daily cap. For example, with 3 attempts per day and a daily count of 3, nothing more
			// is shown today.
			if (mPreferencesManager.getApplicationUpdateQueryDailyDisplayCount() >= maximumDailyCount) {
				return false;
			}
			return true;
		}
		return false;
	}

	protected boolean shouldQueryCheckDomainConfirmationEmail() {
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		if (userDetails.isShowCheckDomainConfirmationEmailScreen()) {
			final int maximumCount = mConfigsManager.getInt("check_your_domain_confirmation_email_attempts");
			if (mPreferencesManager.getCheckDomainConfirmationEmailQueryDisplayCount() < maximumCount) {
				final Date lastShown = mPreferencesManager.getCheckDomainConfirmationEmailQueryLastShown();
				// Shown while under the total cap, when it was last shown on another day or in a
				// different session.
				if ((lastShown == null) || (!DateUtils.isToday(lastShown.getTime())) || mPreferencesManager.getUserSessionsCount() != mPreferencesManager.getCheckDomainConfirmationEmailQueryLastShownSession()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indicates whether the full access ended popup screen should be shown for this session.
	 * 
	 */
	protected boolean shouldQueryFullAccessEnded() {
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		// A denial stops this screen for good. Otherwise it is capped in total and shown at most
		// once per calendar day.
		if (userDetails.isShowFullAccessEndedScreen() && !mPreferencesManager.isFullAccessEndedQueryDenied()) {			
			final int maximumCount = mConfigsManager.getInt("full_access_ended_attempts");
			if (mPreferencesManager.getFullAccessEndedQueryDisplayCount() < maximumCount) {
				final Date lastShown = mPreferencesManager.getFullAccessEndedQueryLastShown();
				if ((lastShown == null) || !DateUtils.isToday(lastShown.getTime())) {				
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indicates whether the dont lose your coupons popup screen should be shown for this session.
	 * 
	 */
	protected boolean shouldQueryDontLoseYourCoupons() {
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		// Same rule as the full access ended screen: stopped by denial, capped in total, and at
		// most once per day.
		if (userDetails.isShowDontLoseYourCouponsScreen() && !mPreferencesManager.isDontLoseYourCouponsQueryDenied()) {			
			final int maximumCount = mConfigsManager.getInt("dont_lose_your_coupons_attempts");
			if (mPreferencesManager.getDontLoseYourCouponsQueryDisplayCount() < maximumCount) {
				final Date lastShown = mPreferencesManager.getDontLoseYourCouponsQueryLastShown();
				if ((lastShown == null) || !DateUtils.isToday(lastShown.getTime())) {				
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indicates whether the trial upgrade popup screen should be shown for this session.
	 */
	protected boolean shouldQueryTrialUpgrade() {
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		if (userDetails.isShowUpgradeFreeTrialScreen()) {			
			final int maximumCount = mConfigsManager.getInt("upgrade_free_trial_attempts");
			if (mPreferencesManager.getTrialUpgradeQueryDisplayCount() < maximumCount) {
				final int minimumDaysBetweenAttempts = mConfigsManager.getInt("upgrade_free_trial_minimum_days_between_attempts");
				final Date lastShown = mPreferencesManager.getTrialUpgradeQueryLastShown();
				// Spacing is measured in days. For example, with a minimum of 7 and a last showing
				// 3 days ago, it is not shown.
				if ((lastShown == null) ||
						(TimeUtils.daysBetween(System.currentTimeMillis(), lastShown.getTime()) >= minimumDaysBetweenAttempts)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indicate whether notification services should be shown for this session.
	 */
	protected boolean shouldShowNotificationServices() {

		// bail out early if the user has no alerts enabled
		final UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
		// Trial claim and promoter purchase alerts count only where the user details report
		// support for them.
		final boolean hasAlerts = userDetails.isLocationAlertEnabled() || userDetails.isAlertNewCoupons() ||
				userDetails.isAlertCoolSuggestions() || (userDetails.supportsTrialClaimAlert() && userDetails.isAlertTrialClaim()) ||
				(userDetails.supportsPromoterReceivedPurchaseAlert() && userDetails.isAlertPromoterReceivedPurchase()) ||
				userDetails.isAlertFavoriteExpiration() || userDetails.isAlertMarketChange() ||
				userDetails.isAlertSubscriptionReminders();
		if (!hasAlerts) {
			return false;
		}

		// nothing to do if OS notifications are already enabled
		if (CBNotificationsManager.getInstance().areOsNotificationsEnabled()) {
			return false;
		}

		// show at most once per process and once per application version
		if (sShownNotificationServices) {
			return false;
		}

		final CBVersion notificationServicesLastShownVersion = mPreferencesManager
				.getNotificationServicesLastShownVersion();
		final CBVersion currentVersion = ((CBApplication) CBApplication.getInstance()).version;

		// Any different version string triggers it, not only a newer one. The stored version must
		// not be null, or compareTo throws.
		return notificationServicesLastShownVersion.compareTo(currentVersion) != 0;
	}
	
	/**
	 * Handles a {@link CBLoginTimeoutEvent}.
	 * 
	 */
	private final void onLoginTimeoutEvent(CBLoginTimeoutEvent event) {
		onSessionExpired();
	}
	
	/**
	 * Handles a {@link CBApiExceptionEvent} by offering offline mode while online.
	 */
	private final void onApiExceptionEvent(CBApiExceptionEvent event) {
		// Offline mode is only offered while online. Network exceptions get the NOT_CONNECTED
		// reason and all other API errors get API_ERROR.
		if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
			if (event instanceof CBApiNetworkExceptionEvent) {
				requestOfflineMode(OfflineConfirmationDialogFragment.Reason.NOT_CONNECTED, event.message, false);
			} else {
				requestOfflineMode(OfflineConfirmationDialogFragment.Reason.API_ERROR, event.message, false);
			}
		}
	}

	/**
	 * Handles {@link Intent} network messages.
	 */
	protected void onNetworkEvent(Intent intent) {
		// Auto-dismissed, unlike the API error dialogs.
		if (!mNetworkManager.isConnected() && getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
			requestOfflineMode(OfflineConfirmationDialogFragment.Reason.NOT_CONNECTED, null, true);
		}
	}	
	
	/**
	 * Handles {@link CBPunchcardScanPublishedEvent} messages that indicate a punchcard scan
	 * has been published.
	 * 
	 */
	private final void onPunchcardScanPublishedEvent(final CBPunchcardScanPublishedEvent event) {
		final Handler handler = getMainHandler();
		// Events can arrive off the main thread. The method re-posts itself to the main handler,
		// then shows the dialog on that pass.
		if (Thread.currentThread().getId() != handler.getLooper().getThread().getId()) {
			// switch over to the main thread, if we aren't on it already
			handler.post(new Runnable() {
				@Override
				public void run() {
					onPunchcardScanPublishedEvent(event);
				}
			});
			return;
		}

		final HttpResponse httpResponse = event.response;
		final String responseMessage = httpResponse.getMessage();
		// Expects the response object to be a Punchcard array. Any other type throws
		// ClassCastException.
		final Punchcard[] punchcards = (Punchcard[])httpResponse.getObject();

		final PunchScanResultDialogFragment scanResultDialog = new PunchScanResultDialogFragment();

		final View.OnClickListener onPositiveButtonClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				scanResultDialog.dismiss();
			}
		};
		scanResultDialog.setMessage(responseMessage);
		scanResultDialog.setPunchcards(punchcards);
		scanResultDialog.setPositiveButton(getString(R.string.KOk), onPositiveButtonClickListener);

		scanResultDialog.show(getSupportFragmentManager(), null);
	}

	/**
	 * Handles a {@link CBSessionSourceEvent} by handling popup screens if this activity
	 * is responsible for them.
	 */
	private final void onSessionSourceEvent(CBSessionSourceEvent event) {
		if (handlesPopupScreens()) {
			handlePopupScreens();
		}
	}
	
	/**
	 * Handle the need to force the user to re-login when their current session has expired.
	 * 
	 */
	private final void onSessionExpired() {
		final Intent realIntent = new Intent(this, CBOnboardingActivity.class);
		// CLEAR_TOP returns to the root activity, which receives the onboarding intent to forward
		// to.
		final Intent intent = new Intent(this, CBRootActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", realIntent);
		startActivity(intent);
	}
	
}

/*
 * Shows one coupon's details, decides which redeem buttons appear, and manages a reminder for that
 * coupon. setData can arrive before or after the view exists. It stores the coupon, location and
 * preview state, looks up the coupon's saved config and any scheduled reminder, and runs setup
 * only if a view is already there; otherwise onViewCreated runs setup later. Button taps go
 * through one click listener to a reminder dialog or a redeem flow. Redeem results come back
 * through onActivityResult to the FragmentListener. Reminder state is split between a config row
 * in the database, an attempts counter in preferences and a scheduled work item.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrebex.android.util.SafeComparator;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBBaseMenuActivity;
import net.obriro.android.activity.CBRedeemActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBCouponConfig;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBRedeemable;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.fragment.dialog.RedemptionConfirmationDialog;
import net.obriro.android.fragment.dialog.ScheduleReminderDialogFragment;
import net.obriro.android.graphics.drawable.RotatedDrawable;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CBWorkManager;
import net.obriro.android.worker.CouponReminderWorkExecutor;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Redeemable;

public class CBCouponDetailsFragment extends CBBaseFragment {

	private static final String EVENT_PROPERTY_PREVIEW = "preview";
	private static final String EVENT_PROPERTY_ALERT_COUNT = "alert_count";
	private static final String EVENT_PROPERTY_ALERT_DATE_TIME = "alert_date_time";
	private static final String EVENT_PROPERTY_VALUE_PURCHASE = "purchase";
	private static final String EVENT_PROPERTY_VALUE_REFILL = "refill";
	/**
	 * Pattern for the logged alert_date_time property: full date, 24-hour time and a numeric zone
	 * offset, always formatted with Locale.US so the value does not vary with the device language.
	 */
	private static final String EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * Month/day plus time with no year, used for the dialog subtitle and the confirmation toast
	 * when the device is set to 24-hour time; the AM/PM variant below is used otherwise.
	 */
	private static final String DATE_TIME_FORMAT_24 = "MM/dd H:mm";
	private static final String DATE_TIME_FORMAT_AM_PM = "MM/dd h:mm a";

	/**
	 * Pre-increments the inherited static counter once, when this class is initialised, so redeem
	 * results can be told apart in onActivityResult; any other request code is passed to super.
	 */
	private final static int REQUEST_CODE_REDEEM = ++REQUEST_CODE_GENERATOR;

	/**
	 * Singletons are fetched once, when the fragment instance is constructed, and used by every
	 * method below.
	 */
	private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();
	private final CBConfigsManager mConfigsManager = CBConfigsManager.getInstance();
	private final CBDatabase mDatabase = CBDatabase.getInstance();
	private final CBWorkManager mWorkManager = CBWorkManager.getInstance();
	private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();
	private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();
	private final CBLogger mLogger = CBLogger.getInstance();

	private ImageButton mCouponReminderButton;
	private ViewGroup mActionButtonsContainer;
	private Button mRedeemOnlineButton, mRedeemLiveButton;
	private FragmentListener mFragmentListener;

	private CBCoupon mCoupon;
	private CBCouponConfig mCouponConfig;
	/**
	 * Scheduled reminder for mCoupon, or null when none exists; onScheduleCouponReminder sets it
	 * and onDeleteCouponReminder clears it.
	 */
	private CBScheduledWork mCouponReminder;
	/**
	 * True when the caller asked for a preview or the coupon is not redeemable; hides the redeem
	 * buttons and shows the watermark.
	 */
	private boolean mIsPreview;
	/**
	 * True only for a non-preview coupon with a non-empty id; controls whether the reminder button
	 * is shown at all.
	 */
	private boolean mIsRemindable;
	private CBLocation mLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the views that handlers touch later are kept in fields; the coupon content is
		// filled in by setup.
		View view = inflater.inflate(R.layout.fragment_coupon_details, container, false);
		mCouponReminderButton = view.findViewById(R.id.button_reminder);
		mCouponReminderButton.setOnClickListener(mClickListener);
		mActionButtonsContainer = view.findViewById(R.id.container_action_buttons);
		mRedeemOnlineButton = mActionButtonsContainer.findViewById(R.id.button_redeem_online);
		mRedeemOnlineButton.setOnClickListener(mClickListener);
		mRedeemLiveButton = mActionButtonsContainer.findViewById(R.id.button_redeem_live);
		mRedeemLiveButton.setOnClickListener(mClickListener);
		return view;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// If setData ran before the view existed, its setup call was skipped, so the view is
		// populated here; with no coupon the layout keeps its default state.
		if (mCoupon != null) {
			setup(view);
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only the redeem activity's result; a cancelled redeem changes nothing.
		if (requestCode == REQUEST_CODE_REDEEM) {
			if (resultCode == Activity.RESULT_OK) {
				CBRedemption redemption = data.getParcelableExtra("EXTRA_REDEMPTION");
				if (mFragmentListener != null) {
					mFragmentListener.onCouponRedemption(redemption);
				}
				// After a successful redemption both buttons are hidden directly, without running
				// setup again.
				mRedeemOnlineButton.setVisibility(View.GONE);
				mRedeemLiveButton.setVisibility(View.GONE);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public final void setFragmentListener(FragmentListener listener) {
		mFragmentListener = listener;
	}

	/**
	 * Stores new coupon data and refreshes the view if one exists. The view event is logged only
	 * for the first coupon or for one whose id differs. Calling twice with the same id logs once.
	 * While mCoupon is still null, every call logs, including one with a null coupon.
	 */
	public final void setData(Location location, Coupon coupon, boolean isPreview) {
		// Post an event if we didn’t have coupon data yet or if it was a different coupon.
		if (mCoupon == null || (coupon != null && SafeComparator.STRING.compare(mCoupon.getId(), coupon.getId()) != 0)) {

			CBEvent event = new CBEvent(EventType.VIEW_COUPON_SCREEN);
			event.setCoupon(coupon);

			if (isPreview) {
				// Preview events record "refill" for a paid full-access account and "purchase" for
				// any other account type.
				AccountType accountType = CBApiManager.getInstance().getUserSession().getUserDetails().getAccountType();

				CBUnstructuredEventData eventData = new CBUnstructuredEventData();
				eventData.put(EVENT_PROPERTY_PREVIEW, accountType == AccountType.FULL_ACCESS_PAID
						? EVENT_PROPERTY_VALUE_REFILL : EVENT_PROPERTY_VALUE_PURCHASE);
				event.setUnstructuredData(eventData);
			}

			mLogger.log(event);
		}

		// SDK models are wrapped in the app subclasses unless they already are, so the rest of the
		// fragment can use CBCoupon and CBLocation methods; null stays null.
		mCoupon = coupon == null ? null : coupon instanceof CBCoupon ? (CBCoupon) coupon : new CBCoupon(coupon);
		mLocation = location == null ? null : location instanceof CBLocation ? (CBLocation) location : new CBLocation(location);
		// A coupon that is not redeemable is always treated as a preview, whatever the caller
		// passed.
		mIsPreview = isPreview || (mCoupon != null && !mCoupon.isRedeemable());

		String couponId = mCoupon != null ? mCoupon.getId() : null;
		// The config and reminder lookups run only for a non-empty id; without one both stay null
		// and reminders are disabled.
		boolean containsCouponId = StringUtil.length(couponId) > 0;
		mCouponConfig = containsCouponId ? mDatabase.getCouponConfig(couponId) : null;
		mCouponReminder = containsCouponId ? mWorkManager.find(couponId, CouponReminderWorkExecutor.class) : null;
		mIsRemindable = !mIsPreview && containsCouponId;

		// getView is null before onCreateView, and then onViewCreated performs setup instead.
		View rootView = getView();
		if (rootView != null) {
			setup(rootView);
		}
	}

	private void setup(View view) {
		// With no coupon only the action buttons are hidden; the texts and images keep their
		// previous content.
		if (mCoupon == null) {
			mActionButtonsContainer.setVisibility(View.GONE);
			return;
		}
		mActionButtonsContainer.setVisibility(View.VISIBLE);

		Picasso picasso = CBPicassoManager.getInstance().getPicasso();
		String brandingImageUrl = mCoupon.getBrandingUrl();
		String logoImageUrl = mCoupon.getLogoUrl();
		String organizationName = mCoupon.getOrganizationName();
		String offer = mCoupon.getOffer();
		String offerDetails = mCoupon.getOfferDetails();
		String expiration = mCoupon.getExpiration();
		String endDate = mCoupon.getEndDate();
		// Expected format: “yyyy-MM-dd”.
		String[] dateParts = endDate != null && endDate.length() > 0 ? endDate.split("-") : null;

		ImageView brandingImageView = view.findViewById(R.id.image_branding);
		ImageView logoImageView = view.findViewById(R.id.image_logo);
		TextView organizationTextView = view.findViewById(R.id.text_organization);
		TextView offerTextView = view.findViewById(R.id.text_offer);
		TextView offerDetailsTextView = view.findViewById(R.id.text_offer_details);
		TextView expirationTextView = view.findViewById(R.id.text_expiration);

		// With no branding URL the image view is left as it was; it is not hidden or cleared.
		if (brandingImageUrl != null && brandingImageUrl.length() > 0) {
			// Never show a fade animation.
			picasso.load(brandingImageUrl).noFade().into(brandingImageView);
		}
		if (logoImageUrl != null && logoImageUrl.length() > 0) {
			// Never show a fade animation.
			logoImageView.setVisibility(View.VISIBLE);
			picasso.load(logoImageUrl).noFade().into(logoImageView);
		} else {
			logoImageView.setVisibility(View.GONE);
		}

		// The reminder button looks "on" (orange) when a reminder is scheduled and "off" (gray)
		// otherwise.
		if (mIsRemindable) {
			boolean hasCouponReminder = mCouponReminder != null;
			mCouponReminderButton.setVisibility(View.VISIBLE);
			mCouponReminderButton.setBackgroundResource(hasCouponReminder
					? R.drawable.selector_background_fab_orange : R.drawable.selector_background_fab_gray);
			mCouponReminderButton.setImageResource(hasCouponReminder
					? R.drawable.icon_fab_reminder_on : R.drawable.icon_fab_reminder_off);

			// The automatic shake prompt needs the per-user count to be below the configured
			// limit, no scheduled reminder, and no earlier attempt for this coupon. For example,
			// with a limit of 3 and a count of 2 it fires, and the animation raises the count to
			// 3, so later coupons get no prompt. With a limit of 0, a non-negative count never
			// passes.
			int attempts = mPreferencesManager.getCouponReminderAttemptsCount();
			int maxAttempts = mConfigsManager.getInt("app_coupon_reminder_times_displayed_per_user", 0);
			if (attempts < maxAttempts && !hasCouponReminder && (mCouponConfig == null || !mCouponConfig.isReminderAttempted())) {
				// The delay is configured in seconds and posted in milliseconds; for example, 5
				// becomes 5000.
				int delay = mConfigsManager.getInt("app_coupon_reminder_wait_before_automatic_popoup_reminder_in_seconds");
				mCouponReminderButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment may have been hidden or removed by the time the delay ends,
						// so nothing runs unless it is still visible.
						if (CBCouponDetailsFragment.this.isVisible()) {
							mCouponReminderButton.announceForAccessibility(getString(R.string.AReminderButtonHint));
							onAnimateCouponReminderButton();
						}
					}
				}, delay * 1000);
			}

			// The reminder hint keeps showing on each setup until it is acknowledged, but only
			// while no reminder exists.
			if (!hasCouponReminder && !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_COUPON_REMINDER.id)) {
				showContextHelp(CBContextHelpManager.HINT_COUPON_REMINDER, new CBContextHelpFragment.DisplayParameters.Builder()
						.setHighlightView(mCouponReminderButton, 4)
						.setHighlightRelativeAnchorPoint(0.5f, 1.0f)
						.setBubbleRoundedCorners(true, false, true, true)
						.setBubbleArrowGravity(Gravity.NO_GRAVITY)
						.setBubbleRelativeAnchorPoint(1.0f, 0.0f)
						.setBubbleAnchorOffset(0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
						.setBubbleIconResId(CBContextHelpManager.HINT_COUPON_REMINDER.iconResId)
						.setBubbleMessage(CBLocalizationManager.getInstance().getString(CBContextHelpManager.HINT_COUPON_REMINDER.localizationKey)));
			}
		} else {
			mCouponReminderButton.setVisibility(View.GONE);
		}

		if (organizationName != null && organizationName.length() > 0) {
			organizationTextView.setVisibility(View.VISIBLE);
			organizationTextView.setText(organizationName);
		} else {
			organizationTextView.setVisibility(View.GONE);
		}

		if (offer != null && offer.length() > 0) {
			offerTextView.setVisibility(View.VISIBLE);
			offerTextView.setText(offer);
		} else {
			offerTextView.setVisibility(View.GONE);
		}

		if (expiration != null && expiration.length() > 0) {
			expirationTextView.setVisibility(View.VISIBLE);
			// Server-provided expiration text is rendered as HTML. Without it, the end date parts
			// are passed in month, day, year order to the localized format.
			expirationTextView.setText(CompatUtils.Html.fromHtml(expiration));
		} else {
			expirationTextView.setText(dateParts != null && dateParts.length == 3
					? String.format(getString(R.string.KExpirationFmt), dateParts[1], dateParts[2], dateParts[0]) : null);
			// Visibility follows the resulting text, so a malformed or missing end date hides the
			// line.
			expirationTextView.setVisibility(expirationTextView.length() == 0 ? View.GONE : View.VISIBLE);
		}

		if (offerDetails != null && offerDetails.length() > 0) {
			offerDetailsTextView.setVisibility(View.VISIBLE);
			offerDetailsTextView.setText(offerDetails);
		} else {
			offerDetailsTextView.setVisibility(View.GONE);
		}

		CBApplication.NetworkingMode networkingMode = ((CBApplication)CBApplication.getInstance()).getNetworkingMode();
		// Already-redeemed coupons and previews never get redeem buttons.
		boolean isRedeemable = !mIsPreview && !mCoupon.isRedeemed();
		// Outside ONLINE networking mode the coupon also expires locally. It stays redeemable only
		// while the current time is before 23:59:59 of the end date, in the device's time zone. In
		// ONLINE mode no local date check is made.
		if (isRedeemable && networkingMode != CBApplication.NetworkingMode.ONLINE && dateParts != null && dateParts.length == 3) {
			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
			// Calendar months are zero-based, so the parsed month is reduced by one (the 12th
			// month becomes 11).
			end.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
			end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			isRedeemable = Calendar.getInstance().before(end);
		}

		if (isRedeemable) {
			// An online coupon in ONLINE mode shows the online button, plus the in-store button
			// when it has retail. Every other redeemable case shows only the live button with
			// tap-to-redeem text.
			if (mCoupon.isOnline() && networkingMode == CBApplication.NetworkingMode.ONLINE) {
				mRedeemOnlineButton.setVisibility(View.VISIBLE);
				mRedeemOnlineButton.setText(R.string.KRedeemOnline);
				if (mCoupon.hasRetail()) {
					mRedeemLiveButton.setVisibility(View.VISIBLE);
					mRedeemLiveButton.setText(R.string.KRedeemInStore);
				} else {
					mRedeemLiveButton.setVisibility(View.GONE);
				}
			} else {
				mRedeemOnlineButton.setVisibility(View.GONE);
				mRedeemLiveButton.setVisibility(View.VISIBLE);
				mRedeemLiveButton.setText(R.string.KTapToRedeem);
			}
		} else {
			mRedeemOnlineButton.setVisibility(View.GONE);
			mRedeemLiveButton.setVisibility(View.GONE);
		}

		// The separator appears only when both buttons are visible.
		View onlineLiveButtonSeparator = mActionButtonsContainer.findViewById(R.id.separator_redeem_online);
		onlineLiveButtonSeparator.setVisibility(mRedeemOnlineButton.getVisibility() == View.VISIBLE
				&& mRedeemLiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

		ViewGroup watermarkContainer = view.findViewById(R.id.container_watermark);
		TextView watermarkTextView = watermarkContainer.findViewById(R.id.text_watermark);
		TextView lastRedeemedTextView = watermarkContainer.findViewById(R.id.text_last_redeemed);
		// The watermark appears for every preview, including coupons forced into preview because
		// they are not redeemable. It reads "redeemed" with the last-redeemed text, or "preview".
		if (mIsPreview) {
			watermarkContainer.setVisibility(View.VISIBLE);
			watermarkTextView.setVisibility(View.VISIBLE);
			if (mCoupon.isRedeemed()) {
				watermarkTextView.setText(R.string.KRedeemedU);
				lastRedeemedTextView.setVisibility(View.VISIBLE);
				lastRedeemedTextView.setText(mCoupon.getLastRedeemed());

				Activity activity = getActivity();
				// The savings hint points at the menu's MORE option, so it is offered only when
				// the host is a menu activity with its menu showing.
				if (activity instanceof CBBaseMenuActivity && ((CBBaseMenuActivity) activity).isMenuVisible()
						&& !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_REDEEMED_COUPON_SAVINGS.id)) {
					showContextHelp(CBContextHelpManager.HINT_REDEEMED_COUPON_SAVINGS, new CBContextHelpFragment.DisplayParameters.Builder()
							.setHighlightView(activity.findViewById(CBBaseMenuActivity.MenuOption.MORE.id), 4)
							.setHighlightRelativeAnchorPoint(0.5f, 0f)
							.setBubbleRoundedCorners(true, true, true, false)
							.setBubbleArrowGravity(Gravity.NO_GRAVITY)
							.setBubbleRelativeAnchorPoint(1.0f, 1.0f)
							.setBubbleAnchorOffset(0f, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
							.setBubbleIconResId(CBContextHelpManager.HINT_REDEEMED_COUPON_SAVINGS.iconResId)
							.setBubbleMessage(CBLocalizationManager.getInstance().getString(CBContextHelpManager.HINT_REDEEMED_COUPON_SAVINGS.localizationKey)));
				}

			} else {
				watermarkTextView.setText(R.string.KPreview);
				lastRedeemedTextView.setVisibility(View.GONE);
			}
		} else {
			watermarkContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener serves all three buttons, dispatching by view id; other ids are ignored.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			switch (view.getId()) {
				case R.id.button_reminder:
					onCouponReminderButtonPressed();
					break;
				case R.id.button_redeem_live:
					onRedeemLiveButtonPressed();
					break;
				case R.id.button_redeem_online:
					onRedeemOnlineButtonPressed();
					break;
			}
		}
	};

	/**
	 * Shakes the reminder icon by wrapping it in a RotatedDrawable and animating its degrees
	 * property. The 21 keyframes over 3000 ms give 20 segments of 150 ms each, with the swing
	 * growing by 5° up to ±30°, holding, then shrinking back to 0. The original drawable is
	 * restored when the animation ends. The prompt is then recorded as an attempt in the config,
	 * the database and the preferences counter, and logged with the new count.
	 */
	private void onAnimateCouponReminderButton() {
		Drawable drawable = mCouponReminderButton.getDrawable();
		// While a shake is running the icon is already a RotatedDrawable, so a second trigger does
		// nothing, including no counting or logging.
		if (!(drawable instanceof RotatedDrawable)) {
			final Drawable originalDrawable = drawable;
			final RotatedDrawable rotatedDrawable = new RotatedDrawable(originalDrawable);
			rotatedDrawable.setPivotX(0.5f);
			rotatedDrawable.setPivotY(0.5f);
			mCouponReminderButton.setImageDrawable(rotatedDrawable);
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rotatedDrawable, "degrees",
					0f, 5f, -10f, 15f, -20f, 25f, -30f, 30f, -30f, 30f, -30f, 30f, -30f, 30f, -30f, 25f, -20f, 15f, -10f, 5f, 0f);
			objectAnimator.setDuration(3000);
			objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each new angle is applied to the wrapper drawable, so the button is
					// invalidated to redraw it on every frame.
					mCouponReminderButton.invalidate();
				}
			});
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public final void onAnimationEnd(Animator animation) {
					mCouponReminderButton.setImageDrawable(originalDrawable);
				}
			});
			objectAnimator.start();

			if (mCouponConfig == null) {
				mCouponConfig = new CBCouponConfig();
				mCouponConfig.setCouponId(mCoupon.getId());
			}

			mCouponConfig.setReminderAttempted(true);
			mDatabase.insertCouponConfig(mCouponConfig);
			// The logged alert_count is the counter after this attempt; for example, 0 stored
			// becomes 1.
			int alertCount = mPreferencesManager.getCouponReminderAttemptsCount() + 1;
			mPreferencesManager.setCouponReminderAttemptsCount(alertCount);
			mLogger.log(new CBEvent(EventType.COUPON_REMINDER_INITIAL_DISPLAY)
					.setCoupon(mCoupon)
					.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_ALERT_COUNT, alertCount)));
		}
	}

	private void onCouponReminderButtonPressed() {
		onShowScheduleCouponReminder();
	}

	/**
	 * Opens the reminder dialog. The first time for a coupon, opening it also marks the config as
	 * attempted, saves it and bumps the attempts counter; later openings do neither. The dialog
	 * starts in create mode with no reminder and in edit mode with one.
	 */
	private void onShowScheduleCouponReminder() {
		if (mCouponConfig == null) {
			mCouponConfig = new CBCouponConfig();
			mCouponConfig.setCouponId(mCoupon.getId());
		}

		if (!mCouponConfig.isReminderAttempted()) {
			mCouponConfig.setReminderAttempted(true);
			mDatabase.insertCouponConfig(mCouponConfig);
			mPreferencesManager.setCouponReminderAttemptsCount(mPreferencesManager.getCouponReminderAttemptsCount() + 1);
		}

		ScheduleReminderDialogFragment dialog = new ScheduleReminderDialogFragment();

		ScheduleReminderDialogFragment.AnimationInfo animationInfo = null;
		// The dialog animates out of the button only when the button is visible; otherwise null is
		// passed. For example, a 56×56 button at screen (100, 200) gives fromWidth 28, fromHeight
		// 28, fromX 128 (its centre) and fromY 214 (a quarter of the way down).
		if (mCouponReminderButton.getVisibility() == View.VISIBLE) {
			animationInfo = new ScheduleReminderDialogFragment.AnimationInfo();
			int[] xy = new int[2];
			mCouponReminderButton.getLocationOnScreen(xy);
			animationInfo.fromWidth = mCouponReminderButton.getWidth() / 2;
			animationInfo.fromHeight = mCouponReminderButton.getHeight() / 2;
			animationInfo.fromX = xy[0] + animationInfo.fromWidth;
			animationInfo.fromY = xy[1] + animationInfo.fromHeight / 2;
		}
		dialog.setAnimationInfo(animationInfo);

		// The coupon's end date is passed as the latest date the user can choose.
		dialog.setScheduleMaxDate(mCoupon.getEndDateAsDate());
		dialog.setTitle(mLocalizationManager.getString("coupon_reminder_schedule_title"));
		dialog.setScheduleTomorrowText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_1"));
		dialog.setScheduleDaysButton(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_2"));
		dialog.setScheduleWeekText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_remind_after_days_7"));
		dialog.setScheduleDateText(mLocalizationManager.getString("coupon_reminder_schedule_option_label_choice"));
		dialog.setPositiveButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_save"));

		// Only a reminder with a positive timestamp counts as existing here. Edit mode shows the
		// formatted date with cancel and remove buttons; otherwise there is a "later" button and
		// no negative button.
		long timestamp = mCouponReminder != null ? mCouponReminder.getTimestamp() : 0L;
		Date date = timestamp > 0L ? new Date(timestamp) : null;
		if (date == null) {
			dialog.setDate(null);
			dialog.setNeutralButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_later"));
			dialog.setNegativeButton(null);
		} else {
			String pattern = DateFormat.is24HourFormat(getActivity()) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			dialog.setDate(mLocalizationManager.getString("coupon_reminder_schedule_edit_subtitle").replace("{date}", sdf.format(date)));
			dialog.setNeutralButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_cancel"));
			dialog.setNegativeButton(mLocalizationManager.getString("coupon_reminder_schedule_button_label_remove"));
		}

		dialog.setListener(new ScheduleReminderDialogFragment.Listener() {
			@Override
			public final void onScheduleReminder(Date date) {
				onScheduleCouponReminder(date);
			}
			@Override
			public final void onDeleteReminder() {
				onDeleteCouponReminder();
			}
			@Override
			public final void onCancel() {
				onCancelScheduleCouponReminder();
			}
		});

		dialog.show(getFragmentManager(), null);

		// Logged every time the dialog is opened, whether or not anything is saved.
		mLogger.log(new CBEvent(EventType.COUPON_REMINDER_VIEWED).setCoupon(mCoupon));
	}

	/**
	 * Schedules the chosen date. A new reminder is built for this coupon. An existing one is
	 * cancelled by id, has its id reset to INVALID_ID and is scheduled again as the same object.
	 * The logged event is "set" or "modified" accordingly. The button is switched to "on" before
	 * scheduling.
	 */
	private void onScheduleCouponReminder(Date date) {
		String couponId = mCoupon.getId();

		mCouponReminderButton.setBackgroundResource(R.drawable.selector_background_fab_orange);
		mCouponReminderButton.setImageResource(R.drawable.icon_fab_reminder_on);

		boolean isNewReminder = false;
		if (mCouponReminder == null) {
			mCouponReminder = new CBScheduledWork();
			mCouponReminder.setTargetId(couponId);
			mCouponReminder.setWorkExecutorClass(CouponReminderWorkExecutor.class);
			isNewReminder = true;
		} else {
			// Modifying a scheduled reminder is done by cancelling the previous one and rescheduling it.
			mWorkManager.cancel(mCouponReminder.getId());
			mCouponReminder.setId(CBScheduledWork.INVALID_ID);
		}

		CouponReminderWorkExecutor.Data data = new CouponReminderWorkExecutor.Data();
		data.setCouponOrganizationName(mCoupon.getOrganizationName());

		mCouponReminder.setTimestamp(date.getTime());
		// The work payload carries the organization name, serialized through the Data object's
		// toString.
		mCouponReminder.setData(data.toString());

		mWorkManager.schedule(mCouponReminder);

		mLogger.log(new CBEvent(isNewReminder ? EventType.COUPON_REMINDER_SET : EventType.COUPON_REMINDER_MODIFIED)
				.setCoupon(mCoupon)
				.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_ALERT_DATE_TIME,
						new SimpleDateFormat(EVENT_PROPERTY_VALUE_ALERT_DATE_TIME_FORMAT, Locale.US).format(date))));

		// The dialog callback can arrive after the fragment is detached; the toast and hint need
		// the activity, so they are skipped then.
		if (isAdded()) {
			Activity activity = getActivity();
			String pattern = DateFormat.is24HourFormat(activity) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM;
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			String s = mLocalizationManager.getString("coupon_reminder_schedule_set_toast").replace("{date}", sdf.format(date));
			Toast.makeText(activity, s, Toast.LENGTH_LONG).show();

			if (activity instanceof CBBaseMenuActivity && ((CBBaseMenuActivity) activity).isMenuVisible()
					&& !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_FIRST_REMINDER_SET.id)) {
				showContextHelp(CBContextHelpManager.HINT_FIRST_REMINDER_SET, new CBContextHelpFragment.DisplayParameters.Builder()
						.setHighlightView(activity.findViewById(CBBaseMenuActivity.MenuOption.MORE.id), 4)
						.setHighlightRelativeAnchorPoint(0.5f, 0f)
						.setBubbleRoundedCorners(true, true, true, false)
						.setBubbleArrowGravity(Gravity.NO_GRAVITY)
						.setBubbleRelativeAnchorPoint(1.0f, 1.0f)
						.setBubbleAnchorOffset(0f, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
						.setBubbleIconResId(CBContextHelpManager.HINT_FIRST_REMINDER_SET.iconResId)
						.setBubbleMessage(mLocalizationManager.getString(CBContextHelpManager.HINT_FIRST_REMINDER_SET.localizationKey)));
			}
		}
	}

	/**
	 * Does nothing without a scheduled reminder. Otherwise it cancels the work, clears the field
	 * so later setup and dialogs see no reminder, and logs the deletion.
	 */
	private void onDeleteCouponReminder() {
		if (mCouponReminder != null) {
			mCouponReminderButton.setBackgroundResource(R.drawable.selector_background_fab_gray);
			mCouponReminderButton.setImageResource(R.drawable.icon_fab_reminder_off);
			mWorkManager.cancel(mCouponReminder.getId());
			mCouponReminder = null;
			mLogger.log(new CBEvent(EventType.COUPON_REMINDER_DELETED).setCoupon(mCoupon));
		}
	}

	/**
	 * Re-applies the button look from whether a reminder exists; nothing is scheduled or
	 * cancelled.
	 */
	private void onCancelScheduleCouponReminder() {
		boolean isScheduled = mCouponReminder != null;
		mCouponReminderButton.setBackgroundResource(isScheduled
				? R.drawable.selector_background_fab_orange : R.drawable.selector_background_fab_gray);
		mCouponReminderButton.setImageResource(isScheduled
				? R.drawable.icon_fab_reminder_on : R.drawable.icon_fab_reminder_off);
	}

	/**
	 * In-store redemption first goes through a confirmation dialog that receives this fragment's
	 * location and coupon.
	 */
	private void onRedeemLiveButtonPressed() {
		RedemptionConfirmationDialog dialog = new RedemptionConfirmationDialog();
		dialog.setLocation(mLocation);
		dialog.setRedeemable(mCoupon);
		dialog.setListener(new RedemptionConfirmationDialog.Listener() {
			@Override
			public void onRedemptionConfirmed(CBLocation location, CBRedeemable redeemable) {
				CBCouponDetailsFragment.this.onRedemptionConfirmed(location, redeemable);
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	/**
	 * The cast relies on the dialog returning the CBCoupon it was given.
	 */
	private void onRedemptionConfirmed(CBLocation location, CBRedeemable redeemable) {
		// Always redeem in store from here, whatever redemption type was set before.
		((CBCoupon)redeemable).setRedemptionType(Redeemable.TYPE_IN_STORE);
		Intent intent = new Intent(getActivity(), CBRedeemActivity.class);
		intent.putExtra("EXTRA_REDEEM_LOCATION", location);
		intent.putExtra("EXTRA_REDEEMABLE", redeemable);
		// The result returns to onActivityResult under REQUEST_CODE_REDEEM.
		startActivityForResult(intent, REQUEST_CODE_REDEEM);
	}

	/**
	 * Changes list id and redemption type on mCoupon itself, then starts the same redeem activity
	 * without a confirmation dialog.
	 */
	private void onRedeemOnlineButtonPressed() {
		mCoupon.setListId(null);
		mCoupon.setRedemptionType(Redeemable.TYPE_ONLINE);
		Intent intent = new Intent(getActivity(), CBRedeemActivity.class);
		intent.putExtra("EXTRA_REDEEM_LOCATION", mLocation);
		intent.putExtra("EXTRA_REDEEMABLE", mCoupon);
		startActivityForResult(intent, REQUEST_CODE_REDEEM);
	}

	/**
	 * An interface for listening to events originating in this fragment.
	 */
	public interface FragmentListener {
		/**
		 * Receives the redemption read from the redeem activity's result, only when it finished
		 * with RESULT_OK.
		 */
		void onCouponRedemption(CBRedemption redemption);
	}
}

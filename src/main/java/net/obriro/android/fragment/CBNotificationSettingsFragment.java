/*
 * Lets the signed-in user edit notification preferences: a daily notification time, eight alert
 * switches and an expiring-favorites reminder day count. On resume it copies the session's
 * UserDetails into an editable copy and fills the views. Each real change edits that copy, records
 * the same field in pending UpdateUserDetailsParams and cancels any running upload. On pause,
 * pending changes are written to the session at once and sent to the API on an AsyncTask. Success
 * clears them and refreshes the views; failure restores the original details and shows a toast.
 * Row taps may instead open system settings or request background location permission.
 */
package net.obriro.android.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBNotificationsManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBPermissionRequestEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.ViewUtil;
import net.obriro.android.widget.animation.ViewSizeAnimation;
import net.obriro.android.widget.listener.AnimationAdapter;
import net.obriro.sdk.model.LocationAlertMode;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.UpdateUserDetailsParams;

import org.json.JSONObject;

/**
 * Displays Notifications Settings for the current user.
 */
public final class CBNotificationSettingsFragment extends CBBaseFragment {

    // Picker values

    private static final int PICKER_VALUES_HOUR[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23 };

    /**
     * Only quarter-hour minutes can be picked. As with the hour and day arrays, this must stay
     * sorted ascending because setup locates stored values with Arrays.binarySearch. A stored
     * minute such as 20 is not found and falls back to the default index.
     */
    private static final int PICKER_VALUES_MINUTE[] = { 0, 15, 30, 45 };

    /**
     * String resource ids, with AM at index 0 and PM at index 1. In 12-hour mode the hour setter
     * checks the selected entry against KTimePeriodAM to decide which half of PICKER_VALUES_HOUR
     * the hour index must fall in.
     */
    private static final int PICKER_VALUES_TIME_PERIOD[] = { R.string.KTimePeriodAM, R.string.KTimePeriodPM };

    /**
     * Allowed reminder lead times in days. The +/- buttons cycle through them with wraparound, so
     * 10 steps forward to 1.
     */
    private static final int PICKER_VALUES_DAY[] = { 1, 5, 10 };

    // Picker value formats

    private static final String PICKER_VALUE_FORMAT_HOUR = "%1$d";

    /**
     * Zero-pads the minute picker to two digits, so 5 shows as "05". The hour format above leaves
     * hours unpadded.
     */
    private static final String PICKER_VALUE_FORMAT_MINUTE = "%1$02d";

    // Defaults

    private static final int DEFAULT_PICKER_VALUE_HOUR_INDEX = 10;

    /**
     * Together with the hour default of index 10, a stored time that is not on the pickers falls
     * back to 10:00.
     */
    private static final int DEFAULT_PICKER_VALUE_MINUTE_INDEX = 0;

    /**
     * Index 1 of PICKER_VALUES_DAY, so an unknown stored day count falls back to 5 days.
     */
    private static final int DEFAULT_PICKER_VALUE_DAYS_INDEX = 1;

    // Animation

    private static final int DEFAULT_ANIMATION_DURATION = 300;

    /**
     * Ids of all eight alert switches. setup passes the whole list to
     * setupNotificationsStatusMessage, including the trial-claim and promoter switches even when
     * their rows are hidden.
     */
    private static final int[] NOTIFICATION_SETTINGS_SWITCH_IDS = {
            R.id.setting_location_reminders,
            R.id.setting_new_coupon_reminders,
            R.id.setting_cool_suggestions_reminders,
            R.id.setting_trial_claim_alert,
            R.id.setting_promoter_received_purchase_alert,
            R.id.setting_expiring_offers_reminders,
            R.id.setting_market_change_alert,
            R.id.setting_subscription_reminders
    };

    // If a permission request is denied before this threshold, this fragment opens the Settings page for the app to
    // allow the user to change the permissions.
    private static final int PERMISSION_REQUEST_AUTO_DENY_THRESHOLD = 250;

    /**
     * Lock around mUpdateUserDetailsAsyncTask, so that starting, cancelling and finishing an
     * upload see a consistent task reference.
     */
    private final Object mUpdateSync = new Object();
    /**
     * Used by onUserDetailsUpdated to compare against the current thread and to re-post work onto
     * the looper thread.
     */
    private final Handler mMainHandler;
    /**
     * Registered in the constructor because AndroidX only allows registerForActivityResult before
     * the fragment reaches the CREATED state. Launching it from a row tap is then allowed later.
     */
    private final ActivityResultLauncher<String> mPermissionsRequestLauncher;

    private final CBApiManager mApiManager;
    private final CBNotificationsManager mNotificationsManager;

    /**
     * Snapshot taken by setup. It is written back into the session when an upload fails, undoing
     * the optimistic update done in updateUserDetails.
     */
    private UserDetails mOriginalUserDetails;
    /**
     * Working copy that the change handlers edit. It is compared against to ignore no-op changes,
     * and is pushed to the session before each upload.
     */
    private UserDetails mEditableUserDetails;
    /**
     * Collects only the fields the user actually changed. isEmpty() decides whether onPause
     * uploads and whether session changes may refresh the screen. It is replaced with an empty
     * instance only after an HTTP 200 response, so on failure the same changes are sent again on
     * the next pause.
     */
    private UpdateUserDetailsParams mUpdateUserDetailsParams;
    /**
     * The upload currently running, or null when none is running. Guarded by mUpdateSync.
     */
    private AsyncTask<Void, Void, CBApiLoadResult<UserDetails>> mUpdateUserDetailsAsyncTask;
    /**
     * Wall-clock milliseconds at which the permission dialog was launched. The result handler
     * measures against it to detect an instant denial.
     */
    private long mPermissionsRequestLaunchTimestamp;
    /**
     * Re-read from the system clock setting on every resume. It switches the hour display between
     * 0–23 and 1–12 and hides the AM/PM picker in 24-hour mode.
     */
    private boolean mIs24HourFormat;

    private ScrollView mScrollView;
    private ViewGroup mScrollContainer;
    /**
     * Expandable time picker. Its visibility is the only open/closed state for time editing,
     * checked by onNotificationsTimeSettingPressed.
     */
    private View mNotificationsTimePicker;
    private TextView mNotificationsTimeHourPickerValue;
    private TextView mNotificationsTimeMinutePickerValue;
    private TextView mNotificationsTimePeriodPickerValue;
    private View mNotificationsTimeHourPicker;
    private View mNotificationsTimeMinutePicker;
    private View mNotificationsTimePeriodPicker;
    private View mNotificationsTimeSettingView;
    /**
     * Shows the formatted time while the picker is closed and a "Done" label while it is open. It
     * is clickable, and commits the edit, only in the open state.
     */
    private TextView mNotificationsTimeValueTextView;
    private ImageView mNotificationsTimeSettingArrow;
    private Switch mLocationRemindersSwitch;
    private Switch mNewCouponRemindersSwitch;
    private Switch mCoolSuggestionsRemindersSwitch;
    private Switch mTrialClaimAlertSwitch;
    private Switch mPromoterReceivedPurchaseAlertSwitch;
    private Switch mExpiringOffersRemindersSwitch;
    private Switch mMarketChangeAlertSwitch;
    private Switch mSubscriptionRemindersSwitch;
    private View mExpiringFavoriteReminderDaysSettingView;
    private TextView mExpiringFavoriteReminderValueTextView;
    private ImageView mExpiringFavoriteReminderTimeSettingArrow;
    /**
     * Expandable days picker. Its visibility is the open/closed state for day editing, in the same
     * way as the time picker.
     */
    private View mExpiringFavoriteReminderDaysPicker;
    private TextView mExpiringFavoriteReminderDaysPickerValue;

    /**
     * Index into PICKER_VALUES_HOUR. The setter keeps it within 0–23 and, in 12-hour mode, within
     * the half matching the selected period.
     */
    private int mNotificationsTimeHourPickerValueIndex;
    private int mNotificationsTimeMinutePickerValueIndex;
    /**
     * Index into PICKER_VALUES_TIME_PERIOD: 0 for AM, 1 for PM.
     */
    private int mNotificationsTimePeriodPickerValueIndex;
    /**
     * Index into PICKER_VALUES_DAY. It is only written to mEditableUserDetails when the days
     * "Done" label is tapped.
     */
    private int mExpiringFavoriteReminderDaysPickerValueIndex;

    public CBNotificationSettingsFragment() {
        super();

        mMainHandler = getMainHandler();
        // Requests one runtime permission. The callback treats a null result as a denial before
        // handing it on.
        mPermissionsRequestLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {

                    @Override
                    public void onActivityResult(Boolean result) {
                        // Guards the Boolean unboxing, so a null result counts as not granted.
                        onRequestBackgroundLocationPermissionResult(result != null && result);
                    }

                });
        mApiManager = CBApiManager.getInstance();
        mNotificationsManager = CBNotificationsManager.getInstance();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Each new fragment instance starts with no running upload and an empty change set.
        // onPause and the session listener read mUpdateUserDetailsParams, so it must be non-null
        // before resume.
        mUpdateUserDetailsAsyncTask = null;
        mUpdateUserDetailsParams = new UpdateUserDetailsParams();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        final View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        mScrollView = view.findViewById(R.id.scroll);
        mScrollContainer = view.findViewById(R.id.container_scroll);

        // This container holds both the tappable time row and its picker, so the picker and its
        // three sub-pickers are looked up inside it.
        final View notificationsTimeValueContainerView = view.findViewById(R.id.container_setting_notifications_time);
        mNotificationsTimeSettingView = notificationsTimeValueContainerView.findViewById(
                R.id.setting_notifications_time);
        mNotificationsTimeValueTextView = mNotificationsTimeSettingView.findViewById(R.id.value_notifications_time);
        mNotificationsTimeSettingArrow = mNotificationsTimeSettingView.findViewById(R.id.image_arrow);
        // The hour, minute and period pickers share one layout. Each exposes a text_value view and
        // increment/decrement buttons that are direct children of the picker.
        mNotificationsTimePicker = notificationsTimeValueContainerView.findViewById(R.id.picker_notifications_time);
        mNotificationsTimeHourPicker = mNotificationsTimePicker.findViewById(R.id.picker_hour);
        mNotificationsTimeHourPickerValue = mNotificationsTimeHourPicker.findViewById(R.id.text_value);
        mNotificationsTimeMinutePicker = mNotificationsTimePicker.findViewById(R.id.picker_minute);
        mNotificationsTimeMinutePickerValue = mNotificationsTimeMinutePicker.findViewById(R.id.text_value);
        mNotificationsTimePeriodPicker = mNotificationsTimePicker.findViewById(R.id.picker_period);
        mNotificationsTimePeriodPickerValue = mNotificationsTimePeriodPicker.findViewById(R.id.text_value);

        mLocationRemindersSwitch = view.findViewById(R.id.setting_location_reminders);
        final View locationRemindersSwitchContainerView = ViewUtil.getParentWithId(
                mLocationRemindersSwitch, R.id.container);
        // All switch rows share R.id.container as their id, so mClickListener cannot tell them
        // apart by id alone.
        locationRemindersSwitchContainerView.setOnClickListener(mClickListener);
        // The tag carries the switch id, and mClickListener reads it back as an Integer to pick
        // the matching handler. Every row below repeats this pattern.
        locationRemindersSwitchContainerView.setTag(R.id.setting_location_reminders);

        mNewCouponRemindersSwitch = view.findViewById(R.id.setting_new_coupon_reminders);
        final View newCouponRemindersSwitchContainerView = ViewUtil.getParentWithId(
                mNewCouponRemindersSwitch, R.id.container);
        newCouponRemindersSwitchContainerView.setOnClickListener(mClickListener);
        newCouponRemindersSwitchContainerView.setTag(R.id.setting_new_coupon_reminders);

        mCoolSuggestionsRemindersSwitch = view.findViewById(R.id.setting_cool_suggestions_reminders);
        final View coolSuggestionsRemindersSwitchContainerView = ViewUtil.getParentWithId(
                mCoolSuggestionsRemindersSwitch, R.id.container);
        coolSuggestionsRemindersSwitchContainerView.setOnClickListener(mClickListener);
        coolSuggestionsRemindersSwitchContainerView.setTag(R.id.setting_cool_suggestions_reminders);

        mTrialClaimAlertSwitch = view.findViewById(R.id.setting_trial_claim_alert);
        final View trialClaimAlertSwitchContainerView = ViewUtil.getParentWithId(
                mTrialClaimAlertSwitch, R.id.container);
        trialClaimAlertSwitchContainerView.setOnClickListener(mClickListener);
        trialClaimAlertSwitchContainerView.setTag(R.id.setting_trial_claim_alert);

        mPromoterReceivedPurchaseAlertSwitch = view.findViewById(R.id.setting_promoter_received_purchase_alert);
        final View promoterReceivedPurchaseAlertSwitchContainerView = ViewUtil.getParentWithId(
                mPromoterReceivedPurchaseAlertSwitch, R.id.container);
        promoterReceivedPurchaseAlertSwitchContainerView.setOnClickListener(mClickListener);
        promoterReceivedPurchaseAlertSwitchContainerView.setTag(R.id.setting_promoter_received_purchase_alert);

        mExpiringOffersRemindersSwitch = view.findViewById(R.id.setting_expiring_offers_reminders);
        final View expiringOffersRemindersSwitchContainerView = ViewUtil.getParentWithId(
                mExpiringOffersRemindersSwitch, R.id.container);
        expiringOffersRemindersSwitchContainerView.setOnClickListener(mClickListener);
        expiringOffersRemindersSwitchContainerView.setTag(R.id.setting_expiring_offers_reminders);

        mMarketChangeAlertSwitch = view.findViewById(R.id.setting_market_change_alert);
        final View marketChangeAlertSwitchContainerView = ViewUtil.getParentWithId(
                mMarketChangeAlertSwitch, R.id.container);
        marketChangeAlertSwitchContainerView.setOnClickListener(mClickListener);
        marketChangeAlertSwitchContainerView.setTag(R.id.setting_market_change_alert);

        mSubscriptionRemindersSwitch = view.findViewById(R.id.setting_subscription_reminders);
        final View subscriptionRemindersSwitchContainerView = ViewUtil.getParentWithId(
                mSubscriptionRemindersSwitch, R.id.container);
        subscriptionRemindersSwitchContainerView.setOnClickListener(mClickListener);
        subscriptionRemindersSwitchContainerView.setTag(R.id.setting_subscription_reminders);

        // Same container-plus-picker structure as the notification time setting.
        final View expiringFavoritesReminderValueContainerView = view.findViewById(
                R.id.container_setting_expiring_favorites_reminder_days);
        mExpiringFavoriteReminderDaysSettingView = expiringFavoritesReminderValueContainerView.findViewById(
                R.id.setting_expiring_favorites_reminder_days);
        mExpiringFavoriteReminderValueTextView = mExpiringFavoriteReminderDaysSettingView.findViewById(
                R.id.value_expiring_favorites_reminder_days);
        mExpiringFavoriteReminderTimeSettingArrow = mExpiringFavoriteReminderDaysSettingView.findViewById(R.id.image_arrow);
        mExpiringFavoriteReminderDaysPicker = expiringFavoritesReminderValueContainerView.findViewById(
                R.id.picker_expiring_favorite_reminder_days);
        mExpiringFavoriteReminderDaysPickerValue = mExpiringFavoriteReminderDaysPicker.findViewById(R.id.text_value);

        // ValuePickerClickListener uses each button's parent as the picker, so the days picker is
        // recognised by its own id.
        mExpiringFavoriteReminderDaysPicker.findViewById(R.id.button_increment).setOnClickListener(mValuePickerClickListener);
        mExpiringFavoriteReminderDaysPicker.findViewById(R.id.button_decrement).setOnClickListener(mValuePickerClickListener);

        mNotificationsTimeHourPicker.findViewById(R.id.button_increment).setOnClickListener(mValuePickerClickListener);
        mNotificationsTimeHourPicker.findViewById(R.id.button_decrement).setOnClickListener(mValuePickerClickListener);
        mNotificationsTimeMinutePicker.findViewById(R.id.button_increment).setOnClickListener(mValuePickerClickListener);
        mNotificationsTimeMinutePicker.findViewById(R.id.button_decrement).setOnClickListener(mValuePickerClickListener);
        mNotificationsTimePeriodPicker.findViewById(R.id.button_increment).setOnClickListener(mValuePickerClickListener);
        mNotificationsTimePeriodPicker.findViewById(R.id.button_decrement).setOnClickListener(mValuePickerClickListener);

        // Only the row views get the click listener here. The value text views get it later, while
        // their picker is open and they show "Done".
        view.findViewById(R.id.setting_notifications_time).setOnClickListener(mClickListener);
        view.findViewById(R.id.setting_expiring_favorites_reminder_days).setOnClickListener(mClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must be read before setup, which formats the time and shows or hides the period picker
        // according to this flag.
        mIs24HourFormat = DateFormat.is24HourFormat(CBApplication.getInstance());

        final UserSession userSession = mApiManager.getUserSession();
        // Paired with the removal in onPause, so session changes are only observed while the
        // fragment is resumed.
        userSession.addListener(mUserSessionListener);

        // Rebuilds the whole screen from the session's current details, which discards any picker
        // state left from before the pause.
        setup(userSession.getUserDetails());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removed before the upload starts. The session changes made by updateUserDetails and its
        // failure path therefore do not call back into this fragment.
        mApiManager.getUserSession().removeListener(mUserSessionListener);

        // Uploads only when a field changed. A value left on an open picker without tapping "Done"
        // is not part of the params and is not saved.
        if (!mUpdateUserDetailsParams.isEmpty()) {
            updateUserDetails();
        }
    }

    private void setup( final UserDetails userDetails ) {
        // Kept without copying so a failed upload can restore exactly what the session held.
        mOriginalUserDetails = userDetails;
        // Each setup makes a new editable copy, dropping edits that were applied locally but not
        // yet uploaded.
        mEditableUserDetails = new UserDetails(mOriginalUserDetails);

        final int notificationTimeHours = userDetails.getNotificationTimeHours();
        final int notificationTimeMinutes = userDetails.getNotificationTimeMinutes();

        // binarySearch returns a negative value for a missing hour, which the next line replaces
        // with the default. For example, hour 10 is found at index 10.
        mNotificationsTimeHourPickerValueIndex = Arrays.binarySearch(PICKER_VALUES_HOUR, notificationTimeHours);
        mNotificationsTimeHourPickerValueIndex = mNotificationsTimeHourPickerValueIndex >= 0
                ? mNotificationsTimeHourPickerValueIndex
                : DEFAULT_PICKER_VALUE_HOUR_INDEX;
        // For example, 30 minutes maps to index 2, while 20 minutes is not found and becomes index
        // 0, showing 00.
        mNotificationsTimeMinutePickerValueIndex = Arrays.binarySearch(PICKER_VALUES_MINUTE, notificationTimeMinutes);
        mNotificationsTimeMinutePickerValueIndex = mNotificationsTimeMinutePickerValueIndex >= 0
                ? mNotificationsTimeMinutePickerValueIndex
                : DEFAULT_PICKER_VALUE_MINUTE_INDEX;

        // Re-read from the arrays so the display below matches what the pickers will show even
        // after a fallback.
        final int notificationTimeHour = PICKER_VALUES_HOUR[mNotificationsTimeHourPickerValueIndex];
        final int notificationTimeMinute = PICKER_VALUES_MINUTE[mNotificationsTimeMinutePickerValueIndex];

        // Assigned before the hour setter runs, because that setter reads the period in 12-hour
        // mode. Hour 13 gives PM (index 1), and hour 9 gives AM (index 0).
        mNotificationsTimePeriodPickerValueIndex = ArrayUtil.indexOf(
                PICKER_VALUES_TIME_PERIOD,
                notificationTimeHour < 12 ? R.string.KTimePeriodAM : R.string.KTimePeriodPM);

        // Formats the row text from the resolved values. For example, a stored 13:20 displays as
        // 1:00 PM in 12-hour mode because the minute fell back to 0.
        setNotificationsTimeValue(notificationTimeHour, notificationTimeMinute);
        setNotificationsTimeHourPickerValueIndex(mNotificationsTimeHourPickerValueIndex);
        setNotificationsTimeMinutePickerValueIndex(mNotificationsTimeMinutePickerValueIndex);
        // Also re-runs the hour setter, so the hour index is aligned with the period in 12-hour
        // mode.
        setNotificationsTimePeriodPickerValueIndex(mNotificationsTimePeriodPickerValueIndex);
        // In 24-hour mode the hour picker alone covers 0–23, so the period picker is removed from
        // layout.
        mNotificationsTimePeriodPicker.setVisibility(mIs24HourFormat ? View.GONE : View.VISIBLE);

        final LocationAlertMode locationAlertModeSetting = userDetails.getLocationAlertMode();
        // The listener is detached while the switch is set from data. Otherwise setChecked would
        // run the change handler, which cancels uploads and marks the field as changed.
        mLocationRemindersSwitch.setOnCheckedChangeListener(null);
        // A null mode and NEVER both show as off. Any other mode shows as on, but turning it off
        // and on again stores NEAR_LOCATION.
        mLocationRemindersSwitch.setChecked(locationAlertModeSetting != null
                && locationAlertModeSetting != LocationAlertMode.NEVER);
        mLocationRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mNewCouponRemindersSwitch.setOnCheckedChangeListener(null);
        mNewCouponRemindersSwitch.setChecked(userDetails.isAlertNewCoupons());
        mNewCouponRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mCoolSuggestionsRemindersSwitch.setOnCheckedChangeListener(null);
        mCoolSuggestionsRemindersSwitch.setChecked(userDetails.isAlertCoolSuggestions());
        mCoolSuggestionsRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mExpiringOffersRemindersSwitch.setOnCheckedChangeListener(null);
        mExpiringOffersRemindersSwitch.setChecked(userDetails.isAlertFavoriteExpiration());
        mExpiringOffersRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mMarketChangeAlertSwitch.setOnCheckedChangeListener(null);
        mMarketChangeAlertSwitch.setChecked(userDetails.isAlertMarketChange());
        mMarketChangeAlertSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // The trial-claim row is shown only when the details support it. In the hidden case below,
        // the switch keeps its previous checked state and listener.
        if (userDetails.supportsTrialClaimAlert()) {
            final View trialClaimAlertSwitchContainerView = ViewUtil.getParentWithId(
                    mTrialClaimAlertSwitch, R.id.container_setting_trial_claim_alert);
            trialClaimAlertSwitchContainerView.setVisibility(View.VISIBLE);
            mTrialClaimAlertSwitch.setOnCheckedChangeListener(null);
            mTrialClaimAlertSwitch.setChecked(userDetails.isAlertTrialClaim());
            mTrialClaimAlertSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
            final View trialClaimAlertSwitchContainerView = ViewUtil.getParentWithId(
                    mTrialClaimAlertSwitch, R.id.container_setting_trial_claim_alert);
            trialClaimAlertSwitchContainerView.setVisibility(View.GONE);
        }

        if (userDetails.supportsPromoterReceivedPurchaseAlert()) {
            final View promoterReceivedPurchaseAlertSwitchContainerView = ViewUtil.getParentWithId(
                    mPromoterReceivedPurchaseAlertSwitch, R.id.container_setting_promoter_received_purchase_alert);
            promoterReceivedPurchaseAlertSwitchContainerView.setVisibility(View.VISIBLE);
            mPromoterReceivedPurchaseAlertSwitch.setOnCheckedChangeListener(null);
            mPromoterReceivedPurchaseAlertSwitch.setChecked(userDetails.isAlertPromoterReceivedPurchase());
            mPromoterReceivedPurchaseAlertSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
            final View promoterReceivedPurchaseAlertSwitchContainerView = ViewUtil.getParentWithId(
                    mPromoterReceivedPurchaseAlertSwitch, R.id.container_setting_promoter_received_purchase_alert);
            promoterReceivedPurchaseAlertSwitchContainerView.setVisibility(View.GONE);
        }

        mSubscriptionRemindersSwitch.setOnCheckedChangeListener(null);
        mSubscriptionRemindersSwitch.setChecked(userDetails.isAlertSubscriptionReminders());
        mSubscriptionRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);

        // A day count not in PICKER_VALUES_DAY, such as 7, falls back to index 1, which is 5 days.
        mExpiringFavoriteReminderDaysPickerValueIndex = Arrays.binarySearch(
                PICKER_VALUES_DAY, userDetails.getExpirationAlertDays());
        mExpiringFavoriteReminderDaysPickerValueIndex = mExpiringFavoriteReminderDaysPickerValueIndex >= 0
                ? mExpiringFavoriteReminderDaysPickerValueIndex
                : DEFAULT_PICKER_VALUE_DAYS_INDEX;
        int expiringReminderDays = PICKER_VALUES_DAY[mExpiringFavoriteReminderDaysPickerValueIndex];

        // Resets the row's color and text. This replaces a blue "Done" label left from an open
        // days picker, in the same way setNotificationsTimeValue does for the time row.
        mExpiringFavoriteReminderValueTextView.setTextColor(CompatUtils.Resources.getColor(getResources(),
                R.color.KCharcoal));
        mExpiringFavoriteReminderValueTextView.setText(String.valueOf(expiringReminderDays));

        // Uses the same resolved index, so the picker and the row text agree.
        setExpiringFavoriteReminderDayPickerValueIndex(mExpiringFavoriteReminderDaysPickerValueIndex);

        // Run after all switches are set because both methods read the switches' checked state.
        // The location check runs first so its message claims the location row before the
        // push-disabled message is considered.
        setupLocationRemindersStatusMessage();
        setupNotificationsStatusMessage(NOTIFICATION_SETTINGS_SWITCH_IDS);
    }

    /**
     * Shows or clears the background-location warning under the location reminders row. The shared
     * text_message view is claimed through its tag, and this method only touches the view when it
     * is untagged or already tagged with its own key.
     */
    private void setupLocationRemindersStatusMessage() {
        // Background location permission is only required on Android 10+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        // Looked up through the scroll container rather than the field, but it resolves to the
        // same switch set up in onCreateView.
        final Switch reminderSwitch = mScrollContainer.findViewById(R.id.setting_location_reminders);
        final View parentContainer = ViewUtil.getParentWithId(reminderSwitch, R.id.container);
        // Each switch row has its own text_message view inside the R.id.container ancestor.
        final TextView statusMessageView = parentContainer.findViewById(R.id.text_message);
        // The tag holds the key of the message currently shown, so two warnings never overwrite
        // each other in one row.
        final String statusMessageTag = (String) statusMessageView.getTag();

        // Only update the status message when no other status message is displayed.
        if (statusMessageTag == null || statusMessageTag.equals(
                "notifications_location_reminders_no_background_permission")) {

            final boolean reminderSwitchChecked = reminderSwitch.isChecked();
            final boolean hasBackgroundLocationPermission = GeoUtils.hasBackgroundLocationPermission();
            final String statusMessage = CBLocalizationManager.getInstance()
                    .getString("notifications_location_reminders_no_background_permission");

            // The warning appears only when location reminders are on and the permission is
            // missing. Any other combination clears the view and releases the tag.
            if (reminderSwitchChecked && !hasBackgroundLocationPermission) {
                statusMessageView.setTag("notifications_location_reminders_no_background_permission");
                statusMessageView.setVisibility(View.VISIBLE);
                statusMessageView.setText(statusMessage);
            } else {
                statusMessageView.setTag(null);
                statusMessageView.setVisibility(View.GONE);
                statusMessageView.setText(null);
            }

        }
    }

    /**
     * For each given switch id, shows or clears the push-notifications-disabled warning in that
     * switch's row. It uses the same tag ownership as the location warning: a row already showing
     * the background-location warning is left untouched.
     */
    private void setupNotificationsStatusMessage( final int... viewIds ) {
        // OS notifications are only checked for on Android 7.0+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // Queried once for the whole batch, so every row in one call sees the same OS state.
        final boolean osNotificationsDisabled = !mNotificationsManager.areOsNotificationsEnabled();
        final String statusMessage = CBLocalizationManager.getInstance().getString(
                "notifications_push_notifications_disabled");

        // setup passes all eight ids. Each change handler passes only its own switch id,
        // refreshing just that row.
        for (final int viewId: viewIds) {
            final Switch reminderSwitch = mScrollContainer.findViewById(viewId);
            final View parentContainer = ViewUtil.getParentWithId(reminderSwitch, R.id.container);
            final TextView statusMessageView = parentContainer.findViewById(R.id.text_message);
            final String statusMessageTag = (String) statusMessageView.getTag();

            // Only update the status message when no other status message is displayed.
            if (statusMessageTag == null || statusMessageTag.equals("notifications_push_notifications_disabled")) {
                // The warning appears only for switches that are on. An off switch never shows it,
                // even with OS notifications disabled.
                if (osNotificationsDisabled && reminderSwitch.isChecked()) {
                    statusMessageView.setTag("notifications_push_notifications_disabled");
                    statusMessageView.setVisibility(View.VISIBLE);
                    statusMessageView.setText(statusMessage);
                } else {
                    statusMessageView.setTag(null);
                    statusMessageView.setVisibility(View.GONE);
                    statusMessageView.setText(null);
                }
            }
        }

    }

    /**
     * Formats the row's time text. In 24-hour mode, 13:15 becomes "13:15". In 12-hour mode the
     * hour maps 0→12, 1–12 unchanged and 13–23 minus 12, with the period from the unmapped hour,
     * so 0:00 gives "12:00 AM", 12:30 gives "12:30 PM" and 13:15 gives "1:15 PM".
     */
    private void setNotificationsTimeValue( final int hours, final int minutes ) {
        mNotificationsTimeValueTextView.setTextColor(CompatUtils.Resources.getColor(getResources(), R.color.KCharcoal));
        // Locale.US keeps the digits ASCII regardless of device locale. The inner " %1$s" format
        // for the period suffix uses the default locale.
        mNotificationsTimeValueTextView.setText(String.format(Locale.US, "%1$d:%2$02d%3$s",
                mIs24HourFormat
                        ? hours
                        : hours > 12
                                ? hours - 12
                                : (hours == 0 ? 12 : hours),
                minutes,
                mIs24HourFormat
                        ? ""
                        : String.format(" %1$s", getString(hours < 12 ? R.string.KTimePeriodAM : R.string.KTimePeriodPM))));
    }

    /**
     * Opens the picker when hidden and closes it otherwise. The row's listener is removed while
     * the picker is open, so presses normally arrive here only in the closed state.
     */
    private void onNotificationsTimeSettingPressed() {
        if (mNotificationsTimePicker.getVisibility() != View.VISIBLE) {
            onStartEditNotificationsTime(true);
        } else {
            onFinishEditNotificationsTime(true);
        }
    }

    /**
     * Commits the picker selection when the "Done" label is tapped, then closes the picker.
     */
    private void onEditNotificationsTimeDone() {
        final int value = PICKER_VALUES_HOUR[mNotificationsTimeHourPickerValueIndex];
        final int minuteValue = PICKER_VALUES_MINUTE[mNotificationsTimeMinutePickerValueIndex];

        // Nothing is recorded when the picked time equals the current editable value, so reopening
        // and closing without change leaves the params empty.
        if (mEditableUserDetails.getNotificationTimeHours() != value
                || mEditableUserDetails.getNotificationTimeMinutes() != minuteValue) {
            // Cancelling first means a running upload's result is ignored. Its success therefore
            // cannot replace mUpdateUserDetailsParams, which is about to hold this new change,
            // with an empty set. The switch and days handlers follow the same order.
            cancelUpdateUserDetails();
            mEditableUserDetails.setNotificationTimeHours(value);
            mEditableUserDetails.setNotificationTimeMinutes(minuteValue);
            mUpdateUserDetailsParams.setNotificationTimeHours(value);
            mUpdateUserDetailsParams.setNotificationTimeMinutes(minuteValue);
        }

        // Called whether or not the time changed.
        onFinishEditNotificationsTime(true);
    }

    /**
     * Opens the time picker. The row is disabled at once, and only the "Done" label becomes
     * clickable, after its fade-in ends. With animation, the picker expands over 150 ms and then
     * fades in, the value text fades out, switches to blue "Done" and fades back in, and the arrow
     * turns 90 degrees over 300 ms.
     */
    private void onStartEditNotificationsTime( final boolean animate ) {
        // Disabling the row first stops repeated taps from starting overlapping open animations.
        mNotificationsTimeSettingView.setOnClickListener(null);
        mNotificationsTimeSettingView.setClickable(false);
        mNotificationsTimePicker.setVisibility(View.VISIBLE);

        if (animate) {
            // Alpha is zeroed before the picker becomes visible at full size, so it appears blank
            // during the height expansion and only fades in afterwards.
            mNotificationsTimePicker.setAlpha(0);
            // Measures the picker at its parent's exact width with unbounded height, which gives
            // the target height for the expansion.
            mNotificationsTimePicker.measure(View.MeasureSpec.makeMeasureSpec(
                    ((View) mNotificationsTimePicker.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            final int finalHeight = mNotificationsTimePicker.getMeasuredHeight();

            // A zero height means the parent has no width yet. The method waits for a layout pass
            // that gives the picker a real height, then runs again from the start.
            if (finalHeight == 0) {
                // The time picker hasn't been measured and laid out properly yet.
                mNotificationsTimePicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange( View view, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom ) {
                        // The listener removes itself before re-entering the method, so the retry
                        // happens only once.
                        if (mNotificationsTimePicker.getMeasuredHeight() > 0) {
                            mNotificationsTimePicker.removeOnLayoutChangeListener(this);
                            onStartEditNotificationsTime(true);
                        }
                    }
                });

                return;
            }

            // Animates the picker's height from 0 to the measured height while the width stays
            // MATCH_PARENT.
            final ViewSizeAnimation expandAnimation = new ViewSizeAnimation(mNotificationsTimePicker,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, finalHeight);
            expandAnimation.setDuration(150);
            expandAnimation.setAnimationListener(new AnimationAdapter() {

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Listeners are dropped as each animation ends, so the anonymous classes do
                    // not keep the fragment's views referenced after the run.
                    animation.setAnimationListener(null);
                    expandAnimation.setAnimationListener(null);
                    mNotificationsTimePicker.clearAnimation();

                    final ViewPropertyAnimator pickerFadeInAnimation = mNotificationsTimePicker.animate();
                    pickerFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            pickerFadeInAnimation.setListener(null);
                            mNotificationsTimePicker.clearAnimation();
                        }

                    }).start();
                }

            });

            // The three animations below run in parallel with this one: the value text swap and
            // the arrow rotation.
            mNotificationsTimePicker.startAnimation(expandAnimation);

            // Text swap: fade out over 150 ms, set blue "Done", fade in over 150 ms.
            final ViewPropertyAnimator valueFadeOutAnimation = mNotificationsTimeValueTextView.animate();
            valueFadeOutAnimation.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    valueFadeOutAnimation.setListener(null);
                    mNotificationsTimeValueTextView.clearAnimation();
                    mNotificationsTimeValueTextView.setTextColor(CompatUtils.Resources.getColor(
                            getResources(), R.color.KBlue));
                    mNotificationsTimeValueTextView.setText(R.string.KDone);

                    // The commit action is enabled only after this fade-in finishes, so a tap
                    // during the transition cannot commit.
                    final ViewPropertyAnimator doneFadeInAnimation = mNotificationsTimeValueTextView.animate();
                    doneFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            doneFadeInAnimation.setListener(null);
                            mNotificationsTimeValueTextView.clearAnimation();
                            // The value text view's id is value_notifications_time, which
                            // mClickListener routes to onEditNotificationsTimeDone.
                            mNotificationsTimeValueTextView.setOnClickListener(mClickListener);
                            mNotificationsTimeValueTextView.setClickable(true);
                        }
                    }).start();
                }
            }).start();

            // rotationBy is relative. The matching -90 in onFinishEditNotificationsTime brings the
            // arrow back only if opens and closes alternate.
            final ViewPropertyAnimator arrowRotateAnimation = mNotificationsTimeSettingArrow.animate();
            arrowRotateAnimation.rotationBy(90f).setDuration(DEFAULT_ANIMATION_DURATION).setListener(
                    new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    arrowRotateAnimation.setListener(null);
                    mNotificationsTimeSettingArrow.clearAnimation();
                }
            }).start();
        } else {
            // Without animation the picker appears at once and "Done" is clickable immediately.
            // The arrow is not rotated on this path.
            mNotificationsTimeValueTextView.setTextColor(CompatUtils.Resources.getColor(getResources(), R.color.KBlue));
            mNotificationsTimeValueTextView.setText(R.string.KDone);
            mNotificationsTimeValueTextView.setOnClickListener(mClickListener);
            mNotificationsTimeValueTextView.setClickable(true);
        }
    }

    /**
     * Closes the time picker, reversing onStartEditNotificationsTime. With animation, the picker
     * fades out and then collapses to 0 over 150 ms before becoming GONE, the "Done" label fades
     * out and is replaced by the time, and the arrow turns back.
     */
    private void onFinishEditNotificationsTime( final boolean animate ) {
        // Disabled first so "Done" cannot be tapped again while the close runs.
        mNotificationsTimeValueTextView.setOnClickListener(null);
        mNotificationsTimeValueTextView.setClickable(false);

        if (animate) {
            // Fade-out must finish before the collapse starts, so the height shrink is never seen
            // with the picker contents visible.
            final ViewPropertyAnimator pickerFadeOutAnimation = mNotificationsTimePicker.animate();
            pickerFadeOutAnimation.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    pickerFadeOutAnimation.setListener(null);
                    mNotificationsTimePicker.clearAnimation();

                    // Starts from the measured height taken when the picker was opened.
                    final ViewSizeAnimation collapseAnimation = new ViewSizeAnimation(mNotificationsTimePicker,
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                            mNotificationsTimePicker.getMeasuredHeight(), 0);
                    // Half of the 300 ms default, which is 150 ms, matching the other steps.
                    collapseAnimation.setDuration(DEFAULT_ANIMATION_DURATION / 2);
                    collapseAnimation.setAnimationListener(new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd( final Animation animation ) {
                            animation.setAnimationListener(null);
                            collapseAnimation.setAnimationListener(null);
                            mNotificationsTimePicker.clearAnimation();
                            // GONE is set only at the end, so onNotificationsTimeSettingPressed
                            // sees the picker as open until the collapse finishes.
                            mNotificationsTimePicker.setVisibility(View.GONE);
                        }

                    });
                    mNotificationsTimePicker.startAnimation(collapseAnimation);
                }

            }).start();

            // The text is swapped while invisible, so the user never sees "Done" turn into the
            // time.
            final ViewPropertyAnimator doneFadeOutAnimation = mNotificationsTimeValueTextView.animate();
            doneFadeOutAnimation.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    doneFadeOutAnimation.setListener(null);
                    mNotificationsTimeValueTextView.clearAnimation();

                    // Reads the picker indices rather than mEditableUserDetails. After "Done"
                    // these match the committed values.
                    final int valueHour = PICKER_VALUES_HOUR[mNotificationsTimeHourPickerValueIndex];
                    final int valueMinute = PICKER_VALUES_MINUTE[mNotificationsTimeMinutePickerValueIndex];

                    setNotificationsTimeValue(valueHour, valueMinute);

                    final ViewPropertyAnimator valueFadeInAnimation = mNotificationsTimeValueTextView.animate();
                    valueFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            valueFadeInAnimation.setListener(null);
                            mNotificationsTimeValueTextView.clearAnimation();
                            // The row becomes tappable again only after the last fade-in ends,
                            // preventing a reopen in the middle of the close animation.
                            mNotificationsTimeSettingView.setOnClickListener(mClickListener);
                            mNotificationsTimeSettingView.setClickable(true);
                        }
                    }).start();
                }
            }).start();

            // Undoes the 90-degree turn made when the picker opened.
            final ViewPropertyAnimator arrowRotateAnimation = mNotificationsTimeSettingArrow.animate();
            arrowRotateAnimation.rotationBy(-90f).setDuration(DEFAULT_ANIMATION_DURATION).setListener(
                    new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    arrowRotateAnimation.setListener(null);
                    mNotificationsTimeSettingArrow.clearAnimation();
                }
            }).start();
        } else {
            // Without animation the row is re-enabled immediately and the picker hidden at once.
            mNotificationsTimeSettingView.setOnClickListener(mClickListener);
            mNotificationsTimeSettingView.setClickable(true);

            final int valueHour = PICKER_VALUES_HOUR[mNotificationsTimeHourPickerValueIndex];
            final int valueMinute = PICKER_VALUES_MINUTE[mNotificationsTimeMinutePickerValueIndex];

            setNotificationsTimeValue(valueHour, valueMinute);
            // Hidden last, after the text is restored.
            mNotificationsTimePicker.setVisibility(View.GONE);
        }
    }

    /**
     * The hour, minute and period step methods below pass index ±1 and rely on their setters to
     * wrap the result back into range.
     */
    private void onNotificationsTimeHourPickerIncrement() {
        setNotificationsTimeHourPickerValueIndex(mNotificationsTimeHourPickerValueIndex + 1);
    }

    private void onNotificationsTimeHourPickerDecrement() {
        setNotificationsTimeHourPickerValueIndex(mNotificationsTimeHourPickerValueIndex - 1);
    }

    private void onNotificationsTimeMinutePickerIncrement() {
        setNotificationsTimeMinutePickerValueIndex(mNotificationsTimeMinutePickerValueIndex + 1);
    }

    private void onNotificationsTimeMinutePickerDecrement() {
        setNotificationsTimeMinutePickerValueIndex(mNotificationsTimeMinutePickerValueIndex - 1);
    }

    private void onNotificationsTimePeriodPickerIncrement() {
        setNotificationsTimePeriodPickerValueIndex(mNotificationsTimePeriodPickerValueIndex + 1);
    }

    private void onNotificationsTimePeriodPickerDecrement() {
        setNotificationsTimePeriodPickerValueIndex(mNotificationsTimePeriodPickerValueIndex - 1);
    }

    /**
     * Sets and displays the hour index, wrapping out-of-range values. Callers pass values from -1
     * to 24, which keeps the sum with the array length positive for the modulo.
     */
    private void setNotificationsTimeHourPickerValueIndex( final int index ) {
        if (mIs24HourFormat) {
            // 24-hour mode wraps over all 24 entries: -1 becomes 23 and 24 becomes 0.
            mNotificationsTimeHourPickerValueIndex = (PICKER_VALUES_HOUR.length + index) % PICKER_VALUES_HOUR.length;
        } else {
            // 12-hour mode wraps within 12 entries and then adds 12 for PM. For example, stepping
            // up from 11 PM (index 23) gives (24+24)%12 + 12 = 12, shown as 12. Stepping down from
            // 12 AM (index 0) gives (24-1)%12 = 11, shown as 11.
            mNotificationsTimeHourPickerValueIndex =
                    (((PICKER_VALUES_HOUR.length + index) % (PICKER_VALUES_HOUR.length / 2))
                    + (PICKER_VALUES_TIME_PERIOD[mNotificationsTimePeriodPickerValueIndex] == R.string.KTimePeriodAM
                            ? 0
                            : (PICKER_VALUES_HOUR.length / 2)));
        }

        // The hour always stays inside the selected period's half, so the period picker alone
        // decides AM or PM.
        int value = PICKER_VALUES_HOUR[mNotificationsTimeHourPickerValueIndex];

        // Uses the same 12-hour mapping as setNotificationsTimeValue: 0 shows as 12, and 13–23
        // show as 1–11.
        mNotificationsTimeHourPickerValue.setText(String.format(Locale.US, PICKER_VALUE_FORMAT_HOUR,
                mIs24HourFormat
                        ? value
                        : value > 12
                                ? value - 12
                                : (value == 0 ? 12 : value)));
    }

    private void setNotificationsTimeMinutePickerValueIndex( final int index ) {
        // Wraps over the four minute values, so stepping up from 45 (index 3) gives index 0, shown
        // as 00.
        mNotificationsTimeMinutePickerValueIndex = (PICKER_VALUES_MINUTE.length + index) % PICKER_VALUES_MINUTE.length;

        int value = PICKER_VALUES_MINUTE[mNotificationsTimeMinutePickerValueIndex];

        mNotificationsTimeMinutePickerValue.setText(String.format(Locale.US, PICKER_VALUE_FORMAT_MINUTE, value));
    }

    private void setNotificationsTimePeriodPickerValueIndex( final int index ) {
        // With two entries both increment and decrement simply flip between AM and PM.
        mNotificationsTimePeriodPickerValueIndex = (PICKER_VALUES_TIME_PERIOD.length + index)
                % PICKER_VALUES_TIME_PERIOD.length;

        int value = PICKER_VALUES_TIME_PERIOD[mNotificationsTimePeriodPickerValueIndex];
        String valueText = getString(value);

        // The picker shows the localized period string.
        mNotificationsTimePeriodPickerValue.setText(valueText);

        // Re-calculate the hour value for the selected period when a 12-hour clock is used.
        setNotificationsTimeHourPickerValueIndex(mNotificationsTimeHourPickerValueIndex);
    }

    /**
     * Handles a tap on the location reminders row. Turning the switch on always toggles it. While
     * it is on, a tap first requests the background location permission if that is missing, then
     * opens the app's notification settings if OS notifications are off. The switch is toggled off
     * only when both checks pass.
     */
    private void onLocationRemindersSettingPressed() {
        // The checks below apply only to the on state. Tapping an off switch toggles it on
        // directly.
        if (mLocationRemindersSwitch.isChecked()) {
            if (!GeoUtils.hasBackgroundLocationPermission()) {
                requestBackgroundLocationPermission();
                return;
            }

            if (!mNotificationsManager.areOsNotificationsEnabled()) {
                openNotificationSettings();
                return;
            }
        }

        // toggle() fires mOnCheckedChangeListener, which records the change through
        // onLocationRemindersSwitchChanged.
        mLocationRemindersSwitch.toggle();
    }

    /**
     * Maps the switch to NEAR_LOCATION when on and NEVER when off, then records the change only
     * when it differs from the editable details.
     */
    private void onLocationRemindersSwitchChanged( final boolean isChecked ) {
        LocationAlertMode locationAlertModeSetting = isChecked
                ? LocationAlertMode.NEAR_LOCATION
                : LocationAlertMode.NEVER;

        // Enum comparison by identity. A stored mode other than these two shows as on, and counts
        // as changed when the switch is turned on.
        if (mEditableUserDetails.getLocationAlertMode() != locationAlertModeSetting) {
            // Cancelling first ignores a running upload's result, so that upload cannot clear
            // params that now hold this change.
            cancelUpdateUserDetails();

            mEditableUserDetails.setLocationAlertMode(locationAlertModeSetting);
            mUpdateUserDetailsParams.setLocationAlertMode(locationAlertModeSetting);

            // Both warnings are refreshed for this row only. The location warning is checked first
            // so it claims the row ahead of the push-disabled warning.
            setupLocationRemindersStatusMessage();
            setupNotificationsStatusMessage(R.id.setting_location_reminders);
        }
    }

    /**
     * Same tap rule as the other simple switches: an on switch with OS notifications disabled
     * opens the app's notification settings instead of toggling. In every other case the switch
     * toggles and the change listener records it.
     */
    private void onNewCouponsRemindersSettingPressed() {
        if (mNewCouponRemindersSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mNewCouponRemindersSwitch.toggle();
        }
    }

    /**
     * Records the new value only when it differs from the editable copy, cancels any running
     * upload, then refreshes this row's push-disabled warning.
     */
    private void onNewCouponsRemindersSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertNewCoupons() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertNewCoupons(isChecked);
            mUpdateUserDetailsParams.setAlertNewCoupons(isChecked);
            setupNotificationsStatusMessage(R.id.setting_new_coupon_reminders);
        }
    }

    /**
     * Same tap rule as the new-coupon row: on plus OS notifications disabled opens settings,
     * otherwise the switch toggles.
     */
    private void onCoolSuggestionsRemindersSettingPressed() {
        if (mCoolSuggestionsRemindersSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mCoolSuggestionsRemindersSwitch.toggle();
        }
    }

    /**
     * Same pattern as the new-coupon change handler, writing the cool-suggestions alert flag to
     * both the editable details and the params.
     */
    private void onCoolSuggestionsRemindersSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertCoolSuggestions() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertCoolSuggestions(isChecked);
            mUpdateUserDetailsParams.setAlertCoolSuggestions(isChecked);
            setupNotificationsStatusMessage(R.id.setting_cool_suggestions_reminders);
        }
    }

    /**
     * Same tap rule, for the trial-claim row, which is only visible when the user details support
     * it.
     */
    private void onAlertTrialClaimSettingPressed() {
        if (mTrialClaimAlertSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mTrialClaimAlertSwitch.toggle();
        }
    }

    /**
     * Same pattern, writing the trial-claim alert flag to the editable details and the params.
     */
    private void onAlertTrialClaimSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertTrialClaim() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertTrialClaim(isChecked);
            mUpdateUserDetailsParams.setAlertTrialClaim(isChecked);
            setupNotificationsStatusMessage(R.id.setting_trial_claim_alert);
        }
    }

    /**
     * Same tap rule, for the promoter purchase row, which is only visible when supported.
     */
    private void onAlertPromoterReceivedPurchaseSettingPressed() {
        if (mPromoterReceivedPurchaseAlertSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mPromoterReceivedPurchaseAlertSwitch.toggle();
        }
    }

    /**
     * Same pattern, writing the promoter purchase alert flag to the editable details and the
     * params.
     */
    private void onAlertPromoterReceivedPurchaseSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertPromoterReceivedPurchase() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertPromoterReceivedPurchase(isChecked);
            mUpdateUserDetailsParams.setAlertPromoterReceivedPurchase(isChecked);
            setupNotificationsStatusMessage(R.id.setting_promoter_received_purchase_alert);
        }
    }

    /**
     * Same tap rule, for the expiring offers row.
     */
    private void onExpiringOffersRemindersSettingPressed() {
        if (mExpiringOffersRemindersSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mExpiringOffersRemindersSwitch.toggle();
        }
    }

    /**
     * Same pattern, stored as the favorite-expiration alert flag in both the editable details and
     * the params.
     */
    private void onExpiringOffersRemindersSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertFavoriteExpiration() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertFavoriteExpiration(isChecked);
            mUpdateUserDetailsParams.setAlertFavoriteExpiration(isChecked);
            setupNotificationsStatusMessage(R.id.setting_expiring_offers_reminders);
        }
    }

    /**
     * Same tap rule, for the market change row.
     */
    private void onAlertMarketChangeSettingPressed() {
        if (mMarketChangeAlertSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mMarketChangeAlertSwitch.toggle();
        }
    }

    /**
     * Same pattern, writing the market change alert flag to the editable details and the params.
     */
    private void onMarketChangeAlertSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertMarketChange() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertMarketChange(isChecked);
            mUpdateUserDetailsParams.setAlertMarketChange(isChecked);
            setupNotificationsStatusMessage(R.id.setting_market_change_alert);
        }
    }

    /**
     * Same tap rule, for the subscription reminders row.
     */
    private void onSubscriptionRemindersSettingPressed() {
        if (mSubscriptionRemindersSwitch.isChecked() && !mNotificationsManager.areOsNotificationsEnabled()) {
            openNotificationSettings();
        } else {
            mSubscriptionRemindersSwitch.toggle();
        }
    }

    /**
     * Same pattern, writing the subscription reminders flag to the editable details and the
     * params.
     */
    private void onSubscriptionRemindersSwitchChanged( final boolean isChecked ) {
        if (mEditableUserDetails.isAlertSubscriptionReminders() != isChecked) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setAlertSubscriptionReminders(isChecked);
            mUpdateUserDetailsParams.setAlertSubscriptionReminders(isChecked);
            setupNotificationsStatusMessage(R.id.setting_subscription_reminders);
        }
    }

    /**
     * Opens or closes the days picker according to its visibility, in the same way as the time
     * setting.
     */
    private void onExpiringFavoritesReminderDaysSettingPressed() {
        if (mExpiringFavoriteReminderDaysPicker.getVisibility() != View.VISIBLE) {
            onStartEditExpiringFavoriteReminderDays(true);
        } else {
            onFinishEditExpiringFavoriteReminderDays(true);
        }
    }

    /**
     * Commits the picked day count when the days "Done" label is tapped, then closes the picker.
     * An unchanged value records nothing.
     */
    private void onEditExpiringFavoritesReminderDaysDone() {
        int value = PICKER_VALUES_DAY[mExpiringFavoriteReminderDaysPickerValueIndex];

        if (mEditableUserDetails.getExpirationAlertDays() != value) {
            cancelUpdateUserDetails();
            mEditableUserDetails.setExpirationAlertDays(value);
            mUpdateUserDetailsParams.setExpirationAlertDays(value);
        }

        onFinishEditExpiringFavoriteReminderDays(true);
    }

    /**
     * Opens the days picker with the same expand, fade and arrow sequence as
     * onStartEditNotificationsTime. In addition, the scroll view scrolls toward the bottom once
     * the expansion ends, bringing the newly opened picker into view.
     */
    private void onStartEditExpiringFavoriteReminderDays( final boolean animate ) {
        mExpiringFavoriteReminderDaysSettingView.setOnClickListener(null);
        mExpiringFavoriteReminderDaysSettingView.setClickable(false);
        mExpiringFavoriteReminderDaysPicker.setVisibility(View.VISIBLE);

        if (animate) {
            mExpiringFavoriteReminderDaysPicker.setAlpha(0);
            mExpiringFavoriteReminderDaysPicker.measure(View.MeasureSpec.makeMeasureSpec(
                    ((View) mExpiringFavoriteReminderDaysPicker.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // A zero measured height means layout has not happened yet. The method then waits for
            // a layout with a real height and retries once.
            final int finalHeight = mExpiringFavoriteReminderDaysPicker.getMeasuredHeight();

            if (finalHeight == 0) {
                // The days picker hasn't been measured and laid out properly yet.
                mExpiringFavoriteReminderDaysPicker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange( View view, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom ) {
                        if (mExpiringFavoriteReminderDaysPicker.getMeasuredHeight() > 0) {
                            mExpiringFavoriteReminderDaysPicker.removeOnLayoutChangeListener(this);
                            onStartEditExpiringFavoriteReminderDays(true);
                        }
                    }
                });

                return;
            }

            final ViewSizeAnimation expandAnimation = new ViewSizeAnimation(mExpiringFavoriteReminderDaysPicker,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, finalHeight);
            expandAnimation.setDuration(150);
            expandAnimation.setAnimationListener(new AnimationAdapter() {

                @Override
                public void onAnimationEnd( final Animation animation ) {
                    animation.setAnimationListener(null);
                    expandAnimation.setAnimationListener(null);
                    mExpiringFavoriteReminderDaysPicker.clearAnimation();

                    final ViewPropertyAnimator pickerFadeInAnimation = mExpiringFavoriteReminderDaysPicker.animate();
                    pickerFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            pickerFadeInAnimation.setListener(null);
                            mExpiringFavoriteReminderDaysPicker.clearAnimation();
                        }

                    }).start();

                    // Scrolling to the container's full height goes past the maximum scroll, which
                    // smoothScrollTo clamps, so the view ends at the bottom.
                    mScrollView.smoothScrollTo(mScrollView.getScrollX(), mScrollContainer.getHeight());
                }

            });

            mExpiringFavoriteReminderDaysPicker.startAnimation(expandAnimation);

            final ViewPropertyAnimator valueFadeOutAnimation = mExpiringFavoriteReminderValueTextView.animate();
            valueFadeOutAnimation.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    valueFadeOutAnimation.setListener(null);
                    mExpiringFavoriteReminderValueTextView.clearAnimation();
                    mExpiringFavoriteReminderValueTextView.setTextColor(CompatUtils.Resources.getColor(
                            getResources(), R.color.KBlue));
                    mExpiringFavoriteReminderValueTextView.setText(R.string.KDone);

                    final ViewPropertyAnimator doneFadeInAnimation = mExpiringFavoriteReminderValueTextView.animate();
                    doneFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            doneFadeInAnimation.setListener(null);
                            mExpiringFavoriteReminderValueTextView.clearAnimation();
                            mExpiringFavoriteReminderValueTextView.setOnClickListener(mClickListener);
                            mExpiringFavoriteReminderValueTextView.setClickable(true);
                        }
                    }).start();
                }
            }).start();

            final ViewPropertyAnimator arrowRotateAnimation = mExpiringFavoriteReminderTimeSettingArrow.animate();
            arrowRotateAnimation.rotationBy(90f).setDuration(DEFAULT_ANIMATION_DURATION).setListener(
                    new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    arrowRotateAnimation.setListener(null);
                    mExpiringFavoriteReminderTimeSettingArrow.clearAnimation();
                }
            }).start();
        } else {
            // Without animation "Done" is shown in charcoal rather than the blue used by the
            // animated path, and the view scrolls at once.
            mExpiringFavoriteReminderValueTextView.setTextColor(CompatUtils.Resources.getColor(getResources(),
                    R.color.KCharcoal));
            mExpiringFavoriteReminderValueTextView.setText(R.string.KDone);
            mExpiringFavoriteReminderValueTextView.setOnClickListener(mClickListener);
            mExpiringFavoriteReminderValueTextView.setClickable(true);
            mScrollView.smoothScrollTo(mScrollView.getScrollX(), mScrollContainer.getHeight());
        }
    }

    /**
     * Closes the days picker, mirroring onFinishEditNotificationsTime: fade out, collapse to 0
     * over 150 ms, GONE, then the day count text fades in and the row is re-enabled.
     */
    private void onFinishEditExpiringFavoriteReminderDays( final boolean animate ) {
        mExpiringFavoriteReminderValueTextView.setOnClickListener(null);
        mExpiringFavoriteReminderValueTextView.setClickable(false);

        if (animate) {
            final ViewPropertyAnimator pickerFadeOutAnimator = mExpiringFavoriteReminderDaysPicker.animate();
            pickerFadeOutAnimator.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    pickerFadeOutAnimator.setListener(null);
                    mExpiringFavoriteReminderDaysPicker.clearAnimation();

                    // Collapses from the height measured when the picker opened down to zero.
                    final ViewSizeAnimation collapseAnimation = new ViewSizeAnimation(
                            mExpiringFavoriteReminderDaysPicker, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, mExpiringFavoriteReminderDaysPicker.getMeasuredHeight(),
                            0);
                    collapseAnimation.setDuration(DEFAULT_ANIMATION_DURATION / 2);
                    collapseAnimation.setAnimationListener(new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd( final Animation animation ) {
                            animation.setAnimationListener(null);
                            collapseAnimation.setAnimationListener(null);
                            mExpiringFavoriteReminderDaysPicker.clearAnimation();
                            mExpiringFavoriteReminderDaysPicker.setVisibility(View.GONE);
                        }

                    });
                    mExpiringFavoriteReminderDaysPicker.startAnimation(collapseAnimation);
                }

            }).start();

            final ViewPropertyAnimator doneFadeOutAnimation = mExpiringFavoriteReminderValueTextView.animate();
            doneFadeOutAnimation.alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    doneFadeOutAnimation.setListener(null);
                    mExpiringFavoriteReminderValueTextView.clearAnimation();
                    mExpiringFavoriteReminderValueTextView.setTextColor(CompatUtils.Resources.getColor(
                            getResources(), R.color.KCharcoal));
                    // Shows the picker's current day count, which matches the committed value
                    // after "Done".
                    mExpiringFavoriteReminderValueTextView.setText(String.valueOf(
                            PICKER_VALUES_DAY[mExpiringFavoriteReminderDaysPickerValueIndex]));

                    final ViewPropertyAnimator valueFadeInAnimation = mExpiringFavoriteReminderValueTextView.animate();
                    valueFadeInAnimation.alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd( final Animator animation ) {
                            animation.removeListener(this);
                            valueFadeInAnimation.setListener(null);
                            mExpiringFavoriteReminderValueTextView.clearAnimation();
                            // The row accepts taps again only after the final fade-in, so it
                            // cannot be reopened in the middle of the animation.
                            mExpiringFavoriteReminderDaysSettingView.setOnClickListener(mClickListener);
                            mExpiringFavoriteReminderDaysSettingView.setClickable(true);
                        }
                    }).start();
                }
            }).start();

            final ViewPropertyAnimator arrowRotateAnimation = mExpiringFavoriteReminderTimeSettingArrow.animate();
            arrowRotateAnimation.rotationBy(-90f).setDuration(DEFAULT_ANIMATION_DURATION).setListener(
                    new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd( final Animator animation ) {
                    animation.removeListener(this);
                    arrowRotateAnimation.setListener(null);
                    mExpiringFavoriteReminderTimeSettingArrow.clearAnimation();
                }
            }).start();
        } else {
            mExpiringFavoriteReminderDaysSettingView.setOnClickListener(mClickListener);
            mExpiringFavoriteReminderDaysSettingView.setClickable(true);
            mExpiringFavoriteReminderValueTextView.setTextColor(CompatUtils.Resources.getColor(getResources(),
                    R.color.KCharcoal));
            mExpiringFavoriteReminderValueTextView.setText(String.valueOf(
                    PICKER_VALUES_DAY[mExpiringFavoriteReminderDaysPickerValueIndex]));
            // Hidden last, after the row is restored.
            mExpiringFavoriteReminderDaysPicker.setVisibility(View.GONE);
        }
    }

    /**
     * The increment and decrement methods pass index ±1, and the setter wraps the result.
     */
    private void onExpiringFavoriteReminderDaysPickerIncrement() {
        setExpiringFavoriteReminderDayPickerValueIndex(mExpiringFavoriteReminderDaysPickerValueIndex + 1);
    }

    private void onExpiringFavoriteReminderDaysPickerDecrement() {
        setExpiringFavoriteReminderDayPickerValueIndex(mExpiringFavoriteReminderDaysPickerValueIndex - 1);
    }

    private void setExpiringFavoriteReminderDayPickerValueIndex( final int index ) {
        // Wraps over three entries: stepping up from 10 days (index 2) gives 1 day, and stepping
        // down from 1 day gives 10.
        mExpiringFavoriteReminderDaysPickerValueIndex = (PICKER_VALUES_DAY.length + index) % PICKER_VALUES_DAY.length;
        int value = PICKER_VALUES_DAY[mExpiringFavoriteReminderDaysPickerValueIndex];

        mExpiringFavoriteReminderDaysPickerValue.setText(String.valueOf(value));
    }

    /**
     * Starts the upload of pending changes. Under the lock it cancels any earlier task, writes the
     * edited details into the session before the server answers, and starts a new AsyncTask whose
     * result is handled on the main thread.
     */
    private void updateUserDetails() {
        synchronized (mUpdateSync) {
            // Only one upload is tracked at a time, so an older task is cancelled before the field
            // is overwritten.
            cancelUpdateUserDetails();
            // Optimistic update. onUpdateUserDetailsFinished puts mOriginalUserDetails back if the
            // request does not return HTTP 200.
            mApiManager.getUserSession().setUserDetails(mEditableUserDetails);

            // Anonymous AsyncTask. onPostExecute runs on the main thread, where the finish handler
            // updates views and shows toasts.
            mUpdateUserDetailsAsyncTask = new AsyncTask<Void, Void, CBApiLoadResult<UserDetails>>() {

                @Override
                protected CBApiLoadResult<UserDetails> doInBackground( final Void... params ) {
                    try {
                        // The request gets a new params object built from the pending ones, rather
                        // than the field itself.
                        final HttpResponse<UserDetails> response = CBApiManager.getInstance().updateUserDetails(
                                new UpdateUserDetailsParams(mUpdateUserDetailsParams));
                        // Any result, including non-200 codes, is wrapped and passed on for
                        // onUpdateUserDetailsFinished to inspect.
                        return new CBApiLoadResult<>(response);
                    } catch (final Throwable e) {
                        // Every Throwable is captured in the result instead of escaping the
                        // background thread. The finish handler then finds no response and takes
                        // the failure path.
                        return new CBApiLoadResult<>(e);
                    }
                }

                @Override
                protected void onPostExecute( final CBApiLoadResult<UserDetails> result ) {
                    synchronized (mUpdateSync) {
                        // Only the task still stored in the field, and not cancelled, delivers its
                        // result. A task replaced or cancelled by cancelUpdateUserDetails is
                        // silently dropped.
                        if (mUpdateUserDetailsAsyncTask == this && !isCancelled()) {
                            mUpdateUserDetailsAsyncTask = null;
                            onUpdateUserDetailsFinished(result);
                        }
                    }
                }

            };

            // execute() must be called on the main thread. Here it is reached from onPause.
            mUpdateUserDetailsAsyncTask.execute();
        }
    }

    /**
     * Finishes an upload. Only an HTTP 200 response counts as success. On failure, the error text
     * is taken from the first entry of a JSON error body when one can be parsed, otherwise a
     * generic string is used. The pending params are kept, so the next pause retries them.
     */
    private void onUpdateUserDetailsFinished( final CBApiLoadResult<UserDetails> result ) {
        final HttpResponse<UserDetails> response = result.getResult();

        // A null response comes from a request that threw, and is treated like any other failure.
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            // The server accepted every pending field, so the change set starts empty again. The
            // session listener may then refresh the screen too.
            mUpdateUserDetailsParams = new UpdateUserDetailsParams();
            onUserDetailsUpdated(response.getObject());
            return;
        }

        // Undoes the optimistic session write from updateUserDetails.
        mApiManager.getUserSession().setUserDetails(mOriginalUserDetails);

        String errMsg = null;
        // An empty body gives no error string, so the JSON parsing below is skipped and the
        // generic message is used.
        byte[] errBytes = response != null ? response.getData() : null;
        String errStr = errBytes != null && errBytes.length > 0 ? new String(errBytes) : null;

        try {
            // Malformed JSON or an unexpected error shape throws. It is caught below and only
            // logged, leaving errMsg null.
            JSONObject errJson = errStr != null ? new JSONObject(errStr) : null;
            ResponseError errResponse = errJson != null ? new ResponseError(errJson) : null;
            ResponseError.Error[] errors = errResponse != null ? errResponse.getErrors() : null;

            if (errors != null && errors.length > 0) {
                errMsg = errors[0].getMessage();
            }
        } catch (final Throwable e) {
            // Parsing failures never block the toast. The generic message is shown instead.
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        // The toast is shown only while the fragment is visible. After onPause the failure is
        // still undone, but nothing is shown.
        if (isVisible()) {
            Toast.makeText(getActivity(), errMsg != null ? errMsg : getString(R.string.KErrUpdateUserSettings),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies details that the server or the session reports. Callers may be on any thread, so
     * work is moved to the main handler's looper thread before views are touched.
     */
    private void onUserDetailsUpdated( final UserDetails userDetails ) {
        // Thread ids are compared rather than looper instances. A call from any other thread
        // re-posts itself and returns.
        if (Thread.currentThread().getId() != mMainHandler.getLooper().getThread().getId()) {
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    onUserDetailsUpdated(userDetails);
                }

            });
            return;
        }

        // Skips the view update once the fragment is no longer attached to its activity.
        if (isAdded()) {
            setup(userDetails);
        }
    }

    /**
     * Cancels the current upload, if any, and clears the field so its onPostExecute check fails
     * and the result is dropped.
     */
    private void cancelUpdateUserDetails() {
        synchronized (mUpdateSync) {
            if (mUpdateUserDetailsAsyncTask != null) {
                // Passing true also interrupts the background thread if the request is running.
                mUpdateUserDetailsAsyncTask.cancel(true);
                mUpdateUserDetailsAsyncTask = null;
            }
        }
    }

    /**
     * Opens the system notification settings page for this app. A missing settings activity is
     * only logged.
     */
    private void openNotificationSettings() {
        try {
            Intent openSettingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            openSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, CBApplication.getInstance().getPackageName());
            // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS start the settings screen in its own
            // task, keep it out of the back stack once left, and keep it off the recents list.
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(openSettingsIntent);
        } catch ( final ActivityNotFoundException e ) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Opens the system app-details page, from which permissions can be changed. It is used when
     * the permission dialog was auto-denied.
     */
    private void openApplicationSettings() {
        try {
            Intent openSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The details page identifies the app through a "package:" URI instead of an extra.
            openSettingsIntent.setData(Uri.parse(String.format("package:%1$s", CBApplication.getInstance().getPackageName())));
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(openSettingsIntent);
        } catch ( final ActivityNotFoundException e ) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Starts the runtime request for background location. The result arrives asynchronously in
     * onRequestBackgroundLocationPermissionResult.
     */
    private void requestBackgroundLocationPermission() {
        mPermissionsRequestLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The timestamp is taken right after launching. A result arriving within 250 ms of it is
        // treated as a denial without any dialog.
        mPermissionsRequestLaunchTimestamp = System.currentTimeMillis();
    }

    /**
     * A denial within PERMISSION_REQUEST_AUTO_DENY_THRESHOLD opens the app-details settings.
     * Otherwise the outcome, granted or not, is broadcast as a CBPermissionRequestEvent from the
     * worker handler. The location switch is not toggled here.
     */
    private void onRequestBackgroundLocationPermissionResult( final boolean granted ) {
        // For example, a denial 120 ms after launch opens settings, while a denial after 3 s goes
        // on to the broadcast.
        if (!granted && (System.currentTimeMillis() - mPermissionsRequestLaunchTimestamp) < PERMISSION_REQUEST_AUTO_DENY_THRESHOLD) {
            openApplicationSettings();
            return;
        }

        // The broadcast is posted to the worker handler rather than sent from the result callback.
        getWorkerHandler().post(new Runnable() {

            @Override
            public void run() {
                CBEventManager.getInstance().broadcastEvent(
                        new CBPermissionRequestEvent(Manifest.permission.ACCESS_BACKGROUND_LOCATION, granted));
            }

        });
    }

    /**
     * Routes taps on switch rows, on the two setting rows, and on the two "Done" labels. Routing
     * is by the view's id, and for switch rows by the Integer tag set in onCreateView.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick( final View view ) {
            switch (view.getId()) {
                // Every switch row shares this id, so the nested switch on the tag chooses the
                // handler. The tag must be an Integer, as set in onCreateView.
                case R.id.container:
                    // Tag values are switch ids, so each row maps to its own press handler.
                    switch (((Integer) view.getTag()).intValue()) {
                        case R.id.setting_location_reminders:
                            onLocationRemindersSettingPressed();
                            break;

                        case R.id.setting_new_coupon_reminders:
                            onNewCouponsRemindersSettingPressed();
                            break;

                        case R.id.setting_cool_suggestions_reminders:
                            onCoolSuggestionsRemindersSettingPressed();
                            break;

                        case R.id.setting_trial_claim_alert:
                            onAlertTrialClaimSettingPressed();
                            break;

                        case R.id.setting_promoter_received_purchase_alert:
                            onAlertPromoterReceivedPurchaseSettingPressed();
                            break;

                        case R.id.setting_expiring_offers_reminders:
                            onExpiringOffersRemindersSettingPressed();
                            break;

                        case R.id.setting_market_change_alert:
                            onAlertMarketChangeSettingPressed();
                            break;

                        case R.id.setting_subscription_reminders:
                            onSubscriptionRemindersSettingPressed();
                            break;
                    }
                    break;

                // The row view; its listener is removed while the picker is open.
                case R.id.setting_notifications_time:
                    onNotificationsTimeSettingPressed();
                    break;

                // The value text view. It is routed here only while it shows "Done" and has the
                // listener attached.
                case R.id.value_notifications_time:
                    onEditNotificationsTimeDone();
                    break;

                case R.id.setting_expiring_favorites_reminder_days:
                    onExpiringFavoritesReminderDaysSettingPressed();
                    break;

                case R.id.value_expiring_favorites_reminder_days:
                    onEditExpiringFavoritesReminderDaysDone();
                    break;
            }
        }

    };

    /**
     * Routes checked-state changes by switch id to the change handlers. It fires for toggles from
     * row taps and for direct touches on a switch. setup detaches it while setting values, so
     * loading data never records changes.
     */
    private final CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged( final CompoundButton compoundButton, final boolean isChecked ) {
            // Switch ids here match NOTIFICATION_SETTINGS_SWITCH_IDS, one case per alert switch.
            switch (compoundButton.getId()) {
                case R.id.setting_location_reminders:
                    onLocationRemindersSwitchChanged(isChecked);
                    break;

                case R.id.setting_new_coupon_reminders:
                    onNewCouponsRemindersSwitchChanged(isChecked);
                    break;

                case R.id.setting_cool_suggestions_reminders:
                    onCoolSuggestionsRemindersSwitchChanged(isChecked);
                    break;

                case R.id.setting_trial_claim_alert:
                    onAlertTrialClaimSwitchChanged(isChecked);
                    break;

                case R.id.setting_promoter_received_purchase_alert:
                    onAlertPromoterReceivedPurchaseSwitchChanged(isChecked);
                    break;

                case R.id.setting_expiring_offers_reminders:
                    onExpiringOffersRemindersSwitchChanged(isChecked);
                    break;

                case R.id.setting_market_change_alert:
                    onMarketChangeAlertSwitchChanged(isChecked);
                    break;

                case R.id.setting_subscription_reminders:
                    onSubscriptionRemindersSwitchChanged(isChecked);
                    break;
            }
        }

    };
    
    /**
     * Maps the picker view, which is the parent of the pressed button, to the matching step
     * method. The three time pickers and the days picker have distinct ids.
     */
    private final ValuePickerClickListener mValuePickerClickListener = new ValuePickerClickListener() {

        @Override
        public void onPickerValueIncrementButtonPressed( final View picker ) {
            // An unrecognised picker id falls through without any effect.
            switch (picker.getId()) {
                case R.id.picker_hour:
                    onNotificationsTimeHourPickerIncrement();
                    break;

                case R.id.picker_minute:
                    onNotificationsTimeMinutePickerIncrement();
                    break;

                case R.id.picker_period:
                    onNotificationsTimePeriodPickerIncrement();
                    break;

                case R.id.picker_expiring_favorite_reminder_days:
                    onExpiringFavoriteReminderDaysPickerIncrement();
                    break;
            }
        }

        @Override
        public void onPickerValueDecrementButtonPressed( final View picker ) {
            switch (picker.getId()) {
                case R.id.picker_hour:
                    onNotificationsTimeHourPickerDecrement();
                    break;

                case R.id.picker_minute:
                    onNotificationsTimeMinutePickerDecrement();
                    break;

                case R.id.picker_period:
                    onNotificationsTimePeriodPickerDecrement();
                    break;

                case R.id.picker_expiring_favorite_reminder_days:
                    onExpiringFavoriteReminderDaysPickerDecrement();
                    break;
            }
        }

    };

    /**
     * Splits a picker button tap into increment or decrement by the button's id. It passes the
     * button's parent on as the picker.
     */
    private abstract class ValuePickerClickListener implements View.OnClickListener {

        @Override
        public final void onClick( final View view ) {
            // Relies on the increment and decrement buttons being direct children of the picker
            // view. Otherwise the id switch in mValuePickerClickListener finds no match.
            final View picker = (View) view.getParent();

            switch (view.getId()) {
                case R.id.button_increment:
                    onPickerValueIncrementButtonPressed(picker);
                    break;

                case R.id.button_decrement:
                    onPickerValueDecrementButtonPressed(picker);
                    break;
            }
        }

        /**
         * Subclasses decide what the picker change means. Only increment and decrement button ids
         * reach these methods.
         */
        public abstract void onPickerValueIncrementButtonPressed( View picker );
        public abstract void onPickerValueDecrementButtonPressed( View picker );

    }

    /**
     * Reacts to changes of the session's user details while resumed, such as updates made
     * elsewhere in the app.
     */
    private final UserSession.Listener mUserSessionListener = new UserSession.Listener() {

        @Override
        public void onUserDetailsChanged( final UserDetails oldDetails, final UserDetails newDetails ) {
            // Refreshes the screen only when there are no pending local changes, so outside
            // updates never overwrite edits that have not been uploaded.
            if (mUpdateUserDetailsParams == null || mUpdateUserDetailsParams.isEmpty()) {
                onUserDetailsUpdated(newDetails);
            }
        }

    };

}

/*
 * Builds a settings screen of four switches that write straight to the preferences manager, a mock
 * location row, and rows that open debug screens. Switch states are read from preferences when the
 * view is created, and each toggle writes back at once; the compression toggle also updates the
 * API manager live. The mock location row opens a picker for a result and then shows the returned
 * location's name, or its coordinates when it has no name. A text view lists counts from the cache
 * held by CBCognitoManager, or is hidden when there is no cache.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBActiveGeofencesActivity;
import net.obriro.android.activity.CBMockLocationActivity;
import net.obriro.android.activity.CBOfflineDashboardActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.cognito.CBCognitoManager;
import net.obriro.android.cognito.cache.CBCognitoCache;
import net.obriro.android.cognito.data.CBCognitoCouponData;
import net.obriro.android.cognito.data.CBCognitoCouponLocationData;
import net.obriro.android.cognito.data.CBCognitoLocationData;
import net.obriro.android.debug.activity.CBDebugActivity;
import net.obriro.android.debug.activity.CBDebugApiRequestsActivity;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.util.StringUtil;

public final class CBStaffAccountSettingsFragment extends CBBaseFragment {

	// --------------------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------------------

	private static final int REQUEST_CODE_MOCK_LOCATIONS = ++REQUEST_CODE_GENERATOR;

	// --------------------------------------------------------------------------------------------
	// Private Members
	// --------------------------------------------------------------------------------------------

	/** Api manager. */
	private CBApiManager mApiManager;

	/** Preferences manager. */
	private CBPreferencesManager mPreferencesManager;

	// Views
	//
	private Switch mLimitDailyLocationRemindersSwitch;
	private Switch mDisableNightLocationRemindersSwitch;
	private Switch mForceLocationRemindersWindowSwitch;
	private Switch mApiCompressionSwitch;
	private View mMockLocationSettingView;
	private TextView mMockLocationValueTextView;

	// Listeners
	//
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
	/**
	 * One shared listener serves all rows and dispatches by view id. Ids without a case are
	 * ignored.
	 */
	private View.OnClickListener mClickListener;

	// --------------------------------------------------------------------------------------------
	// Fragment Lifecycle
	// --------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The managers are fetched here because onCreateView reads preferences from them and must
		// run after this.
		super.onCreate(savedInstanceState);

		// Create APIs
		//
		mApiManager = CBApiManager.getInstance();
		mPreferencesManager = CBPreferencesManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//
		// Inflate the view
		//
		View view = inflater.inflate(R.layout.fragment_staff_account_settings, container, false);

		//
		// Listeners
		//
		mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each of the four switch ids maps to one preference setter. An unknown id does
				// nothing.
				int id = buttonView.getId();
				switch (id) {
				case R.id.setting_limit_daily_location_reminders: {
					onLimitDailyLocationRemindersSwitchChanged(isChecked);
				}
					break;

				case R.id.setting_disable_night_location_reminders: {
					onDisableNightLocationRemindersSwitchChanged(isChecked);
				}
					break;

				case R.id.setting_force_location_reminders_window: {
					onForceLocationRemindersWindowSwitchChanged(isChecked);
				}
					break;

				case R.id.setting_api_compression: {
					onApiCompressionSwitchChanged(isChecked);
				}
					break;
				}
			}
		};
		mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				switch (id) {
				case R.id.setting_mock_location: {
					onMockLocationSettingPressed();
				}
					break;

				case R.id.setting_debug: {
					onDebugSettingPressed();
				}
					break;

				case R.id.setting_offline_locations: {
					onOfflineLocationsSettingPressed();
				}
					break;

				case R.id.setting_active_fences: {
					onActiveFencesSettingPressed();
				}
					break;
				case R.id.setting_api_requests: {
					onApiRequestsSettingPressed();
				}
					break;
				}
			}
		};

		//
		// Initialize views
		//
		mLimitDailyLocationRemindersSwitch = (Switch) view.findViewById(R.id.setting_limit_daily_location_reminders);
		mLimitDailyLocationRemindersSwitch.setChecked(mPreferencesManager.isLimitDailyLocationReminders());
		// The listener is attached after setChecked, so loading the stored value does not fire a
		// redundant write back.
		mLimitDailyLocationRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
		//
		mDisableNightLocationRemindersSwitch = (Switch) view.findViewById(R.id.setting_disable_night_location_reminders);
		mDisableNightLocationRemindersSwitch.setChecked(mPreferencesManager.isNightLocationRemindersDisabled());
		mDisableNightLocationRemindersSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
		//
		mForceLocationRemindersWindowSwitch = (Switch) view.findViewById(R.id.setting_force_location_reminders_window);
		mForceLocationRemindersWindowSwitch.setChecked(mPreferencesManager.isForceLocationRemindersWindow());
		mForceLocationRemindersWindowSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
		//
		mApiCompressionSwitch = (Switch) view.findViewById(R.id.setting_api_compression);
		mApiCompressionSwitch.setChecked(mPreferencesManager.isApiUsingCompression());
		mApiCompressionSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
		//
		mMockLocationSettingView = view.findViewById(R.id.setting_mock_location);
		mMockLocationSettingView.setOnClickListener(mClickListener);
		// The value label sits inside the mock location row, so it is looked up from that row
		// rather than from the root view.
		mMockLocationValueTextView = (TextView) mMockLocationSettingView.findViewById(R.id.value_mock_location);
		//
		view.findViewById(R.id.setting_debug).setOnClickListener(mClickListener);
		view.findViewById(R.id.setting_offline_locations).setOnClickListener(mClickListener);
		view.findViewById(R.id.setting_active_fences).setOnClickListener(mClickListener);
		view.findViewById(R.id.setting_api_requests).setOnClickListener(mClickListener);
		//
		TextView cognitoStatsView = (TextView) view.findViewById(R.id.text_cognito_stats);
		CBCognitoCache cognitoCache = CBCognitoManager.getInstance().getCache();
		// With no cache the stats view is hidden, so no counts are shown at all.
		if (cognitoCache != null) {
			// Get cache statistics
			//
			List<CBCognitoLocationData> locationsData = cognitoCache.getLocationsData();
			// A null list counts as 0, so a cache with missing data still shows a line for each
			// type.
			int locationsDataSize = (locationsData != null ? locationsData.size() : 0);
			List<CBCognitoCouponData> couponsData = cognitoCache.getCouponsData();
			int couponsDataSize = (couponsData != null ? couponsData.size() : 0);
			List<CBCognitoCouponLocationData> couponLocationsData = cognitoCache.getCouponLocationsData();
			int couponLocationsDataSize = (couponLocationsData != null ? couponLocationsData.size() : 0);

			// Update view
			//
			cognitoStatsView.setVisibility(View.VISIBLE);
			// The three counts fill three localised format strings in order, one per line. For
			// example, counts 12, 3 and 5 give a location line, a coupon line and a
			// coupon-location line.
			cognitoStatsView.setText(String.format("%1$s\n%2$s\n%3$s", String.format(getString(R.string.KDebugOfflineLocationsCountFmt), locationsDataSize),
					String.format(getString(R.string.KDebugOfflineCouponsCountFmt), couponsDataSize),
					String.format(getString(R.string.KDebugOfflineLocationCouponsCountFmt), couponLocationsDataSize)));
		} else {
			cognitoStatsView.setVisibility(View.GONE);
		}

		// Init UI
		//
		onMockLocationSettingChanged(mPreferencesManager.getMockLocation());

		// Return view
		//
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK updates the label; a cancelled picker keeps the current text. OK with
		// null data is treated as no mock location, so the label shows the disabled text.
		if (requestCode == REQUEST_CODE_MOCK_LOCATIONS) {
			// Check if mock locations were changed
			//
			if (resultCode == Activity.RESULT_OK) {
				// Update UI
				//
				CBMockLocation mockLocation = (data != null ? (CBMockLocation) data.getParcelableExtra("MOCK_LOCATION") : null);
				onMockLocationSettingChanged(mockLocation);
			}
		}
		// super is always called, so request codes owned by the base class are still handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// --------------------------------------------------------------------------------------------
	// Private Methods
	// --------------------------------------------------------------------------------------------

	private void onLimitDailyLocationRemindersSwitchChanged(boolean isChecked) {
		mPreferencesManager.setLimitDailyLocationReminders(isChecked);
	}

	private void onDisableNightLocationRemindersSwitchChanged(boolean isChecked) {
		mPreferencesManager.setNightLocationRemindersDisabled(isChecked);
	}

	private void onForceLocationRemindersWindowSwitchChanged(boolean isChecked) {
		mPreferencesManager.setForceLocationRemindersWindow(isChecked);
	}

	private void onApiCompressionSwitchChanged(boolean isChecked) {
		mPreferencesManager.setApiUsingCompression(isChecked);
		// The value is both persisted and applied to the live API manager, so the change takes
		// effect without a restart.
		mApiManager.setUsingCompression(isChecked);
	}

	private void onMockLocationSettingPressed() {
		Intent intent = new Intent(getActivity(), CBMockLocationActivity.class);
		startActivityForResult(intent, REQUEST_CODE_MOCK_LOCATIONS);
	}

	private void onMockLocationSettingChanged(CBMockLocation mockLocation) {
		// Update value
		//
		if (mockLocation == null) {
			// Null means no mock location is set, shown as the disabled string.
			mMockLocationValueTextView.setText(getString(R.string.KDisabled));
		} else {
			String mockLocationName = mockLocation.getName();
			if (StringUtil.length(mockLocationName) > 0) {
				mMockLocationValueTextView.setText(mockLocationName);
			} else {
				double lat = mockLocation.getLatitude();
				double lng = mockLocation.getLongitude();
				// Locale.US fixes the decimal point, and six places are shown. For example,
				// 37.4219999 and -122.084 become "37.422000, -122.084000".
				mMockLocationValueTextView.setText(String.format(Locale.US, "%1$.6f, %2$.6f", lat, lng));
			}
		}
	}

	private void onDebugSettingPressed() {
		Intent intent = new Intent(getActivity(), CBDebugActivity.class);
		startActivity(intent);
	}

	private void onOfflineLocationsSettingPressed() {
		Intent intent = new Intent(getActivity(), CBOfflineDashboardActivity.class);
		// Opens the dashboard with the ONLINE_CHECK extra set to false.
		intent.putExtra("ONLINE_CHECK", false);
		startActivity(intent);
	}

	private void onActiveFencesSettingPressed() {
		Intent intent = new Intent(getActivity(), CBActiveGeofencesActivity.class);
		startActivity(intent);
	}

	private void onApiRequestsSettingPressed() {
		Intent intent = new Intent(getActivity(), CBDebugApiRequestsActivity.class);
		startActivity(intent);
	}
}

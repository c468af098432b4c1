package net.obriro.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioGroup;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.util.SafeComparator;

import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBNotificationsManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBLocationAlertModeEvent;
import net.obriro.android.fragment.CBContextHelpFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBMenuRadioButton;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserDetails;

/** Base activity for menu support. Note that this activity leverages the {@link CBBaseSearchActivity} implementation ans requires
 * specific structure in the content layout for rendering. */
public abstract class CBBaseMenuActivity extends CBBaseSearchActivity {
	/**
	 * Read once when the class loads. The MenuOption constants load their icon drawables from it,
	 * so every menu in every activity uses the same Drawable instance for an option.
	 */
	private static final Resources RESOURCES = CBApplication.getInstance().getResources();
	/**
	 * The only event type this activity listens for. onResume registers with this array and
	 * onPause unregisters with it.
	 */
	private static final Class<? extends Event>[] EVENTS = new Class[] {CBLocationAlertModeEvent.class};
	
	/** Manager for interface with the API. */
	private final CBApiManager mApiManager = CBApiManager.getInstance();
	/** Manager for application configurations. */
	private final CBConfigsManager mConfigsManager = CBConfigsManager.getInstance();
	/** Manager for context help. */
	private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();
	
	/** Menu view for this activity. */
	private RadioGroup mMenuView;
	
	/** Listener for application events. */
	private final EventListener mApplicationEventListener = new EventListener() {
		@Override
		public final void onEvent(Event event) {
			onApplicationEvent(event);
		}
	};
	
	/** Listener for menu option changes. */
	private final OnCheckedChangeListener mCheckedChangedListener = new OnCheckedChangeListener() {
		/** {@inheritDoc} */
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The outer class name is required here. An unqualified call would resolve to this
			// listener's own onCheckedChanged, which has the same signature, and recurse without
			// end.
			CBBaseMenuActivity.this.onCheckedChanged(buttonView, isChecked);
		}
	};
	
	/** Click listener for search option. */
	private final OnClickListener mClickListener = new OnClickListener() {
		/** {@inheritDoc} */
		@Override
		public final void onClick(View view) {
			// Search is handled on click rather than on check change. Tapping a radio button that
			// is already checked does not change its state, so only the click fires again, and
			// that lets repeated taps toggle the search open and closed.
			if (view.getId() == MenuOption.SEARCH.id) {
				onSearchButtonChecked((CompoundButton)view);
			}
		}
	};
	
	/** {@inheritDoc} */
	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Get the menu
		mMenuView = (RadioGroup)findViewById(R.id.view_menu);
		// This must run after super.onCreate. The base may already have opened search from
		// EXTRA_SHOW_SEARCH or a restored fragment, and setupMenu reads isShowingSearch to decide
		// which button starts checked.
		setupMenu();
	}
	
	/** {@inheritDoc} */
	@Override protected void onPostCreate(Bundle state) {
		super.onPostCreate(state);
		
		// Register listeners
		for (MenuOption option : MenuOption.values()) {
			// The listeners are attached here, after setupMenu checked the initial button in
			// onCreate, so that initial check never dispatches navigation. The cast relies on
			// setupMenu having added one button for each option.
			CBMenuRadioButton radioButton = (CBMenuRadioButton)mMenuView.findViewById(option.id);
			radioButton.setOnCheckedChangeListener(mCheckedChangedListener);
			if (option == MenuOption.SEARCH) {
				radioButton.setOnClickListener(mClickListener);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override protected void onResume() {
		super.onResume();
		// Events are delivered only between resume and pause. Calling resumeMenu right after
		// registering picks up any alert mode change missed while paused.
		CBEventManager.getInstance().registerListener(mApplicationEventListener, EVENTS);
		resumeMenu();
	}
	
	/** {@inheritDoc} */
	@Override protected void onPause() {
		super.onPause();
		CBEventManager.getInstance().unregisterListener(mApplicationEventListener, EVENTS);
	}
	
	/** Select the given menu option. Note that this simply clicks on the given menu option. */
	public void selectMenuOption(MenuOption option) {
		// This performs a click rather than setting the checked state. An already checked option
		// therefore navigates nowhere, and SEARCH toggles the search view.
		mMenuView.findViewById(option.id).performClick();
	}
	
	/** {@inheritDoc} */
	@Override protected void handleContextHelp() {
		super.handleContextHelp();
		// Both hints anchor their bubble to a menu button, so they are skipped while the menu is
		// hidden.
		if (isMenuVisible()) {
			// Check if we should show the nearby offers hint
			if (!(this instanceof CBFeedActivity) && !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_NEARBY_OFFERS.id)) {
				// Show nearby offers hint
				showContextHelp(CBContextHelpManager.HINT_NEARBY_OFFERS,
						new CBContextHelpFragment.DisplayParameters.Builder().setHighlightView(findViewById(MenuOption.HOME.id), 4)
								.setHighlightRelativeAnchorPoint(0.5f, 0.0f)
								.setBubbleRoundedCorners(true, true, false, true)
								.setBubbleArrowGravity(Gravity.NO_GRAVITY)
								.setBubbleRelativeAnchorPoint(0.0f,	1.0f)
								.setBubbleAnchorOffset(0, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
								.setBubbleIconResId(CBContextHelpManager.HINT_NEARBY_OFFERS.iconResId)
								.setBubbleMessage(CBLocalizationManager.getInstance().getString(
										CBContextHelpManager.HINT_NEARBY_OFFERS.localizationKey)));
				
			}
			
			// Check if we should show the full access refill hint
			if (mApiManager.getUserSession().getUserDetails().getAccountType() != AccountType.FREE
					&& !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_FULL_ACCESS_REFILL.id)
					&& mContextHelpManager.getProperty(
							"FULL_ACCESS_REDEMPTIONS_COUNT", 0) >= mConfigsManager.getInt(
							"app_context_onboarding_full_access_refill_redemptions_count",
							Integer.MAX_VALUE)) {
				// Show full access redemptions hint
				showContextHelp(CBContextHelpManager.HINT_FULL_ACCESS_REFILL,
						new CBContextHelpFragment.DisplayParameters.Builder().setHighlightView(findViewById(MenuOption.MORE.id), 4)
								.setHighlightRelativeAnchorPoint(0.5f, 0.0f)
								.setBubbleRoundedCorners(true, true, true, false)
								.setBubbleArrowGravity(Gravity.NO_GRAVITY)
								.setBubbleRelativeAnchorPoint(1.0f,	1.0f)
								.setBubbleAnchorOffset(0, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
								.setBubbleIconResId(CBContextHelpManager.HINT_FULL_ACCESS_REFILL.iconResId)
								.setBubbleMessage(CBLocalizationManager.getInstance().getString(
										CBContextHelpManager.HINT_FULL_ACCESS_REFILL.localizationKey)));
			}
		}
	}
	
	/** Handle application events. */
	private final void onApplicationEvent(Event event) {
		// resumeMenu recomputes the MORE badge, which depends on the location alert settings.
		if (event instanceof CBLocationAlertModeEvent) {
			resumeMenu();
		}
	}
	
	/** Handler for menu option changes. Client code should not override this implementation, rather they should implement the individual handlers and let this
	 * method handle dispatching based on the selected menu option. */
	private final void onCheckedChanged(CompoundButton button, boolean checked) {
		// In a radio group the button losing its check also reports here with false. Only the
		// newly checked button acts.
		if (checked) {
			// Get the selected option
			MenuOption option = (MenuOption)button.getTag();
			
			// Get the current option
			MenuOption currentOption = getSelectedMenuOption();
			
			// Check if we're currently in search mode. If so, we'll hide the
			// search as we're navigating
			if (isShowingSearch()) {
				// Search is closed without animation because the tap is moving to another screen.
				hideSearch(false, null);
			}
			
			// Reselecting the activity's own option does nothing. With the default
			// getSelectedMenuOption, currentOption is null, so every option dispatches.
			if (option != currentOption) {
				switch (option) {
					case HOME: onHomeButtonChecked(button); break;
					case COLLECTIONS: onCollectionsButtonChecked(button); break;
					case SEARCH: {
						// Intentionally do nothing - search is handled by the click listener
						break;
					}
					case DISCOVER: onDiscoverButtonChecked(button); break;
					case MORE: onMoreButtonChecked(button); break;
				}
			}
		}
	}
	
	/** Handle when home button is checked. */
	protected void onHomeButtonChecked(CompoundButton button) {
		// Log
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_TAB_BAR_HOME));
		
		// Update home menu tap count
		mContextHelpManager.setProperty("HOME_MENU_TAP_COUNT",
				mContextHelpManager.getProperty("HOME_MENU_TAP_COUNT", 0) + 1);

		// CLEAR_TOP brings an existing feed screen forward and finishes the activities above it,
		// instead of stacking a new copy.
		Intent intent = new Intent(this, CBFeedActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/** Handle when collections button is checked. */
	protected void onCollectionsButtonChecked(CompoundButton button) {
		// Log
		CBLogger.getInstance().log(new CBEvent(EventType.TAP_TAB_BAR_COLLECTIONS));

		Intent intent = new Intent(this, CBCollectionsListActivity.class);
		// The enum is Serializable, so it travels as a Serializable extra.
		intent.putExtra("SELECTED_MENU_OPTION", MenuOption.COLLECTIONS);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/** Search button is being checked. */
	protected void onSearchButtonChecked(CompoundButton button) {
		// CompoundButton checks itself before the click listener runs, so a tap on SEARCH normally
		// arrives with SEARCH already checked. Each qualifying tap flips the search between shown
		// and hidden.
		if (isVisible() && mMenuView.getCheckedRadioButtonId() == MenuOption.SEARCH.id) {
			if (isShowingSearch()) {
				hideSearch(true, null);
			} else {
				showSearch(true, null);
			}
		}
	}
	
	/** Handle when discover button is checked. */
	protected void onDiscoverButtonChecked(CompoundButton button) {
		// This is an exact class match. A subclass of CBDiscoverActivity still logs, counts and
		// navigates.
		if (!getClass().equals(CBDiscoverActivity.class)) {
			// Log
			CBLogger.getInstance().log(new CBEvent(EventType.TAP_TAB_BAR_DISCOVER));

			// keep a running counter of how many times we pressed the discover screen
			mContextHelpManager.setProperty("DISCOVER_MENU_OPTION_PRESSED_COUNT",
					mContextHelpManager.getProperty("DISCOVER_MENU_OPTION_PRESSED_COUNT", 0) + 1);

			// Show
			Intent intent = new Intent(this, CBDiscoverActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/** Handle when more button is checked. */
	protected void onMoreButtonChecked(CompoundButton button) {
		// This is an exact class match, the same as the discover handler.
		if (!getClass().equals(CBMoreActivity.class)) {
			// Log
			CBLogger.getInstance().log(new CBEvent(EventType.TAP_TAB_BAR_MORE));
			
			Intent intent = new Intent(this, CBMoreActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onAfterSearchHide() {
		super.onAfterSearchHide();
		
		// Select the current menu option 
		getMainHandler().post(new Runnable() {
			/** {@inheritDoc} */
			@Override
			public final void run() {
				// Once the search fragment is gone, this moves the check from SEARCH back to the
				// activity's own option, or clears it. It runs on a later pass of the main loop
				// rather than inside the fragment's hide callback.
				resumeMenu();
			}
		});
	}
	
	/** Setup the menu. */
	private final void setupMenu() {
		// Get the relevant menu option
		MenuOption option = isShowingSearch() ? MenuOption.SEARCH : getSelectedMenuOption();
		
		// Remove existing menu options
		LayoutInflater inflater = getLayoutInflater();
		// Without this, calling setup again would add a second button with each id, and
		// findViewById would keep returning the first.
		mMenuView.removeAllViews();
		
		// Add menu options
		for (MenuOption menuOption : MenuOption.values()) {
			// Create radio button
			CBMenuRadioButton radioButton = (CBMenuRadioButton)inflater.inflate(R.layout.view_menu_option, mMenuView, false);
			radioButton.setId(menuOption.id);
			radioButton.setTag(menuOption);
			// A null option compares against -1, which matches no id, so no button starts checked.
			// No listener is attached yet, so this dispatches nothing.
			radioButton.setChecked(menuOption.id == (option != null ? option.id : -1));
			radioButton.setText(menuOption.labelResId);
			radioButton.setCompoundDrawablesWithIntrinsicBounds(null, menuOption.iconDrawable, null, null);
			// The badge always starts hidden here. Only resumeMenu turns it on.
			radioButton.setBadgeVisible(false);
			// Add to menu view
			radioButton.setContentDescription(getString(menuOption.contentDescriptionResId));
			mMenuView.addView(radioButton);
		}
	}
	
	/** Call to resume the menu state. */
	protected final void resumeMenu() {
		// Get the selected option
		MenuOption option = isShowingSearch() ? MenuOption.SEARCH : getSelectedMenuOption();
		
		// Update checked state
		if (option == null) {
			// Checked state changes only when it differs. Changing it through the group also fires
			// the buttons' own check listeners.
			if (mMenuView.getCheckedRadioButtonId() != -1) {
				mMenuView.clearCheck();
			}
		} else {
			if (mMenuView.getCheckedRadioButtonId() != option.id) {
				mMenuView.check(option.id);
			}
		}
		// Update each button
		for (MenuOption menuOption : MenuOption.values()) {
			// Refresh state
			CBMenuRadioButton radioButton = (CBMenuRadioButton)mMenuView.findViewById(menuOption.id);
			// Reapplies this button's current state to its drawables, which are shared across
			// menus.
			radioButton.refreshDrawableState();
			// The MORE badge is evaluated only on API 24 and above. It is reset first so it
			// disappears once its condition no longer holds.
			if (menuOption == MenuOption.MORE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Check for location alert mode
				radioButton.setBadgeVisible(false);
				radioButton.setBadgeLabel(null);
				UserDetails userDetails = mApiManager.getUserSession().getUserDetails();
				CBNotificationsManager notificationsManager = CBNotificationsManager.getInstance();
				boolean areNotificationsEnabled = notificationsManager.areOsNotificationsEnabled();
				// Because && binds tighter than ||, the trial claim and promoter purchase alerts
				// count only when their supports check also passes. The badge shows when any alert
				// is on but OS notifications are off.
				if ((userDetails.isLocationAlertEnabled() 
						|| userDetails.isAlertNewCoupons()
						|| userDetails.isAlertCoolSuggestions()
						|| userDetails.supportsTrialClaimAlert() && userDetails.isAlertTrialClaim()
						|| userDetails.supportsPromoterReceivedPurchaseAlert() && userDetails.isAlertPromoterReceivedPurchase()
						|| userDetails.isAlertFavoriteExpiration()
						|| userDetails.isAlertMarketChange()
						|| userDetails.isAlertSubscriptionReminders())
						&& !areNotificationsEnabled) {
					radioButton.setBadgeVisible(true);
					radioButton.setBadgeLabel("!");
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Check location alert mode permissions
					boolean isLocationAlertEnabled = userDetails.isLocationAlertEnabled();
					// Background location permission exists separately only from API 29 onward.
					// The badge needs location alerts on, existing reminders, and that permission
					// missing.
					boolean hasLocationReminders = userDetails.hasLocationReminders();
					boolean hasBackgroundLocationPermission = GeoUtils.hasBackgroundLocationPermission();
					if (isLocationAlertEnabled && hasLocationReminders && !hasBackgroundLocationPermission) {
						radioButton.setBadgeVisible(true);
						radioButton.setBadgeLabel("!");
					}
				}
			}
		}
	}
	
	/** Set the menu visibility. */
	protected final void setMenuVisibility(boolean visible) {
		// GONE also frees the menu's layout space. Any state other than VISIBLE makes
		// isMenuVisible return false.
		mMenuView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/** Check if the menu is visible. */
	public final boolean isMenuVisible() {
		return mMenuView.getVisibility() == View.VISIBLE;
	}
	
	/** {@inheritDoc} */
	@Override
	protected int getActivityContainerViewId() {
		return R.id.activity_base_menu;
	}
	
	/** {@inheritDoc} */
	@Override
	protected int getActivityLayoutId() {
		return R.layout.activity_base_menu;
	}
	
	/** Accessor for the selected menu option. */
	protected MenuOption getSelectedMenuOption() {
		// Subclasses return their own option. A null return leaves the menu with nothing checked,
		// and the menu never treats a tap as the current option.
		return null;
	}
	
	
	/** Click the given menu option. */
	public final void clickMenuOption(MenuOption option) {
		// This behaves the same as selectMenuOption.
		mMenuView.findViewById(option.id).performClick();
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------------------------------------
	 * Definitions
	 -----------------------------------------------------------------------------------------------------------------------------------------------------*/
	/** Enumeration of menu options. */
	public static enum MenuOption {
		/*------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** Home option. */
		HOME("home", R.id.menu_option_home, R.string.KHome, CompatUtils.Resources.getDrawable(RESOURCES, R.drawable.drawable_menu_item_home), R.string.AHomeMenuOption),
		/*------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** Collections option.*/
		COLLECTIONS("collections", R.id.menu_option_collections, R.string.KCollections, CompatUtils.Resources.getDrawable(RESOURCES, R.drawable.drawable_menu_item_collections), R.string.ACollectionsMenuOption),
		/*------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** Search option. */
		SEARCH("search", R.id.menu_option_search, R.string.KSearch, CompatUtils.Resources.getDrawable(RESOURCES, R.drawable.drawable_menu_item_search), R.string.ASearchMenuOption),
		/*------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** Discover option. */
		DISCOVER("discover", R.id.menu_option_discover, R.string.KDiscover, CompatUtils.Resources.getDrawable(RESOURCES, R.drawable.drawable_menu_item_discover), R.string.ADiscoverMenuOption),
		/*------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** More option.*/
		MORE("more", R.id.menu_option_more, R.string.KMore, CompatUtils.Resources.getDrawable(RESOURCES, R.drawable.drawable_menu_item_more), R.string.AMoreMenuOption);
		
		/** Name of the menu option. */
		public final String name;
		/** Menu option identifier. */
		public final int id;
		/** Label resource identifier. */
		public final int labelResId;
		/** Icon drawable. */
		public final Drawable iconDrawable;
		/** Content description resource identifier. */
		public final int contentDescriptionResId;
		
		/*----------------------------------------------------------------------------------------------------------------------------------------------------
		 * Implementation
		 ----------------------------------------------------------------------------------------------------------------------------------------------------*/
		/** Constructor. */
		private MenuOption(String name, int id, int labelResId, Drawable iconDrawable, int contentDescriptionResId) {
			// The declaration order of the constants is the left-to-right order of the buttons,
			// because setupMenu iterates values().
			this.name = name;
			this.id = id;
			this.labelResId = labelResId;
			this.iconDrawable = iconDrawable;
			this.contentDescriptionResId = contentDescriptionResId;
		}
		
		/** Find the menu option identified by the given name. Returns null if no menu option is identified by the given name. */
		public static final MenuOption findByName(String name) {
			// A null or empty name returns null. Matching uses the name field passed in, such as
			// "home", not the constant name returned by name().
			MenuOption option = null;
			// Validate
			if (StringUtil.length(name) > 0) {
				// Iterate
				for (MenuOption menuOption : MenuOption.values()) {
					if (SafeComparator.STRING.compare(menuOption.name, name) == 0) {
						option = menuOption;
						break;
					}
				}
			}
			return option;
		}
	}
}

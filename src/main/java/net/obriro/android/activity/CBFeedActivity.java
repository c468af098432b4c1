/*
 * Hosts the home screen: a feed fragment, a hidden market-radius editor, a map button in the title
 * bar, and a title built from the user's market radius and a place name found by reverse
 * geocoding. On resume the place name comes from a cached field, or is looked up: a recent
 * last-known fix, or one fresh fix, is geocoded in a background task, and the first usable
 * locality or admin area becomes the cached name. The radius editor opens from a title-bar tap or
 * from initiateRadiusUpdate, and saving it refreshes the title and reloads the feed. Onboarding
 * hints and popup suppression for forwarded launches sit on top of the base menu activity.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.CBContextHelpFragment;
import net.obriro.android.fragment.CBFeedFragment;
import net.obriro.android.fragment.CBMarketRadiusFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserDetails;

/**
 * The in-market landing page with a feed and a map button for navigating to
 *  {@link CBLocationsActivity}.
 */
public final class CBFeedActivity extends CBBaseMenuActivity implements CBRadiusUpdateActivity {
    /**
     * Parcelable Intent extra. When it is present on first creation, the activity starts that
     * intent right after building its own UI, and popup screens are held back until the next
     * pause.
     */
    public static final String EXTRA_FORWARD_ACTIVITY_INTENT = "FORWARD_ACTIVITY_INTENT";

    /**
     * Last-known fixes this old or older (5 * 60 * 1000 = 300000 ms, five minutes) are dropped,
     * and a new single-update request is made instead.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000;

    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
    private final CBConfigsManager mConfigsManager = CBConfigsManager.getInstance();
    private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();

    private CBMarketRadiusFragment mRadiusFragment;
    private CBFeedFragment mFeedFragment;

    /**
     * Listener of the one outstanding single-fix request, or null. It is read and written only
     * under the mLocationManager lock, so onPause, a new request and the fix callback agree on
     * which request is current.
     */
    private LocationListener mPendingLocationListener;
    /**
     * Cached place name for the title. Null or empty means onResume must geocode again.
     */
    private String mReverseGeocodedLocation;

    /**
     * Dispatches on view id. Only the map button's id is handled.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_map:
                    onMapButtonPressed();
                    break;
            }
        }
    };

    /**
     * Set when onCreate launches a forward intent. While set, handlesPopupScreens returns false,
     * and onPause resets it.
     */
    private boolean mSuppressPopupScreens = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments come from the layout. The radius editor starts hidden, without animation.
        mRadiusFragment =
                (CBMarketRadiusFragment) fragmentManager.findFragmentById(R.id.fragment_market_radius);
        mRadiusFragment.hide(false);
        mFeedFragment = (CBFeedFragment) fragmentManager.findFragmentById(R.id.fragment_feed);

        LayoutInflater inflater = getLayoutInflater();

        // Staff accounts get a "demo" marker unless this is a QA build
        if (mApiManager.getUserSession().getUserDetails().isStaff() &&
                SafeComparator.STRING.compare("release", "qa") != 0) {
            TextView titleViewLeft = (TextView) inflater.inflate(R.layout.view_title_bar_text, null);
            titleViewLeft.setText(R.string.KDemo);
            titleViewLeft
                    .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addTitleViewLeft(titleViewLeft);
        }

        ImageButton mapButton =
                (ImageButton) inflater.inflate(R.layout.view_title_bar_icon_button, null);
        mapButton.setImageResource(R.drawable.icon_title_bar_map);
        mapButton.setId(R.id.button_map);
        mapButton.setOnClickListener(mClickListener);
        mapButton.setContentDescription(getString(R.string.AViewLocationsOnMap)); // a11y
        addTitleViewRight(mapButton, false);

        // Runs only on first creation, so a recreated activity, for example after rotation, does
        // not relaunch the forwarded screen.
        if (savedInstanceState == null) {
            Intent forwardIntent = getIntent().getParcelableExtra(EXTRA_FORWARD_ACTIVITY_INTENT);
            if (forwardIntent != null) {
                mSuppressPopupScreens = true;
                startActivity(forwardIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null or empty cache triggers a fresh lookup. Otherwise the cached name is reapplied,
        // which only rebuilds the title and so picks up any radius change.
        if (StringUtil.length(mReverseGeocodedLocation) == 0) {
            loadReverseGeocodedLocation(null);
        } else {
            onReverseGeocodedLocationLoaded(mReverseGeocodedLocation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the outstanding fix request so no geocode starts while paused. Nulling the field
        // also makes a late callback skip its geocode.
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }

        mSuppressPopupScreens = false;
    }

    @Override
    protected void handleContextHelp() {
        super.handleContextHelp();

        // Menu hints, shown once the session count reaches the configured threshold
        final int sessionsCount = mContextHelpManager.getProperty("SESSIONS_COUNT", 1);
        // Each hint's threshold comes from a config key. A missing key falls back to
        // Integer.MAX_VALUE, which the session count (default 1) in practice never reaches, so
        // that hint stays hidden. The hints are checked in turn, and each one whose conditions all
        // hold is passed to showContextHelp.
        if (isMenuVisible() &&
                !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_HOME_DISCOVER.id) &&
                (sessionsCount >= mConfigsManager.getInt(
                        "app_context_onboarding_home_screen_discover_sessions_count",
                                Integer.MAX_VALUE))) {
            showContextHelp(CBContextHelpManager.HINT_HOME_DISCOVER,
                    new CBContextHelpFragment.DisplayParameters.Builder()
                        .setHighlightView(findViewById(MenuOption.DISCOVER.id), 4)
                        .setHighlightRelativeAnchorPoint(0.5f, 0)
                        .setBubbleRoundedCorners(true, true, true, true)
                        .setBubbleArrowGravity(Gravity.BOTTOM)
                        .setBubbleRelativeAnchorPoint(0.75f, 1)
                        .setBubbleAnchorOffset(0, -getResources().getDimensionPixelSize(
                                R.dimen.KSpacingXSmall))
                        .setBubbleIconResId(CBContextHelpManager.HINT_HOME_DISCOVER.iconResId)
                        .setBubbleMessage(CBLocalizationManager.getInstance().getString(
                                CBContextHelpManager.HINT_HOME_DISCOVER.localizationKey)));
        }
        if (isMenuVisible() &&
                !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_HOME_MANAGE_NOTIFICATIONS.id) &&
                (sessionsCount >= mConfigsManager.getInt(
                        "app_context_onboarding_home_manage_notifications_sessions_count",
                                Integer.MAX_VALUE))) {
            showContextHelp(CBContextHelpManager.HINT_HOME_MANAGE_NOTIFICATIONS,
                    new CBContextHelpFragment.DisplayParameters.Builder()
                            .setHighlightView(findViewById(MenuOption.MORE.id), 4)
                            .setHighlightRelativeAnchorPoint(0.5f, 0)
                            .setBubbleRoundedCorners(true, true, true, false)
                            .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                            .setBubbleRelativeAnchorPoint(1, 1)
                            .setBubbleAnchorOffset(0,
                                    -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                            .setBubbleIconResId(CBContextHelpManager.HINT_HOME_MANAGE_NOTIFICATIONS.iconResId)
                            .setBubbleMessage(CBLocalizationManager.getInstance().getString(
                                    CBContextHelpManager.HINT_HOME_MANAGE_NOTIFICATIONS.localizationKey)));
        }
        // Same session threshold as the hints above, but offered only to FREE accounts.
        if (isMenuVisible() &&
                (mApiManager.getUserSession().getUserDetails().getAccountType() == AccountType.FREE) &&
                !mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_FULL_ACCESS_PURCHASE.id) &&
                (sessionsCount >= mConfigsManager.getInt(
                        "app_context_onboarding_full_access_purchase_sessions_count",
                                Integer.MAX_VALUE))) {
            showContextHelp(CBContextHelpManager.HINT_FULL_ACCESS_PURCHASE,
                    new CBContextHelpFragment.DisplayParameters.Builder()
                            .setHighlightView(findViewById(MenuOption.MORE.id), 4)
                            .setHighlightRelativeAnchorPoint(0.5f, 0)
                            .setBubbleRoundedCorners(true, true, true, false)
                            .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                            .setBubbleRelativeAnchorPoint(1, 1)
                            .setBubbleAnchorOffset(0,
                                    -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                            .setBubbleIconResId(CBContextHelpManager.HINT_FULL_ACCESS_PURCHASE.iconResId)
                            .setBubbleMessage(CBLocalizationManager.getInstance().getString(
                                    CBContextHelpManager.HINT_FULL_ACCESS_PURCHASE.localizationKey)));
        }

        // Scroll hint over the feed, shown once after enough home menu taps
        if (!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_HOME_SCROLL.id) &&
                (mContextHelpManager.getProperty("HOME_MENU_TAP_COUNT", 0) >=
                                mConfigsManager.getInt(
                                        "app_context_onboarding_home_screen_tab_pressed_count",
                                        Integer.MAX_VALUE))) {
            // Marked acknowledged before it is shown, so later calls skip this hint even if the
            // user never dismisses it.
            mContextHelpManager.setAcknowledged(CBContextHelpManager.HINT_HOME_SCROLL.id, true);
            showContextHelp(CBContextHelpManager.HINT_HOME_SCROLL,
                    new CBContextHelpFragment.DisplayParameters.Builder()
                            .setCancellable(true)
                            .setInterceptTouch(false)
                            .setHighlightBackgroundDrawable(new GradientDrawable(
                                    GradientDrawable.Orientation.TOP_BOTTOM,
                                    new int[] { 0x00000000, 0x80000000 }))
                            .setHighlightView(findViewById(R.id.view_feed), 0)
                            .setHighlightRelativeAnchorPoint(0.5f, 1)
                            .setBubbleAnimation(AnimationUtils.loadAnimation(this,
                                    R.anim.context_onboarding_bubble_float_vertical))
                            .setBubbleRoundedCorners(true, true, true, true)
                            .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                            .setBubbleRelativeAnchorPoint(0.5f, 1)
                            .setBubbleAnchorOffset(0, -getResources().getDimensionPixelSize(
                                    R.dimen.KSpacingXSmall))
                            .setBubbleMessage(CBLocalizationManager.getInstance().getString(
                                    CBContextHelpManager.HINT_HOME_SCROLL.localizationKey))
                            .setBubbleButtons(0)
                            .setBubbleMessageCompoundDrawables(0, 0, 0,
                                    R.drawable.icon_onboarding_scroll));
        }
    }

    @Override
    protected void onTitleBarClicked() {
        // A title-bar tap toggles the radius editor between shown and hidden.
        setRadiusFragmentVisibility(!mRadiusFragment.isShowing());
    }

    private void setRadiusFragmentVisibility(boolean visible) {
        // Does nothing when the editor is already in the requested state, so repeated calls do not
        // replace the listener or re-seed the radius.
        if (mRadiusFragment.isShowing() == visible) {
            return;
        }

        if (visible) {
            // The listener is attached only while the editor is shown. After a save it detaches
            // itself, hides the editor and applies the new radius.
            mRadiusFragment.setListener(new CBMarketRadiusFragment.Listener() {
                @Override
                public void onSaved(CBMarketRadiusFragment fragment, UserDetails userDetails) {
                    mRadiusFragment.setListener(null);
                    mRadiusFragment.hide(true);
                    onMarketRadiusChanged(userDetails.getMarketRadius());
                }
            });
            // Seeds the editor with the session's current radius before showing it.
            mRadiusFragment.setRadius(mApiManager.getUserSession().getUserDetails().getMarketRadius());
            mRadiusFragment.show(true);
        } else {
            mRadiusFragment.setListener(null);
            mRadiusFragment.hide(true);
        }
    }

    // MARK: - CBRadiusUpdateActivity implementation

    @Override
    public void initiateRadiusUpdate() {
        setRadiusFragmentVisibility(true);
    }

    // MARK: - "Map" button implementation

    private void onMapButtonPressed() {
        CBLogger.getInstance().log(new CBEvent(EventType.TAP_MAP_HOME));

        Intent intent = new Intent(this, CBLocationsActivity.class);
        // The view mode is passed as its ordinal int rather than as the enum.
        intent.putExtra("EXTRA_VIEW_MODE", CBLocationsActivity.Mode.MAP.ordinal());
        startActivity(intent);
    }

    // MARK: - Market radius implementation

    private void onMarketRadiusChanged(@SuppressWarnings("unused") float marketRadius) {
        // The title rereads the radius from the session, then the feed reloads with it.
        refreshTitle();
        mFeedFragment.load();
    }

    // MARK: - CBBaseActivity implementation

    @Override
    protected boolean handlesPopupScreens() {
        return mSuppressPopupScreens ? false : super.handlesPopupScreens();
    }

    // MARK: - CBBaseMenuActivity implementation

    @Override
    protected MenuOption getSelectedMenuOption() {
        return MenuOption.HOME;
    }

    // MARK: - Reverse geocoded location

    private void loadReverseGeocodedLocation(Location location) {
        // Use the provided location if it's valid, otherwise: query the location manager for the
        //  last known location, and if that is too old (or null): request a single location update.

        if ((location == null) || Double.isNaN(location.getLatitude()) ||
                Double.isNaN(location.getLongitude())) {

            // A valid last fix younger than the cutoff is geocoded at once. For example, a fix 4
            // minutes old (240000 ms, under 300000) is used as is, while one at exactly 300000 ms
            // triggers a new request.
            location = mLocationManager.getLastLocation();
            if ((location == null) ||
                    (GeoUtils.getLocationAgeMs(location) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS)) {
                // Any earlier outstanding request is stopped and replaced, so at most one listener
                // is pending here. The method then returns and continues later through the
                // callback with the new fix.
                synchronized (mLocationManager) {
                    if (mPendingLocationListener != null) {
                        mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                        mPendingLocationListener = null;
                    }
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                // Stop this listener's updates in all cases. Geocode only if a
                                // request is still pending, which is false once onPause has cleared
                                // the field or a newer request has replaced it.
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    // Re-enters with the new fix while holding the same lock,
                                    // which Java monitors allow. If the fix has NaN coordinates,
                                    // the fallback chain runs again.
                                    loadReverseGeocodedLocation(location);
                                }
                            }
                        }
                    };
                    // Asks for exactly one high-accuracy fix, with no interval or displacement
                    // throttling.
                    LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(0)
                            .setFastestInterval(0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);
                    GeoUtils.tryUpdateLocation(locationRequest,
                            mPendingLocationListener,
                            2000L, Float.POSITIVE_INFINITY, true, true);
                    return;
                }
            }
        }

        // The location parameter is reassigned above, so it is not effectively final and cannot be
        // captured by the anonymous task. Its coordinates are copied into finals instead.
        final Geocoder geocoder = new Geocoder(this);
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        new CBAsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(final Void... unused) {
                try {
                    // Geocoder lookups can block on I/O, so this runs in the background step. An
                    // IOException is logged and returns null, which the finish handler treats like
                    // having no results.
                    return geocoder.getFromLocation(latitude, longitude, 5); // up to 5 results
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                onLoadReverseGeocodedLocationFinished(addresses);
            }
        }.execute();
    }

    /**
     * Chooses the title name. It takes the locality of the first address with a non-empty one;
     * failing that, the first non-null admin area seen before the loop stops. For example, [A:
     * locality null, admin "North"; B: locality "Midtown"] gives "Midtown", and [A: locality "",
     * admin "North"; B: locality null, admin "South"] gives "North". A null or empty list leaves
     * the cache untouched.
     */
    private void onLoadReverseGeocodedLocationFinished(List<Address> addresses) {
        String location = null;
        if ((addresses != null) && (addresses.size() > 0)) {
            String neighborhood = null, subLocality = null;
            for (Address address : addresses) {
                neighborhood = address.getLocality();
                if ((neighborhood != null) && (neighborhood.length() > 0)) {
                    break;
                } else if (subLocality == null) {
                    subLocality = address.getAdminArea();
                }
            }

            if ((neighborhood != null) && (neighborhood.length() != 0)) {
                location = neighborhood;
            } else if ((subLocality != null) && (subLocality.length() > 0)) {
                location = subLocality;
            } else {
                // An empty admin area also ends up here. The empty name is then dropped below, so
                // the old cache stays.
                location = "";
            }
        }

        // Only a non-empty name replaces the cached value and refreshes the title.
        if (StringUtil.length(location) > 0) {
            onReverseGeocodedLocationLoaded(location);
        }
    }

    private void onReverseGeocodedLocationLoaded(String location) {
        mReverseGeocodedLocation = location;
        refreshTitle();
    }

    /**
     * Builds the title from the cached place and the session radius. A NaN radius shows the place
     * name alone, which may be null. Otherwise, "Midtown" with 4.6 gives "Midtown + 5 mi", since
     * Math.round rounds 4.6 to 5, and with no place name it gives just "5 mi".
     */
    private void refreshTitle() {
        float marketRadiusMiles = mApiManager.getUserSession().getUserDetails().getMarketRadius();

        final CharSequence title;
        if (Float.isNaN(marketRadiusMiles)) {
            title = mReverseGeocodedLocation;
        } else {
            SpannableStringBuilder titleBuilder = new SpannableStringBuilder();
            int spanStartIndex = 0;
            if (StringUtil.length(mReverseGeocodedLocation) > 0) {
                titleBuilder.append(mReverseGeocodedLocation);
                spanStartIndex = titleBuilder.length();
                titleBuilder.append(" + ");
            }
            titleBuilder.append(String.format(Locale.US, "%1$d mi", Math.round(marketRadiusMiles)));
            // The color span starts at the separator when a place name precedes it (index 7 for
            // "Midtown"); otherwise it covers the whole "N mi" text.
            titleBuilder.setSpan(new ForegroundColorSpan(
                            CompatUtils.Resources.getColor(getResources(), R.color.KPeach)),
                    spanStartIndex, titleBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title = titleBuilder;
        }
        setTitle(title);
        // String.format turns the title into plain text through toString, so the color span is not
        // part of the spoken description.
        setTitleContentDescription(String.format(getString(R.string.AShowingInFmt), title)); // a11y
    }
}

/*
 * Shows a set of locations either as a list or on a map, swapping two fragments that share one
 * CBGetLocationsParams query. onCreate reads the starting mode and query from saved state or the
 * launching intent, then setMode shows one fragment and hides the other. When the mode changes,
 * the query and results are carried over to the other fragment, and coachmark hints are shown once
 * stored view counts reach configured thresholds. Both fragments report loads through
 * onLoadLocations. On the first page of each load, that method clears the title, starts a reverse
 * geocode that fills in the title, and rebuilds the header from the active filters. The title and
 * header hold the place name, the radius and a clear button for search or tag filters.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.CBVersion;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.fragment.CBContextHelpFragment;
import net.obriro.android.fragment.CBLocationsListFragment;
import net.obriro.android.fragment.CBLocationsMapFragment;
import net.obriro.android.fragment.CBMarketRadiusFragment;
import net.obriro.android.fragment.CBSearchFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.util.ViewUtil;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.CommunityCouponFilter;
import net.obriro.sdk.model.CouponPackBrandingCouponFilter;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;

/**
 * Owns the title bar button and the header views. The list, map and radius fragments come from the
 * layout, not from code here. mMode is null until onCreate's final setMode call, and after that it
 * is always LIST or MAP.
 */
public final class CBLocationsActivity extends CBBaseMenuActivity {

    /**
     * Intent and saved-state key for the mode. It holds an int ordinal of Mode, so reordering Mode
     * changes what stored values mean.
     */
    public static final String EXTRA_VIEW_MODE =
            "EXTRA_VIEW_MODE";

    public static final String EXTRA_SELECTED_MENU_OPTION =
            "EXTRA_SELECTED_MENU_OPTION";

    public static final String EXTRA_GET_LOCATIONS_PARAMS =
            "EXTRA_GET_LOCATIONS_PARAMS";

    public static final String EXTRA_MAP_AREA =
            "EXTRA_MAP_AREA";

    @SuppressWarnings("unused")
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS =
            1000 * 60 * 5; // 5 minutes

    /**
     * The two mutually exclusive presentations. Their ordinals are what gets persisted under
     * EXTRA_VIEW_MODE, and the default ordinal on first launch is LIST.
     */
    public enum Mode {
        LIST,
        MAP
    }

    /**
     * Upper bound on either side of the area fitted to list results when moving from list to map.
     * Past this bound, the area is replaced by a fixed-size box around its centre.
     */
    private static final int MAX_MAP_TRANSITION_AREA_LENGTH_KM =
            10;

    private final CBLocationManager mLocationManager =
            CBLocationManager.getInstance();

    private final CBContextHelpManager mContextHelpManager =
            CBContextHelpManager.getInstance();

    private final CBConfigsManager mConfigsManager =
            CBConfigsManager.getInstance();

    private final CBPreferencesManager mPreferencesManager =
            CBPreferencesManager.getInstance();

    /**
     * Header kinds stored as the header view group's tag. TITLE is centred with no clear button.
     * SEARCH and TAG are start-aligned, show the clear button, and pick which filter the clear
     * button removes.
     */
    private static final int HEADER_TYPE_TITLE = 1;
    private static final int HEADER_TYPE_SEARCH = 2;
    private static final int HEADER_TYPE_TAG = 3;

    /**
     * Persisted in saved state and reported to the base menu through getSelectedMenuOption. Every
     * call to onLoadLocations resets it to SEARCH.
     */
    private MenuOption mSelectedMenuOption;

    /**
     * Released in onPause while holding the location manager's monitor, then nulled so the same
     * listener is not stopped twice.
     */
    private LocationListener mPendingLocationListener;
    /**
     * Place name shown in the list-mode title. It is null until a reverse geocode for the current
     * first page finishes.
     */
    private String mDisplayingLocationName = null;
    /**
     * Radius in miles shown after the place name. NaN means unknown; in that case the title shows
     * no radius and the radius editor will not open.
     */
    private float mDisplayingRadius = Float.NaN;
    /**
     * Generation counter for reverse geocoding. onLoadLocations bumps it, and a geocode result is
     * used only if the counter still equals the value captured when that request began.
     */
    private int mReverseGeocodeRequestId = 0;

    /**
     * Current presentation. Many methods branch on it, so it must be assigned before the fragment
     * transaction or title refresh that depend on it.
     */
    private Mode mMode;
    private CBLocationsListFragment mLocationsListFragment;
    private CBLocationsMapFragment mLocationsMapFragment;
    private CBMarketRadiusFragment mRadiusFragment;

    private ImageButton mModeToggleTitleButton;

    /**
     * Last bitmap captured from the map. updateMapSnapshot replaces and recycles it, and
     * drawScreenShot paints it in map mode.
     */
    private Bitmap mMapSnapshot;
    private TextView mHeaderTextView;
    private ImageButton mHeaderClearButton;
    /**
     * Header container. Its tag holds the Integer header type set by setHeader, which
     * onClearHeaderButtonPressed reads back.
     */
    private ViewGroup mHeaderViewGroup;

    /**
     * Wires the views and fragment listeners before reading the starting state, so that a query
     * applied from the intent already reaches listening fragments. Saved state wins over the
     * intent. On a fresh launch, a search action intent runs a search, and otherwise the intent
     * can supply both a query and a visible map area.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);

        Mode mode = null;

        // One listener serves both buttons and dispatches on the view id. That is why the inflated
        // toggle button is given the id R.id.button_toggle below.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.button_toggle:
                        onModeToggleButtonPressed();
                        break;
                    case R.id.button_clear_header:
                        onClearHeaderButtonPressed();
                        break;
                }
            }
        };

        // The toggle is inflated with no parent and handed to the base class's title area. It
        // starts with the map icon, and setMode updates that icon on every switch.
        mModeToggleTitleButton = (ImageButton) getLayoutInflater()
                .inflate(R.layout.view_title_bar_icon_button, null);

        mModeToggleTitleButton.setImageResource(R.drawable.icon_title_bar_map);
        mModeToggleTitleButton.setContentDescription(getString(R.string.AViewLocationsOnMap));
        mModeToggleTitleButton.setId(R.id.button_toggle);
        mModeToggleTitleButton.setOnClickListener(onClickListener);
        addTitleViewRight(mModeToggleTitleButton, false);

        mHeaderViewGroup = (ViewGroup) findViewById(R.id.view_header);

        mHeaderTextView = (TextView) mHeaderViewGroup.findViewById(R.id.text_header);

        mHeaderClearButton = (ImageButton) mHeaderViewGroup.findViewById(R.id.button_clear_header);
        mHeaderClearButton.setOnClickListener(onClickListener);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Fragments are looked up by layout id, so they exist as soon as setContentView returns.
        // The radius editor starts hidden.
        mRadiusFragment = (CBMarketRadiusFragment)
                fragmentManager.findFragmentById(R.id.fragment_market_radius);
        mRadiusFragment.hide(false);

        mLocationsListFragment = (CBLocationsListFragment)
                fragmentManager.findFragmentById(R.id.fragment_locations_list);

        // Scroll start closes the radius editor. Load requests from either fragment go to the same
        // onLoadLocations, so the title and header stay in step whichever fragment is visible.
        mLocationsListFragment.setListener(new CBLocationsListFragment.Listener() {
            @Override
            public void onLoadLocations(
                    final CBGetLocationsParams params) {
                CBLocationsActivity.this.onLoadLocations(params);
            }

            @Override
            public void onLocationsScrollStarted() {
                CBLocationsActivity.this.onLocationsListScrollStarted();
            }

            @Override
            public void onLocationsScrollFinished() {
                CBLocationsActivity.this.onLocationsListScrollFinished();
            }
        });

        mLocationsMapFragment = (CBLocationsMapFragment)
                fragmentManager.findFragmentById(R.id.fragment_locations_map);

        mLocationsMapFragment.setListener(new CBLocationsMapFragment.Listener() {
            @Override
            public void onLoadLocations(
                    final CBGetLocationsParams params) {
                CBLocationsActivity.this.onLoadLocations(params);
            }
        });

        // read inflate parameters

        if (savedInstanceState != null) {
            // Restores the mode from its stored ordinal and the menu option from its serialized
            // enum. A missing int in the bundle reads as 0, which is LIST.
            mode = Mode.values()[
                    savedInstanceState.getInt(EXTRA_VIEW_MODE)];
            mSelectedMenuOption = (MenuOption)savedInstanceState.
                    getSerializable(EXTRA_SELECTED_MENU_OPTION);
        }
        else {
            final Intent intent = getIntent();
            // When no mode extra is given, the default is the LIST ordinal, and a missing menu
            // option falls back to SEARCH just below.
            mode = Mode.values()[intent.getIntExtra(EXTRA_VIEW_MODE, Mode.LIST.ordinal())];
            mSelectedMenuOption = (MenuOption)intent.getSerializableExtra(EXTRA_SELECTED_MENU_OPTION);

            if (mSelectedMenuOption == null) {
                mSelectedMenuOption = MenuOption.SEARCH;
            }

            final String action = intent.getAction();

            // StringUtil.length is checked first so that a null action skips the equals call. When
            // the action matches, the query extra is searched and the params and area extras are
            // ignored.
            if ((StringUtil.length(action) != 0) &&
                action.equals("com.google.android.gms.actions.SEARCH_ACTION")) {
                final String query = intent.getStringExtra("query");
                search(query);
            }
            else {
                final CBGetLocationsParams params = intent.
                        getParcelableExtra(EXTRA_GET_LOCATIONS_PARAMS);

                // The same params object is given to both fragments so either can be shown first
                // without losing the query.
                if (params != null) {
                    // set parameters on both list and map fragments
                    // they are hidden and shown as mode changes

                    mLocationsListFragment.setQueryLocationsParams(params);
                    mLocationsMapFragment.setQueryLocationsParams(params);
                }

                // Only the map fragment uses an area. If this extra is missing, the list-to-map
                // transition in setMode computes an area itself.
                final CBArea mapArea = intent.getParcelableExtra(EXTRA_MAP_AREA);

                if (mapArea != null) {
                    mLocationsMapFragment.setVisibleArea(mapArea);
                }
            }
        }

        // No snapshot exists yet. setMode runs last because it reads the toggle button, fragments
        // and header that were set up above, and it commits the first show/hide transaction.
        mMapSnapshot = null;

        // switch to mode

        setMode(mode);
    }

    /**
     * Stops any outstanding location updates when the activity leaves the foreground. The lock on
     * the shared location manager keeps the check and the clear together as one step.
     */
    @Override
    protected void onPause() {
        super.onPause();

        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }
    }

    /**
     * Saves only the mode ordinal and menu option. The query itself is not written here, so after
     * a restore the fragments' own state supplies it.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_VIEW_MODE, mMode.ordinal());
        outState.putSerializable(EXTRA_SELECTED_MENU_OPTION, mSelectedMenuOption);
    }

    @Override
    protected MenuOption
    getSelectedMenuOption() {
        return mSelectedMenuOption;
    }

    /**
     * Tapping the title toggles the radius editor only in list mode. In map mode the title is
     * null, so it has no radius to edit.
     */
    @Override
    protected void
    onTitleBarClicked() {
        if (mMode == Mode.LIST) {
            setRadiusFragmentVisibility(!mRadiusFragment.isShowing());
        }
    }

    /**
     * Shows or hides the radius editor, and does nothing if it is already in the requested state.
     * Showing also requires a known mDisplayingRadius; with NaN the request is dropped silently.
     * The editor is seeded with the displayed radius and, on save, detaches its listener, hides
     * itself and passes the new market radius on.
     */
    private void
    setRadiusFragmentVisibility(final boolean visible) {
        if (mRadiusFragment.isShowing() == visible) {
            return;
        }

        if (visible == true) {
            if (Float.isNaN(mDisplayingRadius) == false) {
                mRadiusFragment.setListener(new CBMarketRadiusFragment.Listener() {
                    @Override
                    public void onSaved(
                            final CBMarketRadiusFragment fragment,
                            final UserDetails userDetails) {
                        mRadiusFragment.setListener(null);
                        mRadiusFragment.hide(true);
                        onMarketRadiusChanged(userDetails.getMarketRadius());
                    }
                 });

                mRadiusFragment.setRadius(mDisplayingRadius);
                mRadiusFragment.show(true);
            }
        }
        else {
            mRadiusFragment.setListener(null);
            mRadiusFragment.hide(true);
        }
    }

    // Event Handlers

    private void onMarketRadiusChanged(final float radius) {
        // Applies a saved market radius. The title is refreshed first, but it still shows the old
        // mDisplayingRadius until the reload that the new params trigger reaches onLoadLocations.
        // In map mode only the title is refreshed.
        refreshTitle();

        if (mMode == Mode.LIST) {
            final CBGetLocationsParams params = mLocationsListFragment.getQueryLocationsParams();

            params.setRadius(radius);

            // The search radius is updated only when a search is active. Otherwise it stays NaN,
            // so onLoadLocations falls back to the plain radius for the title.
            if (params.isSearchEnabled()) {
                params.setSearchRadius(radius);
            }

            mLocationsListFragment.setQueryLocationsParams(params);
        }
    }

    // Reverse GeoCode

    private void
    loadReverseGeocodedLocation(final double latitude,
                                final double longitude) {

        // Geocodes off the main thread when both coordinates are real numbers; with NaN
        // coordinates nothing starts and the title keeps no place name. Up to five addresses are
        // requested so the result handler has fallbacks when early addresses lack a locality.
        if ((Double.isNaN(latitude) == false) && (Double.isNaN(longitude) == false)) {
            final Geocoder geocoder = new Geocoder(this);
            // Captures the generation at start. For example, if this request sees 3 and a new
            // first page bumps the counter to 4 before it finishes, its result is discarded in
            // onPostExecute.
            final int requestId = mReverseGeocodeRequestId;

            (new CBAsyncTask<Void, Void, List<Address>>() {
                @Override
                protected List<Address>
                doInBackground(final Void ... params) {
                    try {
                        // An IOException from the geocoder is logged and turned into a null list.
                        // The handler treats that the same as an empty result, so the title simply
                        // gets no place name.
                        return geocoder.getFromLocation(latitude, longitude, 5);
                    }
                    catch (final IOException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                protected void
                onPostExecute(final List<Address> addresses) {
                    if (requestId == mReverseGeocodeRequestId) {
                        onLoadReverseGeocodedLocationFinished(addresses);
                    }
                }
            }).execute();
        }
    }

    /**
     * Picks a display name from the addresses. The first non-empty locality wins. Failing that, it
     * uses the first admin area found among addresses checked before the loop stops. Example:
     * addresses [no locality, admin "Ohio"], [locality "Dayton"] yield "Dayton"; if the second had
     * no locality either, "Ohio" is used. An empty or null list leaves no name, and the title
     * stays unchanged.
     */
    private void
    onLoadReverseGeocodedLocationFinished(final List<Address> addresses) {
        String locality = null;
        String adminArea = null;

        if ((addresses != null) && (addresses.size() > 0)) {
            // adminArea is only filled while it is still null, so the earliest address that has
            // one takes precedence over later ones.
            for (final Address address : addresses) {
                locality = address.getLocality();

                if ((locality != null) && (locality.length() > 0)) {
                    break;
                }

                if (adminArea == null) {
                    adminArea = address.getAdminArea();
                }
            }

            // After the loop, locality may be the empty or null value from the last address
            // checked, so the admin area fallback is tested again here.
            if ((locality == null) || (locality.length() == 0)) {
                if ((adminArea == null) || (adminArea.length() <= 0)) {
                    locality = "";
                }
                else {
                    locality = adminArea;
                }
            }
        }

        // Only a non-empty name updates the title, so a failed lookup never replaces the name with
        // blank text.
        if (StringUtil.length(locality) > 0) {
            onReverseGeocodedLocationLoaded(locality);
        }
    }

    /**
     * Stores the name and redraws the title. This runs on the main thread from onPostExecute.
     */
    private void
    onReverseGeocodedLocationLoaded(final String locality) {
        mDisplayingLocationName = locality;
        refreshTitle();
    }

    /**
     * Builds the list-mode title as the place name followed by " + N mi" in a highlight colour. In
     * map mode, or while the name is unknown, the title is null. It may also schedule the
     * search-radius coachmark once the title has been laid out.
     */
    private void
    refreshTitle() {
        SpannableStringBuilder title = null;

        if (mMode == Mode.LIST) {
            final int length = StringUtil.length(mDisplayingLocationName);

            if (length > 0) {
                title = new SpannableStringBuilder(mDisplayingLocationName);

                if (!Float.isNaN(mDisplayingRadius)) {
                    // The radius is rounded for display. For example, 4.6 becomes " + 5 mi".
                    // Locale.US keeps the digits in ASCII whatever the device locale is.
                    final int radius = Math.round(mDisplayingRadius);
                    final String span = String.format(Locale.US, " + %1$d mi",
                            radius);
                    title.append(span);

                    final ForegroundColorSpan radiusSpan =
                            new ForegroundColorSpan(CompatUtils.Resources.getColor(
                                    getResources(), R.color.KPeach));
                    // The colour span covers only the appended radius text, from the end of the
                    // place name to the end of the title. The later highlight code looks the span
                    // up again to find where that text sits on screen.
                    title.setSpan(radiusSpan, length, title.length(),
                                  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (!mContextHelpManager.isAcknowledged(
                            CBContextHelpManager.HINT_SEARCH_RADIUS.id)) {

                        final int count = mContextHelpManager.
                                getProperty("LOCATIONS_LIST_VIEW_NEARBY_COUNT", 0);
                        // The missing-config default of Integer.MAX_VALUE means the hint never
                        // shows unless a threshold is configured and the nearby-view count reaches
                        // it.
                        final int min = mConfigsManager.
                                getInt("app_context_onboarding_locations_nearby_search_radius_view_count", Integer.MAX_VALUE);

                        if (count >= min) {
                            final SpannableStringBuilder titleStringBuilder = title;
                            final TextView titleTextView = getTitleTextView();

                            // The title text is only measured after setTitle below and the next
                            // layout pass. So the hint waits for a layout change, unregisters at
                            // once so it fires only one time, and then posts to run after that
                            // pass completes.
                            titleTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(final View v,
                                                           final int left,
                                                           final int top,
                                                           final int right,
                                                           final int bottom,
                                                           final int oldLeft,
                                                           final int oldTop,
                                                           final int oldRight,
                                                           final int oldBottom) {
                                    // Removing the listener first keeps later layouts, such as the
                                    // next refreshTitle, from stacking more hint attempts from
                                    // this same call.
                                    titleTextView.removeOnLayoutChangeListener(this);

                                    titleTextView.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            final Layout layout = titleTextView.getLayout();

                                            // If the TextView has no layout yet, no hint is shown
                                            // and nothing retries it from this call.
                                            if (layout != null) {
                                                final int radiusStart = titleStringBuilder.getSpanStart(radiusSpan);
                                                final int radiusEnd = titleStringBuilder.getSpanEnd(radiusSpan);
                                                final int radiusStartLine = layout.getLineForOffset(radiusStart);
                                                final int radiusEndLine = layout.getLineForOffset(radiusEnd);
                                                final float widthLeft = layout.getPrimaryHorizontal(radiusStart);
                                                final float widthRight = layout.getPrimaryHorizontal(radiusEnd);

                                                // Bounds of the radius text within the TextView.
                                                // Left and right come from horizontal offsets; top
                                                // and bottom come from the lines holding the span's
                                                // start and end. min and max keep the rect valid for
                                                // right-to-left text.
                                                RectF radiusRect = new RectF(
                                                        Math.min(widthLeft, widthRight),
                                                        layout.getLineTop(radiusStartLine),
                                                        Math.max(widthLeft, widthRight),
                                                        layout.getLineBottom(radiusEndLine));

                                                int[] radiusRectPosition = new int[2];
                                                // Moves the rect from TextView coordinates into
                                                // root-view coordinates so the highlight circle
                                                // lines up with the overlay that draws it.
                                                ViewUtil.getViewPositionInParent(titleTextView, (ViewParent) titleTextView.getRootView(), radiusRectPosition);

                                                radiusRect.offset(radiusRectPosition[0], radiusRectPosition[1]);

                                                // The circle's diameter is the larger side of the
                                                // text rect, but no more than the title bar height.
                                                // For example, a 120 by 40 px span in a 56 px bar
                                                // gives a radius of 28.
                                                float circleRadius = Math.min(
                                                        findViewById(R.id.view_title_bar).getHeight(),
                                                        Math.max(
                                                                radiusRect.width(),
                                                                radiusRect.height())) * 0.5f;

                                                Path highlightPath = new Path();
                                                highlightPath.addCircle(radiusRect.centerX(), radiusRect.centerY(), circleRadius, Path.Direction.CW);

                                                CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                                                        .setHighlightPath(highlightPath)
                                                        .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                                                        .setBubbleRoundedCorners(true, true, true, true)
                                                        .setBubbleArrowGravity(Gravity.TOP)
                                                        .setBubbleRelativeAnchorPoint(0.6f, 0.0f)
                                                        .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                                        .setBubbleIconResId(CBContextHelpManager.HINT_SEARCH_RADIUS.iconResId)
                                                        .setBubbleMessage(CBLocalizationManager.getInstance().
                                                                getString(CBContextHelpManager.HINT_SEARCH_RADIUS.localizationKey));

                                                showContextHelp(CBContextHelpManager.HINT_SEARCH_RADIUS, params);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        }

        // Runs in every mode, so map mode clears the title to null. The accessibility description
        // is formatted from the same title.
        setTitle(title);

        setTitleContentDescription(String.format(getString(
                R.string.AShowingInFmt), title));
    }

    /**
     * Sets the header text and layout for the given type, and hides the whole header when the text
     * is empty or null. The type is kept as the view's tag so the clear button knows whether to
     * drop a search or a tag filter.
     */
    private void
    setHeader(final String text, final int type) {
        mHeaderTextView.setText(text);

        int gravity = Gravity.CENTER_VERTICAL;
        int significantGravity;

        if ((type == HEADER_TYPE_SEARCH) || (type == HEADER_TYPE_TAG)) {
            significantGravity = Gravity.START;
        }
        else {
            significantGravity = Gravity.CENTER_HORIZONTAL;
        }

        gravity |= significantGravity;
        mHeaderTextView.setGravity(gravity);
        // The clear button appears only for the two filter types that can be cleared from here;
        // TITLE headers come from labels or other filters.
        mHeaderClearButton.setVisibility((type == HEADER_TYPE_SEARCH) || (type == HEADER_TYPE_TAG) ? View.VISIBLE : View.GONE);
        mHeaderViewGroup.setVisibility(mHeaderTextView.length() > 0
                                       ? View.VISIBLE : View.GONE);
        mHeaderViewGroup.setTag(Integer.valueOf(type));
    }

    // Event Handlers

    private void
    onModeToggleButtonPressed() {
        // Flips between the two modes. setMode does the state transfer, the counters and the
        // fragment transaction.
        if (mMode == Mode.LIST) {
            setMode(Mode.MAP);
        }
        else {
            setMode(Mode.LIST);
        }
    }

    /**
     * Reads the header type back from the tag set by setHeader. A missing tag or a TITLE type does
     * nothing.
     */
    private void
    onClearHeaderButtonPressed() {
        final Integer type = (Integer) mHeaderViewGroup.getTag();

        if (type != null) {
            switch (type.intValue()) {
                case HEADER_TYPE_SEARCH:
                    onClearSearchHeaderButtonPressed();
                    break;
                case HEADER_TYPE_TAG:
                    onClearTagHeaderButtonPressed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes the keyword and every search location from the active fragment's params, turns
     * search off, and reloads. A null params object from the fragment aborts.
     */
    private void
    onClearSearchHeaderButtonPressed() {
        CBGetLocationsParams params = null;

        if (mMode == Mode.LIST) {
            params = mLocationsListFragment.getQueryLocationsParams();
        }
        else if (mMode == Mode.MAP) {
            params = mLocationsMapFragment.getQueryLocationsParams();
        }

        // A null result means the active fragment has no query yet, so there is nothing to clear.
        if (params == null) {
            return;
        }

        // The search radius and all search coordinates are set to NaN. With that, onLoadLocations
        // falls back to the plain radius and base coordinates for the title and geocoding.
        params.setSearchRadius(Float.NaN);

        params.setQuery(null);

        params.setLatitude(Double.NaN);
        params.setLongitude(Double.NaN);
        params.setSearchLatitude(Double.NaN);
        params.setSearchLongitude(Double.NaN);

        params.setSearchNearName(null);

        params.setSearchNearLatitude(Double.NaN);
        params.setSearchNearLongitude(Double.NaN);
        params.setSearchEnabled(false);

        // Relevance ordering only makes sense with a keyword, so it falls back to nearby; any
        // other sort option is kept.
        if (params.getSortOption() == SortOption.RELEVANCE) {
            params.setSortOption(SortOption.NEARBY);
        }

        // The list passes true, the same flag setMode uses when the list must reload its results.
        if (mMode == Mode.LIST) {
            mLocationsListFragment.setQueryLocationsParams(params, true);
        }
        else if (mMode == Mode.MAP) {
            mLocationsMapFragment.setQueryLocationsParams(params);
        }
    }

    /**
     * Drops the tag filter from the active fragment's params and reloads, applying the same
     * relevance-to-nearby sort fallback as clearing a search.
     */
    private void
    onClearTagHeaderButtonPressed() {
        CBGetLocationsParams params = null;

        if (mMode == Mode.LIST) {
            params = mLocationsListFragment.getQueryLocationsParams();
        }
        else if (mMode == Mode.MAP) {
            params = mLocationsMapFragment.getQueryLocationsParams();
        }

        if (params == null) {
            return;
        }

        params.setTagFilter(null);

        if (params.getSortOption() == SortOption.RELEVANCE) {
            params.setSortOption(SortOption.NEARBY);
        }

        if (mMode == Mode.LIST) {
            mLocationsListFragment.setQueryLocationsParams(params, true);
        }
        else if (mMode == Mode.MAP) {
            mLocationsMapFragment.setQueryLocationsParams(params);
        }
    }

    // Mode

    private void
    setMode(final Mode mode) {
        // Switches to the given mode. It keeps the previous mode so the query and results can move
        // from the fragment being left to the one being shown. Coachmark counters are updated and
        // hints checked for the new mode. The title is refreshed and the show/hide transaction
        // committed last. On the first call from onCreate, previousMode is null, so no transfer
        // happens.
        final Mode previousMode = mMode;
        this.mMode = mode;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mMode == Mode.LIST) {

            mModeToggleTitleButton.setImageResource(R.drawable.icon_title_bar_map);
            mModeToggleTitleButton.setContentDescription(getString(R.string.AViewLocationsOnMap));

            // Total list views across all sessions. It is incremented before any threshold check,
            // so the first list view counts as 1.
            int locationsListViewCount = mContextHelpManager.
                    getProperty("LOCATIONS_LIST_VIEW_COUNT", 0);

            locationsListViewCount += 1;

            mContextHelpManager.setProperty("LOCATIONS_LIST_VIEW_COUNT", locationsListViewCount);

            int sessionsCount = mContextHelpManager.
                    getProperty("SESSIONS_COUNT", 0);
            int lastDisplaySession = mContextHelpManager.
                    getProperty("LOCATIONS_LIST_VIEW_LAST_DISPLAY_SESSION", 0);
            int locationsListDistinctSessionsViewCount = mContextHelpManager.
                    getProperty("LOCATIONS_LIST_DISTINCT_SESSIONS_VIEW_COUNT", 0);

            // Counts a session only once. For example, with SESSIONS_COUNT 7 and last recorded
            // session 5, the last session becomes 7 and the distinct count goes up by one; a
            // second switch in session 7 finds 7 > 7 false and leaves it.
            if (sessionsCount > lastDisplaySession) {
                mContextHelpManager.setProperty("LOCATIONS_LIST_VIEW_LAST_DISPLAY_SESSION", sessionsCount);

                locationsListDistinctSessionsViewCount += 1;

                mContextHelpManager.setProperty("LOCATIONS_LIST_DISTINCT_SESSIONS_VIEW_COUNT", locationsListDistinctSessionsViewCount);
            }

            // Map-to-list handoff. When the map's loaded locations inside the visible area can be
            // reused, the list is filled directly and shouldReloadLocations turns false. Otherwise
            // the list is given the params and reloads.
            if (previousMode == Mode.MAP) {
                boolean shouldReloadLocations = true;

                CBGetLocationsParams params = mLocationsMapFragment.getQueryLocationsParams();
                final CBArea area = mLocationsMapFragment.getVisibleArea();

                // set radius

                if (params != null) {
                    // Read up front because it becomes the search radius when the carried-over
                    // query has search enabled.
                    final float marketRadius = CBApiManager.getInstance().
                            getUserSession().getUserDetails().getMarketRadius();

                    if (area != null) {
                        final float diagonalLength = GeoUtils.distance(area.getNorth(), area.getWest(),
                                                                       area.getSouth(), area.getEast());

                        // Default radius to 1/2 of the diagonal of the visible bounds, in miles

                        final float miles = diagonalLength * 0.000621371f;
                        // Half the visible diagonal, converted from metres to miles. For example,
                        // a 16093 m diagonal is about 10 miles, giving a 5 mile radius.
                        final float radius = miles * 0.5f;

                        params.setRadius(radius);
                    }

                    // An active search takes the user's market radius. Without search, NaN keeps
                    // the title on the area-derived radius set above.
                    if (params.isSearchEnabled()) {
                        params.setSearchRadius(marketRadius);
                    }
                    else {
                        params.setSearchRadius(Float.NaN);
                    }

                    params.setPageSize(Integer.MIN_VALUE);

                    // A light-map query is turned back into a regular one and centred on the
                    // visible area. Its loaded markers are not reused, so the list reloads.
                    if (params.isLightMap()) {

                        // convert LightMap back to regular map

                        params.setLightMap(false);

                        if (area != null) {
                            params.setSearchLatitude(area.getCenterLatitude());
                            params.setSearchLongitude(area.getCenterLongitude());
                        }
                    }
                    else {

                        // Keeps only the map's loaded locations that fall inside the visible area,
                        // or all of them when there is no area. An empty or null collection leaves
                        // the list null, which forces a reload.
                        List<CBLocation> listViewLocations = null;

                        // limit to currently loaded locations
                        // that are within current bounds

                        final Collection<? extends CBLocation> loadedLocations = mLocationsMapFragment.getLocations();
                        final int loadedLocationsCount = (loadedLocations != null) ?
                                                            loadedLocations.size() : 0;

                        if (loadedLocationsCount > 0) {

                            listViewLocations = new ArrayList<>();

                            if (area != null) {
                                for (final CBLocation l : loadedLocations) {
                                    if (area.contains(l.getLatitude(), l.getLongitude()) == true) {
                                        listViewLocations.add(l);
                                    }
                                }
                            }
                            else {
                                listViewLocations.addAll(loadedLocations);
                            }
                        }

                        final int listViewLocationsCount = (listViewLocations != null) ?
                                listViewLocations.size() : 0;

                        // Reuse path. Each kept location is copied before its distance is changed,
                        // so the map fragment's objects stay untouched. Distances are measured
                        // from the area centre, or from the params' search point when there is no
                        // area. The list gets the copies sorted nearest first.
                        if (listViewLocationsCount > 0) {
                            // If we have already loaded locations in map view that are within
                            // the map screen area, use them in the list view without reloading.

                            final List<CBLocation> locations = new ArrayList<>(listViewLocationsCount);
                            double searchLatitude;
                            double searchLongitude;

                            // The area centre also becomes the query's search point, so later
                            // pages the list loads are measured from the same point.
                            if (area != null) {
                                searchLatitude = area.getCenterLatitude();
                                searchLongitude = area.getCenterLongitude();

                                params.setSearchLatitude(searchLatitude);
                                params.setSearchLongitude(searchLongitude);
                            }
                            else {
                                // fallback to current query parameters

                                searchLatitude = params.getSearchLatitude();
                                searchLongitude = params.getSearchLongitude();
                            }

                            // Starts at the smallest positive float. Because the comparison below
                            // keeps the larger value, this ends as the farthest distance among the
                            // reused locations.
                            float minRadius = Float.MIN_VALUE;
                            float distance;

                            for (final CBLocation l : listViewLocations) {
                                final CBLocation location = new CBLocation(l);

                                locations.add(location);

                                // Metres from the search point, converted to miles on the next
                                // line. With NaN search coordinates, the distance is whatever
                                // GeoUtils returns for NaN input.
                                distance = GeoUtils.distance(
                                        searchLatitude,
                                        searchLongitude,
                                        location.getLatitude(),
                                        location.getLongitude());

                                // meters to miles
                                distance = distance * 0.000621371f;

                                location.setDistance(distance);

                                // Float.compare also orders NaN above every number, so a NaN
                                // distance would become the stored value.
                                if (Float.compare(minRadius, distance) < 0) {
                                    minRadius = distance;
                                }
                            }

                            // The farthest reused distance is handed to the params along with the
                            // reused list.
                            params.setMinRadius(minRadius);

                            // Sorts ascending by the distance just stored, which puts the nearest
                            // location first.
                            Collections.sort(locations, new Comparator<CBLocation>() {
                                @Override
                                public int compare(final CBLocation lhs, final CBLocation rhs) {
                                    return Float.compare(lhs.getDistance(), rhs.getDistance());
                                }
                            });

                            // Shows the reused locations with false as the second argument, and
                            // shouldReloadLocations becomes false so the params below are applied
                            // without a fetch.
                            mLocationsListFragment.setLocations(locations, false);

                            shouldReloadLocations = false;
                        }
                    }
                }

                // Runs even when params is null, so the list always receives whatever the map
                // held.
                mLocationsListFragment.setQueryLocationsParams(params, shouldReloadLocations);
            }

            transaction.show(mLocationsListFragment);
            transaction.hide(mLocationsMapFragment);

            // Missing config defaults to Integer.MAX_VALUE, which keeps the map-switch hint off
            // until a threshold is configured.
            int minimumSessionsCount = mConfigsManager.
                    getInt("app_context_onboarding_locations_map_switch_sessions_count", Integer.MAX_VALUE);
            // The map-switch hint points at the toggle button once the list has been seen in
            // enough distinct sessions and the hint has not been acknowledged.
            if ((!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_LOCATIONS_MAP_SWITCH.id)) &&
                    (locationsListDistinctSessionsViewCount >= minimumSessionsCount)) {

                CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                        .setHighlightView(mModeToggleTitleButton, 4)
                        .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                        .setBubbleRoundedCorners(true, false, true, true)
                        .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                        .setBubbleRelativeAnchorPoint(1.0f, 0.0f)
                        .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                        .setBubbleIconResId(CBContextHelpManager.HINT_LOCATIONS_MAP_SWITCH.iconResId)
                        .setBubbleMessage(CBLocalizationManager.getInstance().
                                getString(CBContextHelpManager.HINT_LOCATIONS_MAP_SWITCH.localizationKey));

                showContextHelp(CBContextHelpManager.HINT_LOCATIONS_MAP_SWITCH, params);
            }

            // The collections hint needs the menu on screen because it highlights the menu item
            // found by the COLLECTIONS option's view id.
            if (isMenuVisible()) {

                // coachmark to Collections menu
                if (!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_LOCATIONS_SAVE_TO_COLLECTION.id)) {

                    int minimumViewCount = mConfigsManager.
                            getInt("app_context_onboarding_locations_save_to_collection_view_count", Integer.MAX_VALUE);

                    // Compared against the total list view count, not distinct sessions, and the
                    // threshold defaults to never.
                    if (locationsListViewCount >= minimumViewCount) {

                        CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                                .setHighlightView(findViewById(MenuOption.COLLECTIONS.id), 4)
                                .setHighlightRelativeAnchorPoint(0.5f, 0.0f)
                                .setBubbleRoundedCorners(true, true, true, true)
                                .setBubbleArrowGravity(Gravity.BOTTOM)
                                .setBubbleRelativeAnchorPoint(0.25f, 1.0f)
                                .setBubbleAnchorOffset(0.0f, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                .setBubbleIconResId(CBContextHelpManager.HINT_LOCATIONS_SAVE_TO_COLLECTION.iconResId)
                                .setBubbleMessage(CBLocalizationManager.getInstance().
                                        getString(CBContextHelpManager.HINT_LOCATIONS_SAVE_TO_COLLECTION.localizationKey));

                        showContextHelp(CBContextHelpManager.HINT_LOCATIONS_SAVE_TO_COLLECTION, params);
                    }
                }
            }

            // coachmark to plus sign
            if (((CBApplication)CBApplication.getInstance()).version.compareTo(CBVersion.V_6_0_0) == 0) {
                // This hint is only considered when the app version equals V_6_0_0 exactly, and
                // only until it is acknowledged.
                if (!mContextHelpManager.isAcknowledged("id_locations_plus_sign")) {
                    // A user counts as existing when their total session count is higher than the
                    // sessions counted in the current version, meaning earlier sessions came from
                    // another version. Existing and new users have separate thresholds and
                    // messages.
                    final boolean isExistingUser = mPreferencesManager.getUserSessionsCount() >
                            mPreferencesManager.getUserCurrentVersionSessionsCount();

                    int minimumViewCount;

                    if (isExistingUser) {//existing user who updated to 6.0
                        minimumViewCount = mConfigsManager.
                                getInt("app_context_onboarding_existing_user_add_to_collection_view_count", Integer.MAX_VALUE);
                    }
                    else {//new user on 6.0 fresh install
                        minimumViewCount = mConfigsManager.
                                getInt("app_context_onboarding_new_user_add_to_collection_view_count", Integer.MAX_VALUE);
                    }

                    if (locationsListViewCount >= minimumViewCount) {
                        final ListView locationsListView = (ListView) mLocationsListFragment.getView().findViewById(R.id.list_locations);

                        // The plus button lives inside list rows that may not exist yet. The
                        // listener stays registered through layouts until a row with the button
                        // appears, then removes itself and shows the hint once.
                        locationsListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                final View plusSignView = locationsListView.findViewById(R.id.button_collections);

                                if (plusSignView != null) {
                                    locationsListView.removeOnLayoutChangeListener(this);

                                    if (isExistingUser) {
                                        CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                                                .setHighlightView(plusSignView, 4)
                                                .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                                                .setBubbleRoundedCorners(true, false, true, true)
                                                .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                                                .setBubbleRelativeAnchorPoint(1.0f, 0.0f)
                                                .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                                .setBubbleMessage(CBLocalizationManager.getInstance().
                                                        getString(CBContextHelpManager.HINT_LOCATIONS_PLUS_SIGN_EXISTING_USER.localizationKey));

                                        showContextHelp(CBContextHelpManager.HINT_LOCATIONS_PLUS_SIGN_EXISTING_USER, params);
                                    }
                                    else {
                                        CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                                                .setHighlightView(plusSignView, 4)
                                                .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                                                .setBubbleRoundedCorners(true, false, true, true)
                                                .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                                                .setBubbleRelativeAnchorPoint(1.0f, 0.0f)
                                                .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                                .setBubbleMessage(CBLocalizationManager.getInstance().
                                                        getString(CBContextHelpManager.HINT_LOCATIONS_PLUS_SIGN_NEW_USER.localizationKey));

                                        showContextHelp(CBContextHelpManager.HINT_LOCATIONS_PLUS_SIGN_NEW_USER, params);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
        else if (mMode == Mode.MAP) {

            // The toggle now offers the list. View counters for the map follow the same total and
            // distinct-session scheme as the list.
            mModeToggleTitleButton.setImageResource(R.drawable.icon_title_bar_list);
            mModeToggleTitleButton.setContentDescription(getString(R.string.AViewLocationsInList));

            int locationsMapViewCount = mContextHelpManager.
                    getProperty("LOCATIONS_MAP_VIEW_COUNT", 0);

            locationsMapViewCount += 1;

            mContextHelpManager.setProperty("LOCATIONS_MAP_VIEW_COUNT", locationsMapViewCount);

            int sessionsCount = mContextHelpManager.
                    getProperty("SESSIONS_COUNT", 0);
            int lastDisplaySession = mContextHelpManager.
                    getProperty("LOCATIONS_MAP_VIEW_LAST_DISPLAY_SESSION", 0);
            int distinctSessionsViewCount = mContextHelpManager.
                    getProperty("LOCATIONS_MAP_DISTINCT_SESSIONS_VIEW_COUNT", 0);

            // Same once-per-session rule as the list counters, but with map-specific keys.
            if (sessionsCount > lastDisplaySession) {
                mContextHelpManager.setProperty("LOCATIONS_MAP_VIEW_LAST_DISPLAY_SESSION", sessionsCount);

                distinctSessionsViewCount += 1;

                mContextHelpManager.setProperty("LOCATIONS_MAP_DISTINCT_SESSIONS_VIEW_COUNT", distinctSessionsViewCount);
            }

            // List-to-map handoff. The map takes the list's query and a visible area fitted to the
            // list's results.
            if (previousMode == Mode.LIST) {

                final CBGetLocationsParams params = mLocationsListFragment.getQueryLocationsParams();

                if (params != null) {
                    // update query parameters so we get same set of everything

                    params.setMinRadius(Float.NaN);
                    // minRadius is cleared and the page index reset to the Integer.MIN_VALUE
                    // marker, which onLoadLocations treats like page 0, so the map loads from the
                    // start with no carried-over minimum.
                    params.setPageIndex(Integer.MIN_VALUE);
                }

                // Runs even when params is null, so the map always receives whatever the list
                // held.
                mLocationsMapFragment.setQueryLocationsParams(params);

                // With no list results, the map keeps its current area; otherwise the area is
                // built from the results.
                final Collection<? extends CBLocation> locations = mLocationsListFragment.getLocations();
                final int locationsCount = locations != null ? locations.size() : 0;

                if (locationsCount > 0) {

                    // fit map bounds to current list view results

                    CBArea area = new CBArea();

                    // Grows the area to cover every result. The query centre is added next so the
                    // point the list measured from is also on screen.
                    for (final CBLocation location : locations) {
                        area.include(location.getLatitude(), location.getLongitude());
                    }

                    if (params != null) {

                        // include center location used for query in bounds

                        double latitude = Double.NaN;
                        double longitude = Double.NaN;

                        // The search point wins over the base coordinates, and each axis falls
                        // back on its own, matching the order onLoadLocations uses for geocoding.
                        if (!Double.isNaN(params.getSearchLatitude())) {
                            latitude = params.getSearchLatitude();
                        }
                        else {
                            latitude = params.getLatitude();
                        }

                        if (!Double.isNaN(params.getSearchLongitude())) {
                            longitude = params.getSearchLongitude();
                        }
                        else {
                            longitude = params.getLongitude();
                        }

                        if ((Double.isNaN(latitude) == false) && (Double.isNaN(longitude) == false)) {

                            area.include(latitude, longitude);

                            // Makes the area symmetric around the query centre using its largest
                            // reach on each axis. For example, centre latitude 40 with north 40.03
                            // and south 39.99 gives a delta of 0.03, so the latitude span becomes
                            // 39.97 to 40.03.
                            double latitudeDelta = Math.max(
                                Math.abs(area.getNorth() - latitude),
                                Math.abs(area.getSouth() - latitude));

                            double longitudeDelta = Math.max(
                                Math.abs(area.getWest() - longitude),
                                Math.abs(area.getEast() - longitude));

                            // keep the query center point as the center of the bounds,
                            // extending to the largest distance from it

                            area = new CBArea(
                                latitude - latitudeDelta,
                                longitude - longitudeDelta,
                                latitude + latitudeDelta,
                                longitude + longitudeDelta);
                        }
                    }

                    // Measures the west edge north to south and the north edge west to east in
                    // metres. If either exceeds the 10 km limit, the area is replaced by a fixed
                    // box of plus or minus 0.045 latitude and 0.064 longitude degrees around its
                    // centre.
                    if (MAX_MAP_TRANSITION_AREA_LENGTH_KM * 1000.0f <
                        Math.max(
                            GeoUtils.distance(
                                area.getNorth(), area.getWest(),
                                area.getSouth(), area.getWest()),

                            GeoUtils.distance(
                                area.getNorth(), area.getWest(),
                                area.getNorth(), area.getEast()))) {
                        // clamp area if either length would be unreasonable for map zoom

                        area = new CBArea(
                            area.getCenterLatitude()  - 0.045,
                            area.getCenterLongitude() - 0.064,
                            area.getCenterLatitude()  + 0.045,
                            area.getCenterLongitude() + 0.064);
                    }

                    // set map to calculated bounds

                    mLocationsMapFragment.setVisibleArea(area);
                }

                if (!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_LOCATIONS_LIST_SWITCH.id)) {
                    // This lookup has no default, unlike the other thresholds here, so the hint's
                    // behaviour without config depends on the config manager's own default.
                    int minimumSessionsCount = mConfigsManager.
                            getInt("app_context_onboarding_locations_list_switch_sessions_count");

                    if (distinctSessionsViewCount >= minimumSessionsCount) {
                        // A missing delay reads as Integer.MIN_VALUE and fails the non-negative
                        // check, so the list-switch hint is skipped. A delay of 0 still posts,
                        // with no wait.
                        int delaySeconds = mConfigsManager.
                                getInt("app_context_onboarding_locations_list_switch_delay_seconds", Integer.MIN_VALUE);

                        if (delaySeconds >= 0) {
                            getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // By the time the delayed task runs, the activity may be gone
                                    // or the user may have switched back to the list, so the hint
                                    // is shown only if it is still alive and in map mode.
                                    if ((!isDestroyed()) && (!isFinishing()) && (mMode == Mode.MAP)) {
                                        CBContextHelpFragment.DisplayParameters.Builder params = new CBContextHelpFragment.DisplayParameters.Builder()
                                                .setHighlightView(mModeToggleTitleButton, 4)
                                                .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                                                .setBubbleRoundedCorners(true, false, true, true)
                                                .setBubbleArrowGravity(Gravity.NO_GRAVITY)
                                                .setBubbleRelativeAnchorPoint(1.0f, 0.0f)
                                                .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                                .setBubbleIconResId(CBContextHelpManager.HINT_LOCATIONS_LIST_SWITCH.iconResId)
                                                .setBubbleMessage(CBLocalizationManager.getInstance().
                                                        getString(CBContextHelpManager.HINT_LOCATIONS_LIST_SWITCH.localizationKey));

                                        showContextHelp(CBContextHelpManager.HINT_LOCATIONS_LIST_SWITCH, params);
                                    }
                                }
                            }, delaySeconds * 1000);
                        }
                    }
                }
            }

            // Whichever branch ran, exactly one fragment is shown and the other hidden, within the
            // transaction committed below.
            transaction.show(mLocationsMapFragment);
            transaction.hide(mLocationsListFragment);
        }

        // The title is refreshed after mMode changes so it matches the new mode; the transaction
        // is committed after that.
        refreshTitle();
        transaction.commit();
    }

    // Load Locations

    private void
    onLoadLocations(final CBGetLocationsParams params) {
        // First-page loads use page index 0 or the Integer.MIN_VALUE marker. Only those reset the
        // title, radius, geocode and header; later pages just reset the menu below.
        final int pageIndex = params.getPageIndex();

        if ((pageIndex == Integer.MIN_VALUE) ||
            (pageIndex == 0)) {

            // A new result set makes an open radius editor stale, so it is closed.
            if (mRadiusFragment.isShowing()) {
                mRadiusFragment.hide(true);
            }

            mDisplayingLocationName = null;
            mDisplayingRadius = Float.NaN;
            // Invalidates any reverse geocode still in flight, so its result cannot overwrite the
            // name for this new query.
            mReverseGeocodeRequestId++;

            // Title data is gathered only in list mode; in map mode the title stays null and no
            // geocode starts.
            if (mMode == Mode.LIST) {

                // if search near location is present, use that as "center" of area to describe.
                // otherwise use the query location.

                double latitude  = params.getSearchLatitude();
                double longitude = params.getSearchLongitude();

                // The search point is used when both coordinates are set; otherwise the base query
                // coordinates go to the geocoder, which ignores NaN input.
                if ((Double.isNaN(latitude) == false) &&
                    (Double.isNaN(longitude) == false)) {

                    loadReverseGeocodedLocation(latitude, longitude);
                }
                else {
                    loadReverseGeocodedLocation(params.getLatitude(), params.getLongitude());
                }

                // prefer current search radius to market radius

                mDisplayingRadius = params.getSearchRadius();

                // Prefers the search radius and falls back to the query radius. mDisplayingRadius
                // may still be NaN, in which case the title omits the radius.
                if (Float.isNaN(mDisplayingRadius)) {
                    mDisplayingRadius = params.getRadius();
                }
            }

            // An explicit label always wins and produces a centred TITLE header. Otherwise a label
            // is derived from the first matching filter in a fixed order: popular, new, expiring,
            // online, tag, keyword, then category, community or coupon pack ids.
            String headerLabel = params.getLabel();
            int headerType = HEADER_TYPE_TITLE;

            if (headerLabel == null) {

                // no explicit label; derive one from the active filters

                final String tag = params.getTagFilter();
                final String query = params.getQuery();

                String[] categoryFilterIds = params.getCategoryFilterIds();
                int categoryFilterIdsLength = ArrayUtil.length(categoryFilterIds);

                String[] communityFilterIds = params.getCommunityFilterIds();
                int communityFilterIdsLength = ArrayUtil.length(communityFilterIds);

                String[] couponPackBrandingFilterIds = params.getCouponPackBrandingFilterIds();
                int couponPackBrandingFilterIdsLength = ArrayUtil.length(couponPackBrandingFilterIds);

                if(params.isPopularCouponsFilter()) {
                    headerLabel = getString(R.string.KPopular);
                }
                else if (params.isNewCouponsFilter()) {
                    headerLabel = getString(R.string.KNew);
                }
                else if (params.isExpiringCouponsFilter()) {
                    headerLabel =  getString(R.string.KExpiring);
                }
                else if (params.isOnlineCouponsFilter()) {
                    headerLabel =  getString(R.string.KOnline);
                }
                else if (StringUtil.length(tag) > 0) {
                    // Tag and keyword labels quote the value after a localized prefix. They get
                    // their own header types so the clear button can remove them.
                    headerLabel = String.format("%1$s: '%2$s'", getString(R.string.KTagged), tag);
                    headerType = HEADER_TYPE_TAG;
                }
                else if (StringUtil.length(query) > 0) {
                    headerLabel = String.format("%1$s: '%2$s'", getString(R.string.KSearch), query);
                    headerType = HEADER_TYPE_SEARCH;
                }
                else if (categoryFilterIdsLength > 0) {
                    // Resolves category ids to names against the stored filter list; ids with no
                    // match are skipped. If none match, headerLabel stays null and setHeader hides
                    // the header.
                    CategoryCouponFilter[] filters = CBPreferencesManager.getInstance().getCategoryCouponFilters();
                    int filtersLength = ArrayUtil.length(filters);

                    if (filtersLength > 0) {
                        ArrayList<String> names = new ArrayList<String>(categoryFilterIdsLength);

                        for (String id : categoryFilterIds) {
                            for (CategoryCouponFilter filter : filters) {
                                if (SafeComparator.STRING.compare(id, filter.getId()) == 0) {
                                    names.add(filter.getName());
                                    break;
                                }
                            }
                        }

                        int namesSize = names.size();

                        // The matched names are joined with StringUtil.toCSV in the same order as
                        // the ids, one name per id.
                        if (namesSize > 0) {
                            headerLabel = StringUtil.toCSV(names.toArray(new String[namesSize]));
                        }
                    }
                }
                else if (communityFilterIdsLength > 0) {
                    // Same id-to-name lookup as categories, against the stored community filters.
                    CommunityCouponFilter[] filters = CBPreferencesManager.getInstance().getCommunityCouponFilters();
                    int filtersLength = ArrayUtil.length(filters);

                    if (filtersLength > 0) {
                        ArrayList<String> names = new ArrayList<String>(communityFilterIdsLength);

                        for (String id : communityFilterIds) {
                            for (CommunityCouponFilter filter : filters) {
                                if (SafeComparator.STRING.compare(id, filter.getId()) == 0) {
                                    names.add(filter.getName());
                                    break;
                                }
                            }
                        }

                        int namesSize = names.size();

                        if (namesSize > 0) {
                            headerLabel = StringUtil.toCSV(names.toArray(new String[namesSize]));
                        }
                    }
                }
                else if (couponPackBrandingFilterIdsLength > 0) {
                    // Same lookup again for coupon pack branding ids; only reached when no
                    // category or community ids are present.
                    CouponPackBrandingCouponFilter[] filters = CBPreferencesManager.getInstance().getCouponPackBrandingCouponFilters();
                    int filtersLength = ArrayUtil.length(filters);

                    if (filtersLength > 0) {
                        ArrayList<String> names = new ArrayList<String>(couponPackBrandingFilterIdsLength);

                        for (String id : couponPackBrandingFilterIds) {
                            for (CouponPackBrandingCouponFilter filter : filters) {
                                if (SafeComparator.STRING.compare(id, filter.getId()) == 0) {
                                    names.add(filter.getName());
                                    break;
                                }
                            }
                        }

                        int namesSize = names.size();

                        if (namesSize > 0) {
                            headerLabel = StringUtil.toCSV(names.toArray(new String[namesSize]));
                        }
                    }
                }
            }

            // Always applied on a first page, so a query with no label and no filters hides the
            // header.
            setHeader(headerLabel, headerType);
        }

        // Every load, not only first pages, marks SEARCH as the selected menu option before the
        // menu is resumed.
        mSelectedMenuOption = MenuOption.SEARCH;
        resumeMenu();
    }

    /**
     * Starting a list scroll closes the radius editor if it is open. onLocationsListScrollFinished
     * is intentionally a no-op.
     */
    private void
    onLocationsListScrollStarted() {
        if (mRadiusFragment.isShowing()) {
            mRadiusFragment.hide(true);
        }
    }

    private void
    onLocationsListScrollFinished() {
    }

    // Search

    @Override
    public void
    showSearch(final boolean includeUseMyLocation, final Runnable doneCallback) {
        // In map mode the map is captured first, unless a blurred background is already showing.
        // The search opens in the snapshot callback, so drawScreenShot has an up-to-date bitmap to
        // paint.
        if ((mMode == Mode.MAP) &&
            (isShowingBlurredBackground() == false)) {

            updateMapSnapshot(new Runnable() {
                @Override
                public void run() {
                    showSearchInternal(includeUseMyLocation, doneCallback);
                }
            });
        }
        else {
            showSearchInternal(includeUseMyLocation, doneCallback);
        }
    }

    private void
    showSearchInternal(final boolean includeUseMyLocation, final Runnable doneCallback) {

        if (mMode == Mode.MAP) {
            // In map mode, the search is pre-filled with a "locality, country" name for the map
            // centre, taken from the map fragment's geocoded addresses. With no addresses, or no
            // address giving both parts, the existing search params stay as they are.
            final List<Address> addresses = mLocationsMapFragment.getGeocodedAddresses();
            final int addressesCount = addresses != null ? addresses.size() : 0;

            if (addressesCount > 0) {
                boolean gotLocality = false;
                boolean gotCountry = false;

                String locality = null;
                String country = null;

                StringBuilder locationName = new StringBuilder();

                // Locality and country are fixed separately at their first non-empty values, so
                // they can come from different addresses. The name is built only once both are
                // found.
                for (final Address address : addresses) {
                    if (gotLocality == false) {
                        locality = address.getLocality();
                        gotLocality = ((locality != null) && (locality.length() > 0));
                    }

                    if (gotCountry == false) {
                        country = address.getCountryName();
                        gotCountry = ((country != null) && (country.length() > 0));
                    }

                    if (gotLocality && gotCountry) {
                        locationName.append(locality);
                        locationName.append(", ");
                        locationName.append(country);
                        break;
                    }
                }

                final int locationNameLength = locationName.length();

                if (locationNameLength > 0) {

                    final CBArea area = mLocationsMapFragment.getVisibleArea();
                    // Existing search params are updated in place so a typed keyword survives; a
                    // new object is created only when none exist.
                    CBSearchFragment.SearchParams searchParams = getSearchParams();

                    if (searchParams == null) {
                        searchParams = new CBSearchFragment.SearchParams();
                    }

                    // map the center location to provide the location context for the results
                    searchParams.setLocationLatitude(area.getCenterLatitude());
                    searchParams.setLocationLongitude(area.getCenterLongitude());
                    searchParams.setLocationName(locationName.toString());

                    setSearchParams(searchParams);
                }
            }
        }

        super.showSearch(includeUseMyLocation, doneCallback);
    }

    @Override
    protected void
    search(final CBSearchFragment.SearchParams searchParams) {
        // Builds a fresh query from the search form. Free and full-access coupon filters are
        // switched on, and category, community and coupon pack filters are cleared. The search
        // point and the search-near point both take the form's location. A null searchParams
        // yields a query with no keyword, NaN coordinates, search disabled and nearby sorting.
        final CBGetLocationsParams params = new CBGetLocationsParams();

        params.setFreeCouponsFilter(true);
        params.setFullAccessCouponsFilter(true);

        params.setCategoryFilterIds(null);
        params.setCommunityFilterIds(null);
        params.setCouponPackBrandingFilterIds(null);

        params.setQuery(searchParams != null ? searchParams.getKeyword() : null);

        params.setSearchLatitude(searchParams != null ? searchParams.getLocationLatitude() : Double.NaN);
        params.setSearchLongitude(searchParams != null ? searchParams.getLocationLongitude() : Double.NaN);

        params.setSearchNearName(searchParams != null ? searchParams.getLocationName() : null);

        params.setSearchNearLatitude(searchParams != null ? searchParams.getLocationLatitude() : Double.NaN);
        params.setSearchNearLongitude(searchParams != null ? searchParams.getLocationLongitude() : Double.NaN);

        params.setSearchEnabled(searchParams != null);

        // A non-empty keyword sorts by relevance; a location-only search or a null form sorts by
        // nearby.
        params.setSortOption(searchParams != null &&
                             StringUtil.length(searchParams.getKeyword()) > 0 ?
                                SortOption.RELEVANCE : SortOption.NEARBY);

        // A null mode means setMode has not run yet, as during onCreate. Such calls go to the
        // list, which is the default first mode.
        if ((mMode == null) || (mMode == Mode.LIST)) {

            // List searches are bounded by the user's market radius; with no search form it is
            // NaN, which disables the search radius.
            final float marketRadius = searchParams != null ?
                            CBApiManager.getInstance().getUserSession().getUserDetails().getMarketRadius() : Float.NaN;

            params.setSearchRadius(marketRadius);
            // Resets paging and the minimum radius so the list starts over for the new query. The
            // map fragment only receives the bare params.
            params.setPageIndex(Integer.MIN_VALUE);
            params.setMinRadius(Float.NaN);

            mLocationsListFragment.setQueryLocationsParams(params);
        }
        else if (mMode == Mode.MAP) {

            mLocationsMapFragment.setQueryLocationsParams(params);
        }
    }

    private void
    updateMapSnapshot(final Runnable callback) {
        // Captures the map into mMapSnapshot and then runs the callback. With no GoogleMap
        // available, the callback runs at once and any old snapshot is kept.
        final GoogleMap googleMap = mLocationsMapFragment.getGoogleMap();

        if (googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(final Bitmap bitmap) {

                    // The old bitmap is passed to snapshot so it can be reused. If a different
                    // bitmap comes back, the old one is recycled, and any error from recycling is
                    // only logged so the callback still runs.
                    if ((mMapSnapshot != bitmap) &&
                        (mMapSnapshot != null)) {

                        try {
                            mMapSnapshot.recycle();
                        }
                        catch (final Throwable e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    }

                    mMapSnapshot = bitmap;

                    callback.run();
                }
            }, mMapSnapshot);
        }
        else {
            callback.run();
        }
    }

    @Override
    public void drawScreenShot(final Canvas canvas) {
        // Paints the base screenshot first, then in map mode draws the last map snapshot on top at
        // the map view's position in the root layout.
        super.drawScreenShot(canvas);

        if ((mMode == Mode.MAP) &&
            (mMapSnapshot != null)) {
            final View mapView = mLocationsMapFragment.getMapView();
            final ViewGroup rootViewGroup = (ViewGroup) findViewById(R.id.activity_base);
            // The map view's offset inside the activity's root view becomes the drawing origin, so
            // the bitmap lands where the map appears on screen.
            final int[] location = ViewUtil.getViewPositionInParent(mapView, rootViewGroup, null);

            canvas.drawBitmap(mMapSnapshot, location[0], location[1], null);
        }
    }
}

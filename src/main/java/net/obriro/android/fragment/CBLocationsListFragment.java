/*
 * Shows a paged list of locations with advertisement groups mixed in, loads each page through a
 * loader, and logs search, view and tap analytics. setQueryLocationsParams, saved state and
 * onResume feed query parameters into loadLocations. loadLocations resets paging, finds a
 * coordinate from the last known fix or a one-shot location request, and notifies the adapter. The
 * paginated proxy's loadNextPage hook then starts CBGetLocationsListLoader, and
 * onLoadLocationsListFinished appends the results to mLocations and mAdvertisementGroups, which
 * the adapter shares. mPageIndex and mPageCount hold the paging state; null means no page has
 * loaded yet. Loading waits until the fragment is resumed, and collection events and coupon
 * redemption results edit loaded items in place.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrebex.android.adapter.BaseAdapter;
import com.calrebex.android.adapter.proxy.NoItemAdapterProxy;
import com.calrebex.android.adapter.proxy.PaginatedAdapterProxy;
import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBCouponDetailsActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBRemoveFromUserCollectionsActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.adapter.LocationsAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetLocationsListLoader;
import net.obriro.android.api.model.CBAdvertisementGroup;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBLocationsListElement;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataLocation;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Advertisement;
import net.obriro.sdk.model.AdvertisementGroup;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.LocationsList;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetLocationsParams;
import net.obriro.sdk.response.LocationsHttpResponse;

import org.json.JSONObject;

/**
 * Passes itself as the loader callbacks in loadNextPage. It receives collection events through
 * getHandledEvents and handleEvent.
 */
public final class CBLocationsListFragment extends CBBaseFragment {

    /**
     * Host callbacks. onLoadLocations fires each time a page request starts, and the scroll pair
     * fires once per scroll gesture, start and end.
     */
    public interface Listener {

        void onLoadLocations(CBGetLocationsParams params);

        void onLocationsScrollStarted();

        void onLocationsScrollFinished();
    }

    /**
     * The same key is used for the saved instance state and for the loader's argument bundle built
     * in loadNextPage.
     */
    private static final String EXTRA_GET_LOCATIONS_PARAMS = "EXTRA_GET_LOCATIONS_PARAMS";

    /**
     * Each request code increments REQUEST_CODE_GENERATOR when the class is initialized, so it
     * differs from other codes taken from the same counter.
     */
    private static final int REQUEST_CODE_ADVERTISEMENT_COUPON_DETAILS = ++REQUEST_CODE_GENERATOR;

    private static final int REQUEST_CODE_ADD_TO_COLLECTION = ++REQUEST_CODE_GENERATOR;

    private static final int REQUEST_CODE_REMOVE_FROM_COLLECTION = ++REQUEST_CODE_GENERATOR;

    /**
     * Event types returned by getHandledEvents; handleEvent dispatches on exactly these three
     * types.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[] {
        CBUserCollectionDeletedEvent.class,
        CBUserCollectionChangedEvent.class,
        CBMultipleUserCollectionsChangedEvent.class };

    /**
     * Number of trailing list rows that trigger a prefetch. With 45 rows in the list, a request
     * for position 35 or later asks for the next page.
     */
    private static final int PREFETCH_PAGE_LOCATIONS_COUNT = 10;

    /**
     * 5 * 60 * 1000 = 300000 ms. A last known fix of this age or older is discarded and a fresh
     * location is requested.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000; // 5 minutes in ms

    /**
     * Keys written by buildInlineAdvertisementEvent; all position values stored under them are
     * one-based.
     */
    private static final String INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_AD_RUN_ID = "ad_run_id";

    private static final String INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_VERTICAL_POSITION = "vert";

    private static final String INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_HORIZONTAL_POSITION = "horz";

    private static final String INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_PAGE = "page";

    /**
     * Logged as the Near value of the SEARCH event when the search has no near name. The
     * result-tap event uses the localized KCurrentLocation string instead.
     */
    private static final String EVENT_VALUE_CURRENT_LOCATION = "Current Location";

    private static final String EVENT_PROPERTY_NEAR = "Near";

    private static final String EVENT_PROPERTY_KEYWORD = "Keyword";

    private static final String EVENT_PROPERTY_TAG = "Tag";

    private static final String EVENT_PROPERTY_COUPONS = "coupons";

    private static final String EVENT_PROPERTY_PUNCHCARDS = "punchcards";

    private static final String EVENT_PROPERTY_ORGANIZATIONS = "organizations";

    private static final String EVENT_PROPERTY_RESULT_NUMBER = "Result Number";

    private final CBApiManager mApiManager = CBApiManager.getInstance();

    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();

    private final CBLogger mLogger = CBLogger.getInstance();

    /**
     * Passed by reference to LocationsAdapter, so it is only cleared and appended, never
     * reassigned. Pages are appended in order, and a refreshing load clears it.
     */
    private final ArrayList<CBLocation> mLocations = new ArrayList<CBLocation>();

    /**
     * Also shared with the adapter. It is cleared together with mLocations, because each group's
     * absolute position counts the locations and groups loaded before it.
     */
    private ArrayList<CBAdvertisementGroup> mAdvertisementGroups;

    /**
     * The live query. loadNextPage and loadLocations write the page index, coordinates and search
     * center into it in place.
     */
    private CBGetLocationsParams mGetLocationsParams;

    /**
     * Index of the last page that loaded with code 200. It stays null until that first success and
     * is reset to null when a query restarts at page 0.
     */
    private Integer mPageIndex;

    /**
     * Taken only from the page 0 response; later pages leave it unchanged.
     */
    private Integer mPageCount;

    private ListView mLocationsListView;

    /**
     * Outermost adapter set on the ListView. It wraps mPaginatedLocationsAdapter, which wraps
     * mLocationsAdapter; every notifyDataSetChanged goes through this outer proxy.
     */
    private NoItemAdapterProxy mEmptyLocationsAdapter;

    private PaginatedAdapterProxy mPaginatedLocationsAdapter;

    private LocationsAdapter mLocationsAdapter;

    private LocationsAdapter.AdvertisementGroupPagerListener mAdvertisementGroupPagerListener;

    private Listener mListener = null;

    private View mNoDataView;

    private View mFooterLoader;

    private LocationsAdapterLocationsListener mLocationsAdapterLocationsListener;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LoaderManager mLoaderManager;

    /**
     * Non-null while a one-shot location request is outstanding. It is read and written only while
     * holding the mLocationManager lock, both here and inside the listener callback.
     */
    private LocationListener mPendingLocationListener;

    /**
     * Adapter positions that were fully visible at the last check. A view is logged only for
     * positions not in this set, and ad page changes are logged only for positions inside it.
     */
    private Set<Integer> mVisibleLocationIndexes;

    /**
     * Resets all state on creation. Views stay null until onCreateView and adapters until
     * onActivityCreated, so the loading methods rely on that order.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Cached for the initLoader call in loadNextPage and the destroyLoader call in
        // onLoadFinished.
        mLoaderManager = getLoaderManager();

        mPendingLocationListener = null;

        mLocationsAdapterLocationsListener = new LocationsAdapterLocationsListener();

        mLocationsAdapterLocationsListener.setActive(true);

        // Forwards the adapter's pager callbacks to the private handlers that log and open
        // advertisements.
        mAdvertisementGroupPagerListener = new LocationsAdapter.AdvertisementGroupPagerListener() {
            @Override
            public void onPageChanged(int absolutePosition, AdvertisementGroup advertisementGroup, Advertisement advertisement, int index) {
                onAdvertisementGroupPageChanged(absolutePosition, advertisementGroup, advertisement, index);
            }

            @Override
            public void onPageClicked(int absolutePosition, AdvertisementGroup advertisementGroup, Advertisement advertisement, int index) {
                onAdvertisementGroupPageClicked(absolutePosition, advertisementGroup, advertisement, index);
            }
        };

        mGetLocationsParams = null;

        mPageIndex = null;

        mPageCount = null;

        mAdvertisementGroups = new ArrayList<>();

        mLocationsAdapter = null;

        mPaginatedLocationsAdapter = null;

        mEmptyLocationsAdapter = null;

        mVisibleLocationIndexes = new HashSet<Integer>();

        mSwipeRefreshLayout = null;

        mFooterLoader = null;

        mLocationsListView = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_locations_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);

        // Starts without the spinner. Only a pull gesture turns it on, and
        // onLoadLocationsListFinished turns it off again.
        mSwipeRefreshLayout.setRefreshing(false);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.KProgress1, R.color.KProgress2, R.color.KProgress3, R.color.KProgress4, R.color.KProgress5);

        // A pull gesture calls refresh(), which restarts paging from page 0.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // A single footer instance, inflated without a parent. The paginated proxy returns it as
        // its progress view, and refresh hides its progress child while the swipe spinner is
        // shown.
        mFooterLoader = inflater.inflate(R.layout.view_list_item_load_more, null);

        mLocationsListView = (ListView)view.findViewById(R.id.list_locations);

        mLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored unless the fragment is resumed.
                if (!isResumed()) {
                    return;
                }
                final int viewId = view.getId();
                // Only location rows open details. Advertisement group rows have a different id
                // and are handled by the pager listener.
                if (viewId == R.id.view_list_item_location || viewId == R.id.view_list_item_location_no_photo) {
                    final CBLocation location = (CBLocation)parent.getItemAtPosition(position);
                    // Taps are logged only for searches. Result Number is the one-based index in
                    // mLocations, which counts locations only and skips ad rows; for example, the
                    // third loaded location is logged as 3.
                    if (mGetLocationsParams != null && mGetLocationsParams.isSearchEnabled()) {
                        final String searchNear = mGetLocationsParams.getSearchNearName();
                        final String query = mGetLocationsParams.getQuery();
                        mLogger.log(new CBEvent(EventType.SEARCH_RESULT_TAP)
                            .setLocationData(new CBEventDataLocation(location))
                            .setUnstructuredData(new CBUnstructuredEventData()
                                .put(EVENT_PROPERTY_NEAR,
                                        (searchNear != null && searchNear.length() > 0) ? searchNear:getString(R.string.KCurrentLocation))
                                .put(EVENT_PROPERTY_KEYWORD, (query != null) ? query:"")
                                .put(EVENT_PROPERTY_RESULT_NUMBER, String.valueOf(mLocations.indexOf(location) + 1))));
                    }
                    onLocationSelected(view, location);
                }
            }
        });

        mLocationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Deduplicates the scroll state callbacks. A touch scroll that turns into a fling
            // reports only one start, and only a return to idle reports the finish.
            private boolean mIsScrolling = false;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!mIsScrolling && (scrollState ==  SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)) {
                    mIsScrolling = true;
                    onLocationsScrollStarted();
                } else if (mIsScrolling && scrollState == SCROLL_STATE_IDLE) {
                    mIsScrolling = false;
                    onLocationsScrollFinished();
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Rows are added and removed as the list recycles views while scrolling, so every change
        // recomputes which items are fully visible.
        mLocationsListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public final void onChildViewAdded(View parent, View child) {
                onVisibleListElementsChanged();
            }
            @Override
            public final void onChildViewRemoved(View parent, View child) {
                onVisibleListElementsChanged();
            }
        });

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // mPageIndex is still null from onCreate, so onResume calls loadLocations with these
        // restored params. That call maps the MIN_VALUE page index to 0.
        if (null != savedInstanceState) {

            mGetLocationsParams = (CBGetLocationsParams)savedInstanceState.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);

            if (mGetLocationsParams != null) {
                mGetLocationsParams.setPageIndex(Integer.MIN_VALUE); // restart from the first page on the next load
            }
        }

        // The adapter receives the fragment's own lists, so appending to them and calling
        // notifyDataSetChanged is enough to update the rows.
        mLocationsAdapter = new LocationsAdapter(getActivity(), mLocations, mAdvertisementGroups, mLocationsAdapterLocationsListener, mAdvertisementGroupPagerListener);

        mLocationsAdapter.setShowMerchantPhotos(mPreferencesManager.isShowMerchantPhoto());

        // Routes the proxy's paging hooks to the fragment's page state: hasNextPage,
        // shouldLoadNextPage and loadNextPage.
        mPaginatedLocationsAdapter = new PaginatedAdapterProxy(mLocationsAdapter) {

            @Override
            protected final boolean hasNextPage() {
                return CBLocationsListFragment.this.hasNextPage();
            }

            @Override
            protected final boolean shouldLoadNextPage(int position) {
                return CBLocationsListFragment.this.shouldLoadNextPage(position);
            }

            @Override
            protected final void loadNextPage() {
                CBLocationsListFragment.this.loadNextPage();
            }

            @Override
            protected View getProgressView(View convertView, ViewGroup parent) {
                // Returns the same footer view for every call and ignores convertView.
                return mFooterLoader;
            }
        };

        // The no-results view is inflated once, on the first call, and cached in mNoDataView for
        // later calls.
        mEmptyLocationsAdapter = new NoItemAdapterProxy(mPaginatedLocationsAdapter) {
            @Override
            protected final View getNoItemsView(View convertView, ViewGroup parent) {
                if (mNoDataView == null) {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mNoDataView = inflater.inflate(R.layout.view_no_results, parent, false);
                }
                return mNoDataView;

            }
        };

        // Stays disabled until a load finishes. onLoadLocationsListFinished enables it, and
        // loadLocations disables it again whenever a query restarts at page 0.
        mEmptyLocationsAdapter.setEnabled(false);

        mLocationsListView.setAdapter(mEmptyLocationsAdapter);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a coupon opened from an advertisement is redeemed, every advertisement that
        // targets a redeemed coupon is removed from the loaded groups.
        if (requestCode == REQUEST_CODE_ADVERTISEMENT_COUPON_DETAILS) {

            if (resultCode == Activity.RESULT_OK) {

                if (mAdvertisementGroups != null && mAdvertisementGroups.size() > 0) {

                    // The redemption arrives in the result intent under EXTRA_REDEMPTION; a
                    // missing intent or extra ends the handling.
                    final CBRedemption redemption = (data != null) ? (CBRedemption)data.getParcelableExtra("EXTRA_REDEMPTION"):null;

                    final CouponRedemption[] couponRedemptions = (redemption != null) ? redemption.getCouponRedemptions():null;

                    if (couponRedemptions != null && couponRedemptions.length > 0) {

                        final int numberOfRedemptions = couponRedemptions.length;

                        boolean adapterDataSetChanged = false;

                        // The list is reset for each group.
                        List<Advertisement> keptAdvertisements = new ArrayList<Advertisement>();

                        // Loops over each redemption, then each group, then each advertisement.
                        // keptAdvertisements is reused across groups to collect the survivors of
                        // one group.
                        for (int iRedemption = 0; iRedemption < numberOfRedemptions; ++iRedemption) {

                            final String redemptionCouponId = couponRedemptions[iRedemption].getRedeemableId();

                            for (Iterator<CBAdvertisementGroup> iterator = mAdvertisementGroups.iterator(); iterator.hasNext(); ) {

                                final CBAdvertisementGroup advertisementGroup = iterator.next();

                                final Advertisement[] advertisements = advertisementGroup.getAdvertisements();

                                keptAdvertisements.clear();

                                boolean advertisementGroupDataSetChanged = false;

                                for (Advertisement advertisement : advertisements) {

                                    boolean keep = true;

                                    // For coupon targets, the coupon id is the first path segment
                                    // of the target URI. A target without path segments yields
                                    // null and matches no redemption.
                                    if (advertisement.getTargetType() == Advertisement.TargetType.COUPON) {

                                        final Uri targetUri = Uri.parse(advertisement.getTarget());

                                        final List<String> targetPaths = targetUri.getPathSegments();

                                        final String targetPathCouponId = (targetPaths!= null && targetPaths.size() > 0) ? targetPaths.get(0):null;

                                        if (SafeComparator.STRING.compare(redemptionCouponId, targetPathCouponId) == 0) {
                                            advertisementGroupDataSetChanged = true;
                                            keep = false;
                                        }
                                    }
                                    if (keep) {
                                        keptAdvertisements.add(advertisement);
                                    }
                                }

                                // A group that lost some ads keeps only the survivors. A group
                                // left empty is dropped through the iterator, which is the only
                                // legal way to remove during this iteration.
                                if (advertisementGroupDataSetChanged) {
                                    adapterDataSetChanged = true;
                                    if (keptAdvertisements.size() > 0) {
                                        advertisementGroup.setAdvertisements(keptAdvertisements.toArray(new Advertisement[keptAdvertisements.size()]));
                                    } else {
                                        iterator.remove();
                                    }
                                }
                            }
                        }

                        // Refreshes the list only when some group actually changed.
                        if (adapterDataSetChanged) {
                            ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD_TO_COLLECTION) {
            // result not handled
        } else if (requestCode == REQUEST_CODE_REMOVE_FROM_COLLECTION) {
            // result not handled
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The merchant photo preference may have changed while the fragment was paused, so it is
        // re-read on every resume.
        final boolean showMerchantPhotos = mPreferencesManager.isShowMerchantPhoto();
        if (showMerchantPhotos != mLocationsAdapter.isShowMerchantPhotos()) {
            mLocationsAdapter.setShowMerchantPhotos(showMerchantPhotos);
        }

        mLocationsAdapter.onResume();

        // mPageIndex is null on the first resume and after re-creation. Later resumes keep the
        // pages that are already loaded.
        if (mPageIndex == null) {
            // Initial locations load
            loadLocations(mGetLocationsParams);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cancels any outstanding one-shot location request so its result does not trigger a load
        // while paused. The lock matches the one taken in the listener callback.
        synchronized (mLocationManager) {
            if (mPendingLocationListener != null) {
                // Stop location retrieval since we're not going to use the result!
                mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                mPendingLocationListener = null;
            }
        }

        mLocationsAdapter.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the current params, including the page index and coordinates. onActivityCreated
        // overrides the page index on restore.
        outState.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, mGetLocationsParams);
    }

    public final void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Builds the locations loader from the params in the bundle that loadNextPage passes to
     * initLoader.
     */
    @Override
    public final Loader onCreateLoader(int i, Bundle bundle) {
        if (i == CBGetLocationsListLoader.LOADER_ID) {
            CBGetLocationsParams getLocationsParams = (CBGetLocationsParams)bundle.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);
            return new CBGetLocationsListLoader(getActivity(), getLocationsParams);
        } else {
            return super.onCreateLoader(i, bundle);
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // The finished loader is destroyed right away. Otherwise, the next initLoader with the
        // same id would reuse it and its old params instead of building a new one.
        final int loaderId = loader.getId();
        mLoaderManager.destroyLoader(loaderId);
        if (loaderId == CBGetLocationsListLoader.LOADER_ID) {
            // Passes the params the loader was built with, so the page index matches the page that
            // actually loaded.
            onLoadLocationsListFinished(((CBGetLocationsListLoader)loader).getParams(), (CBApiLoadResult)data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    private final void onLocationsScrollStarted() {
        if (mListener != null) {
            mListener.onLocationsScrollStarted();
        }
    }

    /**
     * Recomputes visibility when scrolling stops, so rows that came to rest fully on screen get
     * their view events.
     */
    private final void onLocationsScrollFinished() {
        onVisibleListElementsChanged();
        if (mListener != null) {
            mListener.onLocationsScrollFinished();
        }
    }

    /**
     * A read-only view backed by the live list, so it reflects later loads.
     */
    public final Collection<? extends CBLocation> getLocations() {
        return Collections.unmodifiableList(mLocations);
    }

    public final void setLocations(Collection<? extends CBLocation> locations) {
        setLocations(locations, true);
    }

    /**
     * Replaces the locations and drops all advertisement groups, because their absolute positions
     * were computed for the old list. The page state is left untouched.
     */
    public final void setLocations(Collection<? extends CBLocation> locations, boolean notify) {

        mLocations.clear();

        mLocations.addAll(locations);

        // clear any advertisement groups associated to the previous locations
        mAdvertisementGroups.clear();

        if (notify) {
            ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns a copy, so callers cannot change the live query.
     */
    public final CBGetLocationsParams getQueryLocationsParams() {
        return (mGetLocationsParams != null) ? new CBGetLocationsParams(mGetLocationsParams):null;
    }

    public final void setQueryLocationsParams(CBGetLocationsParams params) {
        setQueryLocationsParams(params, true);
    }

    /**
     * A null params object is ignored. The copy keeps later changes by the caller out of the live
     * query, and each NEARBY query increments a counter in the context help properties.
     */
    public final void setQueryLocationsParams(CBGetLocationsParams params, boolean refresh) {

        if (params == null) { return; }

        mGetLocationsParams = new CBGetLocationsParams(params);

        if (mGetLocationsParams.getSortOption() == SortOption.NEARBY) {
            mContextHelpManager.setProperty("LOCATIONS_LIST_VIEW_NEARBY_COUNT", mContextHelpManager.getProperty("LOCATIONS_LIST_VIEW_NEARBY_COUNT", 0) + 1);
        }

        loadLocations(mGetLocationsParams, refresh);
    }

    /**
     * True while nothing has loaded. After that it compares the next index with the count; with
     * mPageIndex 2 and mPageCount 3, 3 < 3 is false and paging stops.
     */
    private final boolean hasNextPage() {
        return (mPageIndex == null || mPageCount == null || (mPageIndex + 1) < mPageCount);
    }

    /**
     * Always true before the first page. After that it needs a positive threshold: with 8 rows the
     * threshold is -2, so no further page is requested.
     */
    private final boolean shouldLoadNextPage(int position) {
        final int loadNextPagePosition = mLocationsListView.getCount() - PREFETCH_PAGE_LOCATIONS_COUNT;
        return (mPageIndex == null || (loadNextPagePosition > 0 && position >= loadNextPagePosition));
    }

    /**
     * Requests page 0 when nothing is loaded, otherwise the page after mPageIndex. The index is
     * written into the live params before the coordinate check.
     */
    private final void loadNextPage() {

        final int loadPageIndex = (mPageIndex != null) ? (mPageIndex + 1):0;

        mGetLocationsParams.setPageIndex(loadPageIndex);

        // Locations can only be loaded once a coordinate is known
        if (Double.isNaN(mGetLocationsParams .getLatitude()) || Double.isNaN(mGetLocationsParams.getLongitude())) {
            return;
        }

        final Bundle args = new Bundle();

        args.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, mGetLocationsParams);

        // Starts the loader with this fragment as callbacks. onLoadFinished destroys it, so each
        // page gets a new loader.
        mLoaderManager.initLoader(CBGetLocationsListLoader.LOADER_ID, args, this);

        if (mListener != null) {
            mListener.onLoadLocations(mGetLocationsParams);
        }
    }

    /**
     * Clears the minimum radius and paging state, so the next loadNextPage asks for page 0 even if
     * the params still hold a later page index.
     */
    private final void refresh() {
        if (mGetLocationsParams != null) {
            mGetLocationsParams.setMinRadius(Float.NaN); // reset min radius
        }
        mPageIndex = null;
        mPageCount = null;
        if (null != mFooterLoader) {
            // The footer progress is shown again in onLoadLocationsListFinished once the swipe
            // spinner stops.
            mFooterLoader.findViewById(R.id.progress).setVisibility(View.INVISIBLE); // hide the load-more progress while refreshing
        }
        loadLocations(mGetLocationsParams);
    }

    private final void loadLocations(final CBGetLocationsParams getLocationsParams) {
        loadLocations(getLocationsParams, true);
    }

    /**
     * Resets page state and resolves coordinates, then clears and notifies the adapter. The fetch
     * itself starts only through the paginated proxy's loadNextPage hook. With refresh false, the
     * rows already loaded stay.
     */
    private final void loadLocations(final CBGetLocationsParams getLocationsParams, final boolean refresh) {

        mGetLocationsParams = getLocationsParams;

        if (mGetLocationsParams == null) {
            // A null query falls back to the default params.
            mGetLocationsParams = CBGetLocationsParams.getDefault();
        }

        // MIN_VALUE is the marker set on restore in onActivityCreated. It becomes 0 here, so the
        // restore is treated as a new query.
        if (mGetLocationsParams.getPageIndex() == Integer.MIN_VALUE) {
            mGetLocationsParams.setPageIndex(0);
        }

        // Page 0 means a new query, so the paging state is dropped and the empty view is disabled
        // until the response arrives.
        if (mGetLocationsParams.getPageIndex() == 0) {
            mPageIndex = null;
            mPageCount = null;
            if (mEmptyLocationsAdapter != null) {
                mEmptyLocationsAdapter.setEnabled(false);
            }
        }

        // The params are already stored at this point. onResume calls this method again while
        // mPageIndex is null.
        if (!isResumed()) {
            return; // do not load locations before locations list fragment is resumed (i.e. initial load must happen in #onResume())
        }

        // If we do not have an absolute center, force a full locations load when location is available
        if (Double.isNaN(mGetLocationsParams.getLatitude()) || Double.isNaN(mGetLocationsParams.getLongitude())) {

            final Location lastLocation = mLocationManager.getLastLocation();

            // A fix younger than 300000 ms is used directly. A missing or older fix starts a new
            // request, and this call ends without touching the list.
            if (lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {

                synchronized (mLocationManager) {

                    // Cancels any earlier request, so only the newest listener is registered.
                    if (mPendingLocationListener != null) {
                        mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
                        mPendingLocationListener = null;
                    }

                    // Stops updates after the first fix. It proceeds only if a request is still
                    // pending; after onPause clears the field, a late callback does nothing.
                    // Otherwise it stores the coordinates and re-enters loadLocations with the
                    // same refresh flag.
                    mPendingLocationListener = new LocationListener() {
                        @Override
                        public final void onLocationChanged(Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener != null) {
                                    mPendingLocationListener = null;
                                    mGetLocationsParams.setLatitude(location.getLatitude());
                                    mGetLocationsParams.setLongitude(location.getLongitude());
                                    loadLocations(mGetLocationsParams, refresh);
                                }
                            }
                        }
                    };

                    // Request a single high accuracy location update
                    LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(0).setFastestInterval(0).setSmallestDisplacement(0.0f)
                            .setNumUpdates(1);
                    GeoUtils.tryUpdateLocation(locationRequest, mPendingLocationListener, 2 * 1000, Float.POSITIVE_INFINITY, true, true);
                }
                // The rest of the load continues from the listener callback once a fix arrives.
                return;
            }

            // Use the last known location as coordinate
            mGetLocationsParams.setLatitude(lastLocation.getLatitude());
            mGetLocationsParams.setLongitude(lastLocation.getLongitude());
        }

        // Default the search center to the current coordinate
        if (mGetLocationsParams.getPageIndex() == 0 && mGetLocationsParams.isSearchEnabled() &&
                (Double.isNaN(mGetLocationsParams.getSearchLatitude()) || Double.isNaN(mGetLocationsParams.getSearchLongitude()))) {
            mGetLocationsParams.setSearchLatitude(mGetLocationsParams.getLatitude());
            mGetLocationsParams.setSearchLongitude(mGetLocationsParams.getLongitude());
        }

        // Both lists are cleared together so that ad absolute positions stay consistent with the
        // rows. The notify call that follows lets the paging proxy see the reset state.
        if (refresh) {
            mLocations.clear();
            mAdvertisementGroups.clear();
        }

        ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Handles a finished page: it stops the swipe spinner, appends the results or shows an error,
     * enables the empty view, refreshes the list and logs the search for page 0.
     */
    private final void onLoadLocationsListFinished(final GetLocationsParams getLocationsParams, final CBApiLoadResult<LocationsList> result) {

        // A pull refresh hid the footer progress in refresh(); this shows it again as the swipe
        // spinner stops.
        if (mSwipeRefreshLayout.isRefreshing()) {
            if (null != mFooterLoader) {
                mFooterLoader.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }

        String errorMessage = null;

        final LocationsHttpResponse<LocationsList> apiResponse = (LocationsHttpResponse)result.getResult();

        // Only code 200 counts as success. Any other code, or no response at all, takes the error
        // branch.
        if (apiResponse != null && apiResponse.getCode() == 200) {

            mPageIndex = getLocationsParams.getPageIndex();

            // The page count is recorded only from the first page; later pages keep it.
            if (mPageIndex == 0) {
                mPageCount = apiResponse.getPageCount();
            }

            final LocationsList locationsList = apiResponse.getObject();

            final AdvertisementGroup[] advertisementGroups = (locationsList != null) ? locationsList.getAdvertisementGroups():null;

            if (advertisementGroups != null && advertisementGroups.length > 0) {

                // Counts the rows before this page. For example, with 20 locations and 2 groups
                // loaded and a relative position of 5, the absolute position is 27.
                final int locationStartPosition = mLocations.size();

                final int advertisementGroupStartPosition = mAdvertisementGroups.size();

                for (AdvertisementGroup advertisementGroup : advertisementGroups) {
                    final Advertisement[] advertisements = advertisementGroup.getAdvertisements();
                    // Groups without advertisements are skipped, so they never take a row.
                    if (advertisements != null && advertisements.length != 0) {
                        CBAdvertisementGroup advertisementGroupData = new CBAdvertisementGroup(advertisementGroup);
                        advertisementGroupData.setPageIndex(getLocationsParams.getPageIndex());
                        // Position within all list items loaded so far
                        advertisementGroupData.setAbsolutePosition(locationStartPosition + advertisementGroupStartPosition + advertisementGroupData.getRelativePosition());
                        mAdvertisementGroups.add(advertisementGroupData);
                    }
                }
            }

            // Fully qualified to tell the API model apart from android.location.Location, which is
            // imported.
            final net.obriro.sdk.model.Location[] locations = (locationsList != null) ? locationsList.getLocations():null;

            if (locations != null && locations.length > 0) {
                for (final net.obriro.sdk.model.Location location : locations) {
                    mLocations.add(new CBLocation(location));
                }
            }

        } else {

            // The error body is parsed as JSON into a ResponseError, and the first error message
            // is shown. An empty body or a parse failure falls back to the generic message.
            final byte[] responseData = (apiResponse != null) ? apiResponse.getData():null;

            final String jsonError = (responseData != null && responseData.length > 0) ? new String(responseData):null;

            try {

                final JSONObject jsonResponse = (jsonError != null) ? new JSONObject(jsonError):null;

                final ResponseError responseError = (jsonResponse != null) ? new ResponseError(jsonResponse):null;

                final ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors():null;

                if (errors != null && errors.length > 0) {
                    errorMessage = errors[0].getMessage();
                }
            } catch (Throwable tr) {
                Log.e(LOG_TAG, tr.getMessage(), tr);
            }

            // The toast is shown only while the fragment is visible.
            if (isVisible()) {
                Toast.makeText(getActivity(),
                        (errorMessage != null) ? errorMessage:getString(R.string.KErrLoadingLocations),
                        Toast.LENGTH_LONG).show();
            }
        }

        // Enabled after every result, success or error, so an empty outcome can show the
        // no-results view.
        mEmptyLocationsAdapter.setEnabled(true);

        ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();

        // The search analytics event is logged once per query, from the first page. The counts are
        // 0 when there was no response.
        if (getLocationsParams.getPageIndex() == 0) {

            final int organizationsCount = (apiResponse != null) ? apiResponse.getOrganizationsCount():0;

            final int couponsCount = (apiResponse != null) ? apiResponse.getCouponsCount():0;

            final int punchcardsCount = (apiResponse != null) ? apiResponse.getPunchcardsCount():0;

            if (mGetLocationsParams.isSearchEnabled()) {

                final String searchNear = mGetLocationsParams.getSearchNearName();

                final String query = mGetLocationsParams.getQuery();

                if (mGetLocationsParams.getPageIndex() == 0) {

                    CBUnstructuredEventData eventData = new CBUnstructuredEventData();

                    if (StringUtil.length(searchNear) > 0) {
                        eventData.put(EVENT_PROPERTY_NEAR, searchNear);
                    } else {
                        eventData.put(EVENT_PROPERTY_NEAR, EVENT_VALUE_CURRENT_LOCATION);
                    }
                    // Near is the primary key by default. A non-empty keyword replaces it as the
                    // primary key.
                    eventData.setPrimaryDataKey(EVENT_PROPERTY_NEAR);

                    if (StringUtil.length(query) > 0) {
                        eventData.put(EVENT_PROPERTY_KEYWORD, query);
                        eventData.setPrimaryDataKey(EVENT_PROPERTY_KEYWORD);
                    }

                    eventData.put(EVENT_PROPERTY_ORGANIZATIONS, String.valueOf(organizationsCount));
                    eventData.put(EVENT_PROPERTY_COUPONS, String.valueOf(couponsCount));
                    eventData.put(EVENT_PROPERTY_PUNCHCARDS, String.valueOf(punchcardsCount));

                    mLogger.log(new CBEvent(EventType.SEARCH)
                        .setUnstructuredData(eventData));
                }
            }
        }
    }

    /**
     * Forwards adapter row callbacks to the fragment only while active; onCreate sets it active.
     */
    private final class LocationsAdapterLocationsListener implements LocationsAdapter.LocationsListener {

        private boolean mActive = true;

        public final void setActive(boolean active) {
            mActive = active;
        }

        public final boolean isActive() {
            return mActive;
        }

        @Override
        public final void onLocationTagClicked(CBLocation location, String tag) {
            if (mActive) {
                CBLocationsListFragment.this.onLocationTagClicked(location, tag);
            }
        }

        @Override
        public void onLocationCollectionsButtonClicked(CBLocation location) {
            if (mActive) {
                CBLocationsListFragment.this.onLocationCollectionsButtonClicked(location);
            }
        }
    }

    /**
     * Logs the tag tap. A tag that differs from the current tag filter replaces the query with a
     * relevance-sorted search for that tag; tapping the current tag only logs.
     */
    private final void onLocationTagClicked(CBLocation location, String tag) {

        CBLogger.getInstance().log(new CBEvent(EventType.TAP_TAG_LOCATIONS_LIST)
            .setLocation(location)
            .setUnstructuredData(new CBUnstructuredEventData()
                .put(EVENT_PROPERTY_TAG, tag)
                .setPrimaryDataKey(EVENT_PROPERTY_TAG)));

        if (SafeComparator.STRING.compare(mGetLocationsParams.getTagFilter(), tag) != 0) {

            final CBGetLocationsParams params = new CBGetLocationsParams();

            // Setup default locations list query
            params.setFreeCouponsFilter(true);
            params.setFullAccessCouponsFilter(true);
            params.setCategoryFilterIds(null);
            params.setCommunityFilterIds(null);
            params.setCouponPackBrandingFilterIds(null);
            params.setSortOption(SortOption.RELEVANCE);

            // Setup tag filter search criteria
            params.setTagFilter(tag);
            // The radius comes from the market radius in the user session details.
            params.setRadius(CBApiManager.getInstance().getUserSession().getUserDetails().getMarketRadius());

            // Goes through the public setter, which copies the params and reloads with refresh
            // true.
            setQueryLocationsParams(params);
        }
    }

    /**
     * A location already in some collection gets a dialog with add and remove options, and cancel
     * only dismisses it. Otherwise the add screen opens directly.
     */
    private final void onLocationCollectionsButtonClicked(final CBLocation location) {

        if (ArrayUtil.length(location.getUserCollections()) > 0) {
            final AlertDialogFragment alertDialog = new AlertDialogFragment();
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    final int id = v.getId();
                    if (id == R.id.button_negative) {
                        onRemoveFromCollections(location);
                    } else if (id == R.id.button_positive) {
                        onAddToCollection(location);
                    }
                }
            };
            alertDialog.setTitle(getString(R.string.KWhatWouldYouLikeToChangeQ));
            alertDialog.setPositiveButton(getString(R.string.KAddToCollection), listener);
            alertDialog.setNegativeButton(getString(R.string.KRemoveFromCollections), listener);
            alertDialog.setNeutralButton(getString(R.string.KCancel), listener);

            alertDialog.show(getFragmentManager(), null);

        } else {

            onAddToCollection(location);
        }
    }

    /**
     * Opens the add screen. Its result is matched in onActivityResult and not handled further.
     */
    private final void onAddToCollection(CBLocation location) {
        // Add to collection
        Intent intent = new Intent(getActivity(), CBAddToUserCollectionActivity.class);
        intent.putExtra("LOCATION", location);
        startActivityForResult(intent, REQUEST_CODE_ADD_TO_COLLECTION);
    }

    private final void onRemoveFromCollections(CBLocation location) {
        // Remove from collection
        Intent intent = new Intent(getActivity(), CBRemoveFromUserCollectionsActivity.class);
        intent.putExtra("LOCATION", location);
        startActivityForResult(intent, REQUEST_CODE_REMOVE_FROM_COLLECTION);
    }

    /**
     * Opens location details with the location and a reload flag. Animation info is added when the
     * row has an image_location view.
     */
    private final void onLocationSelected(View view, final CBLocation location) {

        Activity activity = getActivity();

        Intent intent = new Intent(activity, CBLocationDetailsActivity.class);

        intent.putExtra("LOCATION", location);

        intent.putExtra("RELOAD_REQUIRED", true);

        ImageView imageView = (ImageView)view.findViewById(R.id.image_location);
        if (imageView != null) {
            intent.putExtra("ANIMATION_INFO",
                    new CBLocationDetailsFragment.AnimationInfo.Builder()
                            .withImageView(imageView)
                            .build());
        }

        startActivity(intent);
        // Turns off the default activity transition; the image details travel in ANIMATION_INFO.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Collects the adapter positions of location and ad rows that are fully on screen and logs a
     * view for each one that was not in the previous set. The new set replaces the old one, so an
     * item that scrolls away and back is logged again.
     */
    private final void onVisibleListElementsChanged() {

        final int firstPosition = mLocationsListView.getFirstVisiblePosition();
        final int lastPosition = mLocationsListView.getLastVisiblePosition();
        final int headerOffset = mLocationsListView.getHeaderViewsCount();

        // For example, first 4 and last 9 give 6 children; getChildAt(0) is the first visible row.
        final int visibleChildCount = lastPosition - firstPosition + 1;

        Set<Integer> visibleLocationIndexes = new HashSet<Integer>();

        for (int i = 0, n = visibleChildCount; i < n; ++i) {
            final View childView = mLocationsListView.getChildAt(i);
            final int viewId = childView.getId();
            if (viewId == R.id.view_list_item_location || viewId == R.id.view_list_item_location_no_photo || viewId == R.id.view_list_item_advertisement_group) {

                // Converts a child index to an adapter position; with first 4, i 2 and 1 header,
                // the position is 5.
                final int adapterPosition = firstPosition + i - headerOffset;
                // The rect starts at the full child size, and getChildVisibleRect clips it to the
                // visible part. A row 200 tall showing only 120 is not counted.
                final Rect rect = new Rect(0, 0, childView.getWidth(), childView.getHeight());
                final int totalHeight = rect.height();
                mLocationsListView.getChildVisibleRect(childView, rect, null);
                final int visibleHeight = rect.height();

                // Can only track content items that are visible in their entirety (not just partially)
                if (totalHeight == visibleHeight) {
                    visibleLocationIndexes.add(adapterPosition);
                }
            }
        }

        // Log location views for content items that have not previously been logged
        if (visibleLocationIndexes.size() > 0) {
            List<CBEvent> events = new ArrayList<>();
            for (final Integer position : visibleLocationIndexes) {
                // Skips positions already logged and positions past the adapter's item count.
                if (!mVisibleLocationIndexes.contains(position) && position < mLocationsAdapter.getCount()) {
                    final CBLocationsListElement adapterItem = mLocationsAdapter.getItem(position);
                    if (adapterItem instanceof CBLocation) {
                        final CBLocation location = (CBLocation)adapterItem;
                        events.add(new CBEvent(EventType.VIEW_LOCATION_LIST).setLocation(location));
                    } else if (adapterItem instanceof CBAdvertisementGroup) {
                        final CBAdvertisementGroup advertisementGroup = (CBAdvertisementGroup)adapterItem;
                        final Advertisement[] advertisements = advertisementGroup.getAdvertisements();
                        final int advertisementCount = ArrayUtil.length(advertisements);
                        // Logs only the advertisement the pager shows now; later swipes are logged
                        // by onAdvertisementGroupPageChanged.
                        final int currentPageIndex = mLocationsAdapter.getCurrentAdvertisementIndexInGroup(position);
                        if (currentPageIndex >= 0 && currentPageIndex < advertisementCount) {
                            final Advertisement advertisement = advertisements[currentPageIndex];
                            final int advertisementGroupPageIndex = advertisementGroup.getPageIndex();
                            events.add(buildInlineAdvertisementEvent(EventType.VIEW_INLINE_ADVERTISING, advertisement.getRunId(), advertisementGroup.getRelativePosition(), currentPageIndex, advertisementGroupPageIndex));
                        }
                    }
                }
            }
            if (events.size() > 0) {
                // Logs all new views in one batch call.
                mLogger.log(events.toArray(new CBEvent[events.size()]));
            }
        }

        mVisibleLocationIndexes = visibleLocationIndexes;
    }

    @Override
    protected Class<? extends Event>[] getHandledEvents() {
        return EVENTS;
    }

    /**
     * Dispatches the three registered event types to their handlers, then always passes the event
     * on to super.
     */
    @Override
    protected void handleEvent(Event event) {
        if (event instanceof CBUserCollectionDeletedEvent) {
            final CBUserCollectionDeletedEvent collectionDeletedEvent = (CBUserCollectionDeletedEvent)event;
            onUserCollectionDeletedEvent(collectionDeletedEvent.collectionId);
        } else if (event instanceof CBUserCollectionChangedEvent) {
            final CBUserCollectionChangedEvent collectionChangedEvent = (CBUserCollectionChangedEvent)event;
            onUserCollectionChangedEvent(
                    collectionChangedEvent.operation,
                    collectionChangedEvent.collectionId,
                    collectionChangedEvent.organizationId,
                    collectionChangedEvent.locationIds);
        } else if (event instanceof CBMultipleUserCollectionsChangedEvent) {
            final CBMultipleUserCollectionsChangedEvent multipleCollectionsChangedEvent = (CBMultipleUserCollectionsChangedEvent)event;
            onMultipleUserCollectionsChangedEvent(
                    multipleCollectionsChangedEvent.operation,
                    multipleCollectionsChangedEvent.collectionIds,
                    multipleCollectionsChangedEvent.organizationId,
                    multipleCollectionsChangedEvent.locationIds);
        }

        super.handleEvent(event);
    }

    /**
     * Removes references to the deleted collection, matched by getUserCollectionId, from every
     * loaded location. A location left with no collections gets null, and the list is refreshed
     * only if some location changed.
     */
    private final void onUserCollectionDeletedEvent(String collectionId) {
        ArrayList<UserCollection> userCollections = new ArrayList<>();
        boolean dataSetInvalidated = false;
        for (final CBLocation location : mLocations) {
            userCollections.clear();
            final UserCollection[] locationCollections = location.getUserCollections();
            final int len = ArrayUtil.length(locationCollections);
            if (len > 0) {
                for (final UserCollection collection : locationCollections) {
                    if (SafeComparator.STRING.compare(collection.getUserCollectionId(), collectionId) != 0) {
                        userCollections.add(collection);
                    }
                }
            }
            if (userCollections.size() != len) {
                dataSetInvalidated = true;
                location.setUserCollections((userCollections.size() > 0) ? userCollections.toArray(new UserCollection[userCollections.size()]):null);
            }
        }
        if (dataSetInvalidated) {
            ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Finds the affected locations by organization id when one is given, otherwise by location
     * ids. It then adds or removes the collection reference for each match, matched by getId.
     */
    private final void onUserCollectionChangedEvent(int operation, String collectionId, final String organizationId, final String[] locationIds) {

        ArrayList<CBLocation> matchingLocations = new ArrayList<>();

        if (StringUtil.length(organizationId) > 0) {
            for (final CBLocation location : mLocations) {
                if (SafeComparator.STRING.compare(organizationId, location.getOrganizationId()) == 0) {
                    matchingLocations.add(location);
                }
            }
        } else if (ArrayUtil.length(locationIds) > 0) {
            for (final CBLocation location : mLocations) {
                for (final String locationId : locationIds) {
                    if (SafeComparator.STRING.compare(locationId, location.getId()) == 0) {
                        matchingLocations.add(location);
                    }
                }
            }
        }

        if (matchingLocations.size() > 0) {

            ArrayList<UserCollection> locationCollections = new ArrayList<>();

            for (final CBLocation location : matchingLocations) {

                locationCollections.clear();

                final UserCollection[] userCollectionRefs = location.getUserCollections();

                final int userCollectionRefsLength = ArrayUtil.length(userCollectionRefs);

                switch (operation) {
                    // Copies the existing references and appends a placeholder CBUserCollection
                    // carrying only the id, unless the location already has it. The copy then has
                    // one more entry than before.
                    case CBUserCollectionChangedEvent.ADDED: { // add
                        boolean inCollection = false;
                        if (userCollectionRefsLength > 0) {
                            for (final UserCollection collection : userCollectionRefs) {
                                locationCollections.add(collection);
                                if (SafeComparator.STRING.compare(collectionId, collection.getId()) == 0) {
                                    inCollection = true; // location is already in this collection
                                }
                            }
                        }
                        if (!inCollection) {
                            // Add CBUserCollection reference only if not already included
                            final CBUserCollection tmpReference = new CBUserCollection();
                            tmpReference.setId(collectionId);
                            locationCollections.add(tmpReference);
                        }
                        break;
                    }
                    // Keeps every reference except the one matching collectionId, so a removal
                    // makes the copy shorter.
                    case CBUserCollectionChangedEvent.REMOVED: { // remove
                        if (userCollectionRefsLength > 0) {
                            for (final UserCollection collection : userCollectionRefs) {
                                if (SafeComparator.STRING.compare(collectionId, collection.getId()) != 0) {
                                    locationCollections.add(collection);
                                }
                            }
                        }
                        break;
                    }
                }

                // A size change is the only sign of a change: one more after an add, fewer after a
                // remove. An empty result is stored as null.
                final int locationCollectionsSize = locationCollections.size();
                if (locationCollectionsSize != userCollectionRefsLength) { // update only when the collections changed
                    location.setUserCollections((locationCollectionsSize > 0) ?
                            locationCollections.toArray(new UserCollection[locationCollectionsSize]):null);
                }
            }

            ((BaseAdapter)mLocationsListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Applies the single-collection update once per collection id. A null or empty array does
     * nothing.
     */
    private final void onMultipleUserCollectionsChangedEvent(int operation, String[] collectionIds, final String organizationId, final String[] locationIds) {
        for (int i = 0, n = ArrayUtil.length(collectionIds); i < n; ++i) {
            onUserCollectionChangedEvent(operation, collectionIds[i], organizationId, locationIds);
        }
    }


    /**
     * Logs a swipe to another ad only when the group's absolute position is in the fully visible
     * set. The cast holds because onLoadLocationsListFinished adds only CBAdvertisementGroup
     * instances.
     */
    private void onAdvertisementGroupPageChanged(int absolutePosition, AdvertisementGroup advertisementGroup, Advertisement advertisement, int index) {
        // Only log views of advertisement groups that are fully visible
        if (mVisibleLocationIndexes.contains(absolutePosition)) {

            CBAdvertisementGroup advertisementGroupData = (CBAdvertisementGroup)advertisementGroup;

            mLogger.log(buildInlineAdvertisementEvent(
                    EventType.VIEW_INLINE_ADVERTISING,
                    advertisement.getRunId(),
                    advertisementGroup.getRelativePosition(),
                    index,
                    advertisementGroupData.getPageIndex()));
        }
    }

    /**
     * Logs the tap, then opens the target. URL targets open the in-app browser, coupon targets go
     * through the deep link manager with an intercepting context, and other targets go to the deep
     * link manager with the activity.
     */
    private void onAdvertisementGroupPageClicked(int absolutePosition, AdvertisementGroup advertisementGroup, Advertisement advertisement, int index) {

        CBAdvertisementGroup advertisementGroupData = (CBAdvertisementGroup)advertisementGroup;

        mLogger.log(buildInlineAdvertisementEvent(
                EventType.TAP_INLINE_ADVERTISING,
                advertisement.getRunId(),
                advertisementGroup.getRelativePosition(),
                index,
                advertisementGroupData.getPageIndex()));

        Advertisement.TargetType targetType = advertisement.getTargetType();
        if (targetType == Advertisement.TargetType.URL) {
            Intent intent = new Intent(getActivity(), CBWebBrowserActivity.class);
            intent.putExtra("URI", advertisement.getTarget());
            startActivity(intent);
        } else {
            final Uri advertisementTargetUri = Uri.parse(advertisement.getTarget());
            if (targetType == Advertisement.TargetType.COUPON) {
                // The wrapper catches launches of coupon details and starts them for a result, so
                // a redemption comes back to onActivityResult and the redeemed ad is removed.
                // Other launches go to the base context.
                CBDeepLinkManager.getInstance().handle(new ContextWrapper(getActivity()) {
                    @Override
                    public void startActivity(Intent intent) {
                        // intercept CBCouponDetailsActivity intents and handle them for getting results
                        final String className = intent.getComponent().getClassName();
                        if (className.equals(CBCouponDetailsActivity.class.getName())) {
                            CBLocationsListFragment.this.startActivityForResult(intent, REQUEST_CODE_ADVERTISEMENT_COUPON_DETAILS);
                        } else {
                            getBaseContext().startActivity(intent);
                        }
                    }
                }, advertisementTargetUri);
            } else {
                CBDeepLinkManager.getInstance().handle(getActivity(), advertisementTargetUri);
            }
        }
    }

    /**
     * vertical is the group's relative position, horizontal is the ad index in the group, and page
     * is the results page. For example, 0, 2 and 1 are logged as vert 1, horz 3 and page 2; the
     * run id is the primary key.
     */
    private CBEvent buildInlineAdvertisementEvent(EventType eventType, int runId, int vertical, int horizontal, int page) {
        final CBUnstructuredEventData eventData = new CBUnstructuredEventData();
        eventData.put(INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_AD_RUN_ID, runId);
        eventData.put(INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_VERTICAL_POSITION, vertical + 1); // +1 to ensure a one-based index
        eventData.put(INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_HORIZONTAL_POSITION, horizontal + 1); // +1 to ensure a one-based index
        eventData.put(INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_PAGE, page + 1); // +1 to ensure a one-based index
        eventData.setPrimaryDataKey(INLINE_ADVERTISEMENT_EVENT_DATA_PROPERTY_AD_RUN_ID);
        return new CBEvent(eventType).setUnstructuredData(eventData);
    }
}

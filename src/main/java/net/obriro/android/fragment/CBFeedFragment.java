/*
 * Builds and maintains a scrollable home feed: a closest-location section (a nearby location, or
 * else an online-offer count plus a reverse-geocoded place name), optional sponsors, featured
 * entries, one tip and paged feed entries from the server. load() starts several loaders in
 * parallel and records each ID in mActiveLoaders. onLoadFinished routes each result to a handler
 * that fills one model field, and onLoaderTerminated assembles mAdapterFeedEntries only once that
 * set is empty. Scrolling near the end fetches the next page by sorting-score offset, and rows
 * that become completely visible log view events once per appearance. Taps, swipes and collection
 * events update the shown entries, log analytics or open other activities, and all feed state
 * survives recreation through the instance-state bundle.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBPunchScannerActivity;
import net.obriro.android.activity.CBRemoveFromUserCollectionsActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.adapter.FeedAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetCountsLoader;
import net.obriro.android.api.loader.CBGetFeedFeaturedEntriesLoader;
import net.obriro.android.api.loader.CBGetFeedLoader;
import net.obriro.android.api.loader.CBGetLocationsLoader;
import net.obriro.android.api.loader.CBGetTipsLoader;
import net.obriro.android.api.model.CBBrandedContentFeedEntry;
import net.obriro.android.api.model.CBCount;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBCuratedCollectionFeedEntry;
import net.obriro.android.api.model.CBFeedEntry;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBNearbyLocationFeedEntry;
import net.obriro.android.api.model.CBPushAlertFeedEntry;
import net.obriro.android.api.model.CBSectionHeaderFeedEntry;
import net.obriro.android.api.model.CBSponsorInfo;
import net.obriro.android.api.model.CBSponsorsFeedEntry;
import net.obriro.android.api.model.CBTip;
import net.obriro.android.api.model.CBTipFeedEntry;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.api.params.CBGetCountsParams;
import net.obriro.android.api.params.CBGetFeedFeaturedEntriesParams;
import net.obriro.android.api.params.CBGetFeedParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.api.params.CBGetTipsParams;
import net.obriro.android.api.params.CBHideFeedEntryParams;
import net.obriro.android.api.params.CBHideTipParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.loader.CBBaseLoader;
import net.obriro.android.loader.CBLoadResult;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.SponsorsInfo;
import net.obriro.sdk.model.Tip;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.GetCountsParams;

import org.json.JSONObject;

public final class CBFeedFragment extends CBBaseFragment {
	/**
	 * Cached last-known fixes aged 300000 ms (5 × 60 × 1000) or more are rejected;
	 * loadNearbyLocation and loadOnlineOffersCountAndReverseGeocodedLocation then wait for a fresh
	 * fix instead.
	 */
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5 * 60 * 1000; // 5 minutes.
	/**
	 * Number of featured entries requested per load. It is read once from the configs manager when
	 * the class initialises, with 1 passed as the fallback value.
	 */
	private static final int FEATURED_FEED_ENTRIES_COUNT = CBConfigsManager.getInstance().getInt("app_feed_featured_items", 1);
	
	/**
	 * Each constant takes the next value of the inherited counter, so the two request codes differ
	 * from each other; onActivityResult keeps results carrying either code from reaching the
	 * superclass.
	 */
	private static final int REQUEST_CODE_ADD_TO_COLLECTION      = ++REQUEST_CODE_GENERATOR;
	private static final int REQUEST_CODE_REMOVE_FROM_COLLECTION = ++REQUEST_CODE_GENERATOR;
	
	private static final String EVENT_PROPERTY_TAG = "Tag";
	
	/**
	 * Keys of the unstructured data attached to view and tap events; each event also names one of
	 * them as its primary key.
	 */
	private static final String EVENT_PROPERTY_TIP_ID 			= "tip_id";
	private static final String EVENT_PROPERTY_FEED_ENTRY_ID 	    = "feed_entry_id";
	private static final String EVENT_PROPERTY_BRANDED_CONTENT_ID = "branded_content_id";
	
	/**
	 * Bundle keys for the model state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String EXTRA_NEARBY_LOCATION_FEED_ENTRY  = "NEARBY_LOCATION_FEED_ENTRY";
	private static final String EXTRA_FEATURED_FEED_ENTRIES       = "FEATURED_FEED_ENTRIES";
	private static final String EXTRA_TIP_FEED_ENTRY              = "TIP_FEED_ENTRY";
	private static final String EXTRA_FEED_ENTRIES                = "FEED_ENTRIES";
	private static final String EXTRA_COMPOSITE_FEED_ENTRIES      = "COMPOSITE_FEED_ENTRIES";
	private static final String EXTRA_REBUILD_FEED      		  = "REBUILD_FEED";
	private static final String EXTRA_REACHED_FEED_END            = "REACHED_FEED_END";
	
	/**
	 * Bundle keys that carry request parameters from the load methods to onCreateLoader, which
	 * reads exactly the keys its loader ID needs.
	 */
	private static final String EXTRA_REFERENCE_LOCATION         = "REFERENCE_LOCATION";
	private static final String EXTRA_GET_LOCATIONS_PARAMS       = "GET_LOCATIONS_PARAMS";
	private static final String EXTRA_GET_COUNTS_PARAMS    		 = "GET_COUNTS_PARAMS";
	private static final String EXTRA_LATITUDE                   = "LATITUDE";
	private static final String EXTRA_LONGITUDE                  = "LONGITUDE";
	private static final String EXTRA_GET_FEED_FEATURED_ENTRIES_PARAMS = "GET_FEED_FEATURED_ENTRIES_PARAMS";
	private static final String EXTRA_GET_TIPS_PARAMS                  = "GET_TIPS_PARAMS";
	private static final String EXTRA_GET_FEED_PARAMS                  = "GET_FEED_PARAMS";
	
	/**
	 * Distance from the end, in rows, at which onFeedScrolled asks for the next page.
	 */
	private static final int PREFETCH_PAGE_FEED_ENTRIES_COUNT = 10;
	
	/**
	 * Event classes returned by getHandledEvents; handleEvent dispatches instances of these three
	 * to the collection update methods further down.
	 */
	private static final Class<? extends Event>[] EVENTS = (Class<? extends Event>[]) new Class<?>[] {
		CBUserCollectionDeletedEvent.class, CBUserCollectionChangedEvent.class, CBMultipleUserCollectionsChangedEvent.class
	};
	
	/**
	 * Background loader that turns a coordinate into a place name with the platform Geocoder. Its
	 * result becomes the reverse-geocoded text of the nearby-location entry when no nearby
	 * location was found, and it keeps the coordinates so the finish handler can pass them on.
	 */
	private static final class CBReverseGeocodedLocationLoader extends CBBaseLoader<String> {
		/**
		 * Up to five addresses are requested, so a later address can still supply a locality when
		 * the earlier ones lack one.
		 */
		private static final int MAX_RESULTS = 5;
		
		/**
		 * Fixed ID by which onCreateLoader, onLoadFinished and mActiveLoaders recognise this
		 * loader.
		 */
		public 	static final int LOADER_ID = ++LOADER_ID_GENERATOR;
		
		private final Geocoder mGeocoder;
		private final double   mLatitude;
		private final double   mLongitude;
		
		CBReverseGeocodedLocationLoader(final Context context, final double latitude, final double longitude) {
			super(context);
			
			mGeocoder = new Geocoder(context);
			
			mLatitude  = latitude;
			mLongitude = longitude;
		}
		
		final double getLatitude() {
			return mLatitude;
		}
		
		final double getLongitude() {
			return mLongitude;
		}

		/**
		 * Returns the first non-empty locality, otherwise the admin area, otherwise an empty
		 * string. Example: addresses [no locality, admin area X] then [locality Y] yield Y. When
		 * the geocoder returns no addresses the result is null, and
		 * onLoadReverseGeocodedLocationFinished ignores both null and empty results.
		 */
		@Override
		public final CBLoadResult<String> loadInBackground() {
			String adminArea;
			String locality;
			
			adminArea = locality = null;
			
			try {
				final List<Address> addresses;
				
				if ((addresses = mGeocoder.getFromLocation(mLatitude, mLongitude, MAX_RESULTS)) != null && addresses.size() > 0) {
					// Prefer the first locality found; otherwise fall back to the admin area of the last address checked.
					for (final Address address : addresses) {
						locality = address.getLocality();
						if (locality != null && locality.length() > 0) {
							break;
						}
						
						adminArea = address.getAdminArea();
					}
					
					// This point is reached both after the break with a locality and after
					// scanning every address; only the second case uses the fallback.
					if (locality == null || locality.length() == 0) {
						locality = adminArea != null && adminArea.length() > 0 ? adminArea : "";
					}
				}
			} catch (final IOException ioe) {
				// Only getFromLocation can throw here, before the loop has set anything, so after
				// an I/O failure the loader still delivers a result, and that result holds null.
				Log.e(CBBaseFragment.LOG_TAG, ioe.getMessage(), ioe);
			}
			
			return new CBLoadResult<String>(locality);
		}
	}
	
	private final CBApiManager             mApiManager         = CBApiManager.getInstance();
	private final CBPreferencesManager     mPreferencesManager = CBPreferencesManager.getInstance();
	private final CBLocationManager        mLocationManager    = CBLocationManager.getInstance();
	private final CBLocalizationManager    mLocalizationManager = CBLocalizationManager.getInstance();
	private final CBLogger                 mLogger             = CBLogger.getInstance();
	
	/**
	 * IDs of loaders started but not yet finished. Each load method adds its ID before initLoader
	 * and each finish handler removes it. onLoaderTerminated updates the shown list only when this
	 * set is empty, and onFeedScrolled checks it so page requests do not overlap.
	 */
	private final Set<Integer>       mActiveLoaders             = new HashSet<Integer>(4);
	/**
	 * Unique IDs of trackable entries that were completely visible at the last visibility check.
	 * An entry's view event is logged only when its ID is absent here, and load() clears the set
	 * so entries are logged again after a reload.
	 */
	private final Set<Integer>       mVisibleFeedEntriesUniqueIds = new HashSet<Integer>(5);
	/**
	 * Scratch map rebuilt on every visibility check. Keying it by unique ID collects each entry at
	 * most once per check.
	 */
	private final Map<Integer, CBFeedEntry> mVisibleFeedEntriesHelper   = new HashMap<Integer, CBFeedEntry>(5);
	
	/**
	 * User-details commit index seen at creation or at the last reload. onResume reloads the feed
	 * when the API manager reports a different value.
	 */
	private int mUserDetailsCommitIndex;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView         mFeedView;
	private FeedAdapter       mFeedAdapter;
	private LinearLayoutManager mFeedLayoutManager;
	
	/**
	 * Location from which the last nearby-location request was built. It also feeds the counts and
	 * geocode fallback and the coordinates passed to curated collection details.
	 */
	private Location         mReferenceLocation;
	/**
	 * One-shot location listener that is waiting for a fix; the field holds at most one. Access is
	 * synchronized on mLocationManager. The listener is replaced when a new wait starts and
	 * cleared on pause or when its fix arrives.
	 */
	private LocationListener mPendingLocationListener;
	
	/**
	 * Closest-location entry. It stays null until a nearby location, an online-offer count or a
	 * reverse-geocoded name arrives.
	 */
	private CBNearbyLocationFeedEntry mNearbyLocationFeedEntry;
	/**
	 * Featured entries from the last load. The field is null when nothing was loaded and again
	 * after the last featured entry is swiped away.
	 */
	private ArrayList<CBFeedEntry>    mFeaturedFeedEntries;
	private CBTipFeedEntry            mTipFeedEntry;
	/**
	 * Feed entries fetched so far, page after page, with featured duplicates removed.
	 * onLoaderTerminated copies the entries not yet shown into mAdapterFeedEntries.
	 */
	private ArrayList<CBFeedEntry>    mFeedEntries;
	/**
	 * The list rows are drawn from: section headers, optional sponsors, the nearby, featured and
	 * tip entries, and then the feed entries. It is the list handed to FeedAdapter, and every
	 * change to it here is paired with a notify call.
	 */
	private ArrayList<CBFeedEntry>    mAdapterFeedEntries;
	/**
	 * True while a full reload is pending. onLoaderTerminated then clears and rebuilds the header
	 * part of mAdapterFeedEntries once every loader has finished.
	 */
	private boolean                   mRebuildFeed;
	/**
	 * Set when a feed page comes back empty. It stops onFeedScrolled from asking for more pages
	 * until the next load().
	 */
	private boolean                   mReachedFeedEnd;

	/**
	 * On first creation, starts from empty lists with a rebuild pending. On recreation, restores
	 * every model field and both flags from the bundle written by onSaveInstanceState, so onResume
	 * can tell whether a reload is still needed.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			mNearbyLocationFeedEntry = null;
			mFeaturedFeedEntries = null;
			mTipFeedEntry        = null;
			
			mFeedEntries         = new ArrayList<CBFeedEntry>();
			mAdapterFeedEntries  = new ArrayList<CBFeedEntry>();
			
			mRebuildFeed    = true;
			mReachedFeedEnd = false;
		} else {
			mNearbyLocationFeedEntry = (CBNearbyLocationFeedEntry) savedInstanceState.getParcelable(EXTRA_NEARBY_LOCATION_FEED_ENTRY);
			mFeaturedFeedEntries = savedInstanceState.getParcelableArrayList(EXTRA_FEATURED_FEED_ENTRIES);
			mTipFeedEntry        = (CBTipFeedEntry) savedInstanceState.getParcelable(EXTRA_TIP_FEED_ENTRY);
			
			mFeedEntries        = savedInstanceState.getParcelableArrayList(EXTRA_FEED_ENTRIES);
			mAdapterFeedEntries = savedInstanceState.getParcelableArrayList(EXTRA_COMPOSITE_FEED_ENTRIES);
			
			mRebuildFeed    = savedInstanceState.getBoolean(EXTRA_REBUILD_FEED);
			mReachedFeedEnd = savedInstanceState.getBoolean(EXTRA_REACHED_FEED_END);
		}
		
		// Recorded here so that onResume can detect user-detail changes made while the fragment
		// was away.
		mUserDetailsCommitIndex = mApiManager.getUserDetailsCommitIndex();
	}
	
	/**
	 * Inflates the layout and wires pull-to-refresh to load(). It also installs listeners that run
	 * the visibility check when rows are added or removed while the list is idle.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view;
		
		view = inflater.inflate(R.layout.fragment_feed, container, false);
		
		mSwipeRefreshLayout = view.findViewById(R.id.layout_refresh);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.KProgress1, R.color.KProgress2, R.color.KProgress3, R.color.KProgress4, R.color.KProgress5);
		
		mFeedView = mSwipeRefreshLayout.findViewById(R.id.view_feed);
		
		// Adding or removing a child while idle changes what is visible without any scroll event,
		// so the check is posted to the view's message queue instead of running inside the
		// hierarchy callback. During a scroll, onFeedScrollFinished covers it instead.
		mFeedView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public final void onChildViewAdded(final View parent, final View child) {
				if (mFeedView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
					parent.post(new Runnable() {
						@Override
						public final void run() {
							onVisibleFeedEntriesChanged();
						}
					});
				}
			}
		
			@Override
			public final void onChildViewRemoved(final View parent, final View child) {
				if (mFeedView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
					parent.post(new Runnable() {
						@Override
						public final void run() {
							onVisibleFeedEntriesChanged();
						}
					});
				}
			}
		});
		
		final CBContextHelpManager contextHelpManager = CBContextHelpManager.getInstance();
		// While the home-scroll hint is unacknowledged, the first user drag with vertical movement
		// marks it acknowledged. The listener then removes itself, so this happens at most once
		// per created view.
		if (!contextHelpManager.isAcknowledged(CBContextHelpManager.HINT_HOME_SCROLL.id)) {
			mFeedView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
					if (mFeedView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING &&
						dy != 0) {
						mFeedView.removeOnScrollListener(this);
						
						contextHelpManager.setAcknowledged(CBContextHelpManager.HINT_HOME_SCROLL.id, true);
					}
				}
			});
		}
		
		return view;
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final Activity activity;
		
		activity = getActivity();
		
		// The adapter receives mAdapterFeedEntries itself, and the fragment reports every later
		// change to that list through the adapter's notify calls. This runs after onCreate has
		// created or restored the list and before onResume, which uses mFeedAdapter.
		mFeedAdapter = new FeedAdapter(activity, mAdapterFeedEntries);
		mFeedAdapter.setFeedEntriesListener(mFeedEntriesListener);
		
		mFeedLayoutManager = new LinearLayoutManager(activity);
		
		mFeedView.setLayoutManager(mFeedLayoutManager);
		mFeedView.setAdapter(mFeedAdapter);
		
		// Turns the raw scroll-state stream into a start/finish pair. mIsScrolling makes DRAGGING
		// followed by SETTLING count as one scroll, and only the return to IDLE ends it and
		// triggers the visibility check. Every scroll step also calls onFeedScrolled for paging.
		mFeedView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			private boolean mIsScrolling;
			{
				mIsScrolling = false;
			}
			
			@Override
			public final void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				if (!mIsScrolling && (newState == RecyclerView.SCROLL_STATE_DRAGGING || 
									  newState == RecyclerView.SCROLL_STATE_SETTLING)) {
					mIsScrolling = true;
					onFeedScrollStarted();
				} else if (mIsScrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
					mIsScrolling = false;
					onFeedScrollFinished();
				}
			}

			@Override
			public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
				onFeedScrolled();
			}
		});
		
		final DividerItemDecoration feedViewDivider;
		
		feedViewDivider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		feedViewDivider.setDrawable(CompatUtils.Resources.getDrawable(getResources(), R.drawable.drawable_feed_divider));
		mFeedView.addItemDecoration(feedViewDivider);
		
		// Swipes on rows go to mFeedEntriesTouchHelperCallback, which hides the swiped entry.
		new ItemTouchHelper(mFeedEntriesTouchHelperCallback).attachToRecyclerView(mFeedView);
	}
	
	/**
	 * Reloads everything while a rebuild is pending, which covers the first start and a restore in
	 * the middle of a load. Otherwise it reloads only when the user-details commit index changed
	 * since the last check, storing the new index first.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		mFeedAdapter.onResume();
		
		if (mRebuildFeed) {
			load();
		} else {
			final int userDetailsCommitIndex;
			
			userDetailsCommitIndex = mApiManager.getUserDetailsCommitIndex();
						
			if (mUserDetailsCommitIndex != userDetailsCommitIndex) {
				mUserDetailsCommitIndex = userDetailsCommitIndex;
				
				load();
			}
		}
	}
	
	/**
	 * Stops any pending one-shot location wait and drops the counts and geocode loader IDs from
	 * mActiveLoaders, together with their progress indicators. It takes the same lock that the
	 * listener callbacks take.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		
		mFeedAdapter.onPause();
		
		synchronized (mLocationManager) {
			if (mPendingLocationListener != null) {
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				
				mPendingLocationListener = null;
				
				mActiveLoaders.remove(CBGetCountsLoader.LOADER_ID);
				mActiveLoaders.remove(CBReverseGeocodedLocationLoader.LOADER_ID);
				hideIndeterminateProgress(CBGetCountsLoader.class.hashCode());
				hideIndeterminateProgress(CBReverseGeocodedLocationLoader.class.hashCode());
			}
		}
	}
	
	/**
	 * Results for the add-to-collection and remove-from-collections request codes are not passed
	 * to the superclass; every other result is.
	 */
	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != REQUEST_CODE_ADD_TO_COLLECTION && requestCode != REQUEST_CODE_REMOVE_FROM_COLLECTION) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Writes every model list and both flags, so onCreate can restore the feed and onResume
	 * fetches again only if a rebuild was still pending.
	 */
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(EXTRA_NEARBY_LOCATION_FEED_ENTRY, mNearbyLocationFeedEntry);
		outState.putParcelableArrayList(EXTRA_FEATURED_FEED_ENTRIES, mFeaturedFeedEntries);
		outState.putParcelable(EXTRA_TIP_FEED_ENTRY, mTipFeedEntry);
		
		outState.putParcelableArrayList(EXTRA_FEED_ENTRIES, mFeedEntries);
		outState.putParcelableArrayList(EXTRA_COMPOSITE_FEED_ENTRIES, mAdapterFeedEntries);

		outState.putBoolean(EXTRA_REBUILD_FEED, mRebuildFeed);
		outState.putBoolean(EXTRA_REACHED_FEED_END, mReachedFeedEnd);
	}
	
	/**
	 * Builds the loader for an ID from the bundle that the matching load method filled, with each
	 * branch reading the keys that method wrote. IDs not listed here go to the superclass.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Loader onCreateLoader(final int loaderId, final Bundle bundle) {
		final Loader loader;
		
		if (loaderId == CBGetLocationsLoader.LOADER_ID) {
			final CBGetLocationsParams params;
			final Location referenceLocation;
			
			params = bundle.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);
			referenceLocation = bundle.getParcelable(EXTRA_REFERENCE_LOCATION);
			
			loader = new CBGetLocationsLoader(getActivity(), params, referenceLocation);
		} else if (loaderId == CBGetCountsLoader.LOADER_ID) {
			final CBGetCountsParams params;
			
			params = bundle.getParcelable(EXTRA_GET_COUNTS_PARAMS);

			loader = new CBGetCountsLoader(getActivity(), params);
			
		} else if (loaderId == CBReverseGeocodedLocationLoader.LOADER_ID) {
			final double latitude;
			final double longitude;
			
			latitude  = bundle.getDouble(EXTRA_LATITUDE);
			longitude = bundle.getDouble(EXTRA_LONGITUDE);
			
			loader = new CBReverseGeocodedLocationLoader(getActivity(), latitude, longitude);
		} else if (loaderId == CBGetFeedFeaturedEntriesLoader.LOADER_ID) {
			final CBGetFeedFeaturedEntriesParams params;
			
			params = bundle.getParcelable(EXTRA_GET_FEED_FEATURED_ENTRIES_PARAMS);
			
			loader = new CBGetFeedFeaturedEntriesLoader(getActivity(), params);
		} else if (loaderId == CBGetTipsLoader.LOADER_ID) {
			final CBGetTipsParams params;
			
			params = bundle.getParcelable(EXTRA_GET_TIPS_PARAMS);
			
			loader = new CBGetTipsLoader(getActivity(), params);
		} else if (loaderId == CBGetFeedLoader.LOADER_ID) {
			final CBGetFeedParams params;
			
			params = bundle.getParcelable(EXTRA_GET_FEED_PARAMS);
			
			loader = new CBGetFeedLoader(getActivity(), params);
		} else {
			loader = super.onCreateLoader(loaderId, bundle);
		}
		
		return loader;
	}
	
	/**
	 * Destroys the loader and then runs the same bookkeeping as a finished load, so the progress
	 * indicator is hidden and the list is updated.
	 */
	@Override
	public final void onLoaderReset(final Loader loader) {
		getLoaderManager().destroyLoader(loader.getId());
		
		onLoaderTerminated(loader);
	}
	
	/**
	 * Destroys the loader before handling its result. Each load method reuses a fixed ID with
	 * initLoader, and initLoader returns an existing loader and ignores the new arguments. The
	 * result then goes to the matching handler, which removes the ID from mActiveLoaders before
	 * onLoaderTerminated checks the set.
	 */
	@Override
	public final void onLoadFinished(final Loader loader, final Object result) {
		final int loaderId;
		
		loaderId = loader.getId();
		
		getLoaderManager().destroyLoader(loaderId);
		
		if (loaderId == CBGetLocationsLoader.LOADER_ID) {
			onLoadNearbyLocationFinished((CBGetLocationsLoader) loader, (CBApiLoadResult<List<net.obriro.sdk.model.Location>>) result);
		} else if (loaderId == CBGetCountsLoader.LOADER_ID) {
			onLoadOnlineOffersCountFinished((CBGetCountsLoader) loader, (CBApiLoadResult<List<Count>>) result);
		} else if (loaderId == CBReverseGeocodedLocationLoader.LOADER_ID) {
			onLoadReverseGeocodedLocationFinished((CBReverseGeocodedLocationLoader) loader, (CBLoadResult<String>) result);
		} else if (loaderId == CBGetFeedFeaturedEntriesLoader.LOADER_ID) {
			onLoadFeaturedFeedEntriesFinished((CBApiLoadResult<List<FeedEntry>>) result);
		} else if (loaderId == CBGetTipsLoader.LOADER_ID) {
			onLoadTipFinished((CBApiLoadResult<List<Tip>>) result);
		} else if (loaderId == CBGetFeedLoader.LOADER_ID) {
			onLoadFeedEntriesFinished((CBApiLoadResult<List<FeedEntry>>) result);
		} else {
			super.onLoadFinished(loader, result);
		}
		
		onLoaderTerminated(loader);
	}
	
	/**
	 * Runs after every finished or reset loader. It hides that loader's progress indicator and
	 * removes feed entries that featured entries duplicate. Once no loader is active, it stops the
	 * refresh spinner, rebuilds the header part of the list if a rebuild is pending, and inserts
	 * the feed entries not yet shown.
	 */
	private final void onLoaderTerminated(final Loader loader) {
		hideIndeterminateProgress(loader.getClass().hashCode());
		
		final int loaderId;
		
		loaderId = loader.getId();
		
		// Deduplication waits until neither the feed loader nor the featured loader is active, so
		// both lists are complete. For each featured entry, the first feed entry with the same ID
		// is removed: featured [f2] and feed [f1, f2, f3] leave feed [f1, f3]. The check runs
		// again after every later page.
		if ((loaderId == CBGetFeedLoader.LOADER_ID ||
		     loaderId == CBGetFeedFeaturedEntriesLoader.LOADER_ID) && 
		   !mActiveLoaders.contains(CBGetFeedLoader.LOADER_ID) &&
		   !mActiveLoaders.contains(CBGetFeedFeaturedEntriesLoader.LOADER_ID) &&
		    mFeaturedFeedEntries != null &&
		    mFeedEntries.size() > 0) {
			String sortingScoreOffset;
			
			for (final CBFeedEntry featuredFeedEntry : mFeaturedFeedEntries) {
				sortingScoreOffset = featuredFeedEntry.getId();
				
				for (final Iterator<CBFeedEntry> feedEntriesIterator = mFeedEntries.iterator(); feedEntriesIterator.hasNext();) {
					if (SafeComparator.STRING.compare(sortingScoreOffset, feedEntriesIterator.next().getId()) == 0) {
						feedEntriesIterator.remove();
						
						break;
					}
				}
			}
		}
		
		// Nothing is shown until the last outstanding loader ends, so parallel loads finishing in
		// any order produce a single update.
		if (mActiveLoaders.size() == 0) {
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			
			// The shown list is cleared and rebuilt in this order: closest-location header,
			// sponsors, nearby entry, feed header, featured entries and tip. Because the old rows
			// are gone, the scan below finds none of the feed entries and appends all of them
			// after this header part.
			if (mRebuildFeed) {
				final int size;
				
				size = mAdapterFeedEntries.size();
				
				mAdapterFeedEntries.clear();
				
				mFeedAdapter.notifyItemRangeRemoved(0, size);
				
				mAdapterFeedEntries.add(new CBSectionHeaderFeedEntry(mLocalizationManager.getString("v6_home_closest_location_title")));
				
				// Sponsors appear at most once, because the preference is switched off as soon as
				// a non-empty sponsor list is added.
				if (mPreferencesManager.isShowSponsors()) {
					final SponsorsInfo sponsorsInfo;
					
					sponsorsInfo   = mPreferencesManager.getSponsorsInfo();
					
					if (sponsorsInfo != null && ArrayUtil.length(sponsorsInfo.getSponsors()) > 0) {						
						mPreferencesManager.setShowSponsors(false);
						
						mAdapterFeedEntries.add(new CBSponsorsFeedEntry(new CBSponsorInfo(sponsorsInfo)));
					}
				}
				
				if (mNearbyLocationFeedEntry != null) {
					mAdapterFeedEntries.add(mNearbyLocationFeedEntry);
				}
				mAdapterFeedEntries.add(new CBSectionHeaderFeedEntry(CBLocalizationManager.getInstance().getString("v6_home_feed_title")));
				
				if (mFeaturedFeedEntries != null) {
					mAdapterFeedEntries.addAll(mFeaturedFeedEntries);
				}
				if (mTipFeedEntry != null) {
					mAdapterFeedEntries.add(mTipFeedEntry); 
				}			
				
				mFeedAdapter.notifyItemRangeInserted(0, mAdapterFeedEntries.size());
			}
			
			ListIterator<CBFeedEntry> feedEntriesIterator, adapterFeedEntriesIterator;
			CBFeedEntry               feedEntry;
			CBFeedEntry               adapterFeedEntry;
			int                       insertionIndex, insertItemsCount;
			boolean                   insertFeedEntries;
			
			// Example: the list holds five header rows plus [a, b] and mFeedEntries is [a, b, c,
			// d]. The scan reaches a at position 5 (insertionIndex 6) and matches b (7), then runs
			// out of rows while c remains, so c and d are inserted at 7 and 8. With no matching
			// row, insertionIndex ends at the list size and everything is appended; when every
			// entry matches, nothing is inserted.
			feedEntriesIterator = mFeedEntries.listIterator();
			if (feedEntriesIterator.hasNext()) {
				feedEntry = feedEntriesIterator.next();
				adapterFeedEntriesIterator = mAdapterFeedEntries.listIterator(0);

				insertionIndex = 0;
				insertFeedEntries = true;
				
				// Find the first feed entry in the adapter, then skip the run of feed entries already shown after it.
				// Feed entries from the first one missing onwards are inserted at that position.
				while (adapterFeedEntriesIterator.hasNext()) {
					adapterFeedEntry = adapterFeedEntriesIterator.next();
					
					insertionIndex += 1;
					if (SafeComparator.STRING.compare(feedEntry.getId(), adapterFeedEntry.getId()) == 0) {
						insertFeedEntries = false;
						
						while (feedEntriesIterator.hasNext()) {
							feedEntry = feedEntriesIterator.next();
							
							if (!adapterFeedEntriesIterator.hasNext()) {
								insertFeedEntries = true;
								
								break;
							}
							
							adapterFeedEntry = adapterFeedEntriesIterator.next();
							
							if (SafeComparator.STRING.compare(feedEntry.getId(), adapterFeedEntry.getId()) != 0) {
								insertFeedEntries = true;
								
								break;
							}
							
							insertionIndex += 1;
						}
						
						break;
					}
				}
				
				if (insertFeedEntries) {
					insertItemsCount = 0;
					// Inserts from the first unshown entry onwards, in order, and reports the
					// whole range in one notify call.
					do {
						mAdapterFeedEntries.add(insertionIndex + insertItemsCount, feedEntry);
						
						insertItemsCount += 1;
					} while (feedEntriesIterator.hasNext() && 
							 (feedEntry = feedEntriesIterator.next()) != null);
					
					mFeedAdapter.notifyItemRangeInserted(insertionIndex, insertItemsCount);
				}
			}
			
			// Cleared only after an update with no active loaders. A reload interrupted before
			// that point therefore still counts as pending when saved and resumed.
			mRebuildFeed = false;
		}
	}
	
	private final void onFeedScrollStarted() {
		
	}
	
	/**
	 * Requests the next page when the last visible row is within ten rows of the end, unless the
	 * end was reached or a page is already loading. The offset is the sorting score of the last
	 * row that has one, found by scanning backwards. Example: 30 rows give last index 29, so a
	 * last visible position above 19 triggers a request.
	 */
	private final void onFeedScrolled() {
		if (!mReachedFeedEnd && !mActiveLoaders.contains(CBGetFeedLoader.LOADER_ID)) {
			final int lastVisibleItemIndex;
			
			lastVisibleItemIndex = mFeedLayoutManager.findLastVisibleItemPosition();
			
			if (lastVisibleItemIndex != RecyclerView.NO_POSITION) {
				final int lastAdapterFeedEntryIndex;
				
				lastAdapterFeedEntryIndex = mAdapterFeedEntries.size() - 1;
				
				if (lastVisibleItemIndex > (lastAdapterFeedEntryIndex - PREFETCH_PAGE_FEED_ENTRIES_COUNT)) {
					for (int i = lastAdapterFeedEntryIndex; i >= 0; --i) {
						final CBFeedEntry feedEntry;
						final String      sortingScoreOffset;
						
						feedEntry          = mAdapterFeedEntries.get(i);
						sortingScoreOffset = feedEntry.getSortingScore();
						
						if (StringUtil.length(sortingScoreOffset) > 0) {
							final CBGetFeedParams params;
							
							params = new CBGetFeedParams();
							params.setSortingScoreOffset(sortingScoreOffset);
							loadFeedEntries(params);
							
							break;		
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visibility is checked only once scrolling stops, so rows that merely pass by during a fling
	 * are not logged.
	 */
	private final void onFeedScrollFinished() {
		onVisibleFeedEntriesChanged();
	}
	
	/**
	 * Logs one view event for each trackable entry (nearby location, tip, push alert, branded
	 * content or curated collection) that became completely visible since the last check. Example:
	 * with A and B visible and then B and C, only C is logged, and A is logged again if it comes
	 * back later. Rows that are only partly visible do not count.
	 */
	private final void onVisibleFeedEntriesChanged() {
		int firstVisibleItemIndex, lastVisibleItemIndex;

		firstVisibleItemIndex = mFeedLayoutManager.findFirstCompletelyVisibleItemPosition();
		lastVisibleItemIndex  = mFeedLayoutManager.findLastCompletelyVisibleItemPosition();
		
		// Either position is NO_POSITION when no row is completely visible; the previous visible
		// set is then kept unchanged.
		if (firstVisibleItemIndex != RecyclerView.NO_POSITION && lastVisibleItemIndex != RecyclerView.NO_POSITION) {
			final int    feedEntriesCount;
			int          i;
			CBFeedEntry  feedEntry;
						
			mVisibleFeedEntriesHelper.clear();
			
			feedEntriesCount = mAdapterFeedEntries.size();
			for (i = firstVisibleItemIndex; i <= lastVisibleItemIndex; ++i) {
				// Skips any position at or beyond the current list size.
				if (i < feedEntriesCount) {
					feedEntry = mAdapterFeedEntries.get(i);
					
					if (feedEntry instanceof CBNearbyLocationFeedEntry ||
						feedEntry instanceof CBTipFeedEntry ||
						feedEntry instanceof CBPushAlertFeedEntry ||
						feedEntry instanceof CBBrandedContentFeedEntry ||
						feedEntry instanceof CBCuratedCollectionFeedEntry) {
						mVisibleFeedEntriesHelper.put(feedEntry.getUniqueId(), feedEntry);
					}
				}
			}
			
			final int visibleFeedEntriesCount = mVisibleFeedEntriesHelper.size();
			if (visibleFeedEntriesCount > 0) {
				final List<CBEvent> events = new ArrayList<>();
				
				for (final Map.Entry<Integer, CBFeedEntry> mapEntry : mVisibleFeedEntriesHelper.entrySet()) {
					final int feedEntryUniqueId = mapEntry.getKey();
					
					if (!mVisibleFeedEntriesUniqueIds.contains(feedEntryUniqueId)) {
						feedEntry = mapEntry.getValue();
						
						if (feedEntry instanceof CBNearbyLocationFeedEntry) {
							final CBNearbyLocationFeedEntry nearbyLocationFeedEntry;
							final CBEvent                   event;
							final CBLocation                location;
							
							nearbyLocationFeedEntry = (CBNearbyLocationFeedEntry) feedEntry;
							location                = nearbyLocationFeedEntry.getLocation();
							
							// Nearby-location views are logged with the location attached rather
							// than with unstructured data.
							event = new CBEvent(net.obriro.sdk.model.EventType.VIEW_LOCATION_LIST).setLocation(location);
							
							events.add(event);
						} else if (feedEntry instanceof CBTipFeedEntry) {
							final CBTipFeedEntry tipFeedEntry;
							final CBEvent        event;
							final String         tipId;
							
							tipFeedEntry = (CBTipFeedEntry) feedEntry;
							tipId = tipFeedEntry.getTip().getId();
							
							event = new CBEvent(net.obriro.sdk.model.EventType.VIEW_FEED_TIP)
											.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TIP_ID, tipId).setPrimaryDataKey(EVENT_PROPERTY_TIP_ID));
							
							events.add(event);
						} else if (feedEntry instanceof CBPushAlertFeedEntry) {
							final CBEvent event;
							
							event = new CBEvent(EventType.VIEW_FEED_PUSH_ALERT)
										.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntry.getId()).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID));
							
							events.add(event);
						} else if (feedEntry instanceof CBBrandedContentFeedEntry) {
							final CBEvent event;
							
							event = new CBEvent(EventType.VIEW_FEED_BRANDED_CONTENT)
										.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntry.getId()).put(EVENT_PROPERTY_BRANDED_CONTENT_ID, ((CBBrandedContentFeedEntry) feedEntry).getBrandedContentId()).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID));
							
							events.add(event);
						} else if (feedEntry instanceof CBCuratedCollectionFeedEntry) {
							final CBEvent event;
							
							event = new CBEvent(EventType.VIEW_FEED_CURATED_COLLECTION)
										.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntry.getId()).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID));
							
							events.add(event);
						}
					}
				}
				
				if (events.size() > 0) {
					// All events from one check go to the logger in a single call.
					mLogger.log(events.toArray(new CBEvent[events.size()]));
				}
			}

			// Replacing the set with this check's entries means an entry that left the screen
			// counts as new when it returns.
			mVisibleFeedEntriesUniqueIds.clear();
			mVisibleFeedEntriesUniqueIds.addAll(mVisibleFeedEntriesHelper.keySet());
		}
	}
	
	/**
	 * Routes a row tap to the handler for its entry type. Types not listed, such as section
	 * headers, are ignored.
	 */
	private final void onFeedEntryClicked(final View view, final CBFeedEntry feedEntry, final int feedEntryIndex) {
		if (feedEntry instanceof CBNearbyLocationFeedEntry) {
			onNearbyLocationFeedEntryClicked(view, (CBNearbyLocationFeedEntry) feedEntry, feedEntryIndex);
		} else if (feedEntry instanceof CBSponsorsFeedEntry) {
			onSponsorsFeedEntryClicked(view, (CBSponsorsFeedEntry) feedEntry, feedEntryIndex);
		} else if (feedEntry instanceof CBTipFeedEntry) {
			onTipFeedEntryClicked(view, (CBTipFeedEntry) feedEntry, feedEntryIndex);
		} else if (feedEntry instanceof CBPushAlertFeedEntry) {
			onPushAlertFeedEntryClicked(view, (CBPushAlertFeedEntry) feedEntry, feedEntryIndex);
		} else if (feedEntry instanceof CBBrandedContentFeedEntry) {
			onBrandedContentFeedEntryClicked(view, (CBBrandedContentFeedEntry) feedEntry, feedEntryIndex);
		} else if (feedEntry instanceof CBCuratedCollectionFeedEntry) {
			onCuratedCollectionFeedEntryClicked(view, (CBCuratedCollectionFeedEntry) feedEntry, feedEntryIndex);
		}
	}
	
	/**
	 * Opens location details with the location and a reload flag. When the row has a location
	 * image view, animation info built from that view is added and the activity's pending
	 * transition is set to none. Nothing happens when the entry holds no location.
	 */
	private final void onNearbyLocationFeedEntryClicked(final View view, final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
		final CBLocation location;
		
		location = nearbyLocationFeedEntry.getLocation();
		
		if (location != null) {
			final Activity activity;
			
			activity = getActivity();
			
			final Intent intent;
			
			intent = new Intent(activity, CBLocationDetailsActivity.class);
			intent.putExtra("LOCATION", location);
			intent.putExtra("RELOAD_REQUIRED", true);
			
			final ImageView imageView;
			
			if ((imageView = (ImageView) view.findViewById(R.id.image_location)) != null) {
				intent.putExtra("ANIMATION_INFO", new CBLocationDetailsFragment.AnimationInfo.Builder().withImageView(imageView).build());
			}
			
			startActivity(intent);
			activity.overridePendingTransition(0, 0);
		}
	}
	
	private final void onSponsorsFeedEntryClicked(final View view, final CBSponsorsFeedEntry sponsorsFeedEntry, final int sponsorsFeedEntryIndex) {
		
	}
	
	/**
	 * Logs the tap, removes the tip row at once and notifies the adapter, and asks the server in
	 * the background to hide the tip, where failures are only logged. It then follows the tip's
	 * target through the deep-link manager when the tip has one.
	 */
	private final void onTipFeedEntryClicked(final View view, final CBTipFeedEntry tipFeedEntry, final int tipFeedEntryIndex) {
		final CBTip  tip;
		final String tipId;
		
		tip = tipFeedEntry.getTip();
		tipId = tip.getId();
		
		mLogger.log(new CBEvent(net.obriro.sdk.model.EventType.TAP_FEED_TIP)
						.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TIP_ID, tipId).setPrimaryDataKey(EVENT_PROPERTY_TIP_ID)));
		
		mAdapterFeedEntries.remove(tipFeedEntryIndex);
		
		mFeedAdapter.notifyItemRemoved(tipFeedEntryIndex);
		
		new CBAsyncTask<Void, Void, Void>() {
			@Override
			protected final Void doInBackground(final Void... params) {
				try {
					final CBHideTipParams hideTipParams;
					
					hideTipParams = new CBHideTipParams();
					hideTipParams.setTipId(tipId);
					
					CBApiManager.getInstance().hideTip(hideTipParams);
				} catch (Throwable ex) {
					Log.e(LOG_TAG, ex.getMessage(), ex);
				}
				
				return null;
			}
		}.execute();
		
		final String target;
		
		target = tip.getTarget();
		if (StringUtil.length(target) > 0)  {
			CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(target));
		}
	}
	
	/**
	 * Logs the tap and then opens the entry's target as a deep link; with an empty or missing
	 * target, it only logs.
	 */
	private final void onPushAlertFeedEntryClicked(final View view, final CBPushAlertFeedEntry pushAlertFeedEntry, final int pushAlertFeedEntryIndex) {
		mLogger.log(new CBEvent(EventType.TAP_FEED_PUSH_ALERT)
				.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, pushAlertFeedEntry.getId()).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID)));
		
		Uri target = null;
		final String targetStr = pushAlertFeedEntry.getTarget();
		if (StringUtil.length(targetStr) > 0) {
			target = Uri.parse(targetStr);
		}
		
		if (target != null) {
			CBDeepLinkManager.getInstance().handle(getActivity(), target);
		}
	}
	
	/**
	 * Logs the tap with both the feed-entry ID and the branded-content ID. When the entry has a
	 * URL, it opens that URL in the in-app browser with sharing enabled and passes a share event
	 * that carries the same two IDs.
	 */
	private final void onBrandedContentFeedEntryClicked(final View view, final CBBrandedContentFeedEntry brandedContentFeedEntry, final int brandedContentFeedEntryIndex) {
		final String feedEntryId;
		final String brandedContentId;
		feedEntryId = brandedContentFeedEntry.getId();
		brandedContentId = brandedContentFeedEntry.getBrandedContentId();
		
		mLogger.log(new CBEvent(EventType.TAP_FEED_BRANDED_CONTENT)
				.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntryId).put(EVENT_PROPERTY_BRANDED_CONTENT_ID, brandedContentId).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID)));
		
		final String url;
		url = brandedContentFeedEntry.getUrl();
		if (StringUtil.length(url) > 0) {
			final Intent intent;
			
			final CBEvent shareEvent = new CBEvent(EventType.SHARE_FEED_BRANDED_CONTENT_FROM_WEBVIEW)
					.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntryId).put(EVENT_PROPERTY_BRANDED_CONTENT_ID, brandedContentId).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID));
			intent = new Intent(getActivity(), CBWebBrowserActivity.class);
			intent.putExtra("URI", url);
			intent.putExtra("SHARE_ENABLED", true);
			intent.putExtra("SHARE_EVENT", shareEvent);
			
			startActivity(intent);
		}
	}
	
	/**
	 * Converts the entry through its JSON form into a collection model and opens collection
	 * details. The request coordinates come from mReferenceLocation, or are NaN for both when no
	 * reference location is known yet.
	 */
	private final void onCuratedCollectionFeedEntryClicked(final View view, final CBCuratedCollectionFeedEntry curatedCollectionFeedEntry, final int curatedCollectionFeedEntryIndex) {
        mLogger.log(new CBEvent(EventType.TAP_FEED_CURATED_COLLECTION)
                .setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_FEED_ENTRY_ID, curatedCollectionFeedEntry.getId()).setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID)));
        
        final CBCuratedCollection curatedCollection;
        curatedCollection = new CBCuratedCollection(curatedCollectionFeedEntry.toJSONObject());     
        
        final CBGetCollectionParams getCollectionParams;
        getCollectionParams = new CBGetCollectionParams();
        getCollectionParams.setCollectionId(curatedCollection.getCuratedCollectionId());
        getCollectionParams.setLatitude(mReferenceLocation != null ? mReferenceLocation.getLatitude() : Double.NaN);
        getCollectionParams.setLongitude(mReferenceLocation != null ? mReferenceLocation.getLongitude() : Double.NaN);
        
        final Intent intent;
        intent = new Intent(getActivity(), CBCollectionDetailsActivity.class);
        intent.putExtra("COLLECTION", curatedCollection);
        intent.putExtra("GET_COLLECTION_PARAMS", getCollectionParams);
        
        startActivity(intent);     
	}
	
	/**
	 * Logs the tag tap and opens the locations list filtered by that tag around the entry's
	 * reference coordinates, sorted by distance, with the category, community and branding filters
	 * cleared. FLAG_ACTIVITY_CLEAR_TOP returns to an existing locations activity in the task
	 * instead of stacking another one.
	 */
	private final void onNearbyLocationFeedEntryTagClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex, final String tag) {
		mLogger.log(new CBEvent(EventType.TAP_TAG_LOCATIONS_LIST)
						.setLocation(nearbyLocationFeedEntry.getLocation())
						.setUnstructuredData(new CBUnstructuredEventData().put(EVENT_PROPERTY_TAG, tag).setPrimaryDataKey(EVENT_PROPERTY_TAG)));
		
		final CBGetLocationsParams getLocationsParams;
		getLocationsParams = new CBGetLocationsParams();
		getLocationsParams.setLatitude(nearbyLocationFeedEntry.getReferenceLocationLatitude());
		getLocationsParams.setLongitude(nearbyLocationFeedEntry.getReferenceLocationLongitude());
		getLocationsParams.setFreeCouponsFilter(true);
		getLocationsParams.setFullAccessCouponsFilter(true);
		getLocationsParams.setCategoryFilterIds(null);
		getLocationsParams.setCommunityFilterIds(null);
		getLocationsParams.setCouponPackBrandingFilterIds(null);
		getLocationsParams.setSortOption(SortOption.NEARBY);
		getLocationsParams.setTagFilter(tag);
	
		final Intent intent;
		intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", getLocationsParams);
		
		startActivity(intent);
	}
	
	/**
	 * Shows the scan-punchcard prompt at most once per user session by comparing the current
	 * session count with the last session that showed it. Example: a count of 7 against a stored 6
	 * shows the dialog and stores 7, and later calls in session 7 find that 7 > 7 is false.
	 */
	private final void onNearbyLocationFeedEntryScanButtonShown(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
		final int userSessionsCount;
		
		userSessionsCount = mPreferencesManager.getUserSessionsCount();
		if (userSessionsCount > mPreferencesManager.getScanPunchcardQueryLastShowSession()) {
			mPreferencesManager.setScanPunchcardQueryLastShowSession(userSessionsCount);
			
			final CBLocation alertDialogFragmentLocation = nearbyLocationFeedEntry.getLocation();
			
			final AlertDialogFragment alertDialogFragment;
			
			alertDialogFragment = new AlertDialogFragment();
			
			final View.OnClickListener onClickListener;
			// Both buttons dismiss the dialog; only the positive one opens the scanner.
			onClickListener = new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					alertDialogFragment.dismiss();
					
					if (view.getId() == R.id.button_positive) {
						final Intent intent;
						
						intent = new Intent(getActivity(), CBPunchScannerActivity.class);
						
						startActivity(intent);
					}
				}
			};
			
			// The {location_name} placeholder in the localized title is replaced with the
			// location's name, and the result is rendered as HTML.
			alertDialogFragment.setTitle(CompatUtils.Html.fromHtml(mLocalizationManager.getString("home_scan_punchcard_confirm_title").replace("{location_name}", nearbyLocationFeedEntry.getLocation().getName())));
			alertDialogFragment.setMessage(mLocalizationManager.getString("home_scan_punchcard_confirm_message"));
			alertDialogFragment.setImage(alertDialogFragmentLocation.getLogo());
			alertDialogFragment.setPositiveButton(getString(R.string.KYes), onClickListener);
			alertDialogFragment.setNeutralButton(getString(R.string.KLater), onClickListener);
			alertDialogFragment.setCancelable(true);
			
			alertDialogFragment.show(getChildFragmentManager(), null);
		}
	}
	
	/**
	 * Logs the scan through the worker handler with location attached, then opens the scanner
	 * directly without any prompt.
	 */
	private final void onNearbyLocationFeedEntryScanButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
		mLogger.logWithLocation(new CBEvent(EventType.SCAN_PUNCHCARD_FROM_HOME), getWorkerHandler());
		
		final Intent intent;
		intent = new Intent(getActivity(), CBPunchScannerActivity.class);
		
		startActivity(intent);
	}
	
	/**
	 * Opens the nearby locations list around the entry's reference coordinates, limited to the
	 * market radius from the current user's details and to free and full-access coupons.
	 */
	private final void onNearbyLocationFeedEntryNearbyButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {		
		mLogger.log(new CBEvent(EventType.TAP_MORE_NEARBY_COUPONS));
		
		final UserDetails userDetails;
		final CBGetLocationsParams getLocationsParams;
		
		userDetails  = mApiManager.getUserSession().getUserDetails();
		
		getLocationsParams = new CBGetLocationsParams();
		getLocationsParams.setLatitude(nearbyLocationFeedEntry.getReferenceLocationLatitude());
		getLocationsParams.setLongitude(nearbyLocationFeedEntry.getReferenceLocationLongitude());
		getLocationsParams.setFreeCouponsFilter(true);
		getLocationsParams.setFullAccessCouponsFilter(true);
		getLocationsParams.setRadius(userDetails.getMarketRadius());
		getLocationsParams.setSortOption(SortOption.NEARBY);
		
		final Intent intent;
		
		intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", getLocationsParams);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);
	}
	
	/**
	 * If the location already belongs to any user collection, asks whether to add it or remove it;
	 * otherwise goes straight to adding. Both paths start activities for the two request codes
	 * whose results onActivityResult keeps from the superclass.
	 */
	private final void onNearbyLocationFeedEntryCollectionsButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
		final CBLocation location;
		
		location = nearbyLocationFeedEntry.getLocation();
		
		if (ArrayUtil.length(location.getUserCollections()) > 0) {
			final AlertDialogFragment alertDialogFragment;
			
			alertDialogFragment = new AlertDialogFragment();
		
			final View.OnClickListener onClickListener;
			onClickListener = new View.OnClickListener() {
				@Override
				public final void onClick(final View view) {
					alertDialogFragment.dismiss();
					
					final int viewId = view.getId();
					if (viewId == R.id.button_negative) {
						onRemoveFromCollections(location);
					} else if (viewId == R.id.button_positive) {
						onAddToCollection(location);
					}
				}
			};
			
			alertDialogFragment.setTitle(getString(R.string.KWhatWouldYouLikeToChangeQ));
			alertDialogFragment.setPositiveButton(getString(R.string.KAddToCollection), onClickListener);
			alertDialogFragment.setNegativeButton(getString(R.string.KRemoveFromCollections), onClickListener);
			alertDialogFragment.setNeutralButton(getString(R.string.KCancel), onClickListener);
			
			alertDialogFragment.show(getFragmentManager(), null);
		} else {
			onAddToCollection(location);
		}
	}
	
	/**
	 * The tag is handled as a deep-link URI and ignored when it is empty.
	 */
	private final void onNearbyLocationFeedEntryNoLocationTextViewClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex, final String tag) {
		if (StringUtil.length(tag) > 0) {
			CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(tag));
		}
	}
	
	private final void onAddToCollection(final CBLocation location) {
		final Intent intent;
		
		intent = new Intent(getActivity(), CBAddToUserCollectionActivity.class);
		intent.putExtra("LOCATION", location);
		
		startActivityForResult(intent, REQUEST_CODE_ADD_TO_COLLECTION);
	}
	
	private final void onRemoveFromCollections(final CBLocation location) {
		final Intent intent;
		
		intent = new Intent(getActivity(), CBRemoveFromUserCollectionsActivity.class);
		intent.putExtra("LOCATION", location);
		
		startActivityForResult(intent, REQUEST_CODE_REMOVE_FROM_COLLECTION);
	}
	
	/**
	 * Resets all feed state and starts the four loads in parallel; onResume and pull-to-refresh
	 * both call it. mAdapterFeedEntries is left as it is, so the old rows stay on screen until
	 * onLoaderTerminated rebuilds them after the last loader ends.
	 */
	public final void load() {
		mRebuildFeed    = true;
		mReachedFeedEnd = false;
		
		mNearbyLocationFeedEntry = null;
		mFeaturedFeedEntries = null;
		mTipFeedEntry        = null;
		
		mFeedEntries.clear();
		mVisibleFeedEntriesUniqueIds.clear();
		
		loadNearbyLocation(null);
		loadFeaturedFeedEntries();
		loadTip();
		loadFeedEntries();
	}
	
	/**
	 * Fetches the single nearest location. Without a usable reference (null, or NaN coordinates),
	 * it uses the last known fix if that fix is younger than five minutes; otherwise it starts a
	 * one-shot wait and returns, and the listener calls this method again with the new fix. The
	 * loader ID is added first, so a rebuild also waits through the location wait.
	 */
	private final void loadNearbyLocation(Location referenceLocation) {
		mActiveLoaders.add(CBGetLocationsLoader.LOADER_ID);
		
		// Progress indicators are keyed by the loader class hash code and are skipped while the
		// pull-to-refresh spinner is already showing.
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showIndeterminateProgress(CBGetLocationsLoader.class.hashCode());
		}
		
		if (referenceLocation == null ||
			Double.isNaN(referenceLocation.getLatitude()) || 
			Double.isNaN(referenceLocation.getLongitude())) {
			referenceLocation = mLocationManager.getLastLocation();
			
			if (referenceLocation == null || GeoUtils.getLocationAgeMs(referenceLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
				// Any earlier wait is stopped before the listener is replaced, so only one
				// one-shot request is active at a time.
				synchronized (mLocationManager) {
					if (mPendingLocationListener != null) {
						mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
						mPendingLocationListener = null;
					}
					
					mPendingLocationListener = new LocationListener() {
						@Override
						public final void onLocationChanged(final Location location) {
							// The field is cleared before reloading, so a second callback does not
							// load again. A wait already cancelled by onPause finds the field null
							// and does nothing.
							synchronized (mLocationManager) {
								mLocationManager.stopLocationUpdatesAsync(this);

								if (mPendingLocationListener != null) {
									mPendingLocationListener = null;
									
									loadNearbyLocation(location);									
								}
							}
						}
					};
					
					// Passes a 2000 ms wait, an unbounded accuracy threshold and a single
					// high-accuracy update request with zero interval and zero displacement.
					final long   WAIT_TIME_MS = 2 * 1000;
					final float  MIN_ACCURACY = Float.POSITIVE_INFINITY;
					final boolean STOP_AFTER_ACCURACY_ACHIEVED = true;
					final boolean STOP_AFTER_FIRST_FIX = true;
					
					GeoUtils.tryUpdateLocation(new LocationRequest()
					    			 				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					    			 				.setInterval(0)
					    			 				.setFastestInterval(0)
					    			 				.setSmallestDisplacement(0.0f)
					    			 				.setNumUpdates(1),
							   					       mPendingLocationListener, WAIT_TIME_MS, MIN_ACCURACY, STOP_AFTER_ACCURACY_ACHIEVED, STOP_AFTER_FIRST_FIX);
					
					return;
				}
			}
		}
		
		// Stored before the request, so the fallback in onNearbyLocationLoaded and curated
		// collection taps use the same coordinates.
		mReferenceLocation = referenceLocation;
		
		final CBGetLocationsParams params;

		params = new CBGetLocationsParams();
		// Page 0 of size 1 sorted by NEARBY asks for only the closest location within the user's
		// market radius, limited to free and full-access coupons.
		params.setPageIndex(0);
		params.setPageSize(1);
		params.setLatitude(referenceLocation.getLatitude());
		params.setLongitude(referenceLocation.getLongitude());
		params.setRadius(mApiManager.getUserSession().getUserDetails().getMarketRadius());
		params.setFreeCouponsFilter(true);
		params.setFullAccessCouponsFilter(true);
		params.setSortOption(SortOption.NEARBY);
		
		
		final Bundle bundle;
		
		bundle = new Bundle();
		bundle.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, params);
		bundle.putParcelable(EXTRA_REFERENCE_LOCATION, referenceLocation);
		
		getLoaderManager().initLoader(CBGetLocationsLoader.LOADER_ID, bundle, this);
	}
	
	/**
	 * On HTTP 200, passes the first returned location (or null for an empty list) on, together
	 * with the loader's reference coordinates and accuracy. Any other outcome shows an error
	 * toast, but only while the fragment is visible.
	 */
	private final void onLoadNearbyLocationFinished(final CBGetLocationsLoader loader, final CBApiLoadResult<List<net.obriro.sdk.model.Location>> result) {
		mActiveLoaders.remove(CBGetLocationsLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBGetLocationsLoader.class.hashCode());
		
		final HttpResponse<List<net.obriro.sdk.model.Location>> response;
		
		response = result.getResult();
		
		if (response != null && response.getCode() == 200) {
			final List<net.obriro.sdk.model.Location> locations;
			final CBLocation                               nearbyLocation;
			final Location                                 referenceLocation;
			
			locations = response.getObject();
			
			nearbyLocation = locations != null && locations.size() > 0 ? new CBLocation(locations.get(0)) : null;
			referenceLocation = loader.getReferenceLocation();
			
			onNearbyLocationLoaded(referenceLocation.getLatitude(), referenceLocation.getLongitude(), referenceLocation.getAccuracy(), nearbyLocation);
		} else {
			byte[] responseData;
			String errorText;
			String errorMessage;
			
			errorText    = null;
			errorMessage = null;
			
			// The error body is parsed as a JSON error response and the first error's message is
			// shown. An unparsable body is logged, and the generic loading-error text is used
			// instead.
			responseData = response != null ? response.getData() : null;
			if (responseData != null && responseData.length > 0) {
				errorText = new String(responseData);
			}
			
			try {
				final JSONObject   responseErrorJson;
				final ResponseError responseErrorObject;
				final ResponseError.Error[] responseErrors;
				
				responseErrorJson   = errorText != null ? new JSONObject(errorText) : null;

				responseErrorObject = responseErrorJson != null ? new ResponseError(responseErrorJson) : null;
				responseErrors      = responseErrorObject != null ? responseErrorObject.getErrors() : null;
				
				if (responseErrors != null && responseErrors.length > 0) {
					errorMessage = responseErrors[0].getMessage();
				}
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * A found location becomes a new nearby entry that holds the location and the reference
	 * coordinates. When none is found, the entry is built later by the online-offer count and
	 * place-name loaders, run around mReferenceLocation.
	 */
	private final void onNearbyLocationLoaded(final double referenceLocationLatitude, 
											  final double referenceLocationLongitude, 
											  final float  referenceLocationAccuracy, 
											  final CBLocation nearbyLocation) {
		if (nearbyLocation != null) {
			mNearbyLocationFeedEntry = new CBNearbyLocationFeedEntry();
			
			mNearbyLocationFeedEntry.setReferenceLocationLatitude(referenceLocationLatitude);
			mNearbyLocationFeedEntry.setReferenceLocationLongitude(referenceLocationLongitude);
			mNearbyLocationFeedEntry.setReferenceLocationAccuracy(referenceLocationAccuracy);
			mNearbyLocationFeedEntry.setLocation(nearbyLocation);
		} else {
			loadOnlineOffersCountAndReverseGeocodedLocation(mReferenceLocation);
		}
	}
	
	/**
	 * Starts the online-offer count loader and the reverse-geocode loader for the same point,
	 * using the same location fallback and one-shot wait as loadNearbyLocation. Both IDs are added
	 * before any wait, and this call runs inside the nearby handler before that loader's own
	 * termination check, so no rebuild happens in between.
	 */
	private final void loadOnlineOffersCountAndReverseGeocodedLocation(Location referenceLocation) {
		mActiveLoaders.add(CBGetCountsLoader.LOADER_ID);
		mActiveLoaders.add(CBReverseGeocodedLocationLoader.LOADER_ID);
		
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showIndeterminateProgress(CBGetCountsLoader.class.hashCode());
			showIndeterminateProgress(CBReverseGeocodedLocationLoader.class.hashCode());
		}
		
		if (referenceLocation == null ||
			Double.isNaN(referenceLocation.getLatitude()) ||
			Double.isNaN(referenceLocation.getLongitude())) {
			referenceLocation = mLocationManager.getLastLocation();
			
			if (referenceLocation == null || GeoUtils.getLocationAgeMs(referenceLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
				synchronized (mLocationManager) {
					if (mPendingLocationListener != null) {
						mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
						mPendingLocationListener = null;
					}
					
					mPendingLocationListener = new LocationListener() {
						@Override
						public final void onLocationChanged(final Location location) {
							synchronized (mLocationManager) {
								mLocationManager.stopLocationUpdatesAsync(this);
								
								if (mPendingLocationListener != null) {
									mPendingLocationListener = null;
									
									loadOnlineOffersCountAndReverseGeocodedLocation(location);
								}
							}
						}
					};
					
					final long   WAIT_TIME_MS = 2 * 1000;
					final float  MIN_ACCURACY = Float.POSITIVE_INFINITY;
					final boolean STOP_AFTER_ACCURACY_ACHIEVED = true;
					final boolean STOP_AFTER_FIRST_FIX = true;
					
					GeoUtils.tryUpdateLocation(new LocationRequest()
				     			 				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				     			 				.setInterval(0)
				     			 				.setFastestInterval(0)
				     			 				.setSmallestDisplacement(0.0f)
				     			 				.setNumUpdates(1),
				     				   mPendingLocationListener, WAIT_TIME_MS, MIN_ACCURACY, STOP_AFTER_ACCURACY_ACHIEVED, STOP_AFTER_FIRST_FIX);

					
					return;
				} 
			}
		}
		
		final CBGetCountsParams getCountsParams;
		
		getCountsParams = new CBGetCountsParams();
		// Only the online count type is requested, within the user's market radius.
		getCountsParams.setTypes(new String[] { "online" });
		getCountsParams.setLatitude(referenceLocation.getLatitude());
		getCountsParams.setLongitude(referenceLocation.getLongitude());
		getCountsParams.setRadius(mApiManager.getUserSession().getUserDetails().getMarketRadius());
		getCountsParams.setFreeAccessFilter(true);
		getCountsParams.setFullAccessFilter(true);
		
		final Bundle bundle1;
		
		bundle1 = new Bundle();
		bundle1.putParcelable(EXTRA_GET_COUNTS_PARAMS, getCountsParams);
		
		final Bundle bundle2;
		
		bundle2 = new Bundle();
		bundle2.putDouble(EXTRA_LATITUDE, referenceLocation.getLatitude());
		bundle2.putDouble(EXTRA_LONGITUDE, referenceLocation.getLongitude());
		
		final LoaderManager loaderManager;
		
		loaderManager = getLoaderManager();
		
		loaderManager.initLoader(CBGetCountsLoader.LOADER_ID, bundle1, this);
		loaderManager.initLoader(CBReverseGeocodedLocationLoader.LOADER_ID, bundle2, this);
	}
	
	/**
	 * On HTTP 200, picks the first count whose type is exactly "online" and passes it (or null)
	 * on, together with the request coordinates. Failures show the same parsed error toast as the
	 * other handlers.
	 */
	private final void onLoadOnlineOffersCountFinished(final CBGetCountsLoader loader, final CBApiLoadResult<List<Count>> result) {
		mActiveLoaders.remove(CBGetCountsLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBGetCountsLoader.class.hashCode());
		
		final HttpResponse<List<Count>> response;
		
		response = result.getResult();
		
		if (response != null && response.getCode() == 200) {
			final GetCountsParams getCountsParams;
			
			getCountsParams = loader.getParams();
			
			Count                   count, resultCount;
			CBCount                 onlineOffersCount;
			List<net.obriro.sdk.model.Count>                 counts;
			
			count  = resultCount = null;
			counts = response.getObject();
			if (counts != null && counts.size() > 0) {
				for (final Iterator<Count> countsIterator = counts.iterator(); resultCount == null && countsIterator.hasNext();) {
					count = countsIterator.next();
					
					if (count.getType().equals("online")) {
						resultCount = count;
						
						break;
					}
				}
			}
			
			onlineOffersCount = resultCount != null ? new CBCount(resultCount) : null;
			
			onOnlineOffersCountLoaded(getCountsParams.getLatitude(), getCountsParams.getLongitude(), onlineOffersCount);
		} else {
			byte[] responseData;
			String errorText;
			String errorMessage;
			
			errorText    = null;
			errorMessage = null;
			
			responseData = response != null ? response.getData() : null;
			if (responseData != null && responseData.length > 0) {
				errorText = new String(responseData);
			}
			
			try {
				final JSONObject   responseErrorJson;
				final ResponseError responseErrorObject;
				final ResponseError.Error[] responseErrors;
				
				responseErrorJson   = errorText != null ? new JSONObject(errorText) : null;

				responseErrorObject = responseErrorJson != null ? new ResponseError(responseErrorJson) : null;
				responseErrors      = responseErrorObject != null ? responseErrorObject.getErrors() : null;
				
				if (responseErrors != null && responseErrors.length > 0) {
					errorMessage = responseErrors[0].getMessage();
				}
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Creates the nearby entry from the request coordinates if the geocode handler has not already
	 * done so, then sets the count. The two handlers can finish in either order and share one
	 * entry.
	 */
	private final void onOnlineOffersCountLoaded(final double latitude, final double longitude, final CBCount onlineOffersCount) {
		if (mNearbyLocationFeedEntry == null) {
			mNearbyLocationFeedEntry = new CBNearbyLocationFeedEntry();
			mNearbyLocationFeedEntry.setReferenceLocationLatitude(latitude);
			mNearbyLocationFeedEntry.setReferenceLocationLongitude(longitude);
		}
		
		mNearbyLocationFeedEntry.setOnlineOffersCount(onlineOffersCount);
	}
	
	/**
	 * Null or empty place names are dropped, which leaves the entry without reverse-geocoded text.
	 */
	private final void onLoadReverseGeocodedLocationFinished(final CBReverseGeocodedLocationLoader loader, final CBLoadResult<String> result) {
		mActiveLoaders.remove(CBReverseGeocodedLocationLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBReverseGeocodedLocationLoader.class.hashCode());
		
		final String reverseGeocodedLocation;
		
		reverseGeocodedLocation = result.getResult();
		if (StringUtil.length(reverseGeocodedLocation) > 0) {
			onReverseGeocodedLocationLoaded(loader.getLatitude(), loader.getLongitude(), reverseGeocodedLocation);
		}
	}
	
	private final void onReverseGeocodedLocationLoaded(final double latitude, final double longitude, final String reverseGeocodedLocation) {
		if (mNearbyLocationFeedEntry == null) {
			mNearbyLocationFeedEntry = new CBNearbyLocationFeedEntry();
			mNearbyLocationFeedEntry.setReferenceLocationLatitude(latitude);
			mNearbyLocationFeedEntry.setReferenceLocationLongitude(longitude);
		}
		
		mNearbyLocationFeedEntry.setReverseGeocodedLocation(reverseGeocodedLocation);
	}
	
	/**
	 * Requests FEATURED_FEED_ENTRIES_COUNT featured entries in one call.
	 */
	private final void loadFeaturedFeedEntries() {
		mActiveLoaders.add(CBGetFeedFeaturedEntriesLoader.LOADER_ID);
		
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showIndeterminateProgress(CBGetFeedFeaturedEntriesLoader.class.hashCode());
		}
		
		final CBGetFeedFeaturedEntriesParams params;
		
		params = new CBGetFeedFeaturedEntriesParams();
		params.setCount(FEATURED_FEED_ENTRIES_COUNT);
		
		final Bundle bundle;
		
		bundle = new Bundle();
		bundle.putParcelable(EXTRA_GET_FEED_FEATURED_ENTRIES_PARAMS, params);
		
		getLoaderManager().initLoader(CBGetFeedFeaturedEntriesLoader.LOADER_ID, bundle, this);
	}
	
	/**
	 * On HTTP 200, stores the featured entries; otherwise shows the parsed error toast while
	 * visible and leaves mFeaturedFeedEntries null.
	 */
	private final void onLoadFeaturedFeedEntriesFinished(final CBApiLoadResult<List<FeedEntry>> result) {
		mActiveLoaders.remove(CBGetFeedFeaturedEntriesLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBGetFeedFeaturedEntriesLoader.class.hashCode());
		
		final HttpResponse<List<FeedEntry>> response;
		
		response = result.getResult();
		
		if (response != null && response.getCode() == 200) {
			final List<FeedEntry> featuredFeedEntries;
			
			featuredFeedEntries = response.getObject();
			
			onFeaturedFeedEntriesLoaded(featuredFeedEntries);
		} else {
			byte[] responseData;
			String errorText;
			String errorMessage;
			
			errorText    = null;
			errorMessage = null;
			
			responseData = response != null ? response.getData() : null;
			if (responseData != null && responseData.length > 0) {
				errorText = new String(responseData);
			}
			
			try {
				final JSONObject   responseErrorJson;
				final ResponseError responseErrorObject;
				final ResponseError.Error[] responseErrors;
				
				responseErrorJson   = errorText != null ? new JSONObject(errorText) : null;

				responseErrorObject = responseErrorJson != null ? new ResponseError(responseErrorJson) : null;
				responseErrors      = responseErrorObject != null ? responseErrorObject.getErrors() : null;
				
				if (responseErrors != null && responseErrors.length > 0) {
					errorMessage = responseErrors[0].getMessage();
				}
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData), Toast.LENGTH_LONG)
					.show();
			}
		}
	}
	
	/**
	 * Converts each server entry into its parcelable form. A null list leaves mFeaturedFeedEntries
	 * null, so no featured rows are shown and no deduplication happens.
	 */
	private final void onFeaturedFeedEntriesLoaded(final List<FeedEntry> featuredFeedEntries) {
		if (featuredFeedEntries != null) {
			mFeaturedFeedEntries = new ArrayList<CBFeedEntry>(featuredFeedEntries.size());
			
			for (final FeedEntry featuredFeedEntry : featuredFeedEntries) {
				mFeaturedFeedEntries.add(CBFeedEntry.Util.toParcelableFeedEntry(featuredFeedEntry));
			}
		}
	}
	
	/**
	 * Requests a single tip.
	 */
	private final void loadTip() {
		mActiveLoaders.add(CBGetTipsLoader.LOADER_ID);
		
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showIndeterminateProgress(CBGetTipsLoader.class.hashCode());
		}
		
		final CBGetTipsParams params;
		
		params = new CBGetTipsParams();
		params.setLimit(1);
		
		final Bundle bundle;
		
		bundle = new Bundle();
		bundle.putParcelable(EXTRA_GET_TIPS_PARAMS, params);
		
		getLoaderManager().initLoader(CBGetTipsLoader.LOADER_ID, bundle, this);
	}
	
	/**
	 * Keeps only the first tip of a successful response; an empty list leaves mTipFeedEntry null,
	 * so the rebuild adds no tip row.
	 */
	private final void onLoadTipFinished(final CBApiLoadResult<List<Tip>> result) {
		mActiveLoaders.remove(CBGetTipsLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBGetTipsLoader.class.hashCode());
		
		final HttpResponse<List<Tip>> response;
		
		response = result.getResult();
		
		if (response != null && response.getCode() == 200) {
			final List<Tip> tips;
			
			tips = response.getObject();
			
			if (tips != null && tips.size() > 0) {
				onTipLoaded(tips.get(0));
			}
		} else {
			byte[] responseData;
			String errorText;
			String errorMessage;
			
			errorText    = null;
			errorMessage = null;
			
			responseData = response != null ? response.getData() : null;
			if (responseData != null && responseData.length > 0) {
				errorText = new String(responseData);
			}
			
			try {
				final JSONObject   responseErrorJson;
				final ResponseError responseErrorObject;
				final ResponseError.Error[] responseErrors;
				
				responseErrorJson   = errorText != null ? new JSONObject(errorText) : null;

				responseErrorObject = responseErrorJson != null ? new ResponseError(responseErrorJson) : null;
				responseErrors      = responseErrorObject != null ? responseErrorObject.getErrors() : null;
				
				if (responseErrors != null && responseErrors.length > 0) {
					errorMessage = responseErrors[0].getMessage();
				}
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private final void onTipLoaded(final Tip aTip) {
		mTipFeedEntry = new CBTipFeedEntry(new CBTip(aTip));
	}
	
	/**
	 * First-page request. The offset is the current time in whole seconds; for example, 123456789
	 * ms gives "123456".
	 */
	private final void loadFeedEntries() {
		final CBGetFeedParams params;
		
		params = new CBGetFeedParams();
		params.setSortingScoreOffset(String.valueOf(System.currentTimeMillis() / 1000));
		loadFeedEntries(params);
	}
	
	/**
	 * Used for both the first page and paging. The ID it adds to mActiveLoaders is what stops
	 * onFeedScrolled from requesting a second page while one runs.
	 */
	private final void loadFeedEntries(final CBGetFeedParams params) {
		mActiveLoaders.add(CBGetFeedLoader.LOADER_ID);
		
		if (!mSwipeRefreshLayout.isRefreshing()) {
			showIndeterminateProgress(CBGetFeedLoader.class.hashCode());
		}
			
		final Bundle bundle;
		
		bundle = new Bundle();
		bundle.putParcelable(EXTRA_GET_FEED_PARAMS, params);
		
		getLoaderManager().initLoader(CBGetFeedLoader.LOADER_ID, bundle, this);
	}
	
	/**
	 * Appends a successful page. A failed page shows the error toast and leaves mReachedFeedEnd
	 * unchanged, so the next scroll near the end asks again.
	 */
	private final void onLoadFeedEntriesFinished(final CBApiLoadResult<List<FeedEntry>> result) {
		mActiveLoaders.remove(CBGetFeedLoader.LOADER_ID);
		
		hideIndeterminateProgress(CBGetFeedLoader.class.hashCode());
		
		final HttpResponse<List<FeedEntry>> response;
		
		response = result.getResult();
		
		if (response != null && response.getCode() == 200) {
			final List<FeedEntry> feedEntries;
			
			feedEntries = response.getObject();
			
			onFeedEntriesLoaded(feedEntries);
		} else {
			byte[] responseData;
			String errorText;
			String errorMessage;
			
			errorText    = null;
			errorMessage = null;
			
			responseData = response != null ? response.getData() : null;
			if (responseData != null && responseData.length > 0) {
				errorText = new String(responseData);
			}
			
			try {
				final JSONObject   responseErrorJson;
				final ResponseError responseErrorObject;
				final ResponseError.Error[] responseErrors;
				
				responseErrorJson   = errorText != null ? new JSONObject(errorText) : null;

				responseErrorObject = responseErrorJson != null ? new ResponseError(responseErrorJson) : null;
				responseErrors      = responseErrorObject != null ? responseErrorObject.getErrors() : null;
				
				if (responseErrors != null && responseErrors.length > 0) {
					errorMessage = responseErrors[0].getMessage();
				}
			} catch (final Throwable ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData), Toast.LENGTH_LONG)
					.show();
			}
		}
	}
	
	/**
	 * Pages are appended in arrival order; a null or empty page marks the end of the feed.
	 */
	private final void onFeedEntriesLoaded(final List<FeedEntry> feedEntries) {
		int feedEntriesCount;
		
		feedEntriesCount = feedEntries != null ? feedEntries.size() : 0;
		
		if (feedEntriesCount > 0) {
			for (final FeedEntry feedEntry : feedEntries) {
				mFeedEntries.add(CBFeedEntry.Util.toParcelableFeedEntry(feedEntry));
			}
		} else {
			mReachedFeedEnd = true;
		}
	}
	
	/**
	 * Tells the base class which event types to deliver to handleEvent.
	 */
	@Override
	protected Class<? extends Event>[] getHandledEvents() {
		return EVENTS;
	}
	
	/**
	 * Dispatches the three collection events to the nearby-location updates, then lets the
	 * superclass handle every event as well.
	 */
	@Override
	protected void handleEvent(final Event event) {
		if (event instanceof CBUserCollectionDeletedEvent) {
			final CBUserCollectionDeletedEvent userCollectionDeletedEvent;
			
			userCollectionDeletedEvent = (CBUserCollectionDeletedEvent) event;
			
			onUserCollectionDeletedEvent(userCollectionDeletedEvent.collectionId);
		} else if (event instanceof CBUserCollectionChangedEvent) {
			final CBUserCollectionChangedEvent userCollectionChangedEvent;
			
			userCollectionChangedEvent = (CBUserCollectionChangedEvent) event;
			
			onUserCollectionChangedEvent(userCollectionChangedEvent.operation, 
										 userCollectionChangedEvent.collectionId, 
										 userCollectionChangedEvent.organizationId, 
										 userCollectionChangedEvent.locationIds);
		} else if (event instanceof CBMultipleUserCollectionsChangedEvent) {
			final CBMultipleUserCollectionsChangedEvent multipleUserCollectionsChangedEvent;
			
			multipleUserCollectionsChangedEvent = (CBMultipleUserCollectionsChangedEvent) event;
			
			onMultipleUserCollectionsChangedEvent(multipleUserCollectionsChangedEvent.operation, 
												  multipleUserCollectionsChangedEvent.collectionIds, 
												  multipleUserCollectionsChangedEvent.organizationId, 
												  multipleUserCollectionsChangedEvent.locationIds);
		}
		
		super.handleEvent(event);
	}
	
	/**
	 * Drops the deleted collection from the nearby location's collection list. Example: three
	 * collections with one matching ID leave two, no match changes nothing, and removing the last
	 * one stores null. The adapter is refreshed only when the count changed.
	 */
	private final void onUserCollectionDeletedEvent(final String collectionId) {
		final CBLocation location;
		
		location = mNearbyLocationFeedEntry != null ? mNearbyLocationFeedEntry.getLocation() : null;
		if (location == null) {
			return;
		}
		
		final UserCollection[] userCollections;
		final int              userCollectionsCount;
		
		userCollections             = location.getUserCollections();
		userCollectionsCount        = userCollections != null ? userCollections.length : 0;
				
		final List<UserCollection> userCollectionsHelperList;
		
		userCollectionsHelperList = new ArrayList<UserCollection>();
		
		if (userCollectionsCount > 0) {
			for (final UserCollection userCollection : userCollections) {
				if (SafeComparator.STRING.compare(userCollection.getUserCollectionId(), collectionId) != 0) {
					userCollectionsHelperList.add(userCollection);
				}
			}
		}
		
		final int adapterUserCollectionsCount;
		
		adapterUserCollectionsCount = userCollectionsHelperList.size();
		if (adapterUserCollectionsCount != userCollectionsCount) {
			location.setUserCollections(adapterUserCollectionsCount > 0 ? userCollectionsHelperList.toArray(new UserCollection[adapterUserCollectionsCount]) : null);
			
			mFeedAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Applies an add or a remove of one collection to the nearby location when the event concerns
	 * that location: by organization ID when the event has one, otherwise by membership in its
	 * location IDs. An addition appends a collection holding only the ID unless that ID is already
	 * present; a removal keeps every other collection.
	 */
	private final void onUserCollectionChangedEvent(final int operation, final String collectionId, final String organizationId, final String[] locationIds) {
		final CBLocation location;
		
		location = mNearbyLocationFeedEntry != null ? mNearbyLocationFeedEntry.getLocation() : null;
		if (location == null) {
			return;
		}
		
		final String  locationId, locationOrganizationId;
		boolean       locationIdChanged;
		
		locationId             = location.getId();
		locationOrganizationId = location.getOrganizationId();
		locationIdChanged      = false;
		if (StringUtil.length(organizationId) > 0) {
			if (SafeComparator.STRING.compare(locationOrganizationId, organizationId) == 0) {
				locationIdChanged = true;
			}
		} else if (ArrayUtil.length(locationIds) > 0) {
			for (final String id : locationIds) {
				if (SafeComparator.STRING.compare(locationId, id) == 0) {
					locationIdChanged = true;
					
					break;
				}
			}
		}
		
		if (locationIdChanged) {
			final UserCollection[] userCollections;
			final int              userCollectionsCount;
			
			userCollections             = location.getUserCollections();
			userCollectionsCount        = userCollections != null ? userCollections.length : 0;
					
			final List<UserCollection> userCollectionsHelperList;
			
			userCollectionsHelperList = new ArrayList<UserCollection>(userCollectionsCount);
			
			// Operation 0 adds the collection, operation 1 removes it.
			if (operation == CBUserCollectionChangedEvent.ADDED) {
				boolean collectionIdFound;
				
				collectionIdFound = false; 
				
				if (userCollectionsCount > 0) {
					for (final UserCollection userCollection : userCollections) {
						userCollectionsHelperList.add(userCollection);
						
						if (SafeComparator.STRING.compare(collectionId, userCollection.getId()) == 0) {
							collectionIdFound = true;
						}
					}
				}
				
				if (!collectionIdFound) {
					final UserCollection userCollection;
					
					userCollection = new CBUserCollection();
					userCollection.setId(collectionId);
					
					userCollectionsHelperList.add(userCollection);
				}
			} else if (operation == CBUserCollectionChangedEvent.REMOVED) {
				if (userCollectionsCount > 0) {
					for (final UserCollection userCollection : userCollections) {
						if (SafeComparator.STRING.compare(collectionId, userCollection.getId()) != 0) {
							userCollectionsHelperList.add(userCollection);
						}
					}
				}
			}
			
			final int adapterUserCollectionsCount;
			
			adapterUserCollectionsCount = userCollectionsHelperList.size();
			// The count comparison detects the change: adding an ID already present or removing an
			// absent one leaves the count, the location and the adapter as they were.
			if (adapterUserCollectionsCount != userCollectionsCount) {
				location.setUserCollections(adapterUserCollectionsCount > 0 ? userCollectionsHelperList.toArray(new UserCollection[adapterUserCollectionsCount]) : null);
				
				mFeedAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Applies the same operation and filters once for each collection ID, in array order.
	 */
	private final void onMultipleUserCollectionsChangedEvent(final int operation, final String[] collectionIds, final String organizationId, final String[] locationIds) {
		final int collectionIdsCount;
		
		collectionIdsCount = ArrayUtil.length(collectionIds);
		
		for (int i = 0; i < collectionIdsCount; ++i) {
			onUserCollectionChangedEvent(operation, collectionIds[i], organizationId, locationIds);
		}
	}
	
	/**
	 * Forwards each adapter callback to the fragment method of the same name, with the same
	 * arguments.
	 */
	private final FeedAdapter.FeedEntriesListener mFeedEntriesListener = new FeedAdapter.FeedEntriesListener() {
		@Override
		public final void onFeedEntryClicked(final View view, final CBFeedEntry feedEntry, final int feedEntryIndex) {
			CBFeedFragment.this.onFeedEntryClicked(view, feedEntry, feedEntryIndex);
		}
		
		@Override
		public final void onNearbyLocationFeedEntryTagClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex, final String tag) {
			CBFeedFragment.this.onNearbyLocationFeedEntryTagClicked(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex, tag);
		}
		
		@Override
		public final void onNearbyLocationFeedEntryScanButtonShown(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
			CBFeedFragment.this.onNearbyLocationFeedEntryScanButtonShown(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex);
		}

		@Override
		public final void onNearbyLocationFeedEntryScanButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
			CBFeedFragment.this.onNearbyLocationFeedEntryScanButtonClicked(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex);
		}
		
		@Override
		public final void onNearbyLocationFeedEntryNearbyButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
			CBFeedFragment.this.onNearbyLocationFeedEntryNearbyButtonClicked(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex);
		}
		
		@Override
		public final void onNearbyLocationFeedEntryCollectionsButtonClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex) {
			CBFeedFragment.this.onNearbyLocationFeedEntryCollectionsButtonClicked(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex);
		}

		@Override
		public void onNearbyLocationFeedEntryNoLocationTextViewClicked(final CBNearbyLocationFeedEntry nearbyLocationFeedEntry, final int nearbyLocationFeedEntryIndex, final String tag) {
			CBFeedFragment.this.onNearbyLocationFeedEntryNoLocationTextViewClicked(nearbyLocationFeedEntry, nearbyLocationFeedEntryIndex, tag);
		}
	};
	
	/**
	 * Lets each view holder decide its own swipe directions and disables drag reordering. A
	 * completed swipe hides the entry. While a row moves, the space behind it shows a hide icon
	 * above a hide label at the edge being uncovered.
	 */
	private final ItemTouchHelper.Callback mFeedEntriesTouchHelperCallback = new ItemTouchHelper.Callback() {
		private final int SWIPE_BACKGROUND_PADDING_DP = 10;
		
		private final Context   mContext;
		private final Resources mResources;
		
		private final int mSwipeBackgroundPadding;
		
		private final Drawable mSwipeIconDrawable;
		private final String   mSwipeLabel;
		private final int      mSwipeLabelTextSize;
		private final Typeface mTypeface;
		
		private final Rect mSwipeLabelBounds;
		private final Paint mPaint;
		{
			// Resources are resolved once from the application context when the callback is
			// created. The icon is mutated so that the colour filter below changes only this
			// instance and not the drawable's shared state.
			mContext   = CBApplication.getInstance();
			mResources = mContext.getResources();
			
			// 10 dp converted to pixels, for example 30 px at a display density of 3.
			mSwipeBackgroundPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_BACKGROUND_PADDING_DP, mResources.getDisplayMetrics());
			
			mSwipeIconDrawable  = CompatUtils.Resources.getDrawable(mResources, R.drawable.icon_hide).mutate();
			mSwipeLabel         = mResources.getString(R.string.KHideU);
			mSwipeLabelTextSize = mResources.getDimensionPixelSize(R.dimen.KMetaTextSize);
			mTypeface           = ResourcesCompat.getFont(mContext, R.font.font_family_public_sans_regular);
			
			mSwipeLabelBounds = new Rect();
			
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		
		@Override
		public final int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
			return ((FeedAdapter.FeedEntryViewHolder) viewHolder).getMovementFlags();
		}

		@Override
		public final boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public final void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
			onFeedEntrySwiped((FeedAdapter.FeedEntryViewHolder) viewHolder, direction);
		}

		@Override
		public final void onChildDraw(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float deltaX, final float deltaY, final int actionState, final boolean isActionStateDragging) {
				final int color;
				
				color = CompatUtils.Resources.getColor(mResources, R.color.KGray2);
				
				// A row that has moved gets a fixed background colour behind it; at rest, the
				// rectangle is drawn with colour 0, which is fully transparent.
				if (Float.compare(deltaX, 0) != 0) {
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(0xFFF2F2F2);
				} else {
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(0);
				}
				
				final View view;
				
				view = ((FeedAdapter.FeedEntryViewHolder) viewHolder).view;
				
				canvas.drawRect(recyclerView.getLeft(), view.getTop(), recyclerView.getWidth(), view.getTop() + view.getHeight(), mPaint);
				
				mSwipeIconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				
				mPaint.setColor(color);
				mPaint.setTextSize(mSwipeLabelTextSize);
				mPaint.setTypeface(mTypeface);
				
				// Label bounds are measured once with the label paint settings and reused on later
				// frames.
				if (mSwipeLabelBounds.isEmpty()) {
					mPaint.getTextBounds(mSwipeLabel, 0, mSwipeLabel.length(), mSwipeLabelBounds);
				}
				
				final int swipeIconWidth, swipeIconHeight, swipeBackgroundContentWidth, swipeBackgroundContentHeight, swipeBackgroundHeight;
				int       swipeLeft, swipeTop;
				
				swipeIconWidth               = mSwipeIconDrawable.getIntrinsicWidth();
				swipeIconHeight              = mSwipeIconDrawable.getIntrinsicHeight();
				// Worked example: a 24×24 icon, a 40 by 12 label, 30 px padding and a 200 px row
				// give a content width of 40 and a height of (int)(1.25 × 36) = 45. Swiping right
				// puts the icon at left + 38 with its top at top + 77, and the label at left + 30
				// with its baseline at top + 122.
				swipeBackgroundContentWidth  = Math.max(swipeIconWidth, mSwipeLabelBounds.width());
				swipeBackgroundContentHeight = (int) (1.25 * (swipeIconHeight + mSwipeLabelBounds.height()));
				swipeBackgroundHeight        = view.getBottom() - view.getTop();
				
				// Swiping right shows the icon and label at the left edge, swiping left at the right edge.
				if (deltaX >= 0) {
					swipeLeft = view.getLeft() + mSwipeBackgroundPadding + (swipeBackgroundContentWidth - swipeIconWidth) / 2;
				} else {
					swipeLeft = view.getRight() - mSwipeBackgroundPadding - swipeBackgroundContentWidth + (swipeBackgroundContentWidth - swipeIconWidth) / 2;
				}
				
				swipeTop = view.getTop() + (swipeBackgroundHeight - swipeBackgroundContentHeight) / 2;
				
				mSwipeIconDrawable.setBounds(swipeLeft, swipeTop, swipeLeft + swipeIconWidth, swipeTop + swipeIconHeight);
				mSwipeIconDrawable.draw(canvas);
				
				if (deltaX >= 0) {
					swipeLeft = view.getLeft() + mSwipeBackgroundPadding + (swipeBackgroundContentWidth - mSwipeLabelBounds.width()) / 2;
				} else {
					swipeLeft = view.getRight() - mSwipeBackgroundPadding - swipeBackgroundContentWidth + (swipeBackgroundContentWidth - mSwipeLabelBounds.width()) / 2;
				}
				
				// The label baseline sits at the lower edge of the vertically centred content box.
				swipeTop = view.getTop() + (swipeBackgroundHeight + swipeBackgroundContentHeight) / 2;
				
				canvas.drawText(mSwipeLabel, swipeLeft, swipeTop, mPaint);
			
			// The superclass is called last, so ItemTouchHelper translates the row over the
			// background drawn above.
			super.onChildDraw(canvas, recyclerView, viewHolder, deltaX, deltaY, actionState, isActionStateDragging);
		}
	};
	
	/**
	 * Removes the swiped entry from the model list that holds it, then from the shown list, and
	 * asks the server in the background to hide it; failures of that call are only logged.
	 * Featured entries are matched by reference, and when the last one goes, mFeaturedFeedEntries
	 * becomes null so that deduplication and rebuilds skip it.
	 */
	private final void onFeedEntrySwiped(final FeedAdapter.FeedEntryViewHolder feedEntryViewHolder, final int swipeDirection) {
		final int        feedEntryIndex;
		final CBFeedEntry feedEntry;
		boolean          feedEntryRemoved;
		
		feedEntryIndex = feedEntryViewHolder.getAdapterPosition();
		feedEntry      = mAdapterFeedEntries.get(feedEntryIndex);
		
		feedEntryRemoved = false;
		
		if (mFeaturedFeedEntries != null) {
			for (final CBFeedEntry featuredFeedEntry : mFeaturedFeedEntries) {
				// Removing inside the for-each loop works only because the loop breaks immediately
				// afterwards, before the iterator advances again.
				if (featuredFeedEntry == feedEntry) {
					mFeaturedFeedEntries.remove(feedEntry);

					feedEntryRemoved = true;
					
					if (mFeaturedFeedEntries.size() == 0) {
						mFeaturedFeedEntries = null;
					}
					
					break;
				}
			}
		}
		
		if (!feedEntryRemoved) {
			// For an entry that is in neither list, this removal changes nothing.
			mFeedEntries.remove(feedEntry);
		}
		
		mAdapterFeedEntries.remove(feedEntryIndex);
		mFeedAdapter.notifyItemRemoved(feedEntryIndex);
		
		new CBAsyncTask<Void, Void, Void>() {
			@Override
			protected final Void doInBackground(final Void... params) {
				try {
					final CBHideFeedEntryParams hideFeedEntryParams;
					
					hideFeedEntryParams = new CBHideFeedEntryParams();
					hideFeedEntryParams.setId(feedEntry.getId());
					
					CBApiManager.getInstance().hideFeedEntry(hideFeedEntryParams);
				} catch (final Throwable ex) {
					Log.e(LOG_TAG, ex.getMessage(), ex);
				}

				return null;
			}
		}.execute();
	}
	
	/**
	 * Pull-to-refresh runs a full load(). With the spinner already showing, the per-loader
	 * progress indicators are skipped, and onLoaderTerminated stops the spinner when the last
	 * loader ends.
	 */
	private final SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public final void onRefresh() {
			CBFeedFragment.this.load();
		}
	};
}

/*
 * Shows the details screen for one location: an image pager with a page indicator, a
 * pending-punches badge, a collections button and a tab bar. The tab bar switches between info,
 * offers and feed child fragments stacked in one container. A location arrives through
 * setLocation, either directly or from loadLocation, which uses a caching loader when online and
 * an offline store otherwise. setLocation filters redeemed offers, attaches pending punches and
 * hands the result to the base class and the child fragments. setup() then rebuilds the views and
 * tabs, and it is held off by mLockSetup while the entrance image animation or the tab bar
 * slide-in runs. Bus events about punchcard scans and user collections either patch the current
 * location and rerun setup, or reload it.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBRemoveFromUserCollectionsActivity;
import net.obriro.android.adapter.InfinitePagerAdapterProxy;
import net.obriro.android.adapter.LocationImagesPagerAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.cache.loader.CBCachingApiLoadResult;
import net.obriro.android.api.cache.loader.CBCachingLocationLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBLocationConfig;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBPunchcardScan;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetLocationParams;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBPunchcardScanPublishedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.offline.CBOfflineManager;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.util.ViewUtil;
import net.obriro.android.widget.CBNestedScrollView;
import net.obriro.android.widget.CBViewPagerIndicator;
import net.obriro.android.widget.listener.OnPageChangeAdapter;
import net.obriro.android.widget.listener.OnScrollChangedListener;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardPunch;
import net.obriro.sdk.model.PunchcardRedemption;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

public final class CBLocationDetailsFragment extends CBLocationDetailsBaseFragment {
	/**
	 * Sentinel meaning no default tab was requested; setup compares mDefaultTabId against it
	 * before trying to select a tab.
	 */
	public static final int TAB_ID_NONE = Integer.MIN_VALUE;
	public static final int TAB_ID_INFO = R.id.checkbox_info;
	public static final int TAB_ID_PUNCHCARDS = R.id.checkbox_punchcards;
	public static final int TAB_ID_COUPONS = R.id.checkbox_coupons;
	public static final int TAB_ID_FEED = R.id.checkbox_feed;

	public interface Listener {
		public void onLocationLoaded(CBLocation location);
	}

	/**
	 * Screen position and size of the image the user tapped to open this screen, from which
	 * animate() grows the image pager into place. It is Parcelable so it can travel in a Bundle or
	 * Intent.
	 */
	public static final class AnimationInfo implements Parcelable {
		public static final class Builder {
			public ImageView mImage;

			public final Builder withImageView(ImageView image) {
				mImage = image;

				return this;
			}

			/**
			 * Reads the image's on-screen position and current size. Without an image every field
			 * stays 0.
			 */
			public final AnimationInfo build() {
				AnimationInfo result = new AnimationInfo();

				if (mImage != null) {
					int[] imageViewLocation = new int[2];
					mImage.getLocationOnScreen(imageViewLocation);

					result.imageLeft = imageViewLocation[0];
					result.imageTop = imageViewLocation[1];
					result.imageWidth = mImage.getWidth();
					result.imageHeight = mImage.getHeight();
				}

				return result;
			}
		}

		public int imageLeft;
		public int imageTop;
		public int imageWidth;
		public int imageHeight;

		public AnimationInfo() {
			imageLeft = 0;
			imageTop = 0;
			imageWidth = 0;
			imageHeight = 0;
		}

		/**
		 * Reads the four ints in the same order writeToParcel writes them; changing one order
		 * without the other swaps the fields.
		 */
		private AnimationInfo(Parcel parcel) {
			imageLeft = parcel.readInt();
			imageTop = parcel.readInt();
			imageWidth = parcel.readInt();
			imageHeight = parcel.readInt();
		}

		@Override
		public final void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(imageLeft);
			dest.writeInt(imageTop);
			dest.writeInt(imageWidth);
			dest.writeInt(imageHeight);
		}

		@Override
		public final int describeContents() {
			return 0;
		}

		public static final Creator<AnimationInfo> CREATOR = new Creator<AnimationInfo>() {
			@Override
			public final AnimationInfo createFromParcel(Parcel source) {
				return new AnimationInfo(source);
			}

			@Override
			public final AnimationInfo[] newArray(int size) {
				return new AnimationInfo[size];
			}
		};
	}

	/**
	 * The two codes are consecutive values of the shared counter, so the results of the two
	 * collection activities can be told apart.
	 */
	private static final int REQUEST_CODE_ADD_TO_COLLECTION = ++REQUEST_CODE_GENERATOR;
	private static final int REQUEST_CODE_REMOVE_FROM_COLLECTION = ++REQUEST_CODE_GENERATOR;

	private static final String EXTRA_GET_LOCATION_PARAMS = "EXTRA_GET_LOCATION_PARAMS";
	private static final String EXTRA_FORCE_CACHE_UPDATE = "FORCE_CACHE_UPDATE";

	/**
	 * Event types this fragment subscribes to through getHandledEvents; handleEvent dispatches on
	 * exactly these classes.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Event>[] EVENTS = (Class<? extends Event>[])new Class<?>[] {
			CBPunchcardScanPublishedEvent.class,
			CBUserCollectionDeletedEvent.class,
			CBUserCollectionChangedEvent.class,
			CBMultipleUserCollectionsChangedEvent.class
	};

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
				case R.id.button_collections:
					onCollectionsButtonClicked();
					break;
			}
		}
	};
	private final OnScrollChangedListener mScrollChangedListener = new OnScrollChangedListener() {
		@Override
		public final void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
			CBLocationDetailsFragment.this.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
		}
	};
	private final SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public final void onRefresh() {
			CBLocationDetailsFragment.this.refresh();
		}
	};
	/**
	 * Any checked change, whether from the user or from setup's own default-tab selection, clears
	 * mTabSetupRequired, so the default tab is chosen at most once per setLocation call.
	 */
	private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mTabSetupRequired = false;

			switch (buttonView.getId()) {
				case R.id.checkbox_feed:
					CBLocationDetailsFragment.this.onFeedTabCheckedChanged(isChecked);
					break;
				case R.id.checkbox_info:
					CBLocationDetailsFragment.this.onInfoTabCheckedChanged(isChecked);
					break;
				case R.id.checkbox_offers:
					CBLocationDetailsFragment.this.onOffersTabCheckedChanged(isChecked);
					break;
			}
		}
	};
	private final CBLocationDetailsInfoFragment.Listener mLocationDetailsInfoFragmentListener = new CBLocationDetailsInfoFragment.Listener() {
		@Override
		public final void onStoryActionButtonClicked() {
			CBLocationDetailsFragment.this.onStoryActionButtonClicked();
		}
	};
	
	private final CBLocalizationManager mLocalizationManager;
	
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private CBNestedScrollView mScrollView;
	private ViewGroup mFragmentContentContainer;
	private ViewGroup mContentContainer;
	private ViewGroup mImagesContainer;
	private ViewGroup mTabBarContainer;
	private ViewGroup mTabBarView;
	private CBViewPagerIndicator mImagesViewPagerIndicator;
	private ViewPager mImagesViewPager;
	private TextView mPendingPunchesTextView;
	private ImageButton mCollectionsButton;
	private CompoundButton mInfoTabButton;
	private CompoundButton mOffersTabButton;
	private CompoundButton mFeedTabButton;
	private InfinitePagerAdapterProxy mImagesInfiniteAdapterProxy;
	private LocationImagesPagerAdapter mImagesPagerAdapter;
	private Runnable mImagesAutoScrollRunnable;
	private CBLocationDetailsInfoFragment mInfoFragment;
	private CBLocationDetailsOffersFragment mOffersFragment;
	private CBLocationDetailsFeedFragment mFeedFragment;
	private FragmentManager mFragmentManager;
	
	private AnimationInfo mAnimationInfo;
	private CBLocationConfig mLocationConfig;
	private boolean mLockSetup;
	private Listener mListener;
	private int mDefaultTabId;
	private boolean mTabSetupRequired;
	private String mPendingLocationId;

	public CBLocationDetailsFragment() {
		super();

		mLocalizationManager = CBLocalizationManager.getInstance();

		mInfoFragment = null;
		mOffersFragment = null;
		mFeedFragment = null;

		mAnimationInfo = null;
		mLocationConfig = null;
		mLockSetup = false;
		mDefaultTabId = TAB_ID_NONE;
		mTabSetupRequired = false;
		mPendingLocationId = null;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragmentManager = getFragmentManager();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSwipeRefreshLayout = (SwipeRefreshLayout)inflater.inflate(R.layout.fragment_location_details, container, false);
			// Pull-to-refresh is only offered online, because refresh goes through the network
			// loader.
			mSwipeRefreshLayout.setEnabled(getNetworkingMode() == CBApplication.NetworkingMode.ONLINE);
			mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
			mSwipeRefreshLayout.setColorSchemeResources(
					R.color.KProgress1,
					R.color.KProgress2,
					R.color.KProgress3,
					R.color.KProgress4,
					R.color.KProgress5
			);

			mScrollView = (CBNestedScrollView)mSwipeRefreshLayout.findViewById(R.id.scroll);

			mContentContainer = (ViewGroup)mScrollView.findViewById(R.id.container_content);
				mImagesContainer = (ViewGroup)mContentContainer.findViewById(R.id.container_images_view_pager);

				mFragmentContentContainer = (ViewGroup)mContentContainer.findViewById(R.id.container_fragment_content);

				mImagesViewPager = (ViewPager)mImagesContainer.findViewById(R.id.view_pager_images);
					mImagesViewPagerIndicator = (CBViewPagerIndicator)mImagesContainer.findViewById(R.id.view_pager_indicator);
					mPendingPunchesTextView = (TextView)mImagesContainer.findViewById(R.id.text_pending_punches);
					mCollectionsButton = (ImageButton)mImagesContainer.findViewById(R.id.button_collections);

				mTabBarContainer = (ViewGroup)mContentContainer.findViewById(R.id.container_tab_bar);
					mTabBarView = (ViewGroup)mTabBarContainer.findViewById(R.id.tab_bar);
						mInfoTabButton = (CompoundButton)mTabBarView.findViewById(R.id.checkbox_info);
						mOffersTabButton = (CompoundButton)mTabBarView.findViewById(R.id.checkbox_offers);
						mFeedTabButton = (CompoundButton)mTabBarView.findViewById(R.id.checkbox_feed);

		// A layout pass places the tab bar anew and discards its offsetTopAndBottom shift. After
		// every content layout change the sticky offset is therefore reapplied, posted so that it
		// runs after the pass finishes.
		mFragmentContentContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				CBLocationDetailsFragment.this.mContentContainer.post(new Runnable() {
					@Override
					public void run() {
						onTabBarPositionChanged();
					}
				});
			}
		});
		
		mScrollView.setOnScrollChangedListener(mScrollChangedListener);

		mCollectionsButton.setOnClickListener(mClickListener);
		mInfoTabButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mOffersTabButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mFeedTabButton.setOnCheckedChangeListener(mCheckedChangeListener);

		return mSwipeRefreshLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// setup() calls into both adapters, so they are assigned here before super.onViewCreated
		// runs.
		mImagesPagerAdapter = new LocationImagesPagerAdapter(view.getContext());
		mImagesInfiniteAdapterProxy = new InfinitePagerAdapterProxy(mImagesPagerAdapter);
		mImagesViewPager.setAdapter(mImagesInfiniteAdapterProxy);
		mImagesViewPager.addOnPageChangeListener(new OnPageChangeAdapter() {
			@Override
			public final void onPageScrollStateChanged(int state) {
				// When the user starts dragging, auto-scroll stops for good. The runnable is
				// removed from the pager and the field is nulled, which the runnable itself also
				// checks.
				switch (state) {
					case ViewPager.SCROLL_STATE_DRAGGING:
						if (mImagesAutoScrollRunnable != null) {
							mImagesViewPager.removeCallbacks(mImagesAutoScrollRunnable);
							mImagesAutoScrollRunnable = null;
						}
						break;
				}
			}

			@Override
			public final void onPageSelected(int position) {
				// Maps the proxy's large position back to a real image index. For example,
				// position 498 with 3 images selects dot 0.
				mImagesViewPagerIndicator.setSelectedPage(position % mImagesPagerAdapter.getCount());
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected Class<? extends Event>[] getHandledEvents() {
		return EVENTS;
	}

	/**
	 * Each matching event goes to its handler, and every event is then passed to the base class as
	 * well.
	 */
	@Override
	protected void handleEvent(Event event) {
		if (event instanceof CBPunchcardScanPublishedEvent) {
			onPunchcardScanPublishedEvent((CBPunchcardScanPublishedEvent)event);
		} else if (event instanceof CBUserCollectionDeletedEvent) {
			onUserCollectionDeletedEvent(((CBUserCollectionDeletedEvent)event).collectionId);
		} else if (event instanceof CBUserCollectionChangedEvent) {
			CBUserCollectionChangedEvent changeEvent = (CBUserCollectionChangedEvent)event;

			onUserCollectionChangedEvent(
					changeEvent.operation,
					changeEvent.collectionId,
					changeEvent.organizationId,
					changeEvent.locationIds
			);
		} else if (event instanceof CBMultipleUserCollectionsChangedEvent) {
			CBMultipleUserCollectionsChangedEvent multipleChangeEvent = (CBMultipleUserCollectionsChangedEvent)event;

			onMultipleUserCollectionsChangedEvent(
					multipleChangeEvent.operation,
					multipleChangeEvent.collectionIds,
					multipleChangeEvent.organizationId,
					multipleChangeEvent.locationIds
			);
		}

		super.handleEvent(event);
	}

	/**
	 * Reloads the current location without forcing a cache update, but only if some published
	 * punchcard has the same organization id as the location. Nothing happens without a current
	 * location or with an empty response.
	 */
	private final void onPunchcardScanPublishedEvent(CBPunchcardScanPublishedEvent event) {
		CBLocation currentLocation = getLocation();
		if (currentLocation == null) {
			return;
		}

		String organizationId = currentLocation.getOrganizationId();

		Punchcard[] punchcards = event.response != null ? (Punchcard[])event.response.getObject() : null;
		if (ArrayUtil.length(punchcards) > 0) {
			// Reload only if a punchcard belongs to the organization of the current location
			for (Punchcard card : punchcards) {
				if (SafeComparator.STRING.compare(organizationId, card.getOrganizationId()) == 0) {
					loadLocation(currentLocation.getId(), false);
					break;
				}
			}
		}
	}

	/**
	 * Drops every collection of the current location whose id matches. Only when the count
	 * actually shrank is the array replaced (null if nothing remains) and setup rerun.
	 */
	private final void onUserCollectionDeletedEvent(String id) {
		CBLocation currentLocation = getLocation();
		if (currentLocation == null) {
			return;
		}

		UserCollection[] existingCollections = currentLocation.getUserCollections();
		int existingCount = ArrayUtil.length(existingCollections);
		ArrayList<UserCollection> revisedCollections = new ArrayList<UserCollection>();
		if (existingCount > 0) {
			for (UserCollection collection : existingCollections) {
				if (SafeComparator.STRING.compare(collection.getUserCollectionId(), id) != 0) {
					revisedCollections.add(collection);
				}
			}
		}

		int revisedCount = revisedCollections.size();
		if (revisedCount != existingCount) {
			currentLocation.setUserCollections(revisedCount > 0 ? revisedCollections.toArray(new UserCollection[revisedCount]) : null);
			setup();
		}
	}

	/**
	 * An event applies to this location when its non-empty organization id matches the location's
	 * organization. Without an organization id, it applies when locationIds contains the current
	 * location id.
	 */
	private final void onUserCollectionChangedEvent(int operation, String collectionId, String organizationId, String[] locationIds) {
		CBLocation currentLocation = getLocation();
		if (currentLocation == null) {
			return;
		}

		boolean shouldRefresh = false;

		String currentLocationId = currentLocation.getId();
		String currentLocationOrganizationId = currentLocation.getOrganizationId();
		if (StringUtil.length(organizationId) > 0) {
			if (SafeComparator.STRING.compare(currentLocationOrganizationId, organizationId) == 0) {
				shouldRefresh = true;
			}
		} else {
			if (ArrayUtil.length(locationIds) > 0) {
				for (String locationId : locationIds) {
					if (SafeComparator.STRING.compare(currentLocationId, locationId) == 0) {
						shouldRefresh = true;

						break;
					}
				}
			}
		}

		if (shouldRefresh) {
			UserCollection[] existingCollections = currentLocation.getUserCollections();
			int existingCount = ArrayUtil.length(existingCollections);
			ArrayList<UserCollection> revisedCollections = new ArrayList<UserCollection>(existingCount);
			// Operation 0 adds the location to the collection, 1 removes it
			if (operation == CBUserCollectionChangedEvent.ADDED) {
				// ADDED keeps all existing entries and appends a placeholder collection carrying
				// only the id when none matches. Adding an id that is already present leaves the
				// count unchanged, so setup is not rerun.
				boolean found = false;
				if (existingCount > 0) {
					for (UserCollection collection : existingCollections) {
						revisedCollections.add(collection);

						if (SafeComparator.STRING.compare(collectionId, collection.getId()) == 0) {
							found = true;
						}
					}
				}

				if (!found) {
					UserCollection collection = new CBUserCollection();
					collection.setId(collectionId);
					revisedCollections.add(collection);
				}
			} else if (operation == CBUserCollectionChangedEvent.REMOVED) {
				if (existingCount > 0) {
					for (UserCollection collection : existingCollections) {
						if (SafeComparator.STRING.compare(collectionId, collection.getId()) != 0) {
							revisedCollections.add(collection);
						}
					}
				}
			}

			int revisedCount = revisedCollections.size();
			// The array and the views change only when the count changed; an empty result is
			// stored as null.
			if (revisedCount != existingCount) {
				currentLocation.setUserCollections(revisedCount > 0 ? revisedCollections.toArray(new UserCollection[revisedCount]) : null);
				setup();
			}
		}
	}

	/**
	 * Applies the single-collection logic once per id, so setup may run once for each id that
	 * changes the count.
	 */
	private final void onMultipleUserCollectionsChangedEvent(int operation, String[] collectionIds, String organizationId, String[] locationIds) {
		int collectionIdCount = ArrayUtil.length(collectionIds);
		for (int i = 0; i < collectionIdCount; ++i) {
			onUserCollectionChangedEvent(operation, collectionIds[i], organizationId, locationIds);
		}
	}

	@Override
	public final Loader onCreateLoader(int id, Bundle args) {
		if (id == CBCachingLocationLoader.LOADER_ID) {
			CBGetLocationParams getLocationParams = (CBGetLocationParams)args.getParcelable(EXTRA_GET_LOCATION_PARAMS);
			// A missing flag defaults to false, which lets the loader use its cache.
			boolean forceCacheUpdate = args.getBoolean(EXTRA_FORCE_CACHE_UPDATE, false);

			return new CBCachingLocationLoader(getActivity(), getLocationParams, forceCacheUpdate);
		}

		return super.onCreateLoader(id, args);
	}

	@Override
	public final void onLoadFinished(final Loader loader, final Object data) {
		int loaderId = loader.getId();

		// The loader is destroyed as soon as it delivers. Otherwise the next initLoader with the
		// same id would reuse it and ignore the new parameters and force flag.
		getLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBCachingLocationLoader.LOADER_ID) {
			// The result is handled in a later main-thread turn and dropped if the fragment is no
			// longer resumed by then.
			getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					if (isResumed()) {
						onLoadLocationFinished((CBCachingApiLoadResult<Location>)data);
					}
				}
			});
		} else {
			super.onLoadFinished(loader, data);
		}
	}

	/**
	 * Pull-to-refresh entry point: it forces a cache update for the current location. Without a
	 * location id, it only stops the spinner.
	 */
	private final void refresh() {
		CBLocation currentLocation = getLocation();
		String locationId = currentLocation != null ? currentLocation.getId() : null;

		if (StringUtil.length(locationId) > 0) {
			loadLocation(locationId, true);
		} else {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Recording the id as pending makes setup skip the tab fragment transaction until a result
	 * arrives. Both onLoadLocationFinished and onLocationLoaded clear it.
	 */
	private final void loadLocation(final String locationId, boolean forceCacheUpdate) {
		mPendingLocationId = locationId;

		if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
			// The blocking progress indicator is shown only when the swipe spinner is not already
			// visible. onLoadLocationFinished hides whichever of the two was used.
			if (!mSwipeRefreshLayout.isRefreshing()) {
				// The progress key is the loader class hash, and onLoadLocationFinished hides it
				// with the same key.
				showIndeterminateProgress(CBCachingLocationLoader.class.hashCode());
			}

			CBGetLocationParams getLocationParams = new CBGetLocationParams();
			getLocationParams.setLocationId(locationId);

			Bundle params = new Bundle();
			params.putParcelable(EXTRA_GET_LOCATION_PARAMS, getLocationParams);
			params.putBoolean(EXTRA_FORCE_CACHE_UPDATE, forceCacheUpdate);

			// The result comes back through onCreateLoader and onLoadFinished below.
			getLoaderManager().initLoader(CBCachingLocationLoader.LOADER_ID, params, this);
		} else {
			new AsyncTask<Void, Void, CBOfflineLocation>() {
				@Override
				protected final void onPreExecute() {
					// getClass() here is the anonymous task class, the same in onPreExecute and
					// onPostExecute, so the show and hide keys match.
					showIndeterminateProgress(getClass().hashCode());
				}

				@Override
				protected final CBOfflineLocation doInBackground(Void... params) {
					CBOfflineManager offlineManager = CBOfflineManager.getInstance();
					CBOfflineLocation location = offlineManager.getLocation(locationId);

					// Offline, every coupon is made redeemable and loses its redemption-location
					// list.
					Coupon[] coupons = location != null ? location.getCoupons() : null;
					int couponCount = ArrayUtil.length(coupons);
					for (int i = 0; i < couponCount; ++i) {
						Coupon coupon = coupons[i];

						coupon.setRedemptionLocations(null);
						coupon.setIsRedeemable(true);
					}

					Punchcard[] punchcards = location != null ? location.getPunchcards() : null;
					int punchcardCount = ArrayUtil.length(punchcards);
					// Offline, punchcards without punches are dropped and the rest lose their
					// redemption locations. For example, cards with 2, 0 and 5 punches leave two
					// cards; if none are left, the array is set to null.
					if (punchcardCount > 0) {
						List<Punchcard> revisedPunchcards = new ArrayList<>(punchcardCount);
						for (int i = 0; i < punchcardCount; ++i) {
							Punchcard punchcard = punchcards[i];

							if (punchcard.getPunches() > 0) {
								punchcard.setRedemptionLocations(null);

								revisedPunchcards.add(punchcard);
							}
						}

						int revisedPunchcardCount = revisedPunchcards.size();
						if (revisedPunchcardCount < punchcardCount) {
							location.setPunchcards(revisedPunchcardCount > 0 ? revisedPunchcards.toArray(new Punchcard[revisedPunchcardCount]) : null);
						}
					}

					return location;
				}

				@Override
				protected final void onPostExecute(CBOfflineLocation location) {
					hideIndeterminateProgress(getClass().hashCode());
					onLocationLoaded(location);
				}
			}.execute();
		}
	}

	private final void onLoadLocationFinished(CBCachingApiLoadResult<Location> loadResult) {
		// Stops whichever progress indicator loadLocation started, chosen by whether the swipe
		// spinner is running.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			hideIndeterminateProgress(CBCachingLocationLoader.class.hashCode());
		}

		mPendingLocationId = null;

		// A cached result is used first. Otherwise the network response must have code 200.
		Location location = loadResult.getCachedResult();
		if (location == null) {
			HttpResponse<Location> response = loadResult.getResult();
			if (response == null || response.getCode() != 200) {
				byte[] data = response != null ? response.getData() : null;
				// The error body is read as JSON in the response-error format, and the first
				// error's message, if any, becomes the toast text. A parse failure is only logged,
				// and a generic message is used.
				String errorString = data != null && data.length > 0 ? new String(data) : null;

				String errorMessage = null;
				try {
					JSONObject errorStringObj = errorString != null ? new JSONObject(errorString) : null;
					ResponseError responseError = errorStringObj != null ? new ResponseError(errorStringObj) : null;
					ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
					if (errors != null && errors.length > 0) {
						errorMessage = errors[0].getMessage();
					}
				} catch (Throwable t) {
					Log.e(LOG_TAG, t.getMessage(), t);
				}

				// The UI is touched only while the fragment is attached. The error state shows a
				// toast and a dialog and hides the tab bar.
				if (isAdded()) {
					Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingLocation), Toast.LENGTH_LONG).show();

					final AlertDialogFragment fragment = new AlertDialogFragment();

					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							fragment.dismiss();
						}
					};

					fragment.setTitle(null);
					fragment.setMessage(mLocalizationManager.getString("location_details_loading_error_message"));
					fragment.setPositiveButton(getString(R.string.KOk), listener);
					fragment.setCancelable(true);

					fragment.show(getFragmentManager(), null);

					mTabBarContainer.setVisibility(View.GONE);
				}

				return;
			}

			location = response.getObject();
		}

		// On success the tab bar is shown again. The checked tab is disabled so tapping it cannot
		// uncheck it, and the other tabs are enabled.
		mTabBarContainer.setVisibility(View.VISIBLE);
		for (int i = 0; i < mTabBarView.getChildCount(); ++i) {
			View tabBarItem = mTabBarView.getChildAt(i);

			if (tabBarItem instanceof CompoundButton) {
				CompoundButton checkBox = (CompoundButton)tabBarItem;
				checkBox.setEnabled(!checkBox.isChecked());
			}
		}

		onLocationLoaded(new CBLocation(location));
	}

	/**
	 * When the new data is for the same location, a known distance is kept. For example, a current
	 * distance of 1.2 replaces the loaded value, while NaN keeps the loaded one.
	 */
	private final void onLocationLoaded(CBLocation location) {
		mPendingLocationId = null;

		CBLocation currentLocation = getLocation();
		if (location != null && currentLocation != null) {
			String currentLocationId = currentLocation.getId();
			if (SafeComparator.STRING.compare(currentLocationId, location.getId()) == 0) {
				float distance = currentLocation.getDistance();
				location.setDistance(Float.isNaN(distance) ? location.getDistance() : distance);
			}
		}

		setLocation(location);

		if (mListener != null) {
			mListener.onLocationLoaded(location);
		}
	}

	/**
	 * Entry point used when opening the screen. It stores the entrance animation and the requested
	 * tab and marks the tab setup as needed.
	 */
	public final void setLocation(CBLocation location, boolean loadLocationAfterSet, int defaultTabId, AnimationInfo animationInfo) {
		mAnimationInfo = animationInfo;

		mDefaultTabId = defaultTabId;
		mTabSetupRequired = true;

		// The load starts before the location is applied, so mPendingLocationId is already set
		// when the location is applied.
		if (loadLocationAfterSet && location != null) {
			loadLocation(location.getId(), false);
		}

		setLocation(location);
	}

	@Override
	public final void setLocation(CBLocation location) {
		if (location != null) {
			String locationId = location.getId();
			
			CBLocation currentLocation = getLocation();
			// A view-screen event is logged only when the location id differs from the one already
			// shown, so a reload of the same location is not logged again.
			if (currentLocation == null || SafeComparator.STRING.compare(currentLocation.getId(), locationId) != 0) {
				CBLogger.getInstance().log(new CBEvent(EventType.VIEW_LOCATION_SCREEN).setLocation(location));
			}

			Coupon[] coupons = location.getCoupons();
			int couponCount = ArrayUtil.length(coupons);

			Punchcard[] punchcards = location.getPunchcards();
			int punchcardCount = ArrayUtil.length(punchcards);

			CBDatabase db = CBDatabase.getInstance();
			CBApiManager apiManager = CBApiManager.getInstance();
			String userId = apiManager.getUserSession().getUserId();

			// Clear out any redeemed coupons/punchcards
			List<CBRedemption> redemptions = new ArrayList<CBRedemption>();
			// Redemptions stored in the local database for the session user drive the filtering.
			// When there are none, coupons and punchcards are left as they are.
			db.getRedemptions(userId, redemptions);
			int redemptionCount = redemptions.size();
			if (redemptionCount > 0) {
				String redeemableId;
				Coupon coupon;
				Punchcard punchcard;

				if (couponCount > 0) {
					List<Coupon> revisedCoupons = new ArrayList<Coupon>(couponCount);
					for (int i = 0; i < couponCount; ++i) {
						coupon = coupons[i];

						redeemableId = coupon.getId();
						// A coupon already marked redeemed skips the lookup. Otherwise the first
						// stored coupon redemption with a matching redeemable id marks it
						// redeemed.
						boolean redeemed = coupon.isRedeemed();
						if (!redeemed) {
							for (CBRedemption redemption : redemptions) {
								CouponRedemption[] couponRedemptions = redemption.getCouponRedemptions();
								int couponRedemptionCount = ArrayUtil.length(couponRedemptions);

								for (int redemptionIdx = 0; redemptionIdx < couponRedemptionCount; ++redemptionIdx) {
									CouponRedemption couponRedemption = couponRedemptions[redemptionIdx];

									if (SafeComparator.STRING.compare(redeemableId, couponRedemption.getRedeemableId()) == 0) {
										coupon.setIsRedeemed(redeemed = true);
										break;
									}
								}

								if (redeemed) {
									break;
								}
							}
						}

						// Redeemed coupons are removed unless they are of type FULL_ACCESS, which
						// stays listed even when redeemed.
						if (!redeemed || coupon.getType() == Coupon.Type.FULL_ACCESS) {
							revisedCoupons.add(coupon);
						}
					}

					int revisedEntryCount = revisedCoupons.size();
					location.setCoupons(revisedEntryCount > 0 ? revisedCoupons.toArray(new Coupon[revisedEntryCount]) : null);
				}

				if (punchcardCount > 0) {
					List<Punchcard> revisedPunchcards = new ArrayList<Punchcard>(punchcardCount);
					for (int i = 0; i < punchcardCount; ++i) {
						punchcard = punchcards[i];

						// Punchcards are matched on their user punchcard id, not on the punchcard
						// id, and each matched card is removed.
						redeemableId = punchcard.getUserPunchcardId();
						boolean redeemed = false;
						for (CBRedemption redemption : redemptions) {
							PunchcardRedemption[] punchcardRedemptions = redemption.getPunchcardRedemptions();
							int punchcardRedemptionCount = ArrayUtil.length(punchcardRedemptions);

							for (int redemptionIdx = 0; redemptionIdx < punchcardRedemptionCount; ++redemptionIdx) {
								PunchcardRedemption punchcardRedemption = punchcardRedemptions[redemptionIdx];

								if (SafeComparator.STRING.compare(redeemableId, punchcardRedemption.getRedeemableId()) == 0) {
									redeemed = true;
									break;
								}
							}

							if (redeemed) {
								break;
							}
						}

						if (!redeemed) {
							revisedPunchcards.add(punchcard);
						}
					}

					int revisedEntryCount = revisedPunchcards.size();
					location.setPunchcards(revisedEntryCount > 0 ? revisedPunchcards.toArray(new Punchcard[revisedEntryCount]) : null);
				}
			}

			// Pending punches come from scans stored locally. They are only counted when the
			// location still has punchcards after filtering.
			punchcards = location.getPunchcards();
			// The count is taken again after filtering, which may have removed cards or set the
			// array to null.
			punchcardCount = ArrayUtil.length(punchcards);
			if (punchcardCount > 0) {
				List<CBPunchcardScan> scans = new ArrayList<CBPunchcardScan>();
				db.getPunchcardScans(userId, scans);

				int scanCount = scans.size();
				if (scanCount > 0) {
					// Sum up the punches of stored scans per punchcard
					Map<String, Integer> pendingPunches = new HashMap<String, Integer>();

					// Scans without punches add nothing. For example, scans holding {A:2} and
					// {A:1, B:3} give A=3 and B=3.
					for (CBPunchcardScan scan : scans) {
						PunchcardPunch[] scanPunchcardPunches = scan.getPunchcardPunches();
						if (ArrayUtil.length(scanPunchcardPunches) > 0) {
							for (PunchcardPunch punchcardPunch : scanPunchcardPunches) {
								String scanPunchcardId = punchcardPunch.getPunchcardId();
								Integer existingPunchcardPunches = pendingPunches.get(scanPunchcardId);
								pendingPunches.put(scanPunchcardId, (existingPunchcardPunches != null ? existingPunchcardPunches : 0) + punchcardPunch.getCount());
							}
						}
					}

					Punchcard currentPunchcard;
					CBPunchcard castedPunchcard;
					for (int i = 0; i < punchcardCount; ++i) {
						currentPunchcard = punchcards[i];

						String punchcardId = currentPunchcard.getPunchcardId();
						// Each card is converted to CBPunchcard, which can hold pending punches,
						// and written back into the array at the same index.
						castedPunchcard = currentPunchcard instanceof CBPunchcard ? (CBPunchcard)currentPunchcard : new CBPunchcard(currentPunchcard);

						// Only unfinished cards receive pending punches. The total is removed from
						// the map after use, so a second card with the same punchcard id gets
						// nothing.
						if (castedPunchcard.getPunches() < castedPunchcard.getPunchesRequired()) {
							Integer punchcardPendingPunches = pendingPunches.get(punchcardId);
							if (punchcardPendingPunches != null && punchcardPendingPunches.intValue() > 0) {
								castedPunchcard.setPendingPunches(punchcardPendingPunches);

								pendingPunches.remove(punchcardId);
							}
						}

						punchcards[i] = castedPunchcard;
					}
				}
			}

			mLocationConfig = CBDatabase.getInstance().getLocationConfig(locationId);
			// With no stored config for this location id, an empty default config is used.
			mLocationConfig = mLocationConfig != null ? mLocationConfig : new CBLocationConfig();
		}

		super.setLocation(location);

		// Child fragments that already exist receive the processed location. Fragments created
		// later get it in setup.
		if (mInfoFragment != null) {
			mInfoFragment.setLocation(location);
		}

		if (mOffersFragment != null) {
			mOffersFragment.setLocation(location);
		}

		if (mFeedFragment != null) {
			mFeedFragment.setLocation(location);
		}
	}

	@Override
	protected final synchronized void setup() {
		if (!isAdded() || mLockSetup) {
			return;
		}

		CBLocation location = getLocation();

		mImagesPagerAdapter.setLocation(location);
		mImagesInfiniteAdapterProxy.notifyDataSetChanged();

		// Entrance path: content and tab bar are hidden and the grow animation waits for the next
		// pre-draw, when the pager has its laid-out size. The lock stops further setup calls until
		// the animation callback clears it and reruns setup.
		if (mAnimationInfo != null) {
			mFragmentContentContainer.setVisibility(View.INVISIBLE);
			mTabBarView.setVisibility(View.INVISIBLE);

			mImagesViewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public final boolean onPreDraw() {
					mImagesViewPager.getViewTreeObserver().removeOnPreDrawListener(this);

					animate(mAnimationInfo, new Runnable() {
						@Override
						public void run() {
							mAnimationInfo = null;
							mLockSetup = false;

							mFragmentContentContainer.setVisibility(View.VISIBLE);
							setup();
						}});

					return true;
				}
			});
			
			mLockSetup = true;

			return;
		}

		mImagesViewPagerIndicator.setVisibility(View.GONE);

		// The pager starts in the middle of the proxy's range, rounded down to a multiple of the
		// real count so the first image shows. For example, with 3 images and a proxy count of
		// 1000, the start is 500 minus 2, giving 498.
		int actualImageCount = mImagesPagerAdapter.getCount();
		if (actualImageCount > 0) {
			int initialIndex = mImagesInfiniteAdapterProxy.getCount() / 2;
			mImagesViewPager.setCurrentItem(initialIndex - (initialIndex % actualImageCount), false);

			if (actualImageCount > 1) {
				// The configured delay is in seconds and defaults to 2, giving 2000 ms. A delay of
				// zero or less turns auto-scroll off.
				final int imagesAutoScrollDelay = CBConfigsManager.getInstance().getInt("epp_location_images_auto_scroll_delay", 2) * 1000;
				if (imagesAutoScrollDelay > 0) {
					// Any earlier runnable is removed first so only one auto-scroll chain runs.
					if (mImagesAutoScrollRunnable != null) {
						mImagesViewPager.removeCallbacks(mImagesAutoScrollRunnable);
					}

					mImagesAutoScrollRunnable = new Runnable() {
						@Override
						public void run() {
							// The runnable advances one page with animation and reposts itself. It
							// stops once dragging nulls the field.
							if (mImagesAutoScrollRunnable != null) {
								int imageCount = mImagesViewPager.getAdapter().getCount();
								int currentItem = mImagesViewPager.getCurrentItem();
								if (currentItem < imageCount) {
									mImagesViewPager.setCurrentItem(currentItem + 1, true);
									mImagesViewPager.postDelayed(this, imagesAutoScrollDelay);
								}
							}
						}};

					mImagesViewPager.postDelayed(mImagesAutoScrollRunnable, imagesAutoScrollDelay);
				}

				// The indicator is shown only for two or more images; with one image or none it
				// stays hidden.
				mImagesViewPagerIndicator.setVisibility(View.VISIBLE);
				mImagesViewPagerIndicator.setPageCount(actualImageCount);
				mImagesViewPagerIndicator.setSelectedPage(mImagesViewPager.getCurrentItem() % mImagesPagerAdapter.getCount());
			}
		}

		Coupon[] coupons = location != null ? location.getCoupons() : null;
		Punchcard[] punchcards = location != null ? location.getPunchcards() : null;
		int pendingPunchCount = 0;
		if (ArrayUtil.length(punchcards) > 0) {
			for (Punchcard punchcard : punchcards) {
				pendingPunchCount += punchcard instanceof CBPunchcard ? ((CBPunchcard)punchcard).getPendingPunches() : 0;
			}

			// The pending-punch total is summed over all punchcards, using the singular string for
			// exactly 1 and the formatted string otherwise. The text is set only when punchcards
			// exist.
			mPendingPunchesTextView.setText(pendingPunchCount == 1 ? getString(R.string.KPendingPunch) : String.format(getString(R.string.KPendingPunchesFmt), pendingPunchCount));
		}
		mPendingPunchesTextView.setVisibility(pendingPunchCount > 0 ? View.VISIBLE : View.GONE);

		// The collections button needs both a location and online mode.
		mCollectionsButton.setVisibility(location != null && getNetworkingMode() == CBApplication.NetworkingMode.ONLINE ? View.VISIBLE : View.GONE);

		boolean isInCollection = location != null && ArrayUtil.length(location.getUserCollections()) > 0;
		mCollectionsButton.setImageResource(isInCollection ? R.drawable.icon_fab_collections_on : R.drawable.icon_fab_collections_off);
		mCollectionsButton.setBackgroundResource(isInCollection ? R.drawable.selector_background_fab_orange : R.drawable.selector_background_fab_gray);

		mInfoTabButton.setVisibility(location != null ? View.VISIBLE : View.GONE);

		// Offer count: array lengths are used when the arrays are present, and the server's counts
		// otherwise. For example, a null coupon array with a coupon count of 4 plus 2 punchcards
		// gives 6.
		int offerCount = (coupons != null ? coupons.length : location != null ? location.getCouponsCount() : 0) +
						 (punchcards != null ? punchcards.length : location != null ? location.getPunchcardsCount() : 0);
		if (offerCount > 0) {
			mOffersTabButton.setVisibility(View.VISIBLE);
			mOffersTabButton.setText(String.format(Locale.US, "%1$s (%2$d)", getString(R.string.KOffersC), offerCount));
		} else {
			mOffersTabButton.setVisibility(View.GONE);
		}

		int newsFeedCount = location != null ? location.getNewsFeedCount() : 0;
		if (newsFeedCount > 0) {
			mFeedTabButton.setVisibility(View.VISIBLE);
			mFeedTabButton.setText(String.format(Locale.US, "%1$s (%2$d)", getString(R.string.KNewsFeed), newsFeedCount));
		} else {
			mFeedTabButton.setVisibility(View.GONE);
		}

		// A hidden tab bar means the entrance animation has just finished, so the else branch
		// slides it in first. Fragments are only arranged once it is visible.
		if (mTabBarView.getVisibility() == View.VISIBLE) {
			if (StringUtil.length(mPendingLocationId) == 0) {
				FragmentTransaction tx = mFragmentManager.beginTransaction();

				// Each tab follows the same rule. A visible tab gets its fragment, reused by tag
				// after recreation or else added, and the fragment is shown only if its tab is
				// checked. A hidden tab has its fragment removed.
				if (mInfoTabButton.getVisibility() == View.VISIBLE) {
					if (mInfoFragment == null) {
						mInfoFragment = (CBLocationDetailsInfoFragment)mFragmentManager.findFragmentByTag("CBLocationDetailsInfoFragment");
						if (mInfoFragment == null) {
							tx.add(R.id.container_fragment_content, mInfoFragment = new CBLocationDetailsInfoFragment(), "CBLocationDetailsInfoFragment");
						}

						mInfoFragment.setListener(mLocationDetailsInfoFragmentListener);
						mInfoFragment.setLocation(location);
					}

					if (mInfoTabButton.isChecked()) {
						tx.show(mInfoFragment);
					} else {
						tx.hide(mInfoFragment);
					}
				} else {
					if (mInfoFragment != null) {
						tx.remove(mInfoFragment);
						mInfoFragment = null;
					}
				}

				if (mOffersTabButton.getVisibility() == View.VISIBLE) {
					if (mOffersFragment == null) {
						mOffersFragment = (CBLocationDetailsOffersFragment)mFragmentManager.findFragmentByTag("CBLocationDetailsOffersFragment");
						if (mOffersFragment == null) {
							tx.add(R.id.container_fragment_content, mOffersFragment = new CBLocationDetailsOffersFragment(), "CBLocationDetailsOffersFragment");
						}

						mOffersFragment.setListener(new CBLocationDetailsOffersFragment.Listener() {
							@Override
							public final void onRedemption(CBRedemption redemption) {
								CBLocationDetailsFragment.this.onRedemption(redemption);
							}

							@Override
							public final void onPunchcardScanComplete(CBPunchcard[] punchcards) {
								CBLocationDetailsFragment.this.onPunchcardScanComplete(punchcards);
							}
						});
						mOffersFragment.setLocation(location);
					}

					if (mOffersTabButton.isChecked()) {
						tx.show(mOffersFragment);
					} else {
						tx.hide(mOffersFragment);
					}
				} else {
					if (mOffersFragment != null) {
						tx.remove(mOffersFragment);
						mOffersFragment = null;
					}
				}

				if (mFeedTabButton.getVisibility() == View.VISIBLE) {
					if (mFeedFragment == null) {
						mFeedFragment = (CBLocationDetailsFeedFragment)mFragmentManager.findFragmentByTag("CBLocationDetailsFeedFragment");
						if (mFeedFragment == null) {
							tx.add(R.id.container_fragment_content, mFeedFragment = new CBLocationDetailsFeedFragment(), "CBLocationDetailsFeedFragment");
						}
						mFeedFragment.setLocation(location);
					}

					if (mFeedTabButton.isChecked()) {
						tx.show(mFeedFragment);
					} else {
						tx.hide(mFeedFragment);
					}
				} else {
					if (mFeedFragment != null) {
						tx.remove(mFeedFragment);
						mFeedFragment = null;
					}
				}

				if (!tx.isEmpty()) {
					// Committed allowing state loss, so an update that arrives after state was
					// saved does not throw.
					tx.commitAllowingStateLoss();
				}

				if (mTabSetupRequired) {
					boolean isTabIdSet = false;

					if (mDefaultTabId != TAB_ID_NONE) {
						int tabId = mDefaultTabId;
						// Coupon and punchcard tab ids both select the offers tab, and the
						// original id is then passed on to the offers fragment to pick its inner
						// tab.
						if (tabId == TAB_ID_COUPONS || tabId == TAB_ID_PUNCHCARDS) {
							tabId = R.id.checkbox_offers;
						}

						View currentTabView = mTabBarView.findViewById(tabId);
						if (currentTabView != null && currentTabView.getVisibility() == View.VISIBLE && currentTabView instanceof CompoundButton) {
							((CompoundButton)currentTabView).setChecked(isTabIdSet = true);

							if (tabId == R.id.checkbox_offers) {
								mOffersFragment.setDefaultTabId(mDefaultTabId);
							}

							mDefaultTabId = TAB_ID_NONE;
						}
					}

					// If the requested tab is missing or hidden, offers are preferred when any
					// exist, and info otherwise.
					if (!isTabIdSet) {
						if (offerCount > 0) {
							mOffersTabButton.setChecked(true);
						} else {
							mInfoTabButton.setChecked(true);
						}
					}
				}
			}
		} else {
			int height = mTabBarView.getHeight();
			// At height 0 the bar has not been laid out yet, so setup is rerun once a layout gives
			// it a height.
			if (height == 0) {
				mTabBarView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						if (mTabBarView.getHeight() > 0) {
							mTabBarView.removeOnLayoutChangeListener(this);

							setup();
						}
					}
				});
			} else {
				mTabBarView.setVisibility(View.VISIBLE);
				// The tab bar slides down from one bar height above its place over 100 ms. Setup
				// is locked until the slide ends and then rerun to arrange the fragments.
				mTabBarView.setTranslationY(-height);
				mTabBarView.animate().setDuration(100).translationY(0).setInterpolator(new DecelerateInterpolator())
					 .setListener(new AnimatorListenerAdapter() {
						@Override
						public final void onAnimationEnd(Animator animation) {
							mLockSetup = false;
							setup();
						}
					 })
					 .start();

				mLockSetup = true;
			}
		}
	}

	/**
	 * Grows the image pager from the tapped image's rectangle to its own place, while the scroll
	 * view fades in over 250 ms. The callback runs after the pager is back in its container.
	 */
	private final void animate(AnimationInfo animationInfo, final Runnable callback) {
		final ViewGroup contentView = (ViewGroup)getView();

		mScrollView.setAlpha(0);
		mScrollView.animate().setDuration(250).alpha(1).start();

		int[] location = new int[2];
		mImagesViewPager.getLocationOnScreen(location);

		// Offset and scale from the pager to the source image. For example, a 200x150 image at
		// (40, 600) and a 1000x600 pager at (0, 200) give an offset of (40, 400) and scales of 0.2
		// and 0.25.
		int left = animationInfo.imageLeft - location[0];
		int top = animationInfo.imageTop - location[1];
		int width = mImagesViewPager.getWidth();
		int height = mImagesViewPager.getHeight();
		float scaleX = (float)animationInfo.imageWidth / width;
		float scaleY = (float)animationInfo.imageHeight / height;

		// The location array is reused to hold the pager's position inside the fragment root; that
		// position is the animation's end point.
		ViewUtil.getViewPositionInParent(mImagesViewPager, contentView, location);

		// A top-left pivot makes the scaled pager line up with the source image's top-left corner.
		mImagesViewPager.setPivotX(0);
		mImagesViewPager.setPivotY(0);
		mImagesViewPager.setScaleX(scaleX);
		mImagesViewPager.setScaleY(scaleY);
		mImagesViewPager.setTranslationX(location[0] + left);
		mImagesViewPager.setTranslationY(location[1] + top);

		// The pager is moved to the root view so it can be drawn outside its container. The
		// container keeps the pager's height meanwhile so the layout below does not jump.
		mImagesContainer.removeView(mImagesViewPager);
		mImagesContainer.getLayoutParams().height = height;
		contentView.addView(mImagesViewPager);

		ViewPropertyAnimator animator = mImagesViewPager.animate()
				.setDuration(300)
				.scaleX(1.0f)
				.scaleY(1.0f)
				.translationX(location[0])
				.translationY(location[1])
				.setInterpolator(new DecelerateInterpolator());
			animator.setListener(new AnimatorListenerAdapter() {
				@Override
				public final void onAnimationEnd(Animator animation) {
					// After the animation the pager is put back as the container's first child
					// without translation, and the container returns to wrap_content.
					contentView.removeView(mImagesViewPager);
					mImagesViewPager.setTranslationX(0);
					mImagesViewPager.setTranslationY(0);
					mImagesContainer.addView(mImagesViewPager, 0);
					mImagesContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

					if (callback != null) {
						callback.run();
					}
				}
			});

		animator.start();
	}

	/**
	 * Scrolling moves the parallax image and the sticky tab bar and is forwarded to whichever
	 * child fragments are visible.
	 */
	private final void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		onTabBarPositionChanged();

		if (mInfoFragment != null && mInfoFragment.isVisible()) {
			mInfoFragment.onParentScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
		}

		if (mOffersFragment != null && mOffersFragment.isVisible()) {
			mOffersFragment.onParentScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
		}

		if (mFeedFragment != null && mFeedFragment.isVisible()) {
			mFeedFragment.onParentScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
		}
	}

	private final void onTabBarPositionChanged() {
		int scrollY = mScrollView.getScrollY();

		// Parallax: the image moves at half the scroll speed, for example 150 px at a scroll of
		// 300. The pending-punch badge moves with it.
		mImagesViewPager.setTranslationY(scrollY / 2);
		mPendingPunchesTextView.setTranslationY(mImagesViewPager.getTranslationY());

		// Sticky tab bar: its top is placed at the larger of the scroll position and the container
		// top, minus the images height. For example, with a container top of 800 and an images
		// height of 600, a scroll of 300 gives 200 and a scroll of 1000 gives 400.
		if (mTabBarContainer.getTop() - scrollY < 0) {
			mTabBarView.offsetTopAndBottom(scrollY - mTabBarView.getTop() - mImagesContainer.getHeight());
		} else {
			mTabBarView.offsetTopAndBottom(mTabBarContainer.getTop() - mTabBarView.getTop() - mImagesContainer.getHeight());
		}
	}
	
	@Override
	public final boolean onBackPressed() {
		if (mInfoTabButton.isChecked() && mInfoFragment != null) {
			return mInfoFragment.onBackPressed();
		}
		
		if (mOffersTabButton.isChecked() && mOffersFragment != null) {
			return mOffersFragment.onBackPressed();
		}
		
		if (mFeedTabButton.isChecked() && mFeedFragment != null) {
			return mFeedFragment.onBackPressed();
		}
		
		return super.onBackPressed();
	}

	private final void onCollectionsButtonClicked() {
		// A location already in a collection gets a choice dialog; the cancel button only
		// dismisses it. Otherwise the add screen opens directly.
		if (ArrayUtil.length(getLocation().getUserCollections()) > 0) {
			final AlertDialogFragment fragment = new AlertDialogFragment();

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					fragment.dismiss();

					switch (v.getId()) {
						case R.id.button_positive:
							onAddToCollection();
							break;
						case R.id.button_negative:
							onRemoveFromCollections();
							break;
					}
				}
			};

			fragment.setTitle(getString(R.string.KWhatWouldYouLikeToChangeQ));
			fragment.setPositiveButton(getString(R.string.KAddToCollection), listener);
			fragment.setNegativeButton(getString(R.string.KRemoveFromCollections), listener);
			fragment.setNeutralButton(getString(R.string.KCancel), listener);

			fragment.show(getFragmentManager(), null);
		} else {
			onAddToCollection();
		}
	}
	
	/**
	 * Both collection screens receive the current location as the LOCATION extra and report back
	 * under their own request code.
	 */
	private final void onAddToCollection() {
		Intent i = new Intent(getActivity(), CBAddToUserCollectionActivity.class);
		i.putExtra("LOCATION", getLocation());
		startActivityForResult(i, REQUEST_CODE_ADD_TO_COLLECTION);
	}

	private final void onRemoveFromCollections() {
		Intent i = new Intent(getActivity(), CBRemoveFromUserCollectionsActivity.class);
		i.putExtra("LOCATION", getLocation());
		startActivityForResult(i, REQUEST_CODE_REMOVE_FROM_COLLECTION);
	}
	
	/**
	 * Switches to the offers tab, provided it is visible and not already selected.
	 */
	private final void onStoryActionButtonClicked() {
		if (mOffersTabButton.getVisibility() == View.VISIBLE && !mOffersTabButton.isChecked()) {
			mOffersTabButton.setChecked(true);
		}
	}

	/**
	 * Checking a tab unchecks the other two, whose handlers then hide their fragments. It also
	 * disables its own button so the selection cannot be cleared by tapping it again, and scrolls
	 * back to the top.
	 */
	private final void onInfoTabCheckedChanged(boolean isChecked) {
		FragmentTransaction tx = mFragmentManager.beginTransaction();

		if (isChecked) {
			// Only the info tab logs a view event when selected.
			CBLogger.getInstance().log(new CBEvent(EventType.VIEW_LOCATION_INFO_TAB).setLocation(getLocation()));
			mInfoTabButton.setEnabled(false);

			mOffersTabButton.setChecked(false);
			mFeedTabButton.setChecked(false);

			if (mInfoFragment != null) {
				tx.show(mInfoFragment);
			}

			mScrollView.scrollTo(0, 0);
		} else {
			mInfoTabButton.setEnabled(true);

			if (mInfoFragment != null) {
				tx.hide(mInfoFragment);
			}
		}

		if (!tx.isEmpty()) {
			tx.commit();
		}
	}

	private final void onOffersTabCheckedChanged(boolean isChecked) {
		FragmentTransaction tx = mFragmentManager.beginTransaction();

		if (isChecked) {
			mOffersTabButton.setEnabled(false);
			mInfoTabButton.setChecked(false);
			mFeedTabButton.setChecked(false);

			if (mOffersFragment != null) {
				tx.show(mOffersFragment);
			}

			mScrollView.scrollTo(0, 0);
		} else {
			mOffersTabButton.setEnabled(true);

			if (mOffersFragment != null) {
				tx.hide(mOffersFragment);
			}
		}

		if (!tx.isEmpty()) {
			tx.commit();
		}
	}

	private final void onFeedTabCheckedChanged(boolean isChecked) {
		FragmentTransaction tx = mFragmentManager.beginTransaction();

		if (isChecked) {
			mFeedTabButton.setEnabled(false);
			mInfoTabButton.setChecked(false);
			mOffersTabButton.setChecked(false);

			if (mFeedFragment != null) {
				tx.show(mFeedFragment);
			}

			mScrollView.scrollTo(0, 0);
		} else {
			mFeedTabButton.setEnabled(true);

			if (mFeedFragment != null) {
				tx.hide(mFeedFragment);
			}
		}

		if (!tx.isEmpty()) {
			tx.commit();
		}
	}

	/**
	 * After a redemption the default tab is chosen again, the views are rebuilt right away, and
	 * the location is reloaded without forcing the cache.
	 */
	private final void onRedemption(CBRedemption redemption) {
		CBLocation currentLocation = getLocation();

		mTabSetupRequired = true;
		setup();

		if (currentLocation != null) {
			loadLocation(getLocation().getId(), false);
		}
	}

	/**
	 * A finished punchcard scan reloads the current location so punch counts are refreshed; the
	 * scanned cards themselves are not used.
	 */
	final void onPunchcardScanComplete(CBPunchcard[] punchcards) {
		if (getLocation() != null) {
			loadLocation(getLocation().getId(), false);
		}
	}
	
	public final void setListener(Listener listener) {
		mListener = listener;
	}
}

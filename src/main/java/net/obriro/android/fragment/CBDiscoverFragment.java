/*
 * Shows a panel of seven discover options, each a button with a label, an icon and an optional
 * count badge, and opens a deals list or the punchcards screen when one is tapped. Badges are
 * first filled from counts stored in preferences and are refreshed each time the panel is shown:
 * load picks a reference location, loadDiscoverCounts starts a loader, and onLoadFinished routes
 * the result back into setup. show and hide animate the option views out of, or back into, a point
 * at the bottom centre, and call the Listener before and after. A show requested before the view
 * exists is remembered and replayed from onResume. mPendingLocationListener is read and written
 * under a lock on mLocationManager.
 */
package net.obriro.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBPunchcardsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetDiscoverCountsLoader;
import net.obriro.android.api.params.CBGetCountsParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.Count;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.PunchcardsTab;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.requests.params.GetCountsParams;

import org.json.JSONObject;

public final class CBDiscoverFragment extends CBBaseFragment {
	
	/**
	 * Key under which loadDiscoverCounts stores the request params in the loader Bundle and
	 * onCreateLoader reads them back, so both sides must use this same key.
	 */
	private static final String EXTRA_GET_COUNTS_PARAMS = "GET_COUNTS_PARAMS";
	
	/**
	 * Length in ms of each option's show or hide animation. With start delays of at most 90 ms,
	 * the last animation ends 290 + 90 = 380 ms after the first one starts.
	 */
	private static final int ANIMATION_DURATION = 290;
	
	/**
	 * A cached location older than one minute is ignored by load, which then requests a fresh fix
	 * instead.
	 */
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 60000L;
	
	/**
	 * Immutable description of one button: its view id in the layout, label, icon, badge tint,
	 * per-option animation delays, and the type string matched against Count.getType().
	 */
	public static final class DiscoverOption {
		
		public final int id;
		
		public final int labelResId;
		
		public final int iconResId;
		
		public final int color;
		
		/**
		 * Delays in ms before this option's show or hide animation starts. They stagger the
		 * buttons so they do not all move at once.
		 */
		public final int showAnimationDelay;
		
		public final int hideAnimationDelay;
		
		/**
		 * setup compares this with each Count type through SafeComparator.STRING and uses the
		 * first count that compares equal.
		 */
		public final String apiCountType;
		
		DiscoverOption(int id, int labelResId, int iconResId, int color, int showAnimationDelay, int hideAnimationDelay, String apiCountType) {
			this.id = id;
			this.labelResId = labelResId;
			this.iconResId = iconResId;
			this.color = color;
			this.showAnimationDelay = showAnimationDelay;
			this.hideAnimationDelay = hideAnimationDelay;
			this.apiCountType = apiCountType;
		}
		
	}
	
	/**
	 * Order here is the iteration order for setup, show and hide. Every id must exist in
	 * fragment_discover, or findViewById returns null and setup throws a NullPointerException. On
	 * show, popular moves first (0 ms), then all, nearby and online (30), then expiring and
	 * punchcards (60), then new (90). Hide runs roughly in reverse order.
	 */
	private static final DiscoverOption[] DISCOVER_OPTIONS = new DiscoverOption[] {
		new DiscoverOption(R.id.option_all, R.string.KAll, R.drawable.icon_discover_all, 0xFFD5D7CC, 30, 60, "all"),
		new DiscoverOption(R.id.option_popular, R.string.KPopular, R.drawable.icon_discover_popular, 0xFFD5D7CC, 0, 90, "popular"),
		new DiscoverOption(R.id.option_nearby, R.string.KNearby, R.drawable.icon_discover_nearby, 0xFFD5D7CC, 30, 60, "nearby"),
		new DiscoverOption(R.id.option_new, R.string.KNew, R.drawable.icon_discover_new, 0xFFD5D7CC, 90, 30, "new"),
		new DiscoverOption(R.id.option_expiring, R.string.KExpiring, R.drawable.icon_discover_expiring, 0xFFD5D7CC, 60, 0, "expiring"),
		new DiscoverOption(R.id.option_punchcards, R.string.KPunchcards, R.drawable.icon_discover_punchcards, 0xFFD5D7CC, 60, 0, "punchcards"),
		new DiscoverOption(R.id.option_online, R.string.KOnline, R.drawable.icon_discover_online, 0xFFD5D7CC, 30, 60, "online"),
	};
	
	/**
	 * Before-callbacks run just before the show or hide begins, and after-callbacks run once it
	 * has finished. onOptionClicked runs before the fragment starts its own navigation for that
	 * option.
	 */
	public interface Listener {
		
		void onBeforeShow();
		
		void onAfterShow();
		
		void onBeforeHide();
		
		void onAfterHide();
		
		void onOptionClicked(DiscoverOption option);
		
	}
	
	private final CBApiManager mApiManager = CBApiManager.getInstance();
	
	private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
	
	private final CBLogger mLogger = CBLogger.getInstance();
	
	/**
	 * One handler is shared by all option views. The option comes from the view tag set in setup,
	 * so a view without a DiscoverOption tag is ignored.
	 */
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof DiscoverOption) {
				onDiscoverOptionClicked((DiscoverOption)tag);
			}
		}
	};
	
	/**
	 * The inflated root view. Option views are looked up inside it, and its size drives the
	 * collapse point used by show and hide.
	 */
	private ViewGroup mOptionsContainer;
	
	/**
	 * Set from the user session in onResume. loadDiscoverCounts and the click handlers read its
	 * market radius, so it must be set before any of them run.
	 */
	private UserDetails mUserDetails = null;
	
	/**
	 * Location delivered by the last one-shot location request. onResume passes it to load when
	 * the user details change.
	 */
	private Location mReferenceLocation = null;
	
	/**
	 * Arguments of a show() call made before the view existed; onResume replays them when it finds
	 * the view still GONE.
	 */
	private boolean mShowAnimated = false;
	
	private Runnable mShowCallback = null;
	
	private Listener mListener = null;
	
	/**
	 * Listener of the outstanding one-shot location request, or null when none is pending. onPause
	 * clears it so the callback will not trigger a reload.
	 */
	private LocationListener mPendingLocationListener;
	
	/**
	 * The root starts GONE so only show() makes it appear. Badges are filled from stored counts so
	 * numbers are visible before any network answer arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup viewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_discover, container, false);
		viewRoot.setVisibility(View.GONE);
		
		mOptionsContainer = viewRoot;
		
		List<Count> counts = CBPreferencesManager.getInstance().getDiscoverCounts();
		setup(counts);
		
		return viewRoot;
	}
	
	/**
	 * Refreshes mUserDetails first so later loads use the current radius. A panel still GONE gets
	 * its pending show, which loads counts in onShow. A visible panel reloads only when the user
	 * details differ; on the first resume the previous value is null, so it always reloads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		UserDetails fromUserDetails = mUserDetails;
		UserDetails toUserDetails = mUserDetails = mApiManager.getUserSession().getUserDetails();
		
		if (getView().getVisibility() == View.GONE) {
			show(mShowAnimated, mShowCallback);
		} else {
			if (fromUserDetails == null || !fromUserDetails.equals(toUserDetails)) {
				load(mReferenceLocation);
			}
		}
	}
	
	/**
	 * Cancels any pending one-shot location request, so a fix arriving after pause does not start
	 * a reload.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		synchronized (mLocationManager) {
			if (mPendingLocationListener != null) {
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				mPendingLocationListener = null;
			}
		}
	}
	
	/**
	 * Builds the counts loader from the params parcel placed in args by loadDiscoverCounts. Any
	 * other id is handled by the base class.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader;
		
		if (id == CBGetDiscoverCountsLoader.LOADER_ID) {
			CBGetCountsParams params = (CBGetCountsParams)args.getParcelable(EXTRA_GET_COUNTS_PARAMS);
			loader = new CBGetDiscoverCountsLoader(getActivity(), params);
		} else {
			loader = super.onCreateLoader(id, args);
		}
		
		return loader;
	}
	
	/**
	 * The loader is destroyed as soon as it delivers. Otherwise a later initLoader with the same
	 * id would reuse this finished loader and ignore the new params.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object result) {
		int id = loader.getId();
		
		getLoaderManager().destroyLoader(id);
		
		if (id == CBGetDiscoverCountsLoader.LOADER_ID) {
			onLoadDiscoverCountsFinished((CBApiLoadResult)result);
		} else {
			super.onLoadFinished(loader, result);
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		int id = loader.getId();
		
		getLoaderManager().destroyLoader(id);
		
		super.onLoaderReset(loader);
	}
	
	/**
	 * Runs at creation with stored counts and again with freshly loaded ones. Each option's label
	 * and icon are set, and its badge is tinted and numbered from the first count whose type
	 * matches. An option with no matching count keeps whatever badge text it had before.
	 */
	private final void setup(List<Count> counts) {
		for (DiscoverOption option : DISCOVER_OPTIONS) {
			View optionView = mOptionsContainer.findViewById(option.id);
			
			TextView labelTextView = (TextView)optionView.findViewById(R.id.text_label);
			ImageView iconImageView = (ImageView)optionView.findViewById(R.id.image_icon);
			TextView badgeTextView = (TextView)optionView.findViewById(R.id.text_badge);
			
			labelTextView.setText(option.labelResId);
			iconImageView.setImageResource(option.iconResId);
			
			if (counts != null) {
				orig:
				for (Count count : counts) {
					if (SafeComparator.STRING.compare(option.apiCountType, count.getType()) == 0) {
						// SRC_IN recolours the badge background drawable to the option colour
						// while keeping its shape.
						badgeTextView.getBackground().setColorFilter(option.color, PorterDuff.Mode.SRC_IN);
						
						badgeTextView.setText(String.valueOf(count.getValue()));
						
						break orig;
					}
				}
			}
			
			optionView.setTag(option);
			optionView.setOnClickListener(mClickListener);
			
			// The accessibility text combines the label with the badge number. Locale.US keeps the
			// format independent of the device locale.
			String accessibilityDescription = String.format(
					Locale.US,
					getString(R.string.ADiscoverOffersCountFmt),
					labelTextView.getText(),
					badgeTextView.getText());
			optionView.setContentDescription(accessibilityDescription);
		}
	}
	
	/**
	 * Chooses a location in three steps. A passed location with non-NaN latitude and longitude is
	 * used directly. Otherwise the cached last location is used if it is younger than 60000 ms: an
	 * age of 45000 is accepted, an age of 75000 is not. Failing both, a one-shot high-accuracy fix
	 * is requested and load runs again when it arrives.
	 */
	private final void load(Location referenceLocation) {
		// Returns early when the fragment is not attached, since the loader manager and resources
		// need an attached fragment.
		if (!isAdded()) {
			return;
		}
		
		boolean effectiveReferenceLocationValid = false;
		
		Location effectiveReferenceLocation = referenceLocation;
		if (effectiveReferenceLocation != null && !Double.isNaN(effectiveReferenceLocation.getLatitude()) && !Double.isNaN(effectiveReferenceLocation.getLongitude())) {
			effectiveReferenceLocationValid = true;
		} else {
			effectiveReferenceLocation = mLocationManager.getLastLocation();
			if (effectiveReferenceLocation != null) {
				long ageMs = GeoUtils.getLocationAgeMs(effectiveReferenceLocation);
				if (ageMs < MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
					effectiveReferenceLocationValid = true;
				}
			}
		}
		
		if (effectiveReferenceLocationValid) {
			loadDiscoverCounts(effectiveReferenceLocation);
		} else {
			// Any earlier request is stopped and replaced, so at most one listener is registered
			// at a time.
			synchronized (mLocationManager) {
				if (mPendingLocationListener != null) {
					mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
					mPendingLocationListener = null;
				}
				
				// Single location update; reloads once a fresh location arrives
				mPendingLocationListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						// The received location is always stored. A reload happens only if
						// mPendingLocationListener is still set; onPause clears it. The reload
						// passes a location with coordinates, so it takes the direct path unless
						// they are NaN.
						synchronized (mLocationManager) {
							mLocationManager.stopLocationUpdatesAsync(this);
							
							mReferenceLocation = location;
							
							if (mPendingLocationListener != null) {
								mPendingLocationListener = null;
								load(mReferenceLocation);
							}
						}
					}
				};
				
				// Zero interval and zero displacement ask for a fix right away, and one update
				// ends the request after the first fix.
				LocationRequest locationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(0L)
					.setFastestInterval(0L)
					.setSmallestDisplacement(0.f)
					.setNumUpdates(1);
				
				GeoUtils.tryUpdateLocation(
						locationRequest,
						mPendingLocationListener,
						2000L,
						Float.POSITIVE_INFINITY,
						true,
						true);
			}
		}
	}
	
	/**
	 * Asks for the discover count types around the location, with both access filters on and the
	 * user's market radius. If a counts loader is still running, initLoader keeps that one and
	 * ignores these args.
	 */
	private final void loadDiscoverCounts(Location referenceLocation) {
		CBGetCountsParams params = new CBGetCountsParams();
		
		params.setTypes(GetCountsParams.TYPES_DISCOVER);
		
		params.setLatitude(referenceLocation.getLatitude());
		params.setLongitude(referenceLocation.getLongitude());
		
		boolean freeAccess = true, fullAccess = true;
		
		params.setFreeAccessFilter(freeAccess);
		params.setFullAccessFilter(fullAccess);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable(EXTRA_GET_COUNTS_PARAMS, params);
		getLoaderManager().initLoader(CBGetDiscoverCountsLoader.LOADER_ID, loaderArgs, this);
	}
	
	/**
	 * On a null result or any non-200 code, tries to read the body as a JSON error and shows the
	 * first error's message. Otherwise, or on any parse failure (which is logged), it shows a
	 * generic message, but only while the fragment is attached. A successful but empty list leaves
	 * the current badges unchanged.
	 */
	private final void onLoadDiscoverCountsFinished(CBApiLoadResult<List<Count>> result) {
		HttpResponse<List<Count>> getCountsResult = result.getResult();
		
		if (getCountsResult == null || getCountsResult.getCode() != HttpURLConnection.HTTP_OK) {
			String errorMessage = null;
			
			byte[] responseData = (getCountsResult != null) ? getCountsResult.getData() : null;
			if (responseData != null && responseData.length > 0) {
				try {
					// The bytes are decoded with the platform default charset.
					String responseDataString = new String(responseData);
					
					JSONObject json = (responseDataString != null) ? new JSONObject(responseDataString) : null;
					ResponseError errorResponse = (json != null) ? new ResponseError(json) : null;
					
					ResponseError.Error[] errors = (errorResponse != null) ? errorResponse.getErrors() : null;
					
					if (errors != null && errors.length > 0) {
						errorMessage = errors[0].getMessage();
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}
			
			if (isAdded()) {
				if (errorMessage == null) {
					errorMessage = getString(R.string.KErrLoadingData);
				}
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			List<Count> counts = getCountsResult.getObject();
			if (counts != null && counts.size() > 0) {
				onDiscoverCountsLoaded(counts);
			}
		}
	}
	
	private final void onDiscoverCountsLoaded(List<Count> counts) {
		setup(counts);
	}
	
	/**
	 * The listener is told first, then the option's own handler runs. An id missing from the
	 * switch gets nothing beyond the listener call.
	 */
	private final void onDiscoverOptionClicked(DiscoverOption option) {
		if (mListener != null) {
			mListener.onOptionClicked(option);
		}
		
		switch (option.id) {
		case R.id.option_all:
			onAllOptionClicked(option);
			break;
		case R.id.option_popular:
			onPopularOptionClicked(option);
			break;
		case R.id.option_nearby:
			onNearbyOptionClicked(option);
			break;
		case R.id.option_new:
			onNewOptionClicked(option);
			break;
		case R.id.option_expiring:
			onExpiringOptionClicked(option);
			break;
		case R.id.option_punchcards:
			onPunchcardsOptionClicked(option);
			break;
		case R.id.option_online:
			onOnlineOptionClicked(option);
			break;
		}
	}
	
	/**
	 * The handlers that open CBLocationsActivity share one pattern: log a tap event, build params
	 * with the option label, both coupon filters and the market radius, add a category filter and
	 * a sort, then start the activity. "All" adds no category filter and sorts alphabetically.
	 */
	private final void onAllOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_ALL_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		SortOption sortOp = SortOption.ALPHABETICAL;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		// CLEAR_TOP finishes any activities above an existing CBLocationsActivity in the task
		// instead of stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Adds the popular filter and sorts by distance.
	 */
	private final void onPopularOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_POPULAR_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		boolean popularDeals = true;
		params.setPopularCouponsFilter(popularDeals);
		
		SortOption sortOp = SortOption.NEARBY;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Differs from the "all" handler only in sorting by distance.
	 */
	private final void onNearbyOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_NEARBY_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		SortOption sortOp = SortOption.NEARBY;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Adds the new filter and sorts newest first.
	 */
	private final void onNewOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_NEW_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		boolean newDeals = true;
		params.setNewCouponsFilter(newDeals);
		
		SortOption sortOp = SortOption.NEWEST;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Adds the expiring filter and sorts by expiry.
	 */
	private final void onExpiringOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_EXPIRING_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		boolean expiringDeals = true;
		params.setExpiringCouponsFilter(expiringDeals);
		
		SortOption sortOp = SortOption.EXPIRING;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Opens punchcards on the ALL tab with no location params and no CLEAR_TOP flag. It does not
	 * read mUserDetails.
	 */
	private final void onPunchcardsOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_PUNCHCARDS_DISCOVER));
		
		Intent intent = new Intent(getActivity(), CBPunchcardsActivity.class);
		intent.putExtra("DEFAULT_TAB", PunchcardsTab.ALL);
		startActivity(intent);
	}
	
	/**
	 * Adds the online filter and sorts alphabetically.
	 */
	private final void onOnlineOptionClicked(DiscoverOption option) {
		mLogger.log(new CBEvent(EventType.TAP_ONLINE_DISCOVER));
		
		CBGetLocationsParams params = new CBGetLocationsParams();
		params.setLabel(getString(option.labelResId));
		
		boolean freeDeals = true, fullAccessDeals = true;
		
		params.setFreeCouponsFilter(freeDeals);
		params.setFullAccessCouponsFilter(fullAccessDeals);
		
		float radius = mUserDetails.getMarketRadius();
		params.setRadius(radius);
		
		boolean onlineDeals = true;
		params.setOnlineCouponsFilter(onlineDeals);
		
		SortOption sortOp = SortOption.ALPHABETICAL;
		params.setSortOption(sortOp);
		
		Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private final void onBeforeShow() {
		if (isAdded() && mListener != null) {
			mListener.onBeforeShow();
		}
	}
	
	/**
	 * Final step of every show. Counts are reloaded each time the panel appears, with null letting
	 * load fall back to the cache or a fresh fix. Then accessibility and the listener are
	 * notified, and the caller's callback runs last. All of this, callback included, is skipped
	 * when the fragment is detached.
	 */
	private final void onShow(Runnable callback) {
		if (isAdded()) {
			load(null);
			
			onAfterShow();
			
			if (callback != null) {
				callback.run();
			}
		}
	}
	
	private final void onAfterShow() {
		if (isAdded()) {
			getView().announceForAccessibility(getString(R.string.ADiscoverShowing));
			
			if (mListener != null) {
				mListener.onAfterShow();
			}
		}
	}
	
	private final void onBeforeHide() {
		if (isAdded() && mListener != null) {
			mListener.onBeforeHide();
		}
	}
	
	/**
	 * The view goes GONE only here, after any hide animation, so the options stay visible while
	 * they move out. The callback is skipped when the fragment is detached.
	 */
	private final void onHide(Runnable callback) {
		if (isAdded()) {
			View view = getView();
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			
			onAfterHide();
			
			if (callback != null) {
				callback.run();
			}
		}
	}
	
	private final void onAfterHide() {
		if (isAdded()) {
			getView().announceForAccessibility(getString(R.string.ADiscoverHidden));
			
			if (mListener != null) {
				mListener.onAfterHide();
			}
		}
	}
	
	/**
	 * Without a view, the arguments are saved for onResume. Otherwise the view is made visible,
	 * and an animated show waits for a layout if nothing is measured yet. Then the before-callback
	 * runs, and the options are either animated in or reset at once, with onShow finishing the
	 * show.
	 */
	public final void show(final boolean animated, final Runnable callback) {
		final View view = getView();
		if (view == null) {
			mShowAnimated = animated;
			mShowCallback = callback;
			return;
		}
		
		view.setVisibility(View.VISIBLE);
		
		// A view that was GONE has height 0 until its next layout pass, so the start offsets
		// computed from getHeight and getTop would be wrong.
		if (animated && view.getHeight() == 0) {
			// Wait for the first layout so that sizes and positions are known
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// The listener removes itself before re-entering show so it fires only once.
					view.removeOnLayoutChangeListener(this);
					show(true, callback);
				}
			});
			return;
		}
		
		onBeforeShow();
		
		if (animated) {
			// Completes the show once every option animation has ended
			AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
				private int mActiveAnimationsCount = 0;
				@Override
				public void onAnimationStart(Animator animation) {
					++mActiveAnimationsCount;
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					if (--mActiveAnimationsCount == 0) {
						onShow(callback);
					}
				}
			};
			
			// A tension of 2 lets each button pass its place and spring back.
			OvershootInterpolator interpolator = new OvershootInterpolator(2.f);
			
			int buttonSize = getResources().getDimensionPixelSize(R.dimen.KDiscoverButtonSize);
			// Left edge a horizontally centred button would have; for width 1080 and button 240
			// this gives 420. Each option starts offset to that x and to the container's bottom
			// edge, fully transparent, and animates to its laid-out place.
			float translationX0 = (mOptionsContainer.getWidth() - buttonSize) * 0.5f;
			
			for (int i = 0; i < DISCOVER_OPTIONS.length; ++i) {
				DiscoverOption option = DISCOVER_OPTIONS[i];
				View optionView = view.findViewById(option.id);
				optionView.setTranslationY(mOptionsContainer.getHeight() - optionView.getTop());
				optionView.setTranslationX(translationX0 - optionView.getLeft());
				optionView.setAlpha(0.f);
				
				optionView.animate()
					.translationY(0.f)
					.translationX(0.f)
					.alpha(1.f)
					.setInterpolator(interpolator)
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(option.showAnimationDelay)
					.setListener(animationListener)
					.start();
			}
		} else {
			// Options are put back at their laid-out positions, fully opaque
			for (DiscoverOption option : DISCOVER_OPTIONS) {
				View optionView = view.findViewById(option.id);
				optionView.setTranslationX(0.f);
				optionView.setTranslationY(0.f);
				optionView.setAlpha(1.f);
			}
			onShow(callback);
		}
	}
	
	/**
	 * Without a view, this returns without running or saving the callback.
	 */
	public final void hide(final boolean animated, final Runnable callback) {
		final View view = getView();
		if (view == null) {
			return;
		}
		
		onBeforeHide();
		
		if (animated) {
			// Completes the hide once every option animation has ended
			AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {
				private int mActiveAnimationsCount = 0;
				@Override
				public void onAnimationStart(Animator animation) {
					++mActiveAnimationsCount;
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					if (--mActiveAnimationsCount == 0) {
						onHide(callback);
					}
				}
			};
			
			// Accelerating motion starts slowly and speeds up toward the collapse point.
			AccelerateInterpolator interpolator = new AccelerateInterpolator();
			
			int buttonSize = getResources().getDimensionPixelSize(R.dimen.KDiscoverButtonSize);
			float translationX0 = (mOptionsContainer.getWidth() - buttonSize) * 0.5f;
			
			for (int i = 0; i < DISCOVER_OPTIONS.length; ++i) {
				DiscoverOption option = DISCOVER_OPTIONS[i];
				View optionView = view.findViewById(option.id);
				
				// Mirrors the show animation: each option moves to the bottom centre and fades
				// out, using its hide delay. Expiring and punchcards go first at 0 ms and popular
				// last at 90 ms.
				optionView.animate()
					.translationY(mOptionsContainer.getHeight() - optionView.getTop())
					.translationX(translationX0 - optionView.getLeft())
					.alpha(0.f)
					.setInterpolator(interpolator)
					.setDuration(ANIMATION_DURATION)
					.setStartDelay(option.hideAnimationDelay)
					.setListener(animationListener)
					.start();
			}
		} else {
			onHide(callback);
		}
	}
	
	/**
	 * May be null; every use of mListener checks for null first.
	 */
	public final void setListener(Listener listener) {
		mListener = listener;
	}
	
}

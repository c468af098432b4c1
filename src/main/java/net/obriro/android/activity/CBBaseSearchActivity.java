package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.fragment.CBSearchFragment;
import net.obriro.android.fragment.CBSearchFragment.SearchParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.SortOption;

/** Base activity for supporting search. */
public abstract class CBBaseSearchActivity extends CBBaseAuthenticatedActivity {
	/** Setup extra for search params. */
	public static final String EXTRA_SEARCH_PARAMS = "SEARCH_PARAMS";
	/** Setup extra for showing search. */
	public static final String EXTRA_SHOW_SEARCH = "SHOW_SEARCH";
	
	/** Search fragment. */
	private CBSearchFragment mSearchFragment;
	/** Search fragment listener. */
	private final CBSearchFragment.Listener mSearchFragmentListener = new CBSearchFragment.Listener() {
		/** {@inheritDoc} */
		@Override
		public final void onBeforeShow() {
			onBeforeSearchShow();
		}

		/** {@inheritDoc} */
		@Override
		public final void onAfterShow() {
			onAfterSearchShow();
		}

		/** {@inheritDoc} */
		@Override
		public final void onSearchSubmitted(SearchParams searchParams) {
			CBBaseSearchActivity.this.onSearchSubmitted(searchParams);
		}

		/** {@inheritDoc} */
		@Override
		public final void onSearchCancelled() {
			CBBaseSearchActivity.this.onSearchCancelled();
		}

		/** {@inheritDoc} */
		@Override
		public final void onBeforeHide() {
			onBeforeSearchHide();
		}

		/** {@inheritDoc} */
		@Override
		public final void onAfterHide() {
			onAfterSearchHide();
		}
	};
	/** Search parameters. */
	private SearchParams mSearchParams;
	
	/*---------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Base activity
	 ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Determine if we're currently showing search
		Intent intent = getIntent();
		// After recreation the fragment manager restores the search fragment under this tag, which
		// must match the tag used in showSearch. The listener is not restored with the fragment,
		// so it is set again, and the blur is reshown without animation.
		mSearchFragment = (CBSearchFragment)getSupportFragmentManager().findFragmentByTag("CBSearchFragment");
		// The blur is keyed by the fragment's hashCode, and hideSearch removes it with the same
		// key.
		if (mSearchFragment != null) {
			// Setup the search fragment
			mSearchFragment.setListener(mSearchFragmentListener);
			
			// Show background
			showBlurredBackground(mSearchFragment.hashCode(), false, null);
		}

		// Check state
		if (state != null) {
			// Restore state
			mSearchParams = (SearchParams)state.getParcelable(EXTRA_SEARCH_PARAMS);
		} else {
			// Get search params
			mSearchParams = (SearchParams)intent.getParcelableExtra(EXTRA_SEARCH_PARAMS);
			// Check show search flag
			if (intent.getBooleanExtra(EXTRA_SHOW_SEARCH, false)) {
				// Show search
				showSearch(true, null);
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// Check for search
		if (isShowingSearch()) {
			// While search is open, back closes the search instead of leaving the screen.
			CBLogger.getInstance().log(new CBEvent(EventType.TAP_SEARCH_CANCEL));
			hideSearch(true, null);
		} else {
			super.onBackPressed();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// Save state
		state.putParcelable(EXTRA_SEARCH_PARAMS, mSearchParams);
	}
	
	/*---------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Handlers
	 ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
	/** Call when the search is submitted. */
	protected void onSearchSubmitted(final SearchParams searchParams) {
		// Update search params for this activity
		mSearchParams = searchParams;
		// Check search
		if (isShowingSearch()) {
			// Hide with completion handler
			hideSearch(true, new Runnable() {
				/** {@inheritDoc} */
				@Override
				public final void run() {
					// The search starts only after the hide animation ends and the fragment is
					// removed.
					search(searchParams);
				}
			});
		} else {
			search(searchParams);
		}
	}
	
	/** Call when the search is cancelled. */
	protected void onSearchCancelled() {
		hideSearch(true, null);
	}
	
	/*---------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Hooks
	 ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
	/** Hook called when search is about to be shown. */
	protected void onBeforeSearchShow() {
		// Intentionally empty
	}
	
	/** Hook called when search has been shown. */
	protected void onAfterSearchShow() {
		// Intentionally empty
	}
	
	/** Hook called when search is about to be hidden. */
	protected void onBeforeSearchHide() {
		// Intentionally empty
	}
	
	/** Hook called when search has been hidden. */
	protected void onAfterSearchHide() {
		// Intentionally empty
	}
	
	/*---------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Implementation
	 ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
	/** Show the search fragment.
	 * | animate - Flag indicating whether to animate the show.
	 * | completionHandler - Optional completion handler. */
	public void showSearch(boolean animate, Runnable completionHandler) {
		// Validate
		if (mSearchFragment == null) {
			// Create the search fragment
			mSearchFragment = new CBSearchFragment();
			// Setup the search fragment
			mSearchFragment.setListener(mSearchFragmentListener);
			// Show the search fragment
			mSearchFragment.setSearchParams(mSearchParams);
			// If search is already showing, this whole method does nothing and completionHandler
			// never runs.
			mSearchFragment.show(animate, completionHandler);
			// Add to activity
			getSupportFragmentManager().beginTransaction().add(R.id.activity_base, mSearchFragment, "CBSearchFragment").commit();
			
			// Show background
			showBlurredBackground(mSearchFragment.hashCode(), true, null);
		}
	}
	
	/** Hide the search fragment. */
	public void hideSearch(boolean animate, final Runnable completionHandler) {
		// Check if we have and show the search fragment
		final CBSearchFragment searchFragment = mSearchFragment;
		// The local copy is needed because the field is cleared below before the hide callback
		// runs. Without a fragment, completionHandler is not called.
		if (searchFragment != null) {
			// Hide background
			hideBlurredBackground(searchFragment.hashCode(), animate, null);
			
			// Hide search
			searchFragment.hide(animate, new Runnable() {
				/** {@inheritDoc} */
				@Override
				public final void run() {
					// Remove fragment
					getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
					if (completionHandler != null) {
						completionHandler.run();
					}
				}
			});
			// This is cleared immediately, so isShowingSearch is already false while the hide
			// animation plays.
			mSearchFragment = null;
		}
	}
	
	/** Check for showing search. */
	public final boolean isShowingSearch() {
		return mSearchFragment != null;
	}
	
	/** Perform the search with the given keyword. */
	protected void search(String keyword) {
		// Just invoke the more comprehensive search
		mSearchParams = new SearchParams();
		// Any earlier location is dropped. NaN is the same value search(SearchParams) uses when
		// there are no params.
		mSearchParams.setKeyword(keyword);
		mSearchParams.setLocationName(null);
		mSearchParams.setLocationLatitude(Double.NaN);
		mSearchParams.setLocationLongitude(Double.NaN);
		search(mSearchParams);
	}
	
	/** Perform the search of locations based on the current search params. */
	protected void search(final SearchParams searchParams) {
		// Create the search parameters for the search API
		CBGetLocationsParams params = new CBGetLocationsParams();
		// Values below come from mSearchParams, not the argument. Both callers in this class
		// assign the field to the argument first.
		params.setFreeCouponsFilter(true);
		params.setFullAccessCouponsFilter(true);
		
		// setup our filters
		params.setCategoryFilterIds(null);
		params.setCommunityFilterIds(null);
		params.setCouponPackBrandingFilterIds(null);
		
		// setup our search radius
		params.setSearchRadius(CBApiManager.getInstance().getUserSession().getUserDetails().getMarketRadius());
		
		// setup our search params
		params.setQuery((mSearchParams != null) ? mSearchParams.getKeyword() : null);
		// The search point and the search-near point receive the same coordinates.
		params.setSearchLatitude((mSearchParams != null) ? mSearchParams.getLocationLatitude() : Double.NaN);
		params.setSearchLongitude((mSearchParams != null) ? mSearchParams.getLocationLongitude() : Double.NaN);
		params.setSearchNearName((mSearchParams != null) ? mSearchParams.getLocationName() : null);
		params.setSearchNearLatitude((mSearchParams != null) ? mSearchParams.getLocationLatitude() : Double.NaN);
		params.setSearchNearLongitude((mSearchParams != null) ? mSearchParams.getLocationLongitude() : Double.NaN);
		// Search is enabled exactly when params exist, even if the keyword is empty.
		params.setSearchEnabled((this.mSearchParams != null) ? true : false);
		
		// setup our sorting method
		if (mSearchParams != null && StringUtil.length(mSearchParams.getKeyword()) > 0) {
			// A keyword of at least one character sorts by relevance. A null or empty keyword
			// sorts by distance.
			params.setSortOption(SortOption.RELEVANCE);
		} else {
			params.setSortOption(SortOption.NEARBY);
		}
		
		// Move to location list screen
		Intent intent = new Intent(CBBaseSearchActivity.this, CBLocationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
		// The extra uses the same key that onCreate reads, so the next screen starts with these
		// params.
		intent.putExtra(CBBaseSearchActivity.EXTRA_SEARCH_PARAMS, mSearchParams);
		startActivity(intent);
	}
	
	/** Accessor for the search params. */
	protected final SearchParams getSearchParams() {
		return mSearchParams;
	}
	
	/** Updates the search params. */
	protected final void setSearchParams(SearchParams searchParams) {
		mSearchParams = searchParams;
	}
}

/*
 * Lists an organisation's locations page by page, from the API when online and from offline
 * storage otherwise. loadOrganisationLocations stores the organisation and a reference point.
 * Online, it first asks for a device fix if there is no point, then builds page-0 params and
 * empties the list. The paging proxy's hasNextPage and loadNextPage hooks call back into this
 * fragment, which starts one loader or background task per page and appends each result to the
 * shared list. The id, point, params and list go into the saved Bundle, and a restored id triggers
 * a fresh load once the adapter exists.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.adapter.proxy.PaginatedAdapterProxy;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.adapter.OrganisationLocationsAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetOrganisationLocationsLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.offline.CBOfflineManager;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.Location;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBOrganisationLocationsFragment extends CBBaseFragment {

	/**
	 * Passed to GeoUtils.tryUpdateLocation with MAX_LOCATION_UPDATE_THRESHOLD; positive infinity
	 * is larger than any finite accuracy value.
	 */
	private static final float ACCEPTED_LOCATION_ACCURACY = Float.POSITIVE_INFINITY;
	private static final int MAX_LOCATION_UPDATE_THRESHOLD = 1000;

	/**
	 * Bundle keys for saved state; EXTRA_GET_LOCATIONS_PARAMS is also the key for the params
	 * handed to the loader.
	 */
	private static final String EXTRA_ORGANISATION_ID = "EXTRA_ORGANISATION_ID";
	private static final String EXTRA_REFERENCE_LOCATION = "EXTRA_REFERENCE_LOCATION";
	private static final String EXTRA_GET_LOCATIONS_PARAMS = "EXTRA_GET_LOCATIONS_PARAMS";
	private static final String EXTRA_LOCATIONS = "EXTRA_LOCATIONS";

	private String                                     mOrganisationId;
	private android.location.Location                  mReferenceLocation;
	private CBGetLocationsParams                       mGetLocationsParams;
	/**
	 * Latest loader response for the current search, kept even when it failed; null before the
	 * first page, and reset whenever a new reference point builds new params.
	 */
	private HttpPagedResponse<List<net.obriro.sdk.model.Location>> mLastGetLocationsResponse;
	/**
	 * Only cleared and appended to, never reassigned after onCreate, so the reference given to the
	 * adapter in onActivityCreated stays the list being edited.
	 */
	private ArrayList<CBLocation>                      mOrganisationLocations;
	private OrganisationLocationsAdapter               mOrganisationLocationsAdapter;
	private PaginatedAdapterProxy                      mPaginatedOrganisationLocationsAdapter;
	private View                                       mLoadMoreView;
	private ListView                                   mOrganisationLocationsListView;
	/**
	 * Set when an offline read finishes, even with no rows, so the offline branch of hasNextPage
	 * turns false; it is not written to the Bundle.
	 */
	private boolean                                    mOfflineBatchLoaded;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fields are reset before any restore, so a value missing from the Bundle ends up null
		// rather than stale.
		mOrganisationId = null;
		mReferenceLocation = null;
		mGetLocationsParams = null;
		mLastGetLocationsResponse = null;
		mOrganisationLocations = null;
		mOrganisationLocationsAdapter = null;
		mPaginatedOrganisationLocationsAdapter = null;
		mLoadMoreView = null;
		mOrganisationLocationsListView = null;

		// A fresh start gets an empty list; a recreated fragment takes the list saved in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			mOrganisationLocations = new ArrayList<CBLocation>();

		} else {
			mOrganisationId = savedInstanceState.getString(EXTRA_ORGANISATION_ID);
			mReferenceLocation = savedInstanceState.getParcelable(EXTRA_REFERENCE_LOCATION);
			mGetLocationsParams = savedInstanceState.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);
			mOrganisationLocations = savedInstanceState.getParcelableArrayList(EXTRA_LOCATIONS);
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_organisation_locations, container, false);

		// Inflated without a parent because the proxy's getProgressView hands back this same view
		// as the load-more row.
		mLoadMoreView = inflater.inflate(R.layout.view_list_item_load_more, null);

		mOrganisationLocationsListView = (ListView) view.findViewById(R.id.list_locations);
		mOrganisationLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The item is read through the list view, so the position is resolved by the
				// paging proxy set as its adapter.
				onOrganisationLocationSelected((CBLocation) mOrganisationLocationsListView.getItemAtPosition(position));
			}

        });

		return view;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Until this adapter exists, loadOrganisationLocations only stores its arguments.
		mOrganisationLocationsAdapter = new OrganisationLocationsAdapter(getActivity(), mOrganisationLocations);
		mPaginatedOrganisationLocationsAdapter = new PaginatedAdapterProxy(mOrganisationLocationsAdapter) {

			@Override
			protected final boolean hasNextPage() {
				return CBOrganisationLocationsFragment.this.hasNextPage();
			}

			@Override
			protected final void loadNextPage() {
				CBOrganisationLocationsFragment.this.loadNextPage();
			}

			@Override
			protected final View getProgressView(final View convertView, final ViewGroup parent) {
				return mLoadMoreView;
			}

		};

		mOrganisationLocationsListView.setAdapter(mPaginatedOrganisationLocationsAdapter);

		// After recreation, the restored id and point start a new online search at page 0. The
		// last response is not saved, so the restored list is cleared and loaded again.
		if (mOrganisationId != null) {
			loadOrganisationLocations(mOrganisationId, mReferenceLocation);
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(EXTRA_ORGANISATION_ID, mOrganisationId);
		outState.putParcelable(EXTRA_REFERENCE_LOCATION, mReferenceLocation);
		outState.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, mGetLocationsParams);
		outState.putParcelableArrayList(EXTRA_LOCATIONS, mOrganisationLocations);
	}

	@Override
    public final Loader onCreateLoader(final int itemId, final Bundle args) {
		// The args are the Bundle built in loadNextPage, carrying the params with the page index
		// already set.
		if (itemId == CBGetOrganisationLocationsLoader.LOADER_ID) {
			final CBGetLocationsParams getLocationsParams = args.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);
			return new CBGetOrganisationLocationsLoader(getActivity(), getLocationsParams);

		} else {
			return super.onCreateLoader(itemId, args);
		}
    }

	@Override
	@SuppressWarnings("unchecked")
	public final void onLoadFinished(final Loader loader, final Object result) {
		final int loaderId = loader.getId();
		// The finished loader is destroyed so the next initLoader with the same ID builds a new
		// loader from new args. Otherwise the existing loader would be reused.
		getLoaderManager().destroyLoader(loaderId);
		if (loaderId == CBGetOrganisationLocationsLoader.LOADER_ID) {
			onLoadOrganisationLocationsFinished((CBApiLoadResult) result);
		} else {
			super.onLoadFinished(loader, result);
		}
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
		final int loaderId = loader.getId();
		getLoaderManager().destroyLoader(loaderId);
		super.onLoaderReset(loader);
	}

	/**
	 * Online, this is false until a reference location has produced params. It is true before the
	 * first response, so page 0 gets requested. After a 200 response it compares pages: index 2 of
	 * 3 gives 2 + 1 < 3, which is false. A non-200 response leaves it true. Offline, it is true
	 * only while the list is empty and no batch has finished, so one batch loads.
	 */
	private boolean hasNextPage() {
		if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
			boolean hasNextPage = true;
			if (mGetLocationsParams != null) {
				if (mLastGetLocationsResponse != null && mLastGetLocationsResponse.getCode() == 200) {
					hasNextPage = (mLastGetLocationsResponse.getPageIndex() + 1 < mLastGetLocationsResponse.getPageCount());
				}
			} else {
				hasNextPage = false;
			}

			return hasNextPage;
		} else {//offline
			return mOrganisationLocations.size() == 0 && !mOfflineBatchLoaded;
		}
	}

	private void loadNextPage() {
		if (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
			// The next page is the last index plus one, or 0 when no response is kept. After a
			// failed page that page is asked for again. mGetLocationsParams must be non-null here.
			if (mLastGetLocationsResponse == null || mLastGetLocationsResponse.getCode() == 200) {
				mGetLocationsParams.setPageIndex(mLastGetLocationsResponse != null ? mLastGetLocationsResponse.getPageIndex() + 1 : 0);
			}

			final Bundle getLocationsParamsArgs = new Bundle();
			getLocationsParamsArgs.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, mGetLocationsParams);
			getLoaderManager().initLoader(CBGetOrganisationLocationsLoader.LOADER_ID, getLocationsParamsArgs, this);
		} else {//offline
			// Reads the stored locations for mOrganisationId off the main thread and sorts them
			// with CBLocation.DistanceComparator; a missing or empty collection yields null.
			new AsyncTask<Void, Void, List<? extends CBOfflineLocation>>() {

				@Override
				protected List<? extends CBOfflineLocation> doInBackground(Void... params) {
					ArrayList<CBOfflineLocation> locations;
					Collection<CBOfflineLocation> orgLocCollection = CBOfflineManager.getInstance().getOrganizationLocations(mOrganisationId);
					if (orgLocCollection != null && orgLocCollection.size() != 0) {
						locations = new ArrayList<>(orgLocCollection);
						Collections.sort(locations, new CBLocation.DistanceComparator());
					} else {
						locations = null;
					}
					return locations;
				}

				@Override
				protected final void onPostExecute(List<? extends CBOfflineLocation> result) {
					// The flag is set before appending, so a null result still stops further
					// offline requests.
					mOfflineBatchLoaded = true;
					onOrganisationLocationsLoaded(result);
				}
			}.execute();
		}
	}

	public final void loadOrganisationLocations(final String organisationId, final android.location.Location referenceLocation) {
		mOrganisationId = organisationId;
		mReferenceLocation = referenceLocation;

		if (mOrganisationLocationsAdapter != null) {
			// The mode is read from the application instance here, while hasNextPage and
			// loadNextPage use getNetworkingMode().
			if (((CBApplication) CBApplication.getInstance()).getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
				loadOnlineOrganisationLocations(organisationId, referenceLocation);
			} else {
				loadOfflineOrganisationLocations(organisationId, referenceLocation);
			}
		}
	}

	private void loadOfflineOrganisationLocations(final String organisationId, final android.location.Location referenceLocation) {
		// Emptying the list and clearing the flag makes the offline hasNextPage true again, so a
		// new batch can be requested.
		mOfflineBatchLoaded = false;
		mOrganisationLocations.clear();
		mOrganisationLocationsAdapter.notifyDataSetChanged();
	}

	private final void loadOnlineOrganisationLocations(final String organisationId, final android.location.Location referenceLocation) {
		// With no reference point, a single high-accuracy fix is requested with zero intervals.
		// Its listener re-enters loadOrganisationLocations with the new location, which then takes
		// the else branch.
		if (referenceLocation == null) {
			final LocationRequest locationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(0)
					.setFastestInterval(0);
			GeoUtils.tryUpdateLocation(locationRequest, new LocationListener() {

				@Override
				public final void onLocationChanged(final android.location.Location location) {
					loadOrganisationLocations(organisationId, location);
				}

			}, MAX_LOCATION_UPDATE_THRESHOLD, ACCEPTED_LOCATION_ACCURACY, true, true, getMainHandler());
		} else {
			mReferenceLocation = referenceLocation;
			// Clearing the response while params exist makes hasNextPage true and loadNextPage
			// pick page 0, so the search restarts from the first page.
			mLastGetLocationsResponse = null;
			mGetLocationsParams = new CBGetLocationsParams();
			mGetLocationsParams.setLatitude(mReferenceLocation.getLatitude());
			mGetLocationsParams.setLongitude(mReferenceLocation.getLongitude());
			mGetLocationsParams.setOrganizationIdFilter(organisationId);
			mGetLocationsParams.setPageIndex(0);

			// The list is emptied for the new search; the rows arrive later through loadNextPage.
			mOrganisationLocations.clear();
			mOrganisationLocationsAdapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	private final void onLoadOrganisationLocationsFinished(final CBApiLoadResult<List<Location>> result) {
		// The response is stored even when it is not 200. loadNextPage then leaves the page index
		// unchanged, so the next request repeats the failed page.
		mLastGetLocationsResponse = (HttpPagedResponse<List<Location>>) result.getResult();
		if (mLastGetLocationsResponse != null && mLastGetLocationsResponse.getCode() == 200) {
			onOrganisationLocationsLoaded(mLastGetLocationsResponse.getObject());

		} else {
			String errorMessage = null;

			// The error body is decoded with the platform default charset and parsed as JSON, and
			// the first error's message is shown. Any exception in this chain is logged, and the
			// generic KErrLoadingLocations text is used instead.
			final byte[] errorData = mLastGetLocationsResponse != null ? mLastGetLocationsResponse.getData() : null;
			final String errorString = (errorData != null && errorData.length > 0 ? new String(errorData) : null);
			try {
				JSONObject errorJSON = (errorString != null ? new JSONObject(errorString) : null);
				final ResponseError responseError = (errorJSON != null ? new ResponseError(errorJSON) : null);
				final ResponseError.Error[] responseErrors = (responseError != null ? responseError.getErrors() : null);
				errorMessage = (responseErrors != null && responseErrors.length > 0 ? responseErrors[0].getMessage() : null);

			} catch (final Throwable exception) {
	            Log.e(LOG_TAG, exception.getMessage(), exception);
			}

			if (errorMessage == null) {
				errorMessage = getString(R.string.KErrLoadingLocations);
			}

			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private void onOrganisationLocationsLoaded(List<? extends net.obriro.sdk.model.Location> result) {
		// A null or empty result adds nothing, but the notify below still runs so the paging row
		// can update.
		if (result != null && result.size() > 0) {
			for (final net.obriro.sdk.model.Location organisationLocation : result) {
				mOrganisationLocations.add(new CBLocation(organisationLocation));
			}
		}

		// The proxy is notified rather than the inner adapter, so the list view, whose adapter is
		// the proxy, refreshes.
		mPaginatedOrganisationLocationsAdapter.notifyDataSetChanged();
	}

	private void onOrganisationLocationSelected(final CBLocation location) {
		final Intent intent = new Intent(getActivity(), CBLocationDetailsActivity.class);
		// Sends the chosen location under "LOCATION" with "RELOAD_REQUIRED" set to true.
		intent.putExtra("LOCATION", location);
		intent.putExtra("RELOAD_REQUIRED", true);
		startActivity(intent);
	}

}

/*
 * Shows a paged, location-aware list of punchcards and lets the user open a scanner, leaving the
 * adapter and item clicks to subclasses. loadPunchcards stores the query parameters, clears the
 * list and notifies the adapter chain. Pages are then fetched through loadNextPage, which the
 * paginated proxy and the one-shot location callback call. It fills in coordinates from a recent
 * fix, or waits for a new one, before starting the loader. onLoadFinished destroys the loader and
 * hands its result to onLoadPunchcardsFinished, which appends cards or shows an error toast, while
 * mGetPunchcardsParams and mLastGetPunchcardsResponse together decide which page comes next and
 * whether more remain.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calrebex.android.adapter.ObservableListAdapter;
import com.calrebex.android.adapter.proxy.NoItemAdapterProxy;
import com.calrebex.android.adapter.proxy.PaginatedAdapterProxy;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBPunchScannerActivity;
import net.obriro.android.adapter.PunchcardsAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetPunchcardsLoader;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetPunchcardsParams;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.requests.params.GetPunchcardsParams;
import net.obriro.sdk.response.PunchcardsHttpResponse;

import org.json.JSONObject;

public abstract class CBBasePunchcardsListFragment extends CBBaseFragment {
	
	/**
	 * Takes the next value from the inherited counter once, when the class is initialised, so the
	 * scanner result can be told apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_PUNCHCARD_SCANNER = ++REQUEST_CODE_GENERATOR;

	private static final String EXTRA_GET_PUNCHCARDS_PARAMS = "GET_PUNCHCARDS_PARAMS";
	
	/**
	 * Five minutes: 1000 * 60 * 5 = 300000 ms; a cached fix at least this old is not used, and a
	 * fresh one is requested instead.
	 */
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 1000 * 60 * 5;
	
	/**
	 * Callbacks for the host; each is delivered only while a listener is set through setListener.
	 */
	public interface Listener {
		void onPunchcardScanComplete(CBBasePunchcardsListFragment fragment, CBPunchcard[] punchcards);
		void onPunchcardRedeemed(CBBasePunchcardsListFragment fragment, CBRedemption redemption);
	}
	
	private Listener mListener;
	
	public final void setListener(Listener listener) {
		mListener = listener;
	}
	
	private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
	
	/**
	 * Listener for the single location request now in flight, or null; it is read and replaced
	 * only while holding the mLocationManager lock, so the callback, loadNextPage and onPause
	 * agree on which request is current.
	 */
	private LocationListener mPendingLocationListener;
	
	/**
	 * Backing list owned by the fragment and passed to the subclass adapter, so pages are appended
	 * here and the adapter chain is then notified.
	 */
	private List<CBPunchcard> mPunchcards;
	
	private PunchcardsAdapter mPunchcardsAdapter;
	
	private PaginatedAdapterProxy mPaginatedPunchcardsAdapterProxy;
	
	private NoItemAdapterProxy mNoPunchcardsAdapterProxy;
	
	/**
	 * Outermost adapter set on the list view: the no-items proxy when a no-items view exists,
	 * otherwise the paginated proxy; null until onActivityCreated.
	 */
	private ObservableListAdapter mAdapter;
	
	private ListView mPunchcardsListView;
	
	private View mLoadMoreView;
	
	private View mNoItemsView;
	
	private CBGetPunchcardsParams mGetPunchcardsParams;
	
	/**
	 * Last page response received, or null before the first result of the current query;
	 * hasNextPage and loadNextPage derive the next page from it.
	 */
	private PunchcardsHttpResponse mLastGetPunchcardsResponse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPendingLocationListener = null;
		mPunchcards = new ArrayList<CBPunchcard>();
		mPunchcardsAdapter = null;
		mPaginatedPunchcardsAdapterProxy = null;
		mNoPunchcardsAdapterProxy = null;
		mAdapter = null;
		mPunchcardsListView = null;
		mLoadMoreView = null;
		mNoItemsView = null;
		mGetPunchcardsParams = null;
		mLastGetPunchcardsResponse = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before the layout is inflated, so both views exist when the adapter proxies are
		// built in onActivityCreated.
		mLoadMoreView = onCreateLoadMoreView(inflater, mPunchcardsListView);
		mNoItemsView = onCreateNoItemsView(inflater, mPunchcardsListView);
		
		View view = inflater.inflate(R.layout.fragment_punchcards_list, container, false);
		mPunchcardsListView = (ListView)view.findViewById(R.id.list_punchcards);
		mPunchcardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The item is fetched through the list view, so the position is resolved by the
				// outermost adapter rather than by indexing mPunchcards.
				onPunchcardItemClicked((CBPunchcard)mPunchcardsListView.getItemAtPosition(position), view, position);				
			}
		});
		onPrepareListView(mPunchcardsListView);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Restarts a query that was set but never answered, for example one whose location wait
		// was cancelled in onPause.
		if (mLastGetPunchcardsResponse == null && mGetPunchcardsParams != null) {
			loadPunchcards(mGetPunchcardsParams);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Cancels a pending location wait so its callback cannot start a load after the fragment
		// is paused; the lock matches the one taken in loadNextPage and in the callback.
		synchronized (mLocationManager) {
			if (mPendingLocationListener != null) {
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				mPendingLocationListener = null;
			}			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PUNCHCARD_SCANNER) {
			if (resultCode == Activity.RESULT_OK) {
				// The scanner's result carries the cards under this key; nothing is forwarded when
				// the result is not OK, has no data, or holds no cards.
				Parcelable[] parcels = data != null ? data.getParcelableArrayExtra("SCANNED_PUNCHCARDS") : null;
				int count = ArrayUtil.length(parcels);
				
				if (count > 0) {
					CBPunchcard[] punchcards = new CBPunchcard[count];
					for (int i = 0; i < count; i++) {
						punchcards[i] = (CBPunchcard)parcels[i];
					}
					
					onPunchcardScanComplete(punchcards);
				}
			}			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected View onCreateLoadMoreView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.view_list_item_load_more, container, false);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The subclass adapter is wrapped by the paginated proxy, whose hooks call back into
		// hasNextPage and loadNextPage and show mLoadMoreView as its progress row; that proxy is
		// in turn wrapped by the no-items proxy only when a no-items view was created.
		mPunchcardsAdapter = getPunchcardsAdapter(getActivity(), mPunchcards);
		
		mPunchcardsAdapter.setListener(new PunchcardsAdapter.Listener() {
			@Override
			public void onScanViewClicked(View view) {
				onPunchcardScanViewClicked(view);
			}
		});
		
		mPaginatedPunchcardsAdapterProxy = new PaginatedAdapterProxy(mPunchcardsAdapter) {
			@Override
			protected boolean hasNextPage() {
				return CBBasePunchcardsListFragment.this.hasNextPage();
			}
			
			@Override
			protected void loadNextPage() {
				CBBasePunchcardsListFragment.this.loadNextPage();
			}

			@Override
			protected final View getProgressView(View convertView, ViewGroup parent) {
				return mLoadMoreView;
			}
		};
		
		mAdapter = mPaginatedPunchcardsAdapterProxy;
		if (mNoItemsView != null) {
			mNoPunchcardsAdapterProxy = new NoItemAdapterProxy(mPaginatedPunchcardsAdapterProxy) {
				@Override
				protected final View getNoItemsView(View convertView, ViewGroup parent) {
					return mNoItemsView;
				}
			};
			
			mAdapter = mNoPunchcardsAdapterProxy;
		}
		
		mPunchcardsListView.setAdapter(mAdapter);
		
		// Parameters set before this point are loaded now that the adapter chain exists.
		if (mGetPunchcardsParams != null) {
			loadPunchcards(mGetPunchcardsParams);
		}
	}
	
	protected void onPrepareListView(ListView listView) {
	}
	
	protected abstract PunchcardsAdapter getPunchcardsAdapter(Context context, List<CBPunchcard> punchcards);
	
	protected abstract void onPunchcardItemClicked(CBPunchcard punchcard, View view, int position);
	
	protected View onCreateNoItemsView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}
	
	@Override
	public Loader onCreateLoader(int loaderId, Bundle extras) {
		// The query travels as a parcelable in the loader arguments built by loadNextPage.
		if (loaderId == CBGetPunchcardsLoader.LOADER_ID) {
			CBGetPunchcardsParams params = (CBGetPunchcardsParams)extras.getParcelable(
					EXTRA_GET_PUNCHCARDS_PARAMS);
	    	return new CBGetPunchcardsLoader(getActivity(), params);
		} else {
			return super.onCreateLoader(loaderId, extras);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		int loaderId = loader.getId();
		// initLoader reuses an existing loader with the same id, so without destroying the
		// finished one the next page request would get the old loader and its old parameters
		// instead of a new fetch.
		getLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBGetPunchcardsLoader.LOADER_ID) {
	    	CBApiLoadResult<Punchcard[]> loadResult = (CBApiLoadResult<Punchcard[]>)result;	    		
	    	GetPunchcardsParams params = ((CBGetPunchcardsLoader)loader).getParams();
			onLoadPunchcardsFinished(params, loadResult);
		} else {
			super.onLoadFinished(loader, result);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		int loaderId = loader.getId();
		getLoaderManager().destroyLoader(loaderId);
		super.onLoaderReset(loader);
	}
	
	/**
	 * True while a query is set and either no response has arrived, the last one failed, or pages
	 * remain. Example: pageIndex 1 of pageCount 3 gives 2 < 3, true; pageIndex 2 of 3 gives 3 < 3,
	 * false.
	 */
	protected boolean hasNextPage() {
		return mGetPunchcardsParams != null && 
				(mLastGetPunchcardsResponse == null ||
				mLastGetPunchcardsResponse.getCode() != 200 ||
				mLastGetPunchcardsResponse.getPageIndex() + 1 < mLastGetPunchcardsResponse.getPageCount());
	}
	
	protected void loadNextPage() {		
		// With no previous response this starts at page 0; after a 200 it asks for the page after
		// the last one returned, and after a failed page it asks for that page again.
		if (mLastGetPunchcardsResponse == null || mLastGetPunchcardsResponse.getCode() == 200) {
			mGetPunchcardsParams.setPageIndex(mLastGetPunchcardsResponse != null ? 
					mLastGetPunchcardsResponse.getPageIndex() + 1 : 0);
		}
			
		// Page 0 shows the fragment-wide progress keyed by the loader class hash, which
		// onLoadPunchcardsFinished hides with the same key; later pages show the load-more row
		// instead.
		if (mGetPunchcardsParams.getPageIndex() == 0) {
			showIndeterminateProgress(CBGetPunchcardsLoader.class.hashCode());
			mLoadMoreView.setVisibility(View.GONE);
		} else {
			mLoadMoreView.setVisibility(View.VISIBLE);
		}
		
		// NaN coordinates mean the query has no position yet; a cached fix younger than five
		// minutes is copied in, otherwise a single fresh fix is requested and this call returns
		// without loading.
		if (Double.isNaN(mGetPunchcardsParams.getLatitude()) || Double.isNaN(mGetPunchcardsParams.getLongitude())) {
			Location lastLocation = mLocationManager.getLastLocation();
			if (lastLocation == null || GeoUtils.getLocationAgeMs(lastLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {				
				synchronized (mLocationManager) {
					// Only one request is kept: an earlier pending one is stopped before the new
					// listener replaces it.
					if (mPendingLocationListener != null) {
						mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
						mPendingLocationListener = null;
					}					
					
					mPendingLocationListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							synchronized (mLocationManager) {
								mLocationManager.stopLocationUpdatesAsync(this);
								
								// A callback from a listener that was replaced or cancelled is
								// ignored; the current one stores the coordinates and calls
								// loadNextPage again, which now skips the location branch and
								// starts the loader with the same page index.
								if (mPendingLocationListener == this) {
									mPendingLocationListener = null;
									
									mGetPunchcardsParams.setLatitude(location.getLatitude());
									mGetPunchcardsParams.setLongitude(location.getLongitude());
									
									loadNextPage();
								}
							}
						}
					};
											
					GeoUtils.tryUpdateLocation(
							new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0L)
									.setFastestInterval(0L).setSmallestDisplacement(0.0F).setNumUpdates(1),
							mPendingLocationListener, 2000L, Float.POSITIVE_INFINITY, true, true);					
				}				
				
				return;
			} else {
				mGetPunchcardsParams.setLatitude(lastLocation.getLatitude());
				mGetPunchcardsParams.setLongitude(lastLocation.getLongitude());
			}
		}
		
		Bundle loaderArgs = new Bundle();
		loaderArgs.putParcelable(EXTRA_GET_PUNCHCARDS_PARAMS, mGetPunchcardsParams);

		LoaderManager loaderManager = getLoaderManager();
		// Starts the fetch; the result arrives in onLoadFinished through this fragment's loader
		// callbacks.
		loaderManager.initLoader(CBGetPunchcardsLoader.LOADER_ID, loaderArgs, this);		
	}
	
	/**
	 * Resets paging for a new query without fetching: page index 0, no last response and an empty
	 * list. Calls made before onActivityCreated return early, and their parameters are not stored.
	 */
	protected void loadPunchcards(CBGetPunchcardsParams getPunchcardsParams) {
		if (mAdapter == null) {
			return;
		}
		
		// Disabled because the list was just cleared rather than found empty;
		// onLoadPunchcardsFinished enables it again when any result arrives.
		if (mNoPunchcardsAdapterProxy != null) {		
			mNoPunchcardsAdapterProxy.setEnabled(false);
		}
		
		mGetPunchcardsParams = getPunchcardsParams;
		mGetPunchcardsParams.setPageIndex(0);
		mLastGetPunchcardsResponse = null;

		mPunchcards.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	protected void onLoadPunchcardsFinished(GetPunchcardsParams getPunchcardsParams, CBApiLoadResult<Punchcard[]> loadResult) {		
		if (mNoPunchcardsAdapterProxy != null) {		
			mNoPunchcardsAdapterProxy.setEnabled(true);
		}
		
		// Stored before the branch so that a failed response also counts: hasNextPage stays true
		// and loadNextPage asks for the same page again.
		mLastGetPunchcardsResponse = (PunchcardsHttpResponse)loadResult.getResult();
		
		if (getPunchcardsParams.getPageIndex() == 0) {
			hideIndeterminateProgress(CBGetPunchcardsLoader.class.hashCode());
		}
		
		if (mLastGetPunchcardsResponse != null && mLastGetPunchcardsResponse.getCode() == 200) {
			onPunchcardsLoaded(mLastGetPunchcardsResponse.getObject());
		} else {
			// On failure the raw body is parsed as JSON error data and the first error's message
			// is shown. An empty body, a parse failure or an empty error list falls back to the
			// generic string resource, and any exception is only logged.
			byte[] data = mLastGetPunchcardsResponse != null ? mLastGetPunchcardsResponse.getData() : null;
			
			String jsonString = data != null && data.length > 0 ? new String(data) : null;
			
			String errorMessage = null;
			try {
				JSONObject json = jsonString != null ? new JSONObject(jsonString) : null;
				ResponseError errors = json != null ? new ResponseError(json) : null;
				ResponseError.Error[] errorsArray = errors != null ? errors.getErrors() : null;
				
				if (errorsArray != null && errorsArray.length > 0) {
					errorMessage = errorsArray[0].getMessage();
				}						
			} catch (Throwable e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			} 
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingLocations), Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	protected void onPunchcardsLoaded(Punchcard[] punchcards) {		
		// Each page's cards are wrapped and appended, so earlier pages stay in the list; a page
		// with a count of 0 only triggers the notify.
		int punchcardCount = ArrayUtil.length(punchcards);
		
		if (punchcardCount > 0) {
			for (Punchcard punchcard : punchcards) {
				mPunchcards.add(new CBPunchcard(punchcard));
			}
		}

		mAdapter.notifyDataSetChanged();
	}

    private final void onPunchcardScanViewClicked(View view) {
		CBLogger logger = CBLogger.getInstance();
		// The scan tap is logged as an event before the scanner opens; the result comes back to
		// onActivityResult under REQUEST_CODE_PUNCHCARD_SCANNER.
		logger.logWithLocation(new CBEvent(EventType.SCAN_PUNCHCARD_FROM_MY_PUNCHCARDS), getWorkerHandler());
		
		Intent intent = new Intent(getActivity(), CBPunchScannerActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PUNCHCARD_SCANNER);
	}

	protected void onPunchcardScanComplete(CBPunchcard[] punchcards) {
		// Read once into a local so the null check and the call use the same listener.
		Listener listener = mListener;
		if (listener != null) {
			listener.onPunchcardScanComplete(this, punchcards);
		}
	}
	
	protected void onPunchcardRedeemed(CBRedemption redemption) {
		Listener listener = mListener;
		if (listener != null) {
			listener.onPunchcardRedeemed(this, redemption);
		}
	}
}

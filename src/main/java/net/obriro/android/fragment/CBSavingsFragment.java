/*
 * Drives a paged savings list through a loader. The list's SavingsAdapter is wrapped in a
 * PaginatedAdapterProxy whose paging hooks call hasNextPage and loadNextPage here. loadNextPage
 * starts a CBGetSavingsLoader with the next page index in the shared params. onLoadFinished
 * destroys that loader and passes its result to onLoadSavingsFinished, which appends the page's
 * organizations to mSavings or shows an error toast, then notifies the proxy. The params and the
 * loaded items are kept in the saved state, but the last response and the failure flag are not.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.obriro.android.R;
import net.obriro.android.activity.CBUpdateSavingActivity;
import net.obriro.android.adapter.SavingsAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetSavingsLoader;
import net.obriro.android.api.model.CBOrganizationSavings;
import net.obriro.android.api.model.CBSaving;
import net.obriro.android.api.params.CBGetSavingsParams;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.Saving;

import org.json.JSONObject;

/**
 * Lists the user's savings page by page, each organization followed by its redemptions. A tap on
 * a saving opens CBUpdateSavingActivity, and a corrected saving reloads the list.
 */
public final class CBSavingsFragment extends CBBaseFragment {

	/**
	 * Drawn once, when the class is initialized, by pre-incrementing the shared
	 * REQUEST_CODE_GENERATOR, so it differs from codes drawn earlier from the same counter.
	 */
	private static final int REQUEST_CODE_UPDATE_SAVING = ++REQUEST_CODE_GENERATOR;

	/**
	 * Key for the params both in the saved state and in the loader's args bundle.
	 */
	private static final String EXTRA_GET_SAVINGS_PARAMS = "EXTRA_GET_SAVINGS_PARAMS";
	private static final String EXTRA_SAVINGS = "EXTRA_SAVINGS";

	/**
	 * One params object serves every page; loadNextPage changes only its page index before each
	 * load.
	 */
	private CBGetSavingsParams                          mGetSavingsParams;
	/**
	 * Response for the last page received. Null before the first load and after a reload, which
	 * hasNextPage and loadNextPage take to mean starting at page 0.
	 */
	private HttpPagedResponse<List<OrganizationSavings>> mLastGetSavingsResponse;
	/**
	 * Set only when the loader returned no response at all, and cleared by a reload.
	 */
	private boolean                                     mLoadFailed;
	/**
	 * The same list the adapter shows, so appending here and notifying the proxy refreshes the
	 * rows.
	 */
	private ArrayList<CBOrganizationSavings>            mSavings;
	private SavingsAdapter                              mSavingsAdapter;
	private PaginatedAdapterProxy                       mPaginatedSavingsAdapter;
	/**
	 * Progress row the proxy gets from getProgressView. It is inflated once, with no parent, and
	 * the same view is returned each time.
	 */
	private View                                        mLoadMoreView;
	private ListView                                    mSavingsListView;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			mGetSavingsParams = new CBGetSavingsParams();
			// A fresh fragment starts with default params and no items.
			mSavings = new ArrayList<CBOrganizationSavings>();
		} else {
			mGetSavingsParams = savedInstanceState.getParcelable(EXTRA_GET_SAVINGS_PARAMS);
			mSavings = savedInstanceState.getParcelableArrayList(EXTRA_SAVINGS);
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_savings, container, false);

		mLoadMoreView = inflater.inflate(R.layout.view_list_item_load_more, null);

		mSavingsListView = (ListView) view.findViewById(R.id.list_savings);
		mSavingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Positions index the adapter's expanded rows; only saving rows are enabled.
				final Object item = mSavingsAdapter.getExpandedItem(position);
				if (item instanceof Saving) {
					onSavingSelected((Saving) item);
				}
			}

		});

		return view;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Needs mSavings from onCreate, and the list view from onCreateView.
		mSavingsAdapter = new SavingsAdapter(getActivity(), mSavings);
		mPaginatedSavingsAdapter = new PaginatedAdapterProxy(mSavingsAdapter) {

			@Override
			protected final boolean hasNextPage() {
				return CBSavingsFragment.this.hasNextPage();
			}

			@Override
			protected final void loadNextPage() {
				CBSavingsFragment.this.loadNextPage();
			}

			@Override
			protected final View getProgressView(final View convertView, final ViewGroup parent) {
				return mLoadMoreView;
			}

		};

		mSavingsListView.setAdapter(mPaginatedSavingsAdapter);
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_GET_SAVINGS_PARAMS, mGetSavingsParams);
		outState.putParcelableArrayList(EXTRA_SAVINGS, mSavings);
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_UPDATE_SAVING) {
			// A corrected saving changes its row and its organization's totals, so paging starts
			// over from the first page.
			if (resultCode == Activity.RESULT_OK) {
				// With no last response and no failure, hasNextPage returns true and loadNextPage
				// goes back to page 0. The notify lets the proxy ask for that page once the list
				// is empty.
				mLastGetSavingsResponse = null;
				mLoadFailed = false;
				mSavings.clear();
				mPaginatedSavingsAdapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final Loader onCreateLoader(final int id, final Bundle args) {
		if (id == CBGetSavingsLoader.LOADER_ID) {
			// The args always come from loadNextPage, which is the only place this loader id is
			// started, so they always carry the params.
			final CBGetSavingsParams params = args.getParcelable(EXTRA_GET_SAVINGS_PARAMS);
			return new CBGetSavingsLoader(getActivity(), params);
		} else {
			return super.onCreateLoader(id, args);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onLoadFinished(final Loader loader, final Object result) {
		final int id = loader.getId();
		// Destroyed so that the next page gets a new loader with its own params.
		getLoaderManager().destroyLoader(id);
		if (id == CBGetSavingsLoader.LOADER_ID) {
			onLoadSavingsFinished((CBApiLoadResult) result);
		} else {
			super.onLoadFinished(loader, result);
		}
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
		getLoaderManager().destroyLoader(loader.getId());
		super.onLoaderReset(loader);
	}

	/**
	 * True before the first response and while a successful response has pages left. A failed
	 * response stops paging.
	 */
	private boolean hasNextPage() {
		// For example, after page index 1 of 3 pages, 1 + 1 < 3 holds and page 2 is next. After
		// index 2, 3 < 3 fails and paging stops. A non-200 code also stops it.
		return !mLoadFailed && (mLastGetSavingsResponse == null ||
				(mLastGetSavingsResponse.getCode() == 200 &&
						mLastGetSavingsResponse.getPageIndex() + 1 < mLastGetSavingsResponse.getPageCount()));
	}

	private void loadNextPage() {
		// Page 0 when no response has come yet, else one past the index of the last response.
		mGetSavingsParams.setPageIndex(mLastGetSavingsResponse != null ? mLastGetSavingsResponse.getPageIndex() + 1 : 0);

		final Bundle args = new Bundle();
		args.putParcelable(EXTRA_GET_SAVINGS_PARAMS, mGetSavingsParams);
		// initLoader returns an existing loader under the same id instead of a new one, so each
		// page relies on onLoadFinished having destroyed the previous loader.
		getLoaderManager().initLoader(CBGetSavingsLoader.LOADER_ID, args, this);
	}

	@SuppressWarnings("unchecked")
	private void onLoadSavingsFinished(final CBApiLoadResult<List<OrganizationSavings>> result) {
		mLastGetSavingsResponse = (HttpPagedResponse<List<OrganizationSavings>>) result.getResult();
		// Only a missing response counts as failed. A non-200 response is kept, and it stops
		// paging through the code check in hasNextPage.
		mLoadFailed = mLastGetSavingsResponse == null;
		if (mLastGetSavingsResponse != null && mLastGetSavingsResponse.getCode() == 200) {
			final List<OrganizationSavings> savings = mLastGetSavingsResponse.getObject();
			if (savings != null) {
				for (final OrganizationSavings organizationSavings : savings) {
					mSavings.add(new CBOrganizationSavings(organizationSavings));
				}
			}
		} else {
			// Each parsing step passes null on when its input is missing. The toast shows the
			// first error message from the body, else the generic string.
			String errorMessage = null;

			final byte[] errorData = mLastGetSavingsResponse != null ? mLastGetSavingsResponse.getData() : null;
			final String errorString = (errorData != null && errorData.length > 0 ? new String(errorData) : null);
			try {
				final JSONObject errorJSON = (errorString != null ? new JSONObject(errorString) : null);
				final ResponseError responseError = (errorJSON != null ? new ResponseError(errorJSON) : null);
				final ResponseError.Error[] responseErrors = (responseError != null ? responseError.getErrors() : null);
				errorMessage = (responseErrors != null && responseErrors.length > 0 ? responseErrors[0].getMessage() : null);
			} catch (final Throwable exception) {
				Log.e(LOG_TAG, exception.getMessage(), exception);
			}

			Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingSavings), Toast.LENGTH_LONG).show();
		}

		// Notified in every case, so the proxy drops its progress row or asks for the next page.
		mPaginatedSavingsAdapter.notifyDataSetChanged();
	}

	private void onSavingSelected(final Saving saving) {
		final Intent intent = new Intent(getActivity(), CBUpdateSavingActivity.class);
		// The extra takes a CBSaving, so a plain Saving from the adapter is wrapped first.
		intent.putExtra(CBUpdateSavingActivity.EXTRA_SAVING, saving instanceof CBSaving ? (CBSaving) saving : new CBSaving(saving));
		startActivityForResult(intent, REQUEST_CODE_UPDATE_SAVING);
	}

}

/*
 * Lets the user choose which of their collections a location should be removed from, sends one
 * removal request through a loader, and reports the outcome to the caller. onCreate reads the
 * location extra and opens a multi-selection dialog filtered by that location's id. A confirmed
 * selection stores the chosen collections and calls removeFromUserCollections, while dismissing
 * the dialog finishes the activity. The location, selection and request params go into the saved
 * state, so onResume can start the request again when no loader exists. The result is
 * RESULT_CANCELED unless the server answers HTTP 200 with true, which returns the location and
 * collections with RESULT_OK.
 */
package net.obriro.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import com.google.android.gms.location.LocationListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Set;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBRemoveSingleFromUserCollectionsLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBRemoveSingleFromUserCollectionsParams;
import net.obriro.android.fragment.dialog.CBMultiUserCollectionSelectionDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public class CBRemoveFromUserCollectionsActivity extends CBBaseAuthenticatedActivity
{
	/**
	 * Key for the request params in both the saved-state bundle and the loader args bundle, so
	 * onCreateLoader reads them back under the same name.
	 */
	private static final String EXTRA_REMOVE_FROM_USER_COLLECTIONS_PARAMS = "REMOVE_FROM_USER_COLLECTIONS_PARAMS";

	/**
	 * Used for the incoming intent, the saved state and the result intent alike.
	 */
	public static final String EXTRA_LOCATION = "LOCATION";
	public static final String EXTRA_SELECTED_COLLECTIONS = "SELECTED_COLLECTIONS";

	private CBMultiUserCollectionSelectionDialogFragment mMultiUserCollectionSelectionDialogFragment;
	/**
	 * On a selection the listener is detached before dismiss, so any dismissal callback from the
	 * dialog cannot reach onDismiss below and finish the activity before the removal starts.
	 */
	private final CBMultiUserCollectionSelectionDialogFragment.Listener mMultiUserCollectionSelectionDialogFragmentListener = new CBMultiUserCollectionSelectionDialogFragment.Listener() {

		@Override
		public void onSelection(Set<CBUserCollection> selectedCollections)
		{
			mMultiUserCollectionSelectionDialogFragment.setListener(null);
			mMultiUserCollectionSelectionDialogFragment.dismiss();
			mMultiUserCollectionSelectionDialogFragment = null;

			// The set is copied into an ArrayList because the selection is later stored with
			// putParcelableArrayList in the saved state and the result intent.
			onSelectCollectionsFinished(new ArrayList<CBUserCollection>(selectedCollections));
		}

		@Override
		public void onDismiss()
		{
			// Cancel path: the activity finishes with the RESULT_CANCELED set in onCreate.
			mMultiUserCollectionSelectionDialogFragment = null;
			onSelectCollectionsCancelled();
		}
	};

	private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

	private LocationListener mPendingLocationListener = null;

	private ProgressDialogFragment mProgressDialogFragment;
	private CBLocation mLocation;
	private ArrayList<CBUserCollection> mSelectedCollections;
	/**
	 * Params of the request that was started; non-null means a removal was begun, and it is saved
	 * so a recreated activity can send the same request again.
	 */
	private CBRemoveSingleFromUserCollectionsParams mRemoveFromUserCollectionParams = null;

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The activity shows only dialogs, so it has no title and a transparent background.
		setTitleVisibility(View.GONE);
		setBackgroundColor(Color.TRANSPARENT);

		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			mLocation = intent.getParcelableExtra(EXTRA_LOCATION);

			if (mLocation == null)
			{
				Log.w(LOG_TAG, String.format("Missing extra %1$s", EXTRA_LOCATION));
				finish();
				return;
			}

			if (mSelectedCollections == null)
			{
				selectCollections();
			}
		}
		else
		{
			mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);
			mSelectedCollections = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_COLLECTIONS);
			mRemoveFromUserCollectionParams = savedInstanceState.getParcelable(EXTRA_REMOVE_FROM_USER_COLLECTIONS_PARAMS);

			// The fragment manager restores the dialog after recreation, but its listener must be
			// set again to reach this instance; the tag matches the one used in selectCollections.
			mMultiUserCollectionSelectionDialogFragment = (CBMultiUserCollectionSelectionDialogFragment)getSupportFragmentManager().findFragmentByTag("CBMultiUserCollectionSelectionDialogFragment");

			if (mMultiUserCollectionSelectionDialogFragment != null)
			{
				mMultiUserCollectionSelectionDialogFragment.setListener(mMultiUserCollectionSelectionDialogFragmentListener);
			}
		}

		// Any exit without a confirmed removal (missing extra, cancel, server failure) reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected final void onResume()
	{
		super.onResume();

		// A null loader means no request is running in this instance, for example after
		// recreation; the saved params are reused unchanged rather than rebuilt from the
		// selection.
		if (mRemoveFromUserCollectionParams != null)
		{
			// Restart the remove call when no loader is running for the saved params
			Loader<?> userCollectionsPageLoader = getSupportLoaderManager().getLoader(CBRemoveSingleFromUserCollectionsLoader.LOADER_ID);

			if (userCollectionsPageLoader == null)
			{
				removeFromUserCollections(mRemoveFromUserCollectionParams);
			}
		}
	}

	@Override
	public final void onPause()
	{

		super.onPause();

		synchronized (mLocationManager)
		{
			if (mPendingLocationListener != null)
			{
				mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
				mPendingLocationListener = null;
			}
		}

	}

	@Override
	protected final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_LOCATION, mLocation);
		outState.putParcelableArrayList(EXTRA_SELECTED_COLLECTIONS, mSelectedCollections);
		outState.putParcelable(EXTRA_REMOVE_FROM_USER_COLLECTIONS_PARAMS, mRemoveFromUserCollectionParams);
	}

	@NonNull
	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args)
	{
		if (loaderId == CBRemoveSingleFromUserCollectionsLoader.LOADER_ID)
		{
			CBRemoveSingleFromUserCollectionsParams params = (CBRemoveSingleFromUserCollectionsParams)args.getParcelable(EXTRA_REMOVE_FROM_USER_COLLECTIONS_PARAMS);
			return new CBRemoveSingleFromUserCollectionsLoader(this, params);
		}

		return super.onCreateLoader(loaderId, args);
	}

	@Override
	public final void onLoadFinished(@NonNull Loader loader, final Object data)
	{
		int loaderId = loader.getId();

		// The loader is destroyed as soon as it delivers, so a later initLoader with the same id
		// creates a new loader instead of redelivering this result, and onResume's null check then
		// sees no running request.
		getSupportLoaderManager().destroyLoader(loaderId);

		if (loaderId == CBRemoveSingleFromUserCollectionsLoader.LOADER_ID)
		{
			// Handling is posted so that dismissing the progress dialog and finishing run after
			// onLoadFinished has returned, not inside the loader callback.
			getMainHandler().post(new Runnable() {

				@Override
				public final void run()
				{
					onRemoveFromUserCollectionsFinished((CBApiLoadResult<Boolean>)data);
				}
			});
		}
		else
		{
			super.onLoadFinished(loader, data);
		}
	}

	@Override
	public final void onLoaderReset(@NonNull Loader loader)
	{
		int loaderId = loader.getId();

		getSupportLoaderManager().destroyLoader(loaderId);

		super.onLoaderReset(loader);
	}

	private void selectCollections()
	{

		mSelectedCollections = null;

		if (mMultiUserCollectionSelectionDialogFragment != null)
		{
			mMultiUserCollectionSelectionDialogFragment.dismiss();
		}

		mMultiUserCollectionSelectionDialogFragment = new CBMultiUserCollectionSelectionDialogFragment();
		// The title is built from a format string and the location name; the id filter passes the
		// location id to the dialog.
		mMultiUserCollectionSelectionDialogFragment.setTitle(String.format(getString(R.string.KRemoveLocationFromCollectionFmt), mLocation.getName()));
		mMultiUserCollectionSelectionDialogFragment.setPositiveButton(getString(R.string.KRemove));
		mMultiUserCollectionSelectionDialogFragment.setNeutralButton(getString(R.string.KCancel));
		mMultiUserCollectionSelectionDialogFragment.setLocationIdFilter(mLocation.getId());
		mMultiUserCollectionSelectionDialogFragment.setListener(mMultiUserCollectionSelectionDialogFragmentListener);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// This tag must match the findFragmentByTag lookup in onCreate.
		ft.add(mMultiUserCollectionSelectionDialogFragment, "CBMultiUserCollectionSelectionDialogFragment");
		ft.commit();
	}

	private void onSelectCollectionsFinished(ArrayList<CBUserCollection> collections)
	{
		// An empty or null selection starts no request.
		if (collections != null && collections.size() != 0)
		{
			mSelectedCollections = collections;
			removeFromUserCollections(null);
		}
	}

	private void onSelectCollectionsCancelled()
	{
		finish();
	}

	private void removeFromUserCollections(CBRemoveSingleFromUserCollectionsParams params)
	{
		if (mSelectedCollections == null || mSelectedCollections.size() == 0)
		{
			return;
		}

		// The progress dialog is created only once per request and cannot be cancelled by the
		// user; its dismiss listener clears the field, so a later call builds a new one.
		if (mProgressDialogFragment == null)
		{
			mProgressDialogFragment = new ProgressDialogFragment();
			mProgressDialogFragment.setTitle(null);
			mProgressDialogFragment.setMessage(getString(R.string.KRemovingLocation));
			mProgressDialogFragment.setCancelable(false);
			mProgressDialogFragment.show(getSupportFragmentManager(), null);

			mProgressDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					mProgressDialogFragment = null;
				}
			});
		}

		// Null params means build them from the current selection; onResume passes the saved
		// params instead. For example, collections with ids "a" and "b" give collectionIds {"a",
		// "b"} plus the location id.
		if (params == null)
		{
			params = new CBRemoveSingleFromUserCollectionsParams();
			params.setLocationId(mLocation.getId());

			int length = mSelectedCollections != null ? mSelectedCollections.size() : 0;

			if (length > 0)
			{
				String[] collectionIds = new String[length];

				for (int index = 0; index < length; index++)
				{
					collectionIds[index] = mSelectedCollections.get(index).getId();
				}

				params.setCollectionIds(collectionIds);
			}
		}

		// Stored before the loader starts, so onSaveInstanceState can save the request if the
		// activity is recreated while it runs.
		mRemoveFromUserCollectionParams = params;

		Bundle args = new Bundle();
		args.putParcelable(EXTRA_REMOVE_FROM_USER_COLLECTIONS_PARAMS, mRemoveFromUserCollectionParams);

		// If a loader with this id already exists, initLoader keeps that instance and does not
		// create a new one from these args.
		getSupportLoaderManager().initLoader(CBRemoveSingleFromUserCollectionsLoader.LOADER_ID, args, this);
	}

	private final void onRemoveFromUserCollectionsFinished(CBApiLoadResult<Boolean> loadResult)
	{
		if (mProgressDialogFragment != null)
		{
			mProgressDialogFragment.dismiss();
		}

		HttpResponse<Boolean> httpResponse = loadResult.getResult();

		// Success needs both HTTP 200 and a body of true; a 200 with any other body finishes
		// quietly with RESULT_CANCELED.
		if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK)
		{
			if (Boolean.TRUE.equals(httpResponse.getObject()))
			{
				onRemovedFromUserCollection();
			}
			else
			{
				finish();
			}
		}
		else
		{
			// Error path: the body is decoded with the platform default charset, parsed as JSON,
			// and the first error message is kept; any parse failure is logged and the generic
			// error string is used.
			byte[] responseBuffer = httpResponse != null ? httpResponse.getData() : null;
			String jsonResponseContent = (responseBuffer != null && responseBuffer.length > 0 ? new String(responseBuffer) : null);

			String addingToCollectionErrorString = null;

			try
			{
				JSONObject jsonResponseContentObject = jsonResponseContent != null ? new JSONObject(jsonResponseContent) : null;
				ResponseError responseErrors = jsonResponseContentObject != null ? new ResponseError(jsonResponseContentObject) : null;
				ResponseError.Error[] responseErrorArray = responseErrors != null ? responseErrors.getErrors() : null;

				if (responseErrorArray != null && responseErrorArray.length > 0)
				{
					addingToCollectionErrorString = responseErrorArray[0].getMessage();
				}
			}
			catch (Throwable throwable)
			{
				Log.e(LOG_TAG, throwable.getMessage(), throwable);
			}

			// The toast appears only when isVisible() is true, but the activity finishes either
			// way.
			if (isVisible())
			{
				Toast.makeText(this, addingToCollectionErrorString != null ? addingToCollectionErrorString : getString(R.string.KErrAddingToCollection), Toast.LENGTH_LONG).show();
			}

			finish();
		}
	}

	private final void onRemovedFromUserCollection()
	{
		// Returns the same location and the collections it was removed from, under the extras keys
		// callers read.
		Intent data = new Intent();
		data.putExtra(EXTRA_LOCATION, mLocation);
		data.putParcelableArrayListExtra(EXTRA_SELECTED_COLLECTIONS, mSelectedCollections);

		setResult(RESULT_OK, data);
		finish();
	}
}

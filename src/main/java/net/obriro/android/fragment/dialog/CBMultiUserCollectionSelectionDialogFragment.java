/*
 * Lets the user pick several of their collections from a paged API list shown as checkboxes in a
 * dialog. A PaginatedAdapterProxy wraps the selection adapter, and its hasNextPage and
 * loadNextPage hooks call back into the fragment, which starts a one-shot loader for the next page
 * index and appends each successful page to the shared mCollections list. loadCollections resets
 * the parameters, the last response and the list; it starts no loader itself, so requests go out
 * only from loadNextPage, reached in the shown code through the proxy hook. Checking boxes enables
 * the positive button, whose click hands the selected set to the Listener; the neutral button
 * dismisses the dialog, which also notifies the Listener.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calrebex.android.adapter.BaseListAdapter;
import com.calrebex.android.adapter.proxy.PaginatedAdapterProxy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calrebex.android.http.HttpPagedResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetUserCollectionsLoader;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionsParams;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

public final class CBMultiUserCollectionSelectionDialogFragment extends DialogFragment
    implements LoaderManager.LoaderCallbacks
{
//region Constants

    private static final String EXTRA_GET_COLLECTIONS_PARAMS = "GET_COLLECTIONS_PARAMS";

//endregion

//region Instance Fields

    private final CollectionsSelectionAdapter.Listener mCollectionsSelectionAdapterListener = new CollectionsSelectionAdapter.Listener()
    {
        @Override
        public final void onSelectionChanged(Set<CBUserCollection> selected, CBUserCollection item, boolean isSelected)
        {
            CBMultiUserCollectionSelectionDialogFragment.this.onSelectionChanged(selected, item, isSelected);
        }
    };

    /**
     * Shared by both buttons and dispatched by view id; clicks from any other id are ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View view)
        {
            int id = view.getId();

            switch (id)
            {
                case R.id.button_positive:
                {
                    CBMultiUserCollectionSelectionDialogFragment.this.onPositiveButtonClicked();
                    break;
                }
                case R.id.button_neutral:
                {
                    CBMultiUserCollectionSelectionDialogFragment.this.onNeutralButtonClicked();
                    break;
                }
            }
        }
    };

    private static abstract class PaginatedCollectionsAdapterProxy
        extends PaginatedAdapterProxy
    {
        PaginatedCollectionsAdapterProxy(BaseListAdapter baseAdapter)
        {
            super(baseAdapter);
        }

        /**
         * Only positions below the count reported by PaginatedAdapterProxy are clickable; higher
         * positions are treated as disabled.
         */
        @Override
        public final boolean isEnabled(int position)
        {
            return (position < super.getCount());
        }

        /**
         * Returning false makes ListView ask isEnabled row by row instead of assuming every row is
         * enabled.
         */
        @SuppressWarnings("unused")
        @Override
        public final boolean areAllItemsEnabled()
        {
            return false;
        }
    }
    private View mDialogView = null;
    private Dialog mDialog = null;

    /**
     * The selection adapter holds the rows and selection, while the proxy is what the ListView
     * actually uses; notifications go through the proxy.
     */
    private CollectionsSelectionAdapter mCollectionsAdapter = null;
    private PaginatedCollectionsAdapterProxy mPaginateCollectionsAdapterProxy = null;

    private CharSequence mTitle = null;
    private TextView mTitleTextView = null;
    private CharSequence mPositiveButtonText = null;
    private Button mPositiveButton = null;
    private CharSequence mNeutralButtonText = null;
    private Button mNeutralButton = null;

    private ListView mCollectionsListView = null;
    private ImageView mMoreImageView = null;
    private String mLocationIdFilter = null;

    private View mProgressView = null;

    /**
     * The same ArrayList instance is handed to the adapter, so appending here and notifying the
     * proxy is how new rows appear; loadCollections clears it.
     */
    private final ArrayList<CBUserCollection> mCollections = new ArrayList<>();

    /**
     * Null until loadCollections runs; hasNextPage returns false while it is null, and
     * loadNextPage rewrites its page index before every request.
     */
    private CBGetCollectionsParams mGetCollectionsParams = null;
    /**
     * Null means no page has come back since the last reset; otherwise it is the latest response,
     * successful or not.
     */
    private HttpPagedResponse<List<? extends Collection>> mLastGetCollectionsResponse = null;

    private Listener mListener = null;

//endregion

//region Lifecycle

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        mDialogView = inflater.inflate(R.layout.fragment_dialog_multi_user_collection_selection,null,false);
        mTitleTextView = (TextView)mDialogView.findViewById(R.id.text_title);
        mCollectionsListView = (ListView)mDialogView.findViewById(R.id.list);
        mMoreImageView = (ImageView)mDialogView.findViewById(R.id.icon_more);
        mPositiveButton = (Button)mDialogView.findViewById(R.id.button_positive);
        mNeutralButton = (Button)mDialogView.findViewById(R.id.button_neutral);

        // call setters to update views for initialized values
        setTitle(mTitle);
        setPositiveButton(mPositiveButtonText);
        setNeutralButton(mNeutralButtonText);

        // Visibility is decided from the text each view ends up holding, so a null or empty value
        // hides the view.
        mTitleTextView.setText(mTitle);
        mTitleTextView.setVisibility(mTitleTextView.length() > 0 ? View.VISIBLE : View.GONE);

        mPositiveButton.setText(mPositiveButtonText);
        mPositiveButton.setVisibility(mPositiveButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
        mNeutralButton.setText(mNeutralButtonText);
        mNeutralButton.setVisibility(mNeutralButton.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // The adapter is built on mCollections itself rather than on a copy.
        mCollectionsAdapter = new CollectionsSelectionAdapter(activity,mCollections);
        mCollectionsAdapter.setListener(mCollectionsSelectionAdapterListener);
        // The anonymous subclass binds the proxy's paging hooks to the fragment's own paging
        // state.
        mPaginateCollectionsAdapterProxy = new PaginatedCollectionsAdapterProxy(mCollectionsAdapter)
        {
            @Override
            protected final boolean hasNextPage()
            {
                return CBMultiUserCollectionSelectionDialogFragment.this.hasNextPage();
            }

            @Override
            protected final void loadNextPage()
            {
                CBMultiUserCollectionSelectionDialogFragment.this.loadNextPage();
            }

            @Override
            protected final View getProgressView(View convertView, ViewGroup parent)
            {
                // One progress view is inflated lazily and returned for every call; convertView is
                // ignored.
                if (mProgressView == null)
                {
                    LayoutInflater inflater = getLayoutInflater();

                    mProgressView = inflater.inflate(R.layout.view_progress_indeterminate_horizontal,parent,false);
                }

                return mProgressView;
            }

            @SuppressWarnings("unused")
            @Override
            public final int getViewTypeCount()
            {
                // Reports a single view type, so the progress row and the checkbox rows share one
                // recycling pool; getView checks the view id before reusing one.
                return 1;
            }
        };
        mCollectionsListView.setAdapter(mPaginateCollectionsAdapterProxy);
        mCollectionsListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The more icon shows while rows remain below the visible ones: first 0, 5
                // visible, 8 total gives 5 < 8 and shows it; first 3 gives 8 < 8 and hides it.
                mMoreImageView.setVisibility((firstVisibleItem + visibleItemCount) < totalItemCount ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mPositiveButton.setOnClickListener(mClickListener);
        // Stays disabled until onSelectionChanged sees at least one checked collection.
        mPositiveButton.setEnabled(false);

        mNeutralButton.setOnClickListener(mClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads when nothing has come back yet, or when the last response was the final page and
        // produced no rows; for example page index 0 of a page count of 1 with an empty list
        // triggers a reset.
        if (mLastGetCollectionsResponse == null ||
            (mLastGetCollectionsResponse.getPageIndex() == (mLastGetCollectionsResponse.getPageCount() - 1) && mCollections.size() == 0))
        {
            loadCollections();
        }
    }

//endregion

//region Getters / Setters

    public void setTitle(CharSequence title)
    {
        mTitle = title;

        if (mTitleTextView != null)
        {
            mTitleTextView.setText(mTitle);
            mTitleTextView.setVisibility(mTitleTextView.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setPositiveButton(CharSequence text)
    {
        mPositiveButtonText = text;

        if (mPositiveButton != null)
        {
            mPositiveButton.setText(mPositiveButtonText);
            // Both null and empty text hide the button.
            mPositiveButton.setVisibility(mPositiveButtonText != null && mPositiveButtonText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setNeutralButton(CharSequence text)
    {
        mNeutralButtonText = text;

        if (mNeutralButton != null)
        {
            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setVisibility(mNeutralButtonText != null && mNeutralButtonText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Read only by loadCollections, so a new filter takes effect at the next reset, not on the
     * page currently loading.
     */
    public final void setLocationIdFilter(String locationId) { mLocationIdFilter = locationId; }

//endregion

//region Loading

    @Override
    public final Loader onCreateLoader(int id, Bundle args)
    {
        // Returns null for any other id; the args must carry the parameters under
        // EXTRA_GET_COLLECTIONS_PARAMS.
        Loader loader = null;

        if (id == CBGetUserCollectionsLoader.LOADER_ID)
        {
            CBGetCollectionsParams params = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);

            loader = new CBGetUserCollectionsLoader(getActivity(),params);
        }

        return loader;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data)
    {
        int id = loader.getId();

        // The loader is destroyed once its result arrives so that the next initLoader with the
        // same id builds a fresh loader with new arguments instead of reusing the finished one and
        // redelivering its result.
        getLoaderManager().destroyLoader(id);

        if (id == CBGetUserCollectionsLoader.LOADER_ID)
        {
            CBApiLoadResult<List<? extends Collection>> result = (CBApiLoadResult<List<? extends Collection>>)data;

            onLoadUserCollectionsFinished(result);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader)
    {
        int id = loader.getId();
        getLoaderManager().destroyLoader(id);
    }

    private boolean hasNextPage()
    {
        // False before loadCollections; true when parameters exist but no response yet, which
        // requests page 0; otherwise true only after an HTTP 200 with pages left, so index 2 of 3
        // pages gives 3 < 3 and stops.
        boolean hasNextPage = false;

        if (mGetCollectionsParams != null)
        {
            if (mLastGetCollectionsResponse != null)
            {
                hasNextPage = (mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK &&
                    mLastGetCollectionsResponse.getPageIndex() + 1 < mLastGetCollectionsResponse.getPageCount());
            }
            else
            {
                hasNextPage = true;
            }
        }

        return hasNextPage;
    }

    private void loadNextPage()
    {
        // The next index is one past the last response's page, or 0 when nothing has loaded since
        // the reset.
        mGetCollectionsParams.setPageIndex((mLastGetCollectionsResponse != null ? mLastGetCollectionsResponse.getPageIndex() + 1 : 0));

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS,mGetCollectionsParams);

        // Always the same loader id, so only one page request can be active at a time.
        getLoaderManager().initLoader(CBGetUserCollectionsLoader.LOADER_ID,args,this);
    }

    public final void loadCollections()
    {
        mLastGetCollectionsResponse = null;

        mGetCollectionsParams = new CBGetCollectionsParams();
        mGetCollectionsParams.setPageIndex(0);

        // Limit the collections to the filtered location
        mGetCollectionsParams.setLocationId(mLocationIdFilter);

        mCollections.clear();
        // Notifying the proxy with an empty list and no last response lets it see, through
        // hasNextPage, that a first page is available.
        mPaginateCollectionsAdapterProxy.notifyDataSetChanged();
    }

    private void onLoadUserCollectionsFinished(CBApiLoadResult<List<? extends Collection>> result)
    {
        // The response is stored even on failure, so after an error hasNextPage returns false and
        // paging stops.
        mLastGetCollectionsResponse = (HttpPagedResponse<List<? extends Collection>>)result.getResult();

        if (mLastGetCollectionsResponse != null && mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK)
        {
            onUserCollectionsLoaded(mLastGetCollectionsResponse.getObject());
        }
        else
        {
            String errorMessage = null;

            // The error body is read as JSON in the platform default charset, and the first
            // message in its errors array is used.
            byte[] data = (mLastGetCollectionsResponse != null ? mLastGetCollectionsResponse.getData() : null);
            String json = (data != null && data.length > 0 ? new String(data) : null);
            try
            {
                JSONObject jsonObject = (json != null ? new JSONObject(json) : null);
                ResponseError responseError = (jsonObject != null ? new ResponseError(jsonObject) : null);
                ResponseError.Error[] errors = (responseError != null ? responseError.getErrors() : null);

                errorMessage = (errors != null && errors.length > 0 ? errors[0].getMessage() : null);
            }
            catch (Throwable t)
            {
                // Any parse failure is only logged; errorMessage stays null and the generic string
                // resource is shown instead.
                Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
            }

            // The toast is skipped when the fragment is not visible.
            if (isVisible())
            {
                Toast.makeText(getActivity(), (errorMessage != null ? errorMessage : getString(R.string.KErrLoadingCollections)), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onUserCollectionsLoaded(List<? extends Collection> collections)
    {
        // Every item is cast to UserCollection, so the loader must return that type.
        if (collections != null && collections.size() > 0)
        {
            for (Collection collection : collections)
            {
                mCollections.add(new CBUserCollection((UserCollection)collection));
            }
        }

        // The proxy is notified even when the page was empty, so it can re-check hasNextPage.
        mPaginateCollectionsAdapterProxy.notifyDataSetChanged();
    }

//endregion

//region Events

    private void onSelectionChanged(Set<CBUserCollection> selected, CBUserCollection item, boolean isSelected)
    {
        // The button is enabled only while at least one collection is checked.
        mPositiveButton.setEnabled(selected.size() > 0);
    }

    private void onPositiveButtonClicked()
    {
        // This is the adapter's live set, not a copy, so the Listener receives the very set that
        // later checkbox changes modify. The dialog is not dismissed here.
        Set<CBUserCollection> selected = mCollectionsAdapter.getSelected();

        if (mListener != null && selected.size() > 0)
        {
            mListener.onSelection(selected);
        }
    }

    private void onNeutralButtonClicked()
    {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs for every dismissal, including the one started by the neutral button, so the
        // Listener's onDismiss follows any dismissal.
        super.onDismiss(dialog);

        if (mListener != null)
        {
            mListener.onDismiss();
        }
    }

//endregion

//region Listeners

    public interface Listener
    {
        void onSelection(Set<CBUserCollection> collections);
        void onDismiss();
    }

    public final void setListener(Listener listener) { mListener = listener; }

//endregion

//region Classes

    private final static class CollectionsSelectionAdapter
        extends BaseListAdapter<CBUserCollection>
    {
        interface Listener
        {
            void onSelectionChanged(Set<CBUserCollection> selected, CBUserCollection item, boolean isSelected);
        }

        /**
         * mData is the fragment's mCollections list, so positions here match the rows the fragment
         * appends.
         */
        private final List<CBUserCollection> mData;
        /**
         * Set membership depends on CBUserCollection's equals and hashCode; checking an item
         * already present changes nothing.
         */
        private final Set<CBUserCollection> mSelected;
        private Listener mListener = null;

        private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                CollectionsSelectionAdapter.this.onItemCheckedChanged(compoundButton,isChecked);
            }
        };

        CollectionsSelectionAdapter(Context context, List<CBUserCollection> data)
        {
            super(context,data);
            mData = data;
            mSelected = new HashSet<>();
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            // A recycled view is reused only when its id is the item layout's root; anything else,
            // such as the progress row, is replaced with a new inflation.
            if (view == null || view.getId() != R.id.view_list_item_collection_selection)
            {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.view_list_item_collection_selection,parent,false);
            }

            CBUserCollection collection = mData.get(position);

            // The item layout's root must be a CheckBox, since the whole row is cast to one.
            CheckBox collectionCheckbox = (CheckBox)view;
            collectionCheckbox.setText(collection.getName());
            // The tag carries the row's collection so the shared checked listener knows which item
            // changed.
            collectionCheckbox.setTag(collection);
            // The listener is removed while restoring the checked state so that binding a recycled
            // row does not change mSelected or fire selection events.
            collectionCheckbox.setOnCheckedChangeListener(null);
            collectionCheckbox.setChecked(mSelected.contains(collection));
            collectionCheckbox.setOnCheckedChangeListener(mCheckedChangeListener);

            return view;
        }

        private void onItemCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            // The collection comes from the tag set in getView, so the view must have been bound
            // there first.
            CBUserCollection selected = (CBUserCollection)compoundButton.getTag();

            if (isChecked)
            {
                mSelected.add(selected);
            }
            else
            {
                mSelected.remove(selected);
            }

            if (mListener != null)
            {
                // The listener gets the live selected set plus the item that changed and its new
                // state.
                mListener.onSelectionChanged(mSelected,selected,isChecked);
            }
        }

        final Set<CBUserCollection> getSelected() { return mSelected; }

        private void setListener(Listener listener) { mListener = listener; }
    }

//endregion
}

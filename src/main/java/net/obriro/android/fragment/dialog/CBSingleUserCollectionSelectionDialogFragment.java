/*
 * Shows a dialog that lets the user pick one of their collections from a spinner, or create a new
 * one, and reports the choice to a Listener. Collections arrive page by page: the spinner's
 * adapter is wrapped in a paginated proxy whose hasNextPage and loadNextPage hooks call back into
 * this fragment. Those hooks start a one-shot loader, and each result is appended to mCollections,
 * the same list the adapter reads. Spinner position 0 is a "create new collection" entry that
 * opens the collection activity for a result; positions from 1 map to mCollections at position -
 * 1.
 */
package net.obriro.android.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SpinnerAdapter;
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
import java.util.List;

import net.calrebex.android.http.HttpPagedResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.activity.CBManageCollectionActivity;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetUserCollectionsLoader;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionsParams;
import net.obriro.android.widget.CBSpinner;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

/**
 * The Chinook Book single user collection selection dialog fragment
 */
public final class CBSingleUserCollectionSelectionDialogFragment extends DialogFragment
                                                                 implements LoaderManager.LoaderCallbacks<CBApiLoadResult<?>> {
    
    /**
     * Pre-increments the shared generator when the class is initialised, so this code differs from
     * others drawn from the same counter.
     */
    private static final int REQUEST_CODE_NEW_COLLECTION = ++CBBaseActivity.REQUEST_CODE_GENERATOR;
    
    /**
     * Get collections parameters bundle key
     */
    private static final String EXTRA_GET_COLLECTIONS_PARAMS = "GET_COLLECTIONS_PARAMS";

    /**
     * The dialog view
     */
    private View mDialogView;
    
    /**
     * The dialog
     */
    private Dialog mDialog;

    /**
     * Reads mCollections directly and adds one leading row for the create/select prompt.
     */
    private CollectionsSpinnerAdapter mCollectionsAdapter;
    
    /**
     * The title text view
     */
    private TextView mTitleTextView;
    
    /**
     * The title text
     */
    private CharSequence mTitle;
    
    /**
     * The collections spinner
     */
    private CBSpinner mCollectionsSpinner;
    
    /**
     * Wraps mCollectionsAdapter and asks this fragment, through hasNextPage and loadNextPage,
     * whether more rows exist and how to fetch them.
     */
    private PaginatedCollectionsSpinnerAdapterProxy mPaginateCollectionsAdapterProxy;
    
    /**
     * The positive button
     */
    private Button mPositiveButton;
    
    /**
     * The positive button text
     */
    private CharSequence mPositiveButtonText;
    
    /**
     * Inflated once and reused each time the proxy asks for its progress row.
     */
    private View mProgressView;
    
    /**
     * Forwards only the position and ignores the selected flag, so each reported selection is
     * handled the same way.
     */
    private final CBSpinner.OnSelectionListener mSelectionListener = new CBSpinner.OnSelectionListener() {
        @Override
        public void onSelection(int position, boolean selected) {
            CBSingleUserCollectionSelectionDialogFragment.this.onSelection(position);
        }
    };
    
    /**
     * The neutral button
     */
    private Button mNeutralButton;

    /**
     * The neutral button text
     */
    private CharSequence mNeutralButtonText;

    /**
     * One listener serves both buttons and dispatches on the view id; other ids are ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            
            if (id == R.id.button_positive) {
                onPositiveButtonClicked();
            } else if (id == R.id.button_neutral) {
                onNeutralButtonClicked();
            }
        }
    };

    /**
     * The same list instance is handed to CollectionsSpinnerAdapter, so after any change here the
     * proxy must be notified before the spinner shows it.
     */
    private final ArrayList<CBUserCollection> mCollections = new ArrayList<>();
    
    /**
     * The parameters for the get collections method
     */
    private CBGetCollectionsParams mGetCollectionsParams = null;

    /**
     * The last get collections response received
     */
    private HttpPagedResponse<List<? extends Collection>> mLastGetCollectionsResponse = null;

    /**
     * Null until a collection is chosen; the positive button stays disabled while it is null.
     */
    private CBUserCollection mSelectedUserCollection;
    
    /**
     * The listener
     */
    private Listener mListener = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        
        // Views are looked up before the setters run, so setTitle and the button setters both
        // store the text and apply it to the views.
        mDialogView = activity.getLayoutInflater().inflate(R.layout.fragment_dialog_single_user_collection_selection, null, false);
        mTitleTextView = mDialogView.findViewById(R.id.text_title);
        mCollectionsSpinner = mDialogView.findViewById(R.id.spinner_collections);
        mPositiveButton = mDialogView.findViewById(R.id.button_positive);
        mNeutralButton = mDialogView.findViewById(R.id.button_neutral);
        
        setTitle(mTitle);
        setPositiveButton(mPositiveButtonText);
        setNeutralButton(mNeutralButtonText);
        
        mTitleTextView.setText(mTitle);
        // A null or empty title hides the view; the same length rule then applies to both buttons.
        mTitleTextView.setVisibility(mTitleTextView.length() > 0 ? View.VISIBLE : View.GONE);
        
        mPositiveButton.setText(mPositiveButtonText);
        mPositiveButton.setVisibility(mPositiveButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
        
        mNeutralButton.setText(mNeutralButtonText);
        mNeutralButton.setVisibility(mNeutralButton.getText().length() > 0 ? View.VISIBLE : View.GONE);
        
        mCollectionsAdapter = new CollectionsSpinnerAdapter(activity, mCollections);
        // The anonymous subclass binds the proxy's paging hooks to this fragment's state.
        mPaginateCollectionsAdapterProxy = new PaginatedCollectionsSpinnerAdapterProxy(mCollectionsAdapter) {
            
            @Override
            protected boolean hasNextPage() {
                return CBSingleUserCollectionSelectionDialogFragment.this.hasNextPage();
            }
            
            @Override
            protected void loadNextPage() {
                CBSingleUserCollectionSelectionDialogFragment.this.loadNextPage();
            }
            
            @Override
            protected View getProgressView(View convertView, ViewGroup parent) {
                if (mProgressView == null) {
                    final LayoutInflater inflater = getLayoutInflater();
                    
                    mProgressView = inflater.inflate(R.layout.view_progress_indeterminate_horizontal, parent, false);
                    
                }
                
                return mProgressView;
            }
            
            @Override
            public int getViewTypeCount() {
                // The progress row and item rows are reported as one view type, so the adapters
                // check a recycled view's id before reusing it.
                return 1;
            }
            
        };
        
        mCollectionsSpinner.setAdapter(mPaginateCollectionsAdapterProxy);
        // Starts on the prompt row at position 0.
        mCollectionsSpinner.setSelection(0);
        mCollectionsSpinner.setOnSelectionListener(mSelectionListener);

        mPositiveButton.setOnClickListener(mClickListener);
        // Kept disabled until onCollectionSelected receives a non-null collection.
        mPositiveButton.setEnabled(false);

        mNeutralButton.setOnClickListener(mClickListener);
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(mDialogView);
        
        mDialog = builder.create();
        
        return mDialog;
    }
    
    /**
     * A reload resets the paging state only when nothing has been fetched yet, or when the last
     * page arrived and held no collections. Because && binds tighter than ||, a partly loaded or
     * non-empty list is kept across resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        /* no get collections response or
         * the last get collections response's page index is the last page index
         * and there are no collections
         */
        if (mLastGetCollectionsResponse == null || (mLastGetCollectionsResponse.getPageIndex() == mLastGetCollectionsResponse.getPageCount() - 1) && mCollections.size() == 0) {
            loadCollections();
        }
    }
    
    /**
     * Only a RESULT_OK reply to the new-collection request is handled here, and only a
     * "COLLECTION" extra that is a CBUserCollection. Any other result code or extra type is
     * dropped without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_NEW_COLLECTION) {
            if (resultCode == Activity.RESULT_OK) {
                
                CBCollection createdCollection = null;
                CBUserCollection collection = null;
                
                if (data != null) {
                    createdCollection = data.getParcelableExtra("COLLECTION");
                }
                
                if (createdCollection != null) {
                    if (createdCollection instanceof CBUserCollection) {
                        collection = (CBUserCollection) createdCollection;
                        
                        onCollectionCreated(collection);
                    }
                }
            }
        } else {
            // Request codes this fragment did not issue go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Set the title text
     * 
     * @param titleText
     * the new title text
     */
    public void setTitle(CharSequence titleText) {
        mTitle = titleText;
        if (mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
            mTitleTextView.setVisibility(mTitleTextView.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Set the positive button text
     * 
     * @param positiveButtonText
     * the new positive button text
     */
    public void setPositiveButton(CharSequence positiveButtonText) {
        mPositiveButtonText = positiveButtonText;
        if (mPositiveButton != null) {
            mPositiveButton.setText(mPositiveButtonText);
            // Unlike onCreateDialog, this checks the stored text for null before taking its
            // length; a null or empty text hides the button.
            mPositiveButton.setVisibility(mPositiveButtonText != null && mPositiveButtonText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Set the neutral button text
     * 
     * @param neutralButtonText
     * the new neutral button text
     */
    public void setNeutralButton(CharSequence neutralButtonText) {
        mNeutralButtonText = neutralButtonText;
        if (mNeutralButton != null) {
            mNeutralButton.setText(mNeutralButtonText);
            mNeutralButton.setVisibility(mNeutralButtonText != null && mNeutralButtonText.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the user-collections loader ID is served, built from the params that loadNextPage put
     * in the bundle; any other ID returns null.
     */
    @Override
    public Loader<CBApiLoadResult<?>> onCreateLoader(int id, Bundle args) {
        if (id == CBGetUserCollectionsLoader.LOADER_ID) {
            final CBGetCollectionsParams params = (CBGetCollectionsParams) args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            
            return (Loader) new CBGetUserCollectionsLoader(getActivity(), params);
            
        }
        
        return null;
    }
    
    @Override
    public void onLoadFinished(Loader<CBApiLoadResult<?>> loader, CBApiLoadResult<?> result) {
        final int id = loader.getId();
        
        // The loader is destroyed before its result is handled, so the next initLoader with the
        // same ID builds a fresh loader from new arguments instead of reusing this finished one.
        getLoaderManager().destroyLoader(id);
        
        @SuppressWarnings("unchecked")
        final CBApiLoadResult<List<? extends Collection>> castResult = (CBApiLoadResult<List<? extends Collection>>) result;
        
        if (id == CBGetUserCollectionsLoader.LOADER_ID) {
            onLoadUserCollectionsFinished(castResult);
        }
    }

    /**
     * Destroys the reset loader so its ID is free for the next page request.
     */
    @Override
    public void onLoaderReset(Loader<CBApiLoadResult<?>> loader) {
        getLoaderManager().destroyLoader(loader.getId());
    }

    /**
     * Determine whether or not there is a next page of user collections
     * 
     * @return Whether or not there is a next page of user collections
     */
    private boolean hasNextPage() {
        // True when paging has started and either no page has arrived yet or the last response was
        // HTTP 200 with pages left. For example, pageIndex 1 of pageCount 3 gives 2 < 3, so more
        // remain; pageIndex 2 gives 3 < 3, so paging stops. A non-200 response also stops paging.
        return (mGetCollectionsParams != null) &&
               (mLastGetCollectionsResponse == null || (mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK && (mLastGetCollectionsResponse.getPageIndex() + 1) < mLastGetCollectionsResponse.getPageCount()));
    }

    /**
     * Load the next page of user collections
     */
    private void loadNextPage() {
        // Requests page 0 when nothing has arrived yet, and otherwise the page after the last one
        // received. It assumes mGetCollectionsParams is set, which hasNextPage checks.
        mGetCollectionsParams.setPageIndex(mLastGetCollectionsResponse != null ? mLastGetCollectionsResponse.getPageIndex() + 1 : 0);
        
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, mGetCollectionsParams);
        
        getLoaderManager().initLoader(CBGetUserCollectionsLoader.LOADER_ID, args, this);
    }
    
    /**
     * Clears the response and the list and creates fresh page-0 params, so hasNextPage becomes
     * true. No request is sent here: the notify lets the proxy request the first page through
     * loadNextPage.
     */
    private void loadCollections() {
        mLastGetCollectionsResponse = null;
        mGetCollectionsParams = new CBGetCollectionsParams();
        mGetCollectionsParams.setPageIndex(0);
        
        mCollections.clear();
        mPaginateCollectionsAdapterProxy.notifyDataSetChanged();
    }

    /**
     * Each finished page replaces mLastGetCollectionsResponse, which is what drives hasNextPage
     * and the page index of the next request.
     */
    @SuppressWarnings("unchecked")
    private void onLoadUserCollectionsFinished(CBApiLoadResult<List<? extends Collection>> result) {
        mLastGetCollectionsResponse = (HttpPagedResponse<List<? extends Collection>>) result.getResult();
        
        if (mLastGetCollectionsResponse != null && mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK) {
            onUserCollectionsLoaded(mLastGetCollectionsResponse.getObject());
        } else {
            // On failure the response body is read as JSON error data, and the first error's
            // message is shown when one exists.
            byte[] data = mLastGetCollectionsResponse != null ? mLastGetCollectionsResponse.getData() : null;
            String dataString = data != null && data.length > 0 ? new String(data) : null;

            String errorMessage = null;
            
            try {
                JSONObject jsonResult = dataString != null ? new JSONObject(dataString) : null;
                ResponseError responseError = jsonResult != null ? new ResponseError(jsonResult) : null;
                ResponseError.Error[] responseErrors = responseError != null ? responseError.getErrors() : null;

                if (responseErrors != null && responseErrors.length > 0) {
                    errorMessage = responseErrors[0].getMessage();
                }
            } catch (Throwable thrown) {
                Log.e(CBApplication.LOG_TAG, thrown.getMessage(), thrown);
            }
            
            // The toast is skipped while the dialog is not visible.
            if (isVisible()) {
                Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingCollections), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Appends each page to what is already loaded; every item must be a UserCollection, since it
     * is cast before wrapping. An empty or null page still triggers a notify so the proxy can
     * refresh its rows.
     */
    private void onUserCollectionsLoaded(List<? extends Collection> collections) {
        if (collections != null && collections.size() > 0) {
            
            for (Collection collection : collections) {
                mCollections.add(new CBUserCollection((UserCollection) collection));
            }
        }
        
        mPaginateCollectionsAdapterProxy.notifyDataSetChanged();
    }
    
    /**
     * A null collection clears the selection and disables the positive button again.
     */
    private void onCollectionSelected(CBUserCollection collection) {
        mSelectedUserCollection = collection;
        mPositiveButton.setEnabled(mSelectedUserCollection != null);
    }
    
    /**
     * A collection was created
     * 
     * @param collection
     * the new collection
     */
    private void onCollectionCreated(CBUserCollection collection) {
        onCollectionSelected(collection);
        mCollections.add(collection);
        mPaginateCollectionsAdapterProxy.notifyDataSetChanged();
        mCollectionsSpinner.setSelection(mCollections.size(), false);
        mPositiveButton.performClick();
    }
    
    /**
     * Position 0 is the create entry and opens the collection activity; any other position is
     * shifted down by one to index mCollections.
     */
    private void onSelection(int position) {
        if (position == 0) {
            startActivityForResult(new Intent(getActivity(), CBManageCollectionActivity.class), REQUEST_CODE_NEW_COLLECTION);
        } else {
            onCollectionSelected(mCollections.get(position - 1));
        }
    }
    
    /**
     * Does nothing without a listener or a selection, and does not dismiss the dialog itself.
     */
    private void onPositiveButtonClicked() {
        if (mListener != null && mSelectedUserCollection != null) {
            mListener.onSelection(mSelectedUserCollection);
        }
    }
    
    private void onNeutralButtonClicked() {
        dismiss();
    }
    
    /**
     * The listener hears about every dismissal, including after the neutral button.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
    
    /**
     * Set the listener
     * 
     * @param listener
     * the new listener
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * Marks every row past the wrapped adapter's count, such as the proxy's extra paging row, as
     * disabled so it cannot be selected.
     */
    private abstract static class PaginatedCollectionsSpinnerAdapterProxy extends PaginatedAdapterProxy {

        PaginatedCollectionsSpinnerAdapterProxy(BaseListAdapter<?> adapter) {
            super(adapter);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return position < getAdapter().getCount();
        }
    }

    /**
     * Row 0 is always the prompt row and row n shows mData.get(n - 1), so getCount is one more
     * than the data size, even when the list is empty.
     */
    private static final class CollectionsSpinnerAdapter extends BaseListAdapter<CBUserCollection> implements SpinnerAdapter {
        
        /**
         * The list of data
         */
        private final List<CBUserCollection> mData;
        
        public CollectionsSpinnerAdapter(Context context, List<CBUserCollection> data) {
            super(context, data);
            
            mData = data;
        }
        
        @Override
        public int getCount() {
            return mData.size() + 1;
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            // A recycled view is reused only if it came from this layout; a view of another layout
            // is replaced by a new one.
            if (view == null || view.getId() != R.id.view_spinner_item_collection_selection) {
                final LayoutInflater inflater = getLayoutInflater();
                
                view = inflater.inflate(R.layout.view_spinner_item_collection_selection, parent, false);
            }
            
            // Odd rows are transparent and even rows, including the create entry at 0, get an
            // opaque light grey, which gives alternating stripes.
            view.setBackgroundColor(position % 2 == 1 ? 0x00000000 : 0xFFF2F2F2);
            
            TextView textView = (TextView) view;
            
            if (position == 0) {
                textView.setText(R.string.KCreateNewCollection);
            } else {
                textView.setText(mData.get(position - 1).getName());
            }
            
            return view;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            // The closed spinner uses a different layout from the drop-down rows, so the same id
            // check is made against that layout.
            if (view == null || view.getId() != R.id.view_spinner_item) {
                final LayoutInflater inflater = getLayoutInflater();
                
                view = inflater.inflate(R.layout.view_spinner_item, parent, false);
            }
            
            TextView textView = (TextView) view;
            
            // The prompt row shows a trailing arrow; a selected collection shows its name with a
            // leading checked icon instead.
            if (position == 0) {
                textView.setText(R.string.KSelectCollection);
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_spinner_arrow_down, 0);
            } else {
                textView.setText(mData.get(position - 1).getName());
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_checkbox_round_checked, 0, 0, 0);
            }
            
            return view;
        }
    }
    
    /**
     * The listener interface
     */
    public static interface Listener {
        
        public void onSelection(CBUserCollection collection);
        
        public void onDismiss();
    }
}

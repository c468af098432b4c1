/*
 * Shows a paginated list of collections (all, user-owned or curated, picked by collection type)
 * and lets the user open, create or select them depending on the mode. Loaders fetch the pages,
 * driven by a chain of adapter proxies. The paginated proxy calls hasNextCollectionsPage and
 * shouldLoadNextCollectionsPage, and its loadNextPage override runs loadNextCollectionsPage, which
 * starts the loader for the current type. onLoadFinished routes each result to
 * onCollectionsLoaded, which appends the items paired with reminders read from the local database.
 * mAdapterData, mGetCollectionsParams and mLastGetCollectionsResponse hold the shared paging
 * state, and loadCollections resets it. Results from the details and create screens, and
 * collection-change events, patch single entries in place.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;

import java.net.HttpURLConnection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.calrebex.android.http.HttpPagedResponse;
import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBManageCollectionActivity;
import net.obriro.android.adapter.CollectionsRecyclerAdapter;
import net.obriro.android.adapter.proxy.BottomSpacerAdapterProxy;
import net.obriro.android.adapter.proxy.NoItemsRecyclerAdapterProxy;
import net.obriro.android.adapter.proxy.PaginatedRecyclerAdapterProxy;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetCollectionsLoader;
import net.obriro.android.api.loader.CBGetCuratedCollectionsLoader;
import net.obriro.android.api.loader.CBGetUserCollectionsLoader;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.api.params.CBGetCollectionsParams;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.loader.CBBaseLoader;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CollectionReminderWorkExecutor;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.UserCollection;
import net.obriro.sdk.requests.params.GetCollectionsParams;

import org.json.JSONObject;

/**
 * Relies on the base fragment for the loader and event plumbing, the request code generator,
 * LOG_TAG and showContextHelp; calls this class does not handle are passed on to the super
 * implementations.
 */
public final class CBCollectionsListFragment extends CBBaseFragment
{
    // COLLECTION TYPES
    public static final int COLLECTION_TYPE_NONE = -1;
    /**
     * Values for setCollectionType. loadNextCollectionsPage maps ALL, USER and CURATED to their
     * own loader ids and returns without loading for NONE or any other value, so the default type
     * NONE never loads.
     */
    public static final int COLLECTION_TYPE_ALL = 0;
    public static final int COLLECTION_TYPE_USER = 1;
    public static final int COLLECTION_TYPE_CURATED = 2;

    // MODES
    public static final int MODE_DEFAULT = 0;
    /**
     * MODE_DEFAULT shows a create button and the empty-list row, and a click opens details.
     * MODE_SINGLE_SELECT reports a clicked collection to the listener. MODE_MULTI_SELECT shows a
     * select button once the adapter has a selection.
     */
    public static final int MODE_SINGLE_SELECT = 1;
    public static final int MODE_MULTI_SELECT = 2;

    // REQUEST CODES
    private static final int REQUEST_CODE_NEW_COLLECTION = ++REQUEST_CODE_GENERATOR;
    /**
     * Both request codes come from incrementing the inherited generator during class
     * initialization, so they differ from each other; onActivityResult compares against them.
     */
    private static final int REQUEST_CODE_COLLECTION_DETAILS = ++REQUEST_CODE_GENERATOR;

    // VIEW TYPES
    private static final int VIEW_TYPE_PROGRESS = Integer.MAX_VALUE;
    private static final int VIEW_TYPE_BOTTOM_SPACER = Integer.MAX_VALUE - 1;
    private static final int VIEW_TYPE_NO_ITEMS = Integer.MAX_VALUE - 2;

    // EXTRAS
    private static final String EXTRA_COLLECTIONS = "COLLECTIONS";
    /**
     * Bundle keys used both for saved instance state and for the loader argument bundles that
     * onCreateLoader reads.
     */
    private static final String EXTRA_GET_COLLECTIONS_PARAMS = "GET_COLLECTIONS_PARAMS";

    // EVENTS
    private static final Class<? extends Event>[] EVENTS = new Class[]{
            CBMultipleUserCollectionsChangedEvent.class,
            CBUserCollectionChangedEvent.class,
            CBUserCollectionDeletedEvent.class
    };

    // LOADERS
    private static final int GET_SPECIFIC_USER_COLLECTIONS_LOADER_ID = ++CBBaseLoader.LOADER_ID_GENERATOR;

    /**
     * Fraction of a page that is still ahead of the scroll position when the next page is
     * requested; with a page size of 20, the request goes out ten items before the end.
     */
    private static final float PREFETCH_PAGE_RATIO = 0.5f;

    /**
     * Local store queried for the reminder work paired with each collection.
     */
    private final CBDatabase mDatabase = CBDatabase.getInstance();

    private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();

    /**
     * Forwards adapter callbacks to the fragment's private handlers of the same purpose.
     */
    private final CollectionsRecyclerAdapter.Listener mCollectionsRecyclerAdapterListener =
            new CollectionsRecyclerAdapter.Listener() {
                @Override
                public void onCollectionClicked(CBCollection collection, int index)
                {
                    CBCollectionsListFragment.this.onCollectionClicked(collection, index);
                }

                @Override
                public void onCollectionSelectionChanged(CBCollection collection, int index, boolean selected)
                {
                    CBCollectionsListFragment.this.onCollectionSelectionChanged(collection, index, selected);
                }
            };

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            // Dispatches on the action button's current id, which setMode switches between
            // button_create and button_select. The id from the layout matches neither case, so
            // clicks do nothing until setMode has run.
            switch (view.getId()) {
                case R.id.button_create:
                    CBCollectionsListFragment.this.onCreateCollectionButtonClicked();
                    break;
                case R.id.button_select:
                    CBCollectionsListFragment.this.onSelectCollectionsButtonClicked();
                    break;
            }
        }
    };

    private RecyclerView mCollectionsView = null;
    /**
     * Shared action button; its id, text and visibility follow the mode, and the bottom spacer row
     * tracks its height.
     */
    private Button mActionButton;
    private CollectionsRecyclerAdapter mCollectionsAdapter = null;
    /**
     * The chain wraps inward: the no-items proxy wraps the bottom spacer proxy, which wraps the
     * paginated proxy, which wraps mCollectionsAdapter. Only the outermost proxy is set on the
     * RecyclerView.
     */
    private PaginatedRecyclerAdapterProxy<RecyclerView.ViewHolder> mPaginatedCollectionsAdapterProxy = null;
    private BottomSpacerAdapterProxy<RecyclerView.ViewHolder> mBottomSpacerAdapterProxy = null;
    private NoItemsRecyclerAdapterProxy mNoItemsCollectionsAdapterProxy = null;
    /**
     * Chooses which loader loadNextCollectionsPage starts; NONE disables loading.
     */
    private int mCollectionType = COLLECTION_TYPE_NONE;
    private int mMode = MODE_DEFAULT;
    private String mLocationIdFilter;
    /**
     * Item list handed to CollectionsRecyclerAdapter in onActivityCreated. Every change made to it
     * below is followed by a notify call on that adapter. It is written to and restored from
     * instance state.
     */
    private ArrayList<CollectionsRecyclerAdapter.ItemData> mAdapterData = null;
    /**
     * Request params for the current listing. They are null until loadCollections runs, and their
     * page index is advanced in place for each page.
     */
    private CBGetCollectionsParams mGetCollectionsParams = null;
    /**
     * Response of the latest page request, whether it succeeded or failed. Null means nothing has
     * loaded since the last reset, which makes both paging checks ask for page zero.
     */
    private HttpPagedResponse<List<? extends Collection>> mLastGetCollectionsResponse = null;

    private Listener mListener = null;

    // LIFECYCLE
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public CBCollectionsListFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // add to the number of times the user has viewed this screen
        final String hintId = "COLLECTIONS_LIST_VIEW_COUNT";
        // Counts every onCreate, including recreation from saved state. onCollectionsLoaded
        // compares this count with a configured threshold before it shows the reminder hint.
        final int count = mContextHelpManager.getProperty(hintId, 0);
        mContextHelpManager.setProperty(hintId, count + 1);

        // With no saved state, start from an empty list and no params; otherwise restore the item
        // list and params that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            mAdapterData = new ArrayList<>();
            mGetCollectionsParams = null;
        }
        else {
            mAdapterData = savedInstanceState.getParcelableArrayList(EXTRA_COLLECTIONS);
            mGetCollectionsParams = savedInstanceState.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
        }
    }

    /**
     * Inflates the layout and sets up the list and the action button. The button starts hidden,
     * and only setMode or a selection change makes it visible.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();

        View view = layoutInflater.inflate(R.layout.fragment_list_collections, container, false);

        mCollectionsView = (RecyclerView) view.findViewById(R.id.view_recycler);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(activity);
        mCollectionsView.setLayoutManager(layoutMgr);

        mActionButton = (Button) view.findViewById(R.id.button_action);
        mActionButton.setOnClickListener(mClickListener);
        mActionButton.setVisibility(View.GONE);

        return view;
    }

    /**
     * Builds the adapter chain over mAdapterData. It needs onCreate to have filled mAdapterData
     * and onCreateView to have set mCollectionsView and mActionButton. The current mode is applied
     * here too, which covers a setMode call made before the adapter existed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mCollectionsAdapter = new CollectionsRecyclerAdapter(mAdapterData);
        mCollectionsAdapter.setMode(getMatchingAdapterMode(mMode));
        mCollectionsAdapter.setListener(mCollectionsRecyclerAdapterListener);

        mPaginatedCollectionsAdapterProxy = new PaginatedRecyclerAdapterProxy<RecyclerView.ViewHolder>(mCollectionsAdapter) {
            @Override
            protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent)
            {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                View progressView = layoutInflater.inflate(R.layout.view_list_item_load_more, parent, false);

                return new RecyclerView.ViewHolder(progressView) {};
            }

            @Override
            protected boolean hasNextPage()
            {
                return CBCollectionsListFragment.this.hasNextCollectionsPage();
            }

            @Override
            protected boolean shouldLoadNextPage(int position)
            {
                return CBCollectionsListFragment.this.shouldLoadNextCollectionsPage(position);
            }

            @Override
            protected void loadNextPage()
            {
                CBCollectionsListFragment.this.loadNextCollectionsPage();
            }
        };
        mPaginatedCollectionsAdapterProxy.setProgressViewType(VIEW_TYPE_PROGRESS);

        // Adds a trailing spacer row that takes its height from the action button.
        mBottomSpacerAdapterProxy = new BottomSpacerAdapterProxy<RecyclerView.ViewHolder>(mPaginatedCollectionsAdapterProxy) {
            @Override
            protected RecyclerView.ViewHolder onCreateSpacerViewHolder(ViewGroup parent)
            {
                final View spacerView = new View(getActivity());

                // keep the spacer as tall as the action button including its margins
                final View.OnLayoutChangeListener layoutListener =
                        new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right,
                                                       int bottom, int oldLeft, int oldTop,
                                                       int oldRight, int oldBottom)
                            {
                                // Recomputes the spacer height on each layout change of the
                                // button: the height plus the top and bottom margins. For example,
                                // a 48 px button with 8 px margins gives 64 px. Without margin
                                // params, only the height counts.
                                ViewGroup.LayoutParams params = spacerView.getLayoutParams();
                                ViewGroup.LayoutParams buttonParams = mActionButton.getLayoutParams();
                                final int height = mActionButton.getHeight();
                                final int margins;
                                if (buttonParams instanceof ViewGroup.MarginLayoutParams) {
                                    ViewGroup.MarginLayoutParams marginParams =
                                            (ViewGroup.MarginLayoutParams) buttonParams;
                                    margins = marginParams.topMargin + marginParams.bottomMargin;
                                }
                                else {
                                    margins = 0;
                                }
                                params.height = height + margins;
                                spacerView.setLayoutParams(params);
                            }
                        };
                // The layout listener stays on the button only while this spacer view is attached
                // to a window and is removed on detach. Detached spacers therefore stop being
                // resized and are no longer reachable from the button.
                spacerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view)
                    {
                        mActionButton.addOnLayoutChangeListener(layoutListener);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view)
                    {
                        mActionButton.removeOnLayoutChangeListener(layoutListener);
                    }
                });

                return new RecyclerView.ViewHolder(spacerView) {};
            }

            @Override
            protected void onBindSpacerViewHolder(RecyclerView.ViewHolder viewHolder)
            {

            }
        };
        mBottomSpacerAdapterProxy.setSpacerViewType(VIEW_TYPE_BOTTOM_SPACER);
        // The spacer row is enabled only while the action button is visible; setMode evaluates
        // this again, but a selection change does not.
        mBottomSpacerAdapterProxy.setEnabled(mActionButton.getVisibility() == View.VISIBLE);

        mNoItemsCollectionsAdapterProxy = new NoItemsRecyclerAdapterProxy<RecyclerView.ViewHolder>(mBottomSpacerAdapterProxy) {
            @Override
            protected RecyclerView.ViewHolder onCreateNoItemsViewHolder(ViewGroup parent)
            {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.view_list_item_collection_empty, parent, false);

                return new RecyclerView.ViewHolder(view) {};
            }

            @Override
            protected void onBindNoItemsViewHolder(RecyclerView.ViewHolder viewHolder)
            {

            }
        };
        mNoItemsCollectionsAdapterProxy.setNoItemsViewType(VIEW_TYPE_NO_ITEMS);
        // The empty-list row appears only in default mode; setMode updates this.
        mNoItemsCollectionsAdapterProxy.setEnabled(mMode == MODE_DEFAULT);

        mCollectionsView.setAdapter(mNoItemsCollectionsAdapterProxy);
    }

    /**
     * Starts a fresh listing when nothing has loaded yet, or when the last page was reached with
     * an empty list, for example page index 0 of a page count of 1 with no items.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (mLastGetCollectionsResponse == null ||
                (mLastGetCollectionsResponse.getPageIndex() ==
                        mLastGetCollectionsResponse.getPageCount() - 1 &&
                        mAdapterData.size() == 0)) {
            loadCollections();
        }
    }

    /**
     * Patches the list from returned screens. From the details screen, a curated collection is
     * updated, and a user collection is removed when the DELETED extra is true or updated
     * otherwise. From the create screen, a user collection is added. Results other than RESULT_OK,
     * or without a COLLECTION extra of the expected type, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // check for result from collection details
        if (requestCode == REQUEST_CODE_COLLECTION_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                CBCollection collection = null;

                if (data != null)
                    collection = data.getParcelableExtra("COLLECTION");

                if (collection != null) {
                    if (collection instanceof CBCuratedCollection) {
                        // update
                        onCuratedCollectionUpdated((CBCuratedCollection)collection);
                    }
                    else if (collection instanceof CBUserCollection) {
                        // check deleted flag
                        boolean deleted = false;
                        // Only user collections carry the deletion flag; a curated result is
                        // always treated as an update.
                        if (data != null)
                            deleted = data.getBooleanExtra("DELETED", false);
                        // update
                        if (deleted)
                            onUserCollectionDeleted((CBUserCollection)collection);
                        else
                            onUserCollectionUpdated((CBUserCollection)collection);
                    }
                }
            }
        }
        // check for result from CBManageCollectionActivity
        else if (requestCode == REQUEST_CODE_NEW_COLLECTION) {
            if (resultCode == Activity.RESULT_OK) {
                CBCollection collection = null;

                if (data != null)
                    collection = data.getParcelableExtra("COLLECTION");

                if (collection != null && collection instanceof CBUserCollection)
                    onUserCollectionCreated((CBUserCollection)collection);
            }
        }
        // call super for handling rest
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Writes the item list and params under the same keys onCreate reads. The last response is not
     * written, so after restoration it is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(EXTRA_COLLECTIONS, mAdapterData);
        outState.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, mGetCollectionsParams);
    }

    @Override
    protected Class<? extends Event>[] getHandledEvents()
    {
        return EVENTS;
    }

    /**
     * Routes the three subscribed event types to their handlers and always passes the event on to
     * the super implementation afterwards.
     */
    @Override
    protected void handleEvent(Event event)
    {
        if (event instanceof CBMultipleUserCollectionsChangedEvent)
            handleMultipleUserCollectionChangedEvent((CBMultipleUserCollectionsChangedEvent)event);
        else if (event instanceof CBUserCollectionChangedEvent)
            handleUserCollectionChangedEvent((CBUserCollectionChangedEvent)event);
        else if (event instanceof CBUserCollectionDeletedEvent)
            handleUserCollectionDeletedEvent((CBUserCollectionDeletedEvent)event);

        super.handleEvent(event);
    }

    private void handleMultipleUserCollectionChangedEvent(CBMultipleUserCollectionsChangedEvent event)
    {
        // Fetches only the changed ids through a separate loader id, so the result updates entries
        // in place without touching the paging params or the last response. Nothing is requested
        // when no ids are given.
        final String[] collectionIds = event.collectionIds;

        if (ArrayUtil.length(collectionIds) > 0) {
            CBGetCollectionsParams getParams = new CBGetCollectionsParams();
            getParams.setCollectionIds(collectionIds);

            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, getParams);

            getLoaderManager().initLoader(GET_SPECIFIC_USER_COLLECTIONS_LOADER_ID, args, this);
        }
    }

    private void handleUserCollectionChangedEvent(CBUserCollectionChangedEvent event)
    {

    }

    private void handleUserCollectionDeletedEvent(CBUserCollectionDeletedEvent event)
    {

    }

    /**
     * Each loader id gets its loader built from the params parcelled into args under
     * EXTRA_GET_COLLECTIONS_PARAMS. The specific-collections id reuses the user collections loader
     * class but keeps its own id, so onLoadFinished can route its result separately.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        if (id == CBGetCollectionsLoader.LOADER_ID) {
            CBGetCollectionsParams params = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBGetCollectionsLoader(getActivity(), params);
        }
        else if (id == CBGetUserCollectionsLoader.LOADER_ID) {
            CBGetCollectionsParams params = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBGetUserCollectionsLoader(getActivity(), params);
        }
        else if (id == CBGetCuratedCollectionsLoader.LOADER_ID) {
            CBGetCollectionsParams params = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBGetCuratedCollectionsLoader(getActivity(), params);
        }
        else if (id == GET_SPECIFIC_USER_COLLECTIONS_LOADER_ID) {
            CBGetCollectionsParams params = args.getParcelable(EXTRA_GET_COLLECTIONS_PARAMS);
            return new CBGetUserCollectionsLoader(getActivity(), params);
        }

        return super.onCreateLoader(id, args);
    }

    /**
     * Destroys the finished loader first. initLoader reuses an existing loader with the same id
     * and would hand back its old result instead of loading with new args, so each page or refresh
     * needs the previous loader gone.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        int id = loader.getId();
        getLoaderManager().destroyLoader(id);

        if (id == CBGetCollectionsLoader.LOADER_ID) {
            onLoadCollectionsFinished(((CBGetCollectionsLoader)loader).getParams(), (CBApiLoadResult)data);
        }
        else if (id == CBGetUserCollectionsLoader.LOADER_ID) {
            onLoadCollectionsFinished(((CBGetUserCollectionsLoader)loader).getParams(), (CBApiLoadResult)data);
        }
        else if (id == CBGetCuratedCollectionsLoader.LOADER_ID) {
            onLoadCollectionsFinished(((CBGetCuratedCollectionsLoader)loader).getParams(), (CBApiLoadResult)data);
        }
        else if (id == GET_SPECIFIC_USER_COLLECTIONS_LOADER_ID) {
            onLoadSpecificCollectionsFinished((CBApiLoadResult)data);
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }

    /**
     * Destroys the loader on reset as well, so the next initLoader with this id builds a new one.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
        int id = loader.getId();
        getLoaderManager().destroyLoader(id);

        super.onLoaderReset(loader);
    }

    // GETTERS / SETTERS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setCollectionType(int type)
    {
        // Reloads at once only while the fragment is visible; otherwise the new type is only
        // stored.
        mCollectionType = type;

        if (isVisible())
            loadCollections();
    }

    public int getCollectionType()
    {
        return mCollectionType;
    }

    /**
     * Dereferences mActionButton without a check, so it may only be called once onCreateView has
     * run. The button is hidden first, then shown in default mode, and in multi-select mode only
     * when a selection exists; single-select leaves it hidden. The proxy and adapter updates run
     * only after onActivityCreated has built them.
     */
    public void setMode(int mode)
    {
        mMode = mode;

        mActionButton.setVisibility(View.GONE);
        if (mMode == MODE_DEFAULT) {
            mActionButton.setId(R.id.button_create);
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setText(R.string.KCreateCollection);
        }
        else if (mMode == MODE_MULTI_SELECT) {
            mActionButton.setId(R.id.button_select);
            mActionButton.setText(R.string.KSelect);

            if (mCollectionsAdapter != null && mCollectionsAdapter.hasSelection())
                mActionButton.setVisibility(View.VISIBLE);
        }

        if (mCollectionsAdapter != null) {
            mBottomSpacerAdapterProxy.setEnabled(mActionButton.getVisibility() == View.VISIBLE);
            mNoItemsCollectionsAdapterProxy.setEnabled(mMode == MODE_DEFAULT);
            mCollectionsAdapter.setMode(getMatchingAdapterMode(mMode));
        }
    }

    public int getMode()
    {
        return mMode;
    }

    public void setLocationIdFilter(String locationId) { mLocationIdFilter = locationId; }

    public String getLocationIdFilter() { return mLocationIdFilter; }

    // DATA ACCESS
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasNextCollectionsPage()
    {
        // True only when params exist and either no response has arrived yet, or the last one
        // succeeded and was not the final page. Page index 1 of 3 gives 2 < 3, which is true;
        // index 2 of 3 gives false. A failed response stops paging until loadCollections resets
        // it.
        return mGetCollectionsParams != null &&
                (mLastGetCollectionsResponse == null  ||
                        (
                                mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK &&
                                        mLastGetCollectionsResponse.getPageIndex() + 1 < mLastGetCollectionsResponse.getPageCount()
                        )
                );
    }

    /**
     * Decides from a list position whether to request the next page; with no response yet it
     * always does. Otherwise the threshold is the loaded item count minus half a page: 40 items at
     * page size 20 gives 30, so positions from 30 on trigger a request. Below half a page the
     * threshold is negative and only hasNextCollectionsPage decides; a threshold of exactly zero
     * never triggers.
     */
    private boolean shouldLoadNextCollectionsPage(int index)
    {
        // get the page size (number of items in full page - items are loaded in a paginated fashion)
        final float pageSize = mLastGetCollectionsResponse != null ? mLastGetCollectionsResponse.getPageSize() * PREFETCH_PAGE_RATIO : 0.0f;

        // compute the index at which we should start the loading the next page - this will actually
        // account for the case where the current number of loaded items is less than the page size
        // and so is less "forgiving"
        final int threshold = (int) (mCollectionsAdapter.getItemCount() - pageSize);

        return mLastGetCollectionsResponse == null ||
                (threshold < 0 && hasNextCollectionsPage()) ||
                (threshold > 0 && index >= threshold);
    }

    /**
     * Starts the loader for the current type, with the page index set to one past the last
     * response or to 0 when there is none. mGetCollectionsParams is dereferenced here, so
     * loadCollections must have set it.
     */
    private void loadNextCollectionsPage()
    {
        // get the collection type specific loader
        final int loaderId;
        switch (mCollectionType) {
            // Unknown types, including NONE, return without loading.
            default:
                return;
            case COLLECTION_TYPE_ALL:
                loaderId = CBGetCollectionsLoader.LOADER_ID;
                break;
            case COLLECTION_TYPE_USER:
                loaderId = CBGetUserCollectionsLoader.LOADER_ID;
                break;
            case COLLECTION_TYPE_CURATED:
                loaderId = CBGetCuratedCollectionsLoader.LOADER_ID;
                break;
        }

        // set the index of the page to load on the params
        mGetCollectionsParams.setPageIndex(mLastGetCollectionsResponse != null ?
                mLastGetCollectionsResponse.getPageIndex() + 1 : 0);

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_COLLECTIONS_PARAMS, mGetCollectionsParams);
        getLoaderManager().initLoader(loaderId, args, this);
    }

    /**
     * Resets paging: it drops the last response, creates params for page zero with the current
     * location filter, and empties the list. It starts no loader itself. With the response null,
     * both paging checks return true, and loading proceeds through the paginated proxy's
     * loadNextPage override.
     */
    private void loadCollections()
    {
        mLastGetCollectionsResponse = null;

        mGetCollectionsParams = new CBGetCollectionsParams();
        mGetCollectionsParams.setPageIndex(0);
        mGetCollectionsParams.setLocationId(mLocationIdFilter);    // stays null when there is no location filter

        mAdapterData.clear();
        mCollectionsAdapter.notifyDataSetChanged();

    }

    /**
     * Stores the response even when it failed, which makes hasNextCollectionsPage false. On HTTP
     * 200 the items are appended. Otherwise the body is decoded with the platform default charset
     * and parsed as a ResponseError JSON object, and the first error's message, if there is one,
     * replaces the generic error text.
     */
    private void onLoadCollectionsFinished(GetCollectionsParams params, CBApiLoadResult<List<? extends Collection>> response)
    {
        mLastGetCollectionsResponse = (HttpPagedResponse)response.getResult();

        if (mLastGetCollectionsResponse != null && mLastGetCollectionsResponse.getCode() == HttpURLConnection.HTTP_OK) {
            onCollectionsLoaded(params, mLastGetCollectionsResponse.getObject());
        }
        else {
            byte[] responseData = mLastGetCollectionsResponse != null ?
                    mLastGetCollectionsResponse.getData() : null;
            // An absent or empty body produces no message, so the generic text is shown.
            String responseDataEncodedString = responseData != null && responseData.length > 0 ?
                    new String(responseData) : null;
            String singularErrorMessage = null;
            try {
                JSONObject responseDataJSONObject = responseDataEncodedString != null ? new JSONObject(responseDataEncodedString) : null;
                ResponseError responseError = responseDataJSONObject != null ? new ResponseError(responseDataJSONObject) : null;
                ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                singularErrorMessage = errors != null && errors.length > 0 ?
                        errors[0].getMessage() : null;
            }
            catch (Throwable t) {
                // Any parse failure, including a body that is not JSON, is only logged and leaves
                // the generic message in place.
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // this fragment may no longer be attached to the activity when this call is made
            if (isVisible()) {
                Toast.makeText(getActivity(), singularErrorMessage != null ?
                                singularErrorMessage : getString(R.string.KErrLoadingCollections),
                        Toast.LENGTH_LONG).show();
            }

            // Rebinds the list after the paging state has changed, even though no items were
            // added.
            mCollectionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one page, or a single newly created collection, to the list. SDK collections are
     * wrapped as curated or user types, and any other type is dropped. Reminders for all wrapped
     * collections are read from the database in one query by unique collection id. Each collection
     * is then paired with the first reminder whose target id matches, or with null. The list is
     * notified even when nothing was loaded.
     */
    private void onCollectionsLoaded(GetCollectionsParams params, List<? extends Collection> loadedCollections)
    {
        final int loadedCount = loadedCollections != null ? loadedCollections.size() : 0;

        if (loadedCount > 0) {
            // build a list of CBCollections from the retrieved collections
            List<CBCollection> collections = new ArrayList<>(loadedCount);
            for (Collection collection : loadedCollections) {
                if (collection instanceof CuratedCollection)
                    collections.add(new CBCuratedCollection((CuratedCollection) collection));
                else if (collection instanceof UserCollection)
                    collections.add(new CBUserCollection((UserCollection)collection));
            }

            // build the list of unique collection ids for getting corresponding
            // reminders
            final int collectionsCount = collections.size();
            final String[] uniqueCollectionIds = new String[collectionsCount];
            for (int i=0; i < collectionsCount; i++)
                uniqueCollectionIds[i] = collections.get(i).getUniqueCollectionId();

            // query the database for reminders for the collections we just loaded
            // and build a list with corresponding collection / reminder entries
            List<CBScheduledWork> reminders = new ArrayList<>(collectionsCount);
            try {
                // A ClassNotFoundException from the reminder query is only logged, and the
                // collections are still added without reminders.
                mDatabase.getScheduledWork(reminders, uniqueCollectionIds, CollectionReminderWorkExecutor.class);
            }
            catch (ClassNotFoundException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            // build list of collections and reminders pairs for use in building the
            // list items
            List<Map.Entry<CBCollection,CBScheduledWork>> collectionReminders =
                    new ArrayList<>(collections.size());
            for (CBCollection collection : collections) {
                final Map.Entry<CBCollection,CBScheduledWork> entry =
                        new AbstractMap.SimpleEntry<CBCollection,CBScheduledWork>(collection, null);
                final String uniqueCollectionId = collection.getUniqueCollectionId();

                // Scans every reminder for each collection, so the cost grows with collections
                // times reminders; only the first matching reminder is kept.
                for (CBScheduledWork reminder : reminders) {
                    if (SafeComparator.STRING.compare(uniqueCollectionId, reminder.getTargetId()) == 0) {
                        entry.setValue(reminder);
                        break;
                    }
                }

                collectionReminders.add(entry);
            }

            // build the adapter data from the collections and any corresponding reminders
            for (Map.Entry<CBCollection,CBScheduledWork> entry : collectionReminders) {
                // Each collection is copied into a fresh wrapper of its own type before it is
                // stored in the adapter data.
                CBCollection collection = entry.getKey();
                // create a new CBCollection of the matching type and add the
                // CollectionData to the list
                if (collection instanceof CuratedCollection) {
                    mAdapterData.add(new CollectionsRecyclerAdapter.CollectionData(new CBCuratedCollection((CuratedCollection)collection), entry.getValue()));
                }
                else if (collection instanceof UserCollection) {
                    mAdapterData.add(new CollectionsRecyclerAdapter.CollectionData(new CBUserCollection((UserCollection)collection), entry.getValue()));
                }
            }

            // if the user has any collections in the list AND they haven't seen the
            // collection reminder hints AND they've viewed this screen enough times then
            // we show them the hints
            if ((params == null || params.getPageIndex() == 0) &&
                    collectionsCount > 0 &&
                    !CBContextHelpManager.getInstance().isAcknowledged(CBContextHelpManager.HINT_COLLECTION_REMINDER.id) &&
                    mContextHelpManager.getProperty("COLLECTIONS_LIST_VIEW_COUNT", 0)
                            >= CBConfigsManager.getInstance().getInt("app_context_onboarding_collection_reminder_view_count", 0)) {

                // The hint needs a laid-out item view to anchor to. This listener waits for the
                // first child with the collection item id and clears itself before showing the
                // hint, so it fires once. A configured view count of 3 lets the hint through from
                // the third onCreate on; the fallback of 0 lets any count through.
                mCollectionsView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child)
                    {
                        // if collection view was added then we can safely display
                        // the hints
                        if (child.getId() == R.id.view_list_item_collection) {
                            mCollectionsView.setOnHierarchyChangeListener(null);

                            showContextHelp(CBContextHelpManager.HINT_COLLECTION_REMINDER,
                                    new CBContextHelpFragment.DisplayParameters.Builder()
                                    .setHighlightView(child.findViewById(R.id.icon_usage_reminder), 4)
                                    .setHighlightRelativeAnchorPoint(0.5f, 1.0f)
                                    .setHighlightScale(2.0f)
                                    .setBubbleRoundedCorners(true, true, true, true)
                                    .setBubbleArrowGravity(Gravity.TOP)
                                    .setBubbleRelativeAnchorPoint(0.3f, 0.0f)
                                    .setBubbleAnchorOffset(0.0f, getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                    .setBubbleIconResId(CBContextHelpManager.HINT_COLLECTION_REMINDER.iconResId)
                                    .setBubbleMessage(CBLocalizationManager.getInstance().getString(CBContextHelpManager.HINT_COLLECTION_REMINDER.localizationKey)));
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View view, View view1) { }
                });
            }
        }

        mCollectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Handles failures like onLoadCollectionsFinished, but does not store the response, so the
     * paging state stays as it was.
     */
    private void onLoadSpecificCollectionsFinished(CBApiLoadResult<List<? extends Collection>> response)
    {
        HttpResponse<List<? extends Collection>> httpResponse = response.getResult();

        if (httpResponse != null && httpResponse.getCode() == HttpURLConnection.HTTP_OK) {
            onSpecificCollectionsLoaded(httpResponse.getObject());
        }
        else {
            byte[] responseData = httpResponse != null ?
                    httpResponse.getData() : null;
            String responseDataEncodedString = responseData != null && responseData.length > 0 ?
                    new String(responseData) : null;
            String singularErrorMessage = null;
            try {
                JSONObject responseDataJSONObject = responseDataEncodedString != null ? new JSONObject(responseDataEncodedString) : null;
                ResponseError responseError = responseDataJSONObject != null ? new ResponseError(responseDataJSONObject) : null;
                ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                singularErrorMessage = errors != null && errors.length > 0 ?
                        errors[0].getMessage() : null;
            }
            catch (Throwable t) {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // this fragment may no longer be attached to the activity when this call is made
            if (isVisible()) {
                Toast.makeText(getActivity(), singularErrorMessage != null ?
                                singularErrorMessage : getString(R.string.KErrLoadingCollections),
                        Toast.LENGTH_LONG).show();
            }

            mCollectionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces matching entries in place. Collections that are not already in the list are
     * ignored, not appended.
     */
    private void onSpecificCollectionsLoaded(List<? extends Collection> loadedCollections)
    {
        final int loadedCount = loadedCollections != null ? loadedCollections.size() : 0;

        if (loadedCount > 0) {
            // process each collection
            for (Collection collection : loadedCollections) {
                if (collection instanceof CuratedCollection) {
                    onCuratedCollectionUpdated(new CBCuratedCollection((CuratedCollection)collection));
                }
                else if (collection instanceof UserCollection) {
                    onUserCollectionUpdated(new CBUserCollection((UserCollection)collection));
                }
            }
        }

        mCollectionsAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the first curated entry whose id equals the curated collection id, replaces it with
     * the updated collection and a freshly read reminder, and notifies that index of mAdapterData.
     * Nothing happens when no entry matches.
     */
    private void onCuratedCollectionUpdated(CBCuratedCollection updatedCollection)
    {
        final String collectionId = updatedCollection.getCuratedCollectionId();
        final int collectionsCount = mAdapterData.size();
        for (int i=0; i < collectionsCount; i++) {
            CollectionsRecyclerAdapter.ItemData data = mAdapterData.get(i);
            if (data instanceof CollectionsRecyclerAdapter.CollectionData) {
                CBCollection adapterCollection = ((CollectionsRecyclerAdapter.CollectionData)data).getCollection();
                final String adapterCollectionId = adapterCollection.getId();
                if (adapterCollection instanceof CBCuratedCollection &&
                        SafeComparator.STRING.compare(collectionId, adapterCollectionId) == 0) {
                    // replace the item with a new CollectionData holding the
                    // updated collection and its reminder
                    CBScheduledWork reminder = mDatabase.getScheduledWork(updatedCollection.getUniqueCollectionId(),
                            CollectionReminderWorkExecutor.class);
                    mAdapterData.set(i, new CollectionsRecyclerAdapter.CollectionData(updatedCollection, reminder));
                    mCollectionsAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * In default mode it opens the details screen without awaiting a result. In single-select mode
     * it reports the new collection to the listener. In every mode the collection is then appended
     * to the end of the list through onCollectionsLoaded, and the null params let the reminder
     * hint check treat it like a first page.
     */
    private void onUserCollectionCreated(CBUserCollection createdCollection)
    {
        // go to details
        if (mMode == MODE_DEFAULT) {
            Intent intent = new Intent(getActivity(), CBCollectionDetailsActivity.class);
            intent.putExtra("COLLECTION", createdCollection);
            startActivity(intent);
        }
        // select it (single select mode)
        else if (mMode == MODE_SINGLE_SELECT) {
            if (mListener != null)
                mListener.onSelection(createdCollection);
        }

        // add the new collection to the list
        onCollectionsLoaded(null, Collections.singletonList(createdCollection));
    }

    /**
     * Replaces the entry in place the same way as for curated collections, but matches the user
     * collection id against user entries only.
     */
    private void onUserCollectionUpdated(CBUserCollection updatedCollection)
    {
        final String collectionId = updatedCollection.getUserCollectionId();
        final int collectionsCount = mAdapterData.size();
        for (int i=0; i < collectionsCount; i++) {
            CollectionsRecyclerAdapter.ItemData data = mAdapterData.get(i);
            if (data instanceof CollectionsRecyclerAdapter.CollectionData) {
                CBCollection adapterCollection = ((CollectionsRecyclerAdapter.CollectionData)data).getCollection();
                final String adapterCollectionId = adapterCollection.getId();
                if (adapterCollection instanceof CBUserCollection &&
                        SafeComparator.STRING.compare(collectionId, adapterCollectionId) == 0) {
                    // replace the item with a new CollectionData holding the
                    // updated collection and its reminder
                    CBScheduledWork reminder = mDatabase.getScheduledWork(adapterCollection.getUniqueCollectionId(),
                            CollectionReminderWorkExecutor.class);
                    mAdapterData.set(i, new CollectionsRecyclerAdapter.CollectionData(updatedCollection, reminder));
                    mCollectionsAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Removes only the first user entry whose id matches and notifies that removal; an id that is
     * not in the list changes nothing.
     */
    private void onUserCollectionDeleted(CBUserCollection deletedCollection)
    {
        final String collectionId = deletedCollection.getUserCollectionId();
        final int collectionsCount = mAdapterData.size();
        for (int i=0; i < collectionsCount; i++) {
            CollectionsRecyclerAdapter.ItemData data = mAdapterData.get(i);
            if (data instanceof CollectionsRecyclerAdapter.CollectionData) {
                CBCollection adapterCollection = ((CollectionsRecyclerAdapter.CollectionData)data).getCollection();
                final String adapterCollectionId = adapterCollection.getId();
                if (adapterCollection instanceof CBUserCollection &&
                        SafeComparator.STRING.compare(collectionId, adapterCollectionId) == 0) {
                    mAdapterData.remove(i);
                    mCollectionsAdapter.notifyItemRemoved(i);
                    return;
                }
            }
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    private void onCollectionClicked(CBCollection collection, int position)
    {
        // single select mode - pass the clicked collection to the listener
        if (mMode == MODE_SINGLE_SELECT) {
            // In single-select mode the click itself is the selection, and no screen opens.
            if (mListener != null)
                mListener.onSelection(collection);
        }
        // other modes - open the collection details
        else {
            // In other modes, details open only for a collection with a non-empty id. The
            // collection and params carrying its id are passed, and the screen is started for a
            // result so that onActivityResult can patch the list afterwards.
            final String collectionId = collection.getId();
            if (StringUtil.length(collectionId) > 0) {
                CBGetCollectionParams getParams = new CBGetCollectionParams();
                getParams.setCollectionId(collectionId);

                Intent intent = new Intent(getActivity(), CBCollectionDetailsActivity.class);
                intent.putExtra("COLLECTION", collection);
                intent.putExtra("GET_COLLECTION_PARAMS", getParams);
                startActivityForResult(intent, REQUEST_CODE_COLLECTION_DETAILS);
            }
        }
    }

    /**
     * Shows the action button only in multi-select mode while the adapter has a selection. The
     * collection, index and flag arguments are not used.
     */
    private void onCollectionSelectionChanged(CBCollection collection, int index, boolean selected)
    {
        mActionButton.setVisibility(mMode == MODE_MULTI_SELECT &&
                mCollectionsAdapter != null && mCollectionsAdapter.hasSelection() ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Opens the create screen; onActivityResult handles the returned collection under
     * REQUEST_CODE_NEW_COLLECTION.
     */
    private void onCreateCollectionButtonClicked()
    {
        Intent intent = new Intent(getActivity(), CBManageCollectionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_NEW_COLLECTION);
    }

    /**
     * Reports the adapter's whole current selection at once through the list overload.
     */
    private void onSelectCollectionsButtonClicked()
    {
        if (mListener != null)
            mListener.onSelection(mCollectionsAdapter.getSelected());
    }

    /**
     * Every call site checks the listener for null, so while none is set, selections are dropped.
     */
    public void setListener(Listener listener)
    {
        mListener = listener;
    }


    // the adapter only distinguishes multi selection from the default mode
    private static int getMatchingAdapterMode(int mode)
    {
        // Maps to the adapter's two modes: multi-select gives 1, and both default and
        // single-select give 0. Single selection is therefore handled by the click callback here,
        // not by the adapter.
        return mode == MODE_MULTI_SELECT ? 1 : 0;
    }

    /**
     * The single-collection overload is used for clicks in single-select mode and for a newly
     * created collection in that mode; the list overload is used for the multi-select button.
     */
    public interface Listener
    {
        void onSelection(CBCollection collection);
        void onSelection(ArrayList<CBCollection> collections);
    }
}

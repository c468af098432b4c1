/*
 * Shows a location's feed as a stack of entry views inside the fragment's root layout, loaded
 * through a loader and rebuilt by setup whenever results arrive. onActivityCreated and setLocation
 * both call loadFeedEntries, which starts the feed loader when the location has a non-empty id.
 * onLoadFinished destroys that loader and routes its result to onLoadFeedEntriesFinished, which
 * either fills mFeedEntries and calls setup or shows an error toast. setup tags each view with its
 * position, so the shared click listener can open a web page or a collection screen. The entry
 * list and end flag survive recreation through the saved-instance bundle.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.content.Loader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.activity.CBCollectionDetailsActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.adapter.FeedAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetLocationFeedLoader;
import net.obriro.android.api.model.CBBrandedContentFeedEntry;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBCuratedCollectionFeedEntry;
import net.obriro.android.api.model.CBFeedEntry;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.api.params.CBGetLocationFeedParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBLocationDetailsFeedFragment extends CBLocationDetailsBaseFragment
{
    private static final String EVENT_PROPERTY_BRANDED_CONTENT_ID = "branded_content_id";
    private static final String EVENT_PROPERTY_FEED_ENTRY_ID = "feed_entry_id";

    private static final String EXTRA_FEED_ENTRIES = "FEED_ENTRIES";
    private static final String EXTRA_REACHED_FEED_END = "REACHED_FEED_END";

    private static final String EXTRA_GET_LOCATION_FEED_PARAMS = "GET_LOCATION_FEED_PARAMS";

    private FeedAdapter mFeedEntriesAdapter;
    /**
     * Pool of view holders for each adapter view type, kept across setup calls so entry views are
     * reused instead of inflated again; it starts empty with every new view.
     */
    private Map<Integer, Queue<FeedAdapter.FeedEntryViewHolder>> mFeedEntriesViewHolders;

    private ViewGroup mFeedEntriesContainer;

    /**
     * Held as parcelable entries so the whole list can be put into the saved-instance bundle.
     */
    private ArrayList<CBFeedEntry> mFeedEntries;
    private boolean mReachedFeedEnd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A first creation starts with an empty feed; a recreated fragment takes back the entries
        // and end flag written by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            mFeedEntries = new ArrayList<>();
            mReachedFeedEnd = false;
        }
        else
        {
            mFeedEntries = savedInstanceState.getParcelableArrayList(EXTRA_FEED_ENTRIES);
            mReachedFeedEnd = savedInstanceState.getBoolean(EXTRA_REACHED_FEED_END);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_location_details_feed, parent, false);
        // The inflated root is itself the container that setup fills with entry views.
        mFeedEntriesContainer = (ViewGroup) view;
        mFeedEntriesViewHolders = new HashMap<>();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built over mFeedEntries, and the click listener indexes that same list
        // with the adapter position, so the two must stay in step.
        mFeedEntriesAdapter = new FeedAdapter(getActivity(), mFeedEntries);

        CBLocation location = getLocation();
        String locationId = (location != null) ? location.getId() : null;
        // Without a non-empty location id no load starts here; setLocation triggers one later.
        if (StringUtil.length(locationId) > 0)
        {
            loadFeedEntries();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelableArrayList(EXTRA_FEED_ENTRIES, mFeedEntries);
        savedInstanceState.putBoolean(EXTRA_REACHED_FEED_END, mReachedFeedEnd);
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle)
    {
        // Only the feed loader is built here; any other id goes to the base fragment.
        if (i == CBGetLocationFeedLoader.LOADER_ID)
        {
            CBGetLocationFeedParams params = bundle.getParcelable(EXTRA_GET_LOCATION_FEED_PARAMS);
            return new CBGetLocationFeedLoader(getActivity(), params);
        }
        return super.onCreateLoader(i, bundle);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        int loaderId = loader.getId();

        // Destroying the loader on every finish means the next initLoader with the same id creates
        // a fresh loader from new arguments, instead of handing back this finished one and its old
        // result.
        getLoaderManager().destroyLoader(loaderId);

        if (loaderId == CBGetLocationFeedLoader.LOADER_ID)
        {
            // Unchecked cast: the feed loader is taken to deliver a CBApiLoadResult holding a
            // FeedEntry list.
            onLoadFeedEntriesFinished((CBApiLoadResult<List<FeedEntry>>) data);
        }
        else
        {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void setLocation(CBLocation location)
    {
        super.setLocation(location);

        // Before the fragment is added, onActivityCreated performs the load instead, so loading is
        // skipped here.
        if (isAdded())
        {
            loadFeedEntries();
        }
    }

    @Override
    protected final void setup()
    {
        // Every entry view is detached first, so each pooled holder starts the pass with no parent
        // and is free for reuse.
        mFeedEntriesContainer.removeAllViews();

        int count = (mFeedEntriesAdapter != null) ? mFeedEntriesAdapter.getItemCount() : 0;
        if (count > 0)
        {
            // Example: view types A, B, A on a first pass create two A holders and one B holder,
            // because the first A view already has a parent when the second A item looks for a
            // free holder; a later pass with the same types creates nothing new.
            for (int i = 0; i < count; ++ i)
            {
                int viewType = mFeedEntriesAdapter.getItemViewType(i);

                Queue<FeedAdapter.FeedEntryViewHolder> viewHolders = mFeedEntriesViewHolders.get(viewType);
                if (viewHolders == null)
                {
                    viewHolders = new LinkedList<>();
                    mFeedEntriesViewHolders.put(viewType, viewHolders);
                }

                FeedAdapter.FeedEntryViewHolder holder = null;

                for (FeedAdapter.FeedEntryViewHolder vh : viewHolders)
                {
                    if (vh.itemView.getParent() == null)
                    {
                        holder = vh;
                        break;
                    }
                }

                if (holder == null)
                {
                    holder = mFeedEntriesAdapter.onCreateViewHolder(mFeedEntriesContainer, viewType);
                    // The click listener is attached only when a holder is created; reused holders
                    // keep it.
                    holder.itemView.setOnClickListener(mFeedEntryClickListener);
                    viewHolders.add(holder);
                }

                mFeedEntriesAdapter.onBindViewHolder(holder, i);
                // The tag carries the position that the click listener reads back to find the
                // entry.
                holder.itemView.setTag(Integer.valueOf(i));

                mFeedEntriesContainer.addView(holder.itemView);
            }
        }
    }

    private final View.OnClickListener mFeedEntryClickListener = new View.OnClickListener()
    {
        @Override
        public final void onClick(View view)
        {
            // Unboxes the position stored by setup.
            int position = (Integer) view.getTag();
            CBFeedEntry feedEntry = mFeedEntries.get(position);
            onFeedEntryClicked(view, feedEntry, position);
        }
    };

    /**
     * Entries of any other type do nothing on click.
     */
    private final void onFeedEntryClicked(View view, CBFeedEntry feedEntry, int position)
    {
        if (feedEntry instanceof CBBrandedContentFeedEntry)
        {
            onBrandedContentFeedEntryClicked(view, (CBBrandedContentFeedEntry) feedEntry, position);
        }
        else if (feedEntry instanceof CBCuratedCollectionFeedEntry)
        {
            onCuratedCollectionFeedEntryClicked(view, (CBCuratedCollectionFeedEntry) feedEntry, position);
        }
    }

    private final void onBrandedContentFeedEntryClicked(View view, CBBrandedContentFeedEntry feedEntry, int position)
    {
        String url = feedEntry.getUrl();
        // Entries without a URL do nothing on click.
        if (StringUtil.length(url) > 0)
        {
            // The view event is logged at once, with the feed entry id as its primary key.
            CBLogger.getInstance()
                    .log(
                        new CBEvent(EventType.VIEW_LOCATION_BRANDED_CONTENT)
                            .setUnstructuredData(
                                new CBUnstructuredEventData()
                                .put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntry.getId())
                                .put(EVENT_PROPERTY_BRANDED_CONTENT_ID, feedEntry.getBrandedContentId())
                                .setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID)));

            // The share event carries the same ids as the view event; it is only built here and
            // handed to the browser screen inside the intent.
            CBEvent shareEvent =
                    new CBEvent(EventType.SHARE_FEED_BRANDED_CONTENT_FROM_WEBVIEW)
                        .setUnstructuredData(
                            new CBUnstructuredEventData()
                                .put(EVENT_PROPERTY_FEED_ENTRY_ID, feedEntry.getId())
                                .put(EVENT_PROPERTY_BRANDED_CONTENT_ID, feedEntry.getBrandedContentId())
                                .setPrimaryDataKey(EVENT_PROPERTY_FEED_ENTRY_ID));

            Intent intent = new Intent(getActivity(), CBWebBrowserActivity.class);
            intent.putExtra("URI", url);
            intent.putExtra("SHARE_ENABLED", true);
            intent.putExtra("SHARE_EVENT", shareEvent);
            startActivity(intent);
        }
    }

    private final void onCuratedCollectionFeedEntryClicked(View view, CBCuratedCollectionFeedEntry feedEntry, int position)
    {
        // The collection is rebuilt from the feed entry's JSON form, and its id becomes the
        // request parameter for the details screen.
        CBCuratedCollection collection = new CBCuratedCollection(feedEntry.toJSONObject());
        CBGetCollectionParams params = new CBGetCollectionParams();
        params.setCollectionId(collection.getCuratedCollectionId());

        Intent intent = new Intent(getActivity(), CBCollectionDetailsActivity.class);
        intent.putExtra("COLLECTION", collection);
        intent.putExtra("GET_COLLECTION_PARAMS", params);
        startActivity(intent);
    }

    private final void loadFeedEntries()
    {
        CBLocation location = getLocation();
        String locationId = (location != null) ? location.getId() : null;
        if (StringUtil.length(locationId) > 0)
        {
            CBGetLocationFeedParams params = new CBGetLocationFeedParams();
            params.setLocationId(locationId);

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_GET_LOCATION_FEED_PARAMS, params);

            // If a loader with this id still exists, initLoader keeps it with its original
            // arguments; because onLoadFinished destroys it after each result, a call made after
            // that starts a new load for the current location.
            getLoaderManager().initLoader(CBGetLocationFeedLoader.LOADER_ID, args, this);
        }
    }

    private final void onLoadFeedEntriesFinished(CBApiLoadResult<List<FeedEntry>> result)
    {
        HttpResponse<List<FeedEntry>> httpResponse = result.getResult();
        // Only HTTP 200 counts as success; a null response or any other code takes the error path.
        if ((httpResponse != null) && (httpResponse.getCode() == HttpURLConnection.HTTP_OK))
        {
            onFeedEntriesLoaded(httpResponse.getObject());
        }
        else
        {
            byte[] responseData = (httpResponse != null) ? httpResponse.getData() : null;
            // An absent or empty body leaves responseBody null, which skips JSON parsing and falls
            // back to the generic message.
            String responseBody = ((responseData != null) && (responseData.length > 0)) ? new String(responseData) : null;

            String message = null;
            // Any failure while reading the body as an error object is logged and leaves message
            // null.
            try
            {
                JSONObject jsonResponse = (responseBody != null) ? new JSONObject(responseBody) : null;
                ResponseError responseError = (jsonResponse != null) ? new ResponseError(jsonResponse) : null;
                ResponseError.Error[] errors = (responseError != null) ? responseError.getErrors() : null;
                if ((errors != null) && (errors.length > 0))
                {
                    // Only the first error's message is shown.
                    message = errors[0].getMessage();
                }
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, t.getMessage(), t);
            }

            // The toast appears only while the fragment is visible; otherwise the user sees
            // nothing.
            if (isVisible())
            {
                CharSequence toastMessage = (message != null) ? message : getString(R.string.KErrLoadingData);
                Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private final void onFeedEntriesLoaded(List<FeedEntry> feedEntries)
    {
        // New entries replace those already held. A null or empty page marks the end of
        // the feed.
        mFeedEntries.clear();
        int feedEntriesCount = (feedEntries != null) ? feedEntries.size() : 0;
        if (feedEntriesCount > 0)
        {
            for (FeedEntry feedEntry : feedEntries)
            {
                // Each SDK entry is converted to its parcelable form so the list can be saved in
                // the bundle.
                mFeedEntries.add(CBFeedEntry.Util.toParcelableFeedEntry(feedEntry));
            }
        }
        else
        {
            mReachedFeedEnd = true;
        }

        // setup then rebuilds the whole container from the new list.
        setup();
    }
}

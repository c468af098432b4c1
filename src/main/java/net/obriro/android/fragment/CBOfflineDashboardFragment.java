/*
 * Shows an offline dashboard: a searchable list of locations stored on the device, plus a header
 * with a button that tries to switch the app back online. onCreate restores the search query and
 * the full list. onActivityCreated binds a LocationsAdapter to mFilteredOfflineLocations and calls
 * loadOfflineLocations, which reads the offline manager on a worker handler, collapses locations
 * per organization and posts the result back to the main thread. There both lists are refilled and
 * later filtered by an AsyncTask over a copy. Going online runs a health check in the background,
 * falls back to fetching the API status message, and on success sets the application networking
 * mode to ONLINE. Cognito sync events for "locations-" datasets trigger a reload.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrebex.android.adapter.proxy.NoItemAdapterProxy;
import com.calrebex.android.event.Event;
import com.calrebex.android.network.NetworkManager;
import com.calrebex.android.text.TextWatcherAdapter;
import com.calrebex.android.util.SafeComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.adapter.LocationsAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.event.CBCognitoSyncEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.fragment.dialog.ProgressDialogFragment;
import net.obriro.android.offline.CBOfflineManager;
import net.obriro.android.offline.model.CBOfflineLocation;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.ApiStatus;

public class CBOfflineDashboardFragment extends CBBaseFragment {

    /**
     * When true, an organization with more than one location appears as a single entry: its
     * nearest location, renamed with the collapsed-name format.
     */
    private static final boolean COLLAPSE_LOCATIONS = true;

    /**
     * Queries of one or two characters are treated as no filter; an empty query passes through and
     * also shows everything.
     */
    private static final int SEARCH_FILTER_MIN_LENGTH = 3;

    private static final String EXTRA_FILTER_QUERY = "EXTRA_FILTER_QUERY";
    private static final String EXTRA_OFFLINE_LOCATIONS = "EXTRA_OFFLINE_LOCATIONS";

    /**
     * Takes the next value of the shared static counter once, at class initialization, and is
     * matched in onActivityResult to detect the return from system settings.
     */
    private static final int REQUEST_CODE_SETTINGS = ++REQUEST_CODE_GENERATOR;

    /**
     * Returned by getHandledEvents, so Cognito sync events are the only ones this fragment asks to
     * receive.
     */
    private static final Class<? extends Event>[] EVENTS = new Class[] {
        CBCognitoSyncEvent.class,
    };

    private final NetworkManager mNetworkManager = NetworkManager.getInstance();
    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private final CBOfflineManager mOfflineManager = CBOfflineManager.getInstance();
    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();

    private ListView mOfflineLocationsListView;
    private View mNoLocationsView;
    private View mHeaderView;

    private NoItemAdapterProxy mOfflineLocationsAdapter;

    private ViewGroup mSearchContainer;
    private EditText mFilterEditText;

    /**
     * Kept in upper case (see onFilterQueryChanged) so matching can uppercase each field and use a
     * plain contains; null means no filter.
     */
    private String mFilterQuery;

    /**
     * Full list after grouping and collapsing; the filtered list below is the same instance the
     * adapter renders, so it is only ever cleared and refilled, never reassigned.
     */
    private ArrayList<CBOfflineLocation> mOfflineLocations;
    private ArrayList<CBOfflineLocation> mFilteredOfflineLocations;

    /**
     * Written by goOnline's background task and by onLoadApiStatusFinished, and read on the main
     * thread in onGoOnlineFinished.
     */
    private ApiStatus mApiStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filtered list is not saved in the bundle; it is rebuilt each time
        // onOfflineLocationsLoaded runs.
        mFilteredOfflineLocations = new ArrayList<CBOfflineLocation>();

        if (savedInstanceState == null) {
            mFilterQuery = null;
            mOfflineLocations = new ArrayList<CBOfflineLocation>();
        }
        else {
            mFilterQuery = savedInstanceState.getString(EXTRA_FILTER_QUERY, null);
            // The restored list is shown only until onActivityCreated's reload clears and replaces
            // it.
            mOfflineLocations = savedInstanceState.getParcelableArrayList(EXTRA_OFFLINE_LOCATIONS);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_FILTER_QUERY, mFilterQuery);
        outState.putParcelableArrayList(EXTRA_OFFLINE_LOCATIONS, mOfflineLocations);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, which is also the view this method returns.
        mOfflineLocationsListView = (ListView) inflater.inflate(R.layout.fragment_offline_dashboard, container, false);
        // Inflated without a parent because the adapter proxy hands it out directly as its
        // empty-list view.
        mNoLocationsView = inflater.inflate(R.layout.view_no_results, null);

        mHeaderView = inflater.inflate(R.layout.view_offline_dashboard_header, null);
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                switch (view.getId()) {
                    case R.id.button_online:
                        onOnlineButtonPressed();
                        break;
                    case R.id.button_clear_search:
                        onClearFilterButtonPressed();
                        break;
                    case R.id.button_cancel_search:
                        onCancelSearchButtonPressed();
                        break;
                }
            }
        };

        mSearchContainer = (ViewGroup) mHeaderView.findViewById(R.id.container_search);

        View mClearFilterButton = mSearchContainer.findViewById(R.id.button_clear_search);
        mClearFilterButton.setOnClickListener(clickListener);

        View mCancelSearchButton = mSearchContainer.findViewById(R.id.button_cancel_search);
        mCancelSearchButton.setOnClickListener(clickListener);

        mFilterEditText = (EditText) mSearchContainer.findViewById(R.id.edit_search);
        // Every edit, including the programmatic setText(null) calls, is routed through
        // onFilterQueryChanged.
        mFilterEditText.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                onFilterQueryChanged(s.toString());
            }

        });

        TextView textView = (TextView) mHeaderView.findViewById(R.id.text_header);
        textView.setText(mLocalizationManager.getString("home_offline_header_title"));

        View button = mHeaderView.findViewById(R.id.button_online);
        button.setOnClickListener(clickListener);

        // The header is added here, before setAdapter in onActivityCreated, and becomes list
        // position 0.
        mOfflineLocationsListView.addHeaderView(mHeaderView);
        mOfflineLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition on the parent accounts for the header row, so the position
                // maps to the right location.
                onLocationClicked(view, (CBOfflineLocation) parent.getItemAtPosition(position));
            }
        });

        return mOfflineLocationsListView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter shares mFilteredOfflineLocations by reference, which is why filtering
        // mutates that list in place before calling notifyDataSetChanged.
        LocationsAdapter adapter = new LocationsAdapter(getActivity(), mFilteredOfflineLocations, new ArrayList<>(0), null, null);
        adapter.setShowMerchantPhotos(CBPreferencesManager.getInstance().isShowMerchantPhoto());

        // The override supplies mNoLocationsView as the view the proxy uses for its no-items case.
        mOfflineLocationsAdapter = new NoItemAdapterProxy(adapter) {

            @Override
            protected final View getNoItemsView(View convertView, ViewGroup parent) {
                return mNoLocationsView;
            }
        };
        mOfflineLocationsListView.setAdapter(mOfflineLocationsAdapter);

        // In OFFLINE_API_ERROR mode the header message comes from the server's API status;
        // otherwise it is the fixed localized offline message.
        if (((CBApplication) CBApplication.getInstance()).getNetworkingMode() == CBApplication.NetworkingMode.OFFLINE_API_ERROR) {
            loadApiStatus();
        }
        else {
            TextView messageView = (TextView) mHeaderView.findViewById(R.id.text_message);
            messageView.setText(mLocalizationManager.getString("home_offline_message"));
        }

        // Runs on every activity creation, so even a restored list is reloaded from the offline
        // manager.
        loadOfflineLocations();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted: after returning from settings, the app goes online
        // only if a connection now exists.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (mNetworkManager.isConnected()) {
                goOnline();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final Class<? extends Event>[] getHandledEvents() {
        return EVENTS;
    }

    @Override
    protected final void handleEvent(Event event) {
        if (event instanceof CBCognitoSyncEvent) {
            onCognitoSyncEvent((CBCognitoSyncEvent) event);
        }

        // The event is passed to the base class as well, after local handling.
        super.handleEvent(event);
    }

    private final void onCognitoSyncEvent(CBCognitoSyncEvent event) {
        if (event.successful) {
            String datasetName = event.syncTask.getDatasetName();
            // Only successful syncs of datasets whose names start with "locations-" reload the
            // list; other datasets are ignored.
            if (datasetName.startsWith("locations-")) {
                loadOfflineLocations();
            }
        }
    }

    private final void onClearFilterButtonPressed() {
        // Clearing the text fires the watcher with an empty query, which resets the list to
        // unfiltered.
        mFilterEditText.setText(null);
    }

    private final void onCancelSearchButtonPressed() {
        // Hiding the container also clears its text inside setSearchContainerVisibility, so the
        // filter is reset too.
        setSearchContainerVisibility(View.GONE);
        hideKeyboard(mFilterEditText, 0);
    }

    private final void onFilterQueryChanged(String filterQuery) {
        // Example: "ab" becomes null and shows everything; "abc" is kept and filters; "" is kept
        // and, like null, applies no filter.
        if (filterQuery != null && filterQuery.length() != 0 && filterQuery.length() < SEARCH_FILTER_MIN_LENGTH) {
            filterQuery = null;
        }
        if (SafeComparator.STRING.compare(mFilterQuery, filterQuery) != 0) {
            // Stored upper-cased; applyFilterQuery then reruns the filter over the full list.
            mFilterQuery = filterQuery != null ? filterQuery.toUpperCase() : null;
            applyFilterQuery();
        }
    }

    private final void applyFilterQuery() {
        // The copy is taken on the main thread so the background removal below prunes the copy,
        // not mOfflineLocations.
        final List<CBOfflineLocation> offlineLocationsSnapshot = new ArrayList<CBOfflineLocation>(mOfflineLocations);
        new AsyncTask<Void, Void, Collection<CBOfflineLocation>>() {

            @Override
            protected Collection<CBOfflineLocation> doInBackground(Void... params) {
                List<CBOfflineLocation> filteredOfflineLocations = offlineLocationsSnapshot;

                // A null or empty query returns the whole snapshot unchanged.
                if ((mFilterQuery != null)
                        && (mFilterQuery.length() > 0)) {
                    Iterator<CBOfflineLocation> iterator = filteredOfflineLocations.iterator();

                    while (iterator.hasNext()) {
                        CBOfflineLocation offlineLocation = iterator.next();
                        if (!locationMatchesFilter(offlineLocation, mFilterQuery)) {
                            iterator.remove();
                        }
                    }
                }

                return filteredOfflineLocations;
            }

            @Override
            protected void onPostExecute(Collection<CBOfflineLocation> result) {
                // Results replace the contents of the list the adapter holds, and
                // notifyDataSetChanged then redraws it.
                mFilteredOfflineLocations.clear();
                if ((result != null)
                        && (result.size() > 0)) {
                    mFilteredOfflineLocations.addAll(result);
                }
                mOfflineLocationsAdapter.notifyDataSetChanged();
            }

        }.execute();
    }

    private final boolean locationMatchesFilter(CBOfflineLocation offlineLocation, String filterQuery) {
        // A location matches when any of name, tags, primary tag or address contains the
        // upper-case query; null fields are skipped. Example: query "NOR" matches the name "North
        // Gate", since its upper-case form contains "NOR".
        boolean matches = false;

        String name = offlineLocation.getName();
        String tags = offlineLocation.getTags();
        String primaryTag = offlineLocation.getPrimaryTag();
        String address = offlineLocation.getAddress();

        if (((name != null) && name.toUpperCase().contains(filterQuery))
                || ((tags != null) && tags.toUpperCase().contains(filterQuery))
                || ((primaryTag != null) && primaryTag.toUpperCase().contains(filterQuery))
                || ((address != null) && address.toUpperCase().contains(filterQuery))) {
            matches = true;
        }

        return matches;
    }

    private final void onOnlineButtonPressed() {
        // With a connection, the online attempt starts at once; without one, a dialog offers to
        // open the system settings.
        if (mNetworkManager.isConnected()) {
            goOnline();
        }
        else {
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    // dismiss
                    alertDialogFragment.dismiss();

                    int id = view.getId();
                    switch (id) {
                        case R.id.button_positive:
                            // The return from settings arrives in onActivityResult under
                            // REQUEST_CODE_SETTINGS.
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), REQUEST_CODE_SETTINGS);
                            break;
                    }
                }
            };

            alertDialogFragment.setTitle(getString(R.string.KGoOnline));
            alertDialogFragment.setMessage(getString(R.string.KGoOnlineMessageNotConnected));
            alertDialogFragment.setNegativeButton(getString(R.string.KCancel), clickListener);
            alertDialogFragment.setPositiveButton(getString(R.string.KSettings), clickListener);
            alertDialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * Changing visibility also clears the text, so the filter resets. Showing the container
     * focuses the field and opens the keyboard. The scroll back to position 0, the header, happens
     * even when visibility did not change.
     */
    public final void setSearchContainerVisibility(int visibility) {
        if (mSearchContainer.getVisibility() != visibility) {
            mSearchContainer.setVisibility(visibility);

            mFilterEditText.setText(null);

            if (visibility == View.VISIBLE) {
                mFilterEditText.requestFocus();
                showKeyboard(mFilterEditText, 0);
            }
        }

        mOfflineLocationsListView.setSelection(0);
    }

    private final void goOnline() {
        // A progress dialog stays up while the health check runs; its cancel button and its cancel
        // listener both cancel the task, which then ends in onCancelled instead of onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialogFragment mProgressDialogFragment;

            @Override
            protected final void onPreExecute() {
                View.OnClickListener clickListener = new View.OnClickListener() {

                    @Override
                    public final void onClick(View view) {
                        try {
                            // Cancels with interruption; any exception from cancelling is ignored
                            // so the click handler cannot crash.
                            cancel(true);
                        }
                        catch (Throwable ignore) {}
                    }
                };

                mProgressDialogFragment = new ProgressDialogFragment();
                mProgressDialogFragment.setTitle(getString(R.string.KGoOnline));
                mProgressDialogFragment.setMessage(getString(R.string.KPleaseWait));
                mProgressDialogFragment.setCancelButton(getString(R.string.KCancel), clickListener);
                mProgressDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        try {
                            cancel(true);
                        }
                        catch (Throwable ignore) {}
                    }
                });
                mProgressDialogFragment.show(getFragmentManager(), null);
            }

            @Override
            protected final Boolean doInBackground(Void... params) {
                boolean success = false;

                try {
                    HttpResponse<Boolean> response = mApiManager.performHealthCheck();
                    // Success needs a non-null response whose object is true; a null object
                    // throws, and the catch below turns that into a failure.
                    if ((response != null)
                            && response.getObject().booleanValue()) {
                        success = true;
                    }
                }
                catch (Throwable throwable) {
                    Log.w(LOG_TAG, String.valueOf(throwable.getMessage()));
                }

                // The status is fetched only after a failed check, and mApiStatus is overwritten
                // even with null, discarding any earlier status.
                if (!success) {
                    ApiStatus apiStatus = null;

                    try {
                        HttpResponse<ApiStatus> response = mApiManager.getApiStatus();
                        if (response != null) {
                            apiStatus = response.getObject();
                        }
                    }
                    catch (Throwable throwable) {
                        Log.w(LOG_TAG, String.valueOf(throwable.getMessage()));
                    }

                    mApiStatus = apiStatus;
                }

                return success;
            }

            private final void onFinished() {
                // Nothing is dismissed once the fragment is detached. When it is not resumed,
                // dismissAllowingStateLoss is used, because a normal dismiss after the state has
                // been saved throws IllegalStateException.
                if (isAdded()) {
                    if (isResumed()) {
                        mProgressDialogFragment.dismiss();
                        mProgressDialogFragment = null;
                    }
                    else {
                        mProgressDialogFragment.dismissAllowingStateLoss();
                        mProgressDialogFragment = null;
                    }
                }
            }

            @Override
            protected void onCancelled(Boolean result) {
                onFinished();
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                onFinished();

                // The outcome is acted on only while resumed; otherwise it is dropped and the
                // fragment stays offline.
                if (isResumed()) {
                    onGoOnlineFinished(result);
                }
            }

        }.execute();
    }

    private final void onGoOnlineFinished(boolean result) {
        if (result) {
            ((CBApplication) CBApplication.getInstance()).setNetworkingMode(getActivity(), CBApplication.NetworkingMode.ONLINE);
        }
        else {
            // On failure the server's status message is shown both in the header and in an alert,
            // with the localized default as fallback.
            String message = null;

            ApiStatus apiStatus = mApiStatus;
            if (apiStatus != null) {
                message = apiStatus.getMessage();
            }

            // Both a missing and an empty message fall back. Example: a status whose message is ""
            // gives length 0, so the default text is used.
            int length = StringUtil.length(message);
            if (length <= 0) {
                message = mLocalizationManager.getString("home_offline_message");
            }

            TextView messageView = (TextView) mHeaderView.findViewById(R.id.text_message);
            messageView.setText(message);

            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            final String theMessage = message;

            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    alertDialogFragment.dismiss();
                }
            };

            alertDialogFragment.setTitle(getString(R.string.KGoOnline));
            alertDialogFragment.setMessage(theMessage);
            alertDialogFragment.setPositiveButton(getString(R.string.KOk), clickListener);
            alertDialogFragment.show(getFragmentManager(), null);
        }
    }

    private final void loadApiStatus() {
        // Without a connection no request is made, and the header message is not set by this path.
        if (mNetworkManager.isConnected()) {
            new AsyncTask<Void, Void, CBApiLoadResult<ApiStatus>>() {

                @Override
                protected final void onPreExecute() {
                    // Inside the anonymous task getClass() is the task's own class, so the same
                    // key shows the indicator here and hides it in onPostExecute.
                    showIndeterminateProgress(getClass().hashCode());
                    // The header message stays invisible during the request and is shown again in
                    // onPostExecute.
                    mHeaderView.findViewById(R.id.text_message).setVisibility(View.INVISIBLE);
                }

                @Override
                protected final CBApiLoadResult<ApiStatus> doInBackground(Void... params) {
                    CBApiLoadResult<ApiStatus> result;

                    try {
                        HttpResponse<ApiStatus> response = mApiManager.getApiStatus();
                        result = new CBApiLoadResult<ApiStatus>(response);
                    }
                    catch (Throwable throwable) {
                        Log.w(LOG_TAG, throwable.getMessage(), throwable);
                        result = new CBApiLoadResult<ApiStatus>(throwable);
                    }

                    return result;
                }

                @Override
                protected final void onPostExecute(CBApiLoadResult<ApiStatus> result) {
                    // If the fragment is detached by then, the result is discarded and the
                    // progress indicator is not hidden.
                    if (isAdded()) {
                        hideIndeterminateProgress(getClass().hashCode());
                        mHeaderView.findViewById(R.id.text_message).setVisibility(View.VISIBLE);
                        onLoadApiStatusFinished(result);
                    }
                }

            }.execute();
        }
    }

    private final void onLoadApiStatusFinished(CBApiLoadResult<ApiStatus> result) {
        HttpResponse<ApiStatus> response = result.getResult();

        // A failed load carries no response here, which leaves the status null.
        ApiStatus apiStatus = response != null ? response.getObject() : null;
        mApiStatus = apiStatus;

        String message = apiStatus != null ? apiStatus.getMessage() : null;
        // Only a null message falls back to the default here, whereas onGoOnlineFinished also
        // replaces an empty one.
        if (message == null) {
            message = mLocalizationManager.getString("home_offline_message");
        }

        TextView messageView = (TextView) mHeaderView.findViewById(R.id.text_message);
        messageView.setText(message);
    }

    private final void loadOfflineLocations() {
        // The method runs twice. On the main thread it shows progress and posts itself to the
        // worker handler; the second call, on the worker thread, does the loading and posts the
        // result back.
        if (Thread.currentThread().getId() == getMainHandler().getLooper().getThread().getId()) {
            // on the UI thread: show progress and continue on the worker thread

            showIndeterminateProgress(CBOfflineLocation.class.hashCode());
            // The adapter stays disabled until onOfflineLocationsLoaded re-enables it.
            mOfflineLocationsAdapter.setEnabled(false);

            getWorkerHandler().post(new Runnable() {

                @Override
                public void run() {
                    loadOfflineLocations();
                }
            });
        }
        else {
            // on the worker thread

            final List<CBOfflineLocation> offlineLocations;

            Collection<CBOfflineLocation> offlineLocationsCollection = mOfflineManager.getLocations();

            // A null or empty collection is passed on as null, which clears both lists.
            if ((offlineLocationsCollection == null)
                    || (offlineLocationsCollection.size() == 0)) {
                offlineLocations = null;
            }
            else {
                offlineLocations = new ArrayList<CBOfflineLocation>();

                Map<String, List<CBOfflineLocation>> offlinePlacesMap = new HashMap<String, List<CBOfflineLocation>>();

                // Locations with a non-empty organization id are grouped by that id; the rest are
                // kept one by one.
                for (CBOfflineLocation location : offlineLocationsCollection) {
                    String organizationId = location.getOrganizationId();
                    if ((organizationId != null)
                            && (organizationId.length() != 0)) {
                        List<CBOfflineLocation> list = offlinePlacesMap.get(organizationId);
                        if (list == null) {
                            list = new ArrayList<CBOfflineLocation>();
                            offlinePlacesMap.put(organizationId, list);
                        }
                        list.add(location);
                    }
                    else {
                        // Clones are stored so later edits to the name and address never change
                        // the objects the offline manager returned.
                        offlineLocations.add((CBOfflineLocation) location.clone());
                    }
                }

                CBLocation.DistanceComparator distanceComparator = new CBLocation.DistanceComparator();
                String collapsedLocationName = CBApplication.getInstance().getString(R.string.KCollapsedLocationName);

                for (Map.Entry<String, List<CBOfflineLocation>> entry : offlinePlacesMap.entrySet()) {
                    List<CBOfflineLocation> list = entry.getValue();

                    // Sorting by distance makes index 0 the nearest location, which represents the
                    // whole group.
                    Collections.sort(list, distanceComparator);

                    CBOfflineLocation firstLocation = (CBOfflineLocation) list.get(0).clone();

                    // Example: an organization with three locations yields one entry, its nearest
                    // location renamed through the KCollapsedLocationName format with the
                    // organization name. A group of one keeps its own name, as does a group whose
                    // organization name is empty.
                    if (((COLLAPSE_LOCATIONS) && (list.size() > 1))) {
                        String organizationName = firstLocation.getOrganizationName();
                        if ((organizationName != null)
                                && (organizationName.length() > 0)) {
                            firstLocation.setName(String.format(collapsedLocationName, organizationName));
                        }
                    }

                    offlineLocations.add(firstLocation);
                }

                // The final list mixes collapsed and ungrouped entries and is sorted by distance
                // again.
                Collections.sort(offlineLocations, new CBLocation.DistanceComparator());
            }

            // Control returns to the main thread because both lists and the adapter are touched
            // only there.
            getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    onOfflineLocationsLoaded(offlineLocations);
                }
            });
        }
    }

    private final void onOfflineLocationsLoaded(List<CBOfflineLocation> offlineLocations) {
        hideIndeterminateProgress(CBOfflineLocation.class.hashCode());
        mOfflineLocationsAdapter.setEnabled(true);
        // Both lists are emptied even when the load returned nothing, which leaves the no-results
        // view showing.
        mOfflineLocations.clear();
        mFilteredOfflineLocations.clear();

        if ((offlineLocations != null)
                && (offlineLocations.size() > 0)) {
            // The current query is applied inline here rather than through applyFilterQuery's
            // background task.
            boolean isFilterRequired = ((mFilterQuery != null) && (mFilterQuery.length() > 0));

            for (CBOfflineLocation offlineLocation : offlineLocations) {
                // A missing address is built from the location's other fields, so address matching
                // and display work for every entry.
                if (offlineLocation.getAddress() == null) {
                    offlineLocation.setAddress(offlineLocation.buildAddress());
                }

                mOfflineLocations.add(offlineLocation);

                if ((!isFilterRequired)
                        || (locationMatchesFilter(offlineLocation, mFilterQuery))) {
                    mFilteredOfflineLocations.add(offlineLocation);
                }
            }
        }

        mOfflineLocationsAdapter.notifyDataSetChanged();

        // After each load the offline manager's preload runs in the background.
        preloadData();
    }

    private final void preloadData() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mOfflineManager.preloadData();
                return null;
            }

        }.execute();
    }

    private final void onLocationClicked(View view, CBOfflineLocation offlineLocation) {
        // The details screen opens only while the fragment is resumed; clicks at other times are
        // ignored.
        if (isResumed()) {
            Activity activity = getActivity();

            Intent intent = new Intent(activity, CBLocationDetailsActivity.class);
            intent.putExtra("LOCATION", offlineLocation);
            intent.putExtra("RELOAD_REQUIRED", true);

            // The animation info is attached only when the row has a location image.
            ImageView imageView = (ImageView) view.findViewById(R.id.image_location);
            if (imageView != null) {
                intent.putExtra("ANIMATION_INFO", new CBLocationDetailsFragment.AnimationInfo.Builder().withImageView(imageView).build());
            }

            startActivity(intent);
            // Passing 0 and 0 turns off the default window transition animation.
            activity.overridePendingTransition(0, 0);
        }
    }

}

/*
 * Shows one collection, curated or user-owned, as a pull-to-refresh list of locations, and keeps
 * that list in step with the server and with user-collection change events. A load starts from
 * setCollection, or from refresh when the user pulls or onResume finds an unfinished load. It
 * fills any missing coordinates from a recent cached fix or from a one-shot location request, then
 * runs the matching loader. The loader's result is wrapped as a CBCollection and fed back through
 * setCollection, which stores it, tells the listener and rebuilds the view in setup. The fields
 * mGetCollectionRequired, mGetCollectionParams and mReferenceLocation are shared across these
 * steps and saved with instance state, so a load cut short can be restarted after recreation.
 * Adapter callbacks route taps to location details, tag searches, add/remove dialogs and branding
 * links, while change events patch the shown locations in place.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBBaseSearchActivity;
import net.obriro.android.activity.CBDiscoverActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.activity.CBRemoveFromUserCollectionsActivity;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.adapter.CollectionDetailsRecyclerAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetCuratedCollectionLoader;
import net.obriro.android.api.loader.CBGetUserCollectionLoader;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetCollectionParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

/**
 * Fragment displaying the Details of a specific Collection
 */
public final class CBCollectionDetailsFragment extends CBBaseFragment {
    
    // *********************************************************************************************
    // * Constants
    // *********************************************************************************************

    /**
     * Event Property Key: "collection_id"
     */
    private static final String EVENT_PROPERTY_COLLECTION_ID = "collection_id";

    /**
     * Extra: COLLECTION
     */
    private static final String EXTRA_COLLECTION = "COLLECTION";

    /**
     * Extra: GET_COLLECTION_PARAMS
     */
    private static final String EXTRA_GET_COLLECTION_PARAMS = "GET_COLLECTION_PARAMS";

    /**
     * Extra: GET_COLLECTION_REQUIRED
     */
    private static final String EXTRA_GET_COLLECTION_REQUIRED = "GET_COLLECTION_REQUIRED";

    /**
     * Extra: REFERENCE_LOCATION
     */
    private static final String EXTRA_REFERENCE_LOCATION = "REFERENCE_LOCATION";

    /**
     * The maximum age in milliseconds of the last known location.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 300000;

    /**
     * Request code: Add To Collection
     */
    private static final int REQUEST_CODE_ADD_TO_COLLECTION = ++REQUEST_CODE_GENERATOR;

    /**
     * Request code: Remove From Collection
     */
    private static final int REQUEST_CODE_REMOVE_FROM_COLLECTION = ++REQUEST_CODE_GENERATOR;

    /**
     * Handled Events
     */
    private static final Class<? extends Event>[] EVENTS = new Class[] {
            CBUserCollectionChangedEvent.class,
            CBMultipleUserCollectionsChangedEvent.class,
    };
    
    /**
     * Defines the callback interface. Please refer to {@link CBCollectionDetailsFragment#setListener}.
     */
    public interface Listener {
        
        /**
         * Called when a failure occurred to load the Collection.
         */
        public void onCollectionLoadFailed();

        /**
         * Called when the Collection has been updated.
         * @param collection The updated {@link CBCollection}
         */
        public void onCollectionUpdated(CBCollection collection);

    } // Listener
    
    // *********************************************************************************************
    // * Fields
    // *********************************************************************************************

    /**
     * Logger
     */
    private final CBLogger mLogger = CBLogger.getInstance();

    /**
     * Preferences Manager
     */
    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();

    /**
     * Localization Manager
     */
    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();

    /**
     * Location Manager
     */
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();

    /**
     * Listener
     */
    private Listener mListener;

    /**
     * The target Collection.
     */
    private CBCollection mCollection;

    /**
     * The Parameters that will be used to retrieve the target Collection.
     */
    private CBGetCollectionParams mGetCollectionParams;

    /**
     * If the Collection must be retrieved.
     */
    private boolean mGetCollectionRequired;

    /**
     * The reference location.
     */
    private Location mReferenceLocation;

    /**
     * Location Listener, used with: {@link #loadCuratedCollection(CBGetCollectionParams)} and
     * {@link #loadUserCollection(CBGetCollectionParams)}
     */
    private LocationListener mPendingLocationListener;

    /**
     * Swipe Refresh Layout
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Details Container
     */
    private ViewGroup mDetailsContainer;

    /**
     * The RecyclerView, containing the Locations.
     */
    private RecyclerView mCollectionRecyclerView;

    /**
     * The Recycler Adapter.
     */
    private CollectionDetailsRecyclerAdapter mCollectionRecyclerViewAdapter;

    /**
     * Click Listener for the Add button.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        // One listener object can serve several views, so it checks the id. Here it reacts only to
        // the add button in the empty-state container, which onCreateView wires to it, and hands
        // off to onAddButtonPressed to open the host's search.
        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.button_add) {
                onAddButtonPressed();
            }
        }
    };

    /**
     * Swipe Refresh Listener.
     */
    private final SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Pulling down the list reloads the collection on display. refresh turns the spinner off
        // itself when no parameters are stored, so the gesture never leaves it spinning in that
        // case.
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    /**
     * The Adapter Listener.
     */
    private final CollectionDetailsRecyclerAdapterListener mCollectionDetailsRecyclerAdapterListener = new CollectionDetailsRecyclerAdapterListener();

    // *********************************************************************************************
    // * Methods
    // *********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore state
        if (savedInstanceState != null) {
            // Restores exactly what onSaveInstanceState wrote. After recreation, onResume can then
            // see a load that never finished (mGetCollectionRequired still true) and restart it
            // with the same parameter object, including any coordinates already written into it.
            this.mCollection = savedInstanceState.getParcelable(EXTRA_COLLECTION);
            this.mGetCollectionParams = savedInstanceState.getParcelable(EXTRA_GET_COLLECTION_PARAMS);
            this.mGetCollectionRequired = savedInstanceState.getBoolean(EXTRA_GET_COLLECTION_REQUIRED);
            this.mReferenceLocation = savedInstanceState.getParcelable(EXTRA_REFERENCE_LOCATION);
        }

    } // onCreate

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated root is the SwipeRefreshLayout itself. It is kept in a field because the
        // load methods read and reset its refreshing state, and it is the view returned to the
        // framework; every other view is found inside it.
        this.mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_collection_details, container, false);
        this.mSwipeRefreshLayout.setRefreshing(false);
        this.mSwipeRefreshLayout.setOnRefreshListener(this.mSwipeRefreshListener);
        this.mSwipeRefreshLayout.setColorSchemeResources(
                R.color.KProgress1,
                R.color.KProgress2,
                R.color.KProgress3,
                R.color.KProgress4,
                R.color.KProgress5
        );

        // Details Container
        this.mDetailsContainer = (ViewGroup) this.mSwipeRefreshLayout.findViewById(R.id.container_details);

        // RecyclerView
        this.mCollectionRecyclerView = (RecyclerView) this.mDetailsContainer.findViewById(R.id.view_recycler);
        // A vertical linear list. The divider decoration added below replaces the platform default
        // drawable with the app's own horizontal divider.
        this.mCollectionRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawableDivider = CompatUtils.Resources.getDrawable(getResources(), R.drawable.drawable_divider_horizontal);
        dividerItemDecoration.setDrawable(drawableDivider);
        this.mCollectionRecyclerView.addItemDecoration(dividerItemDecoration);

        // Get the Empty Container
        ViewGroup vg = (ViewGroup) this.mDetailsContainer.findViewById(R.id.container_empty);
        // The add button lives inside the empty-state container. setup makes that container
        // visible only for a finished user collection with no locations, so the button is
        // reachable only in that state.
        View btn = vg.findViewById(R.id.button_add);
        btn.setOnClickListener(this.mClickListener);

        return this.mSwipeRefreshLayout;
    } // onCreateView

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the Adapter
        this.mCollectionRecyclerViewAdapter = new CollectionDetailsRecyclerAdapter(getActivity());
        // The adapter is built here and not in onCreateView because it is constructed with the
        // activity. Its merchant-photo setting starts from the user's stored preference, and
        // onResume keeps it in step afterwards.
        this.mCollectionRecyclerViewAdapter.setShowMerchantPhotos(this.mPreferencesManager.isShowMerchantPhoto());
        this.mCollectionRecyclerViewAdapter.setListener(this.mCollectionDetailsRecyclerAdapterListener);

        // Assign the Adapter to the RecyclerView
        this.mCollectionRecyclerView.setAdapter(this.mCollectionRecyclerViewAdapter);

        // Runs setup once the adapter exists. A collection assigned through setCollection before
        // the view and adapter were ready is then pushed into the adapter, and the empty state is
        // decided for it.
        setup();
    } // onActivityCreated

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update to show or hide Images, to reflect User Preference.
        boolean imagesVisible = this.mPreferencesManager.isShowMerchantPhoto();
        // Re-applies the photo preference only when it differs from the adapter's current setting,
        // so an unchanged preference does not trigger a redundant update on every resume.
        if (imagesVisible != this.mCollectionRecyclerViewAdapter.isShowMerchantPhotos()) {
            this.mCollectionRecyclerViewAdapter.setShowMerchantPhotos(imagesVisible);
        }

        // Load
        if ((this.mGetCollectionRequired) && (this.mGetCollectionParams != null)) {
            // Restarts a load that was started but never finished, for example one whose location
            // request onPause cancelled. The parameters then still hold NaN, so the load method
            // asks for a fix again. Finishing a load clears mGetCollectionRequired, so a later
            // resume does not reload.
            refresh();
        }

    } // onResume

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Locks the location manager, the same monitor the pending listener's callback takes, so
        // clearing the field cannot interleave with a fix arriving. Once the field is null, a late
        // callback fails its identity check and neither stores a location nor continues the load.
        synchronized (this.mLocationManager) {
            if (this.mPendingLocationListener != null) {
                this.mLocationManager.stopLocationUpdatesAsync(this.mPendingLocationListener);
                this.mPendingLocationListener = null;
            }
        }

    } // onPause

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parameter object saved here is the one the load methods fill in place. Coordinates
        // resolved from a fix therefore survive recreation, and a restarted load skips the
        // location step.
        outState.putParcelable(EXTRA_COLLECTION, this.mCollection);
        outState.putParcelable(EXTRA_GET_COLLECTION_PARAMS, this.mGetCollectionParams);
        outState.putBoolean(EXTRA_GET_COLLECTION_REQUIRED, this.mGetCollectionRequired);
        outState.putParcelable(EXTRA_REFERENCE_LOCATION, this.mReferenceLocation);
    } // onSaveInstanceState

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Results from the add and remove screens stop here and never reach the base class.
        // Nothing in this fragment reads their result code or data.
        if ((requestCode == REQUEST_CODE_ADD_TO_COLLECTION) || (requestCode == REQUEST_CODE_REMOVE_FROM_COLLECTION)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    /**
     * {@inheritDoc}
     *
     * Based on the information provided by {@link Bundle}, this method will construct the appropriate
     * {@link Loader}
     */
    @Override
    public Loader onCreateLoader(final int loaderId, final Bundle args) {
        // Both collection loaders read their parameters from the EXTRA_GET_COLLECTION_PARAMS entry
        // of the args bundle built in the load methods. Any other loader id falls through to the
        // base class unchanged.
        Loader loader;

        // Resolve the Loader
        if (loaderId == CBGetCuratedCollectionLoader.LOADER_ID) {
            CBGetCollectionParams getCollectionParams = (CBGetCollectionParams) args.getParcelable(EXTRA_GET_COLLECTION_PARAMS);
            loader = new CBGetCuratedCollectionLoader(getActivity(), getCollectionParams);

        }
        else if (loaderId == CBGetUserCollectionLoader.LOADER_ID) {
            CBGetCollectionParams getCollectionParams = (CBGetCollectionParams) args.getParcelable(EXTRA_GET_COLLECTION_PARAMS);
            loader = new CBGetUserCollectionLoader(getActivity(), getCollectionParams);

        }
        else {
            loader = super.onCreateLoader(loaderId, args);
        }

        return loader;
    } // onCreateLoader

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Cleanup the Loader
        final int loaderId = loader.getId();
        // Destroying the loader as soon as it delivers means the next initLoader with the same id
        // builds a fresh loader from new args in onCreateLoader. Otherwise the finished result
        // would be delivered again, and a refresh would never reach the server.
        getLoaderManager().destroyLoader(loaderId);

        // Determine which Loader
        if (loaderId == CBGetCuratedCollectionLoader.LOADER_ID) {
            // The unchecked casts depend on each loader id being paired in onCreateLoader with the
            // loader that yields that result type.
            onLoadCuratedCollectionFinished((CBApiLoadResult<CuratedCollection>)data);

        }
        else if (loaderId == CBGetUserCollectionLoader.LOADER_ID) {
            onLoadUserCollectionFinished((CBApiLoadResult<UserCollection>)data);

        }
        else {
            super.onLoadFinished(loader, data);
        }

    } // onLoadFinished

    /**
     * Called when an Add button has been pressed
     */
    private void onAddButtonPressed() {
        // Only a host that is a CBBaseSearchActivity can act on the add button. Search opens only
        // when it is not already showing; any other host ignores the press.
        Activity activity = getActivity();
        if (activity instanceof CBBaseSearchActivity) {
            CBBaseSearchActivity baseSearchActivity = (CBBaseSearchActivity)activity;
            if (!baseSearchActivity.isShowingSearch()) {
                baseSearchActivity.showSearch(true, null);
            }
        }
    } // onAddButtonPressed

    /**
     * Called to refresh the Collection
     */
    private void refresh() {
        // The load method is chosen from the runtime type of the collection on display. With no
        // stored parameters there is nothing to reload, so the pull-to-refresh spinner is simply
        // stopped.
        if (this.mGetCollectionParams != null) {
            if (this.mCollection instanceof CBCuratedCollection) {
                loadCuratedCollection(this.mGetCollectionParams);

            }
            else if (this.mCollection instanceof CBUserCollection) {
                loadUserCollection(this.mGetCollectionParams);

            }
        }
        else {
            this.mSwipeRefreshLayout.setRefreshing(false);
        }

    } // refresh

    /**
     * Loads the Curated Collection
     * @param getCollectionParams The {@link CBGetCollectionParams}
     */
    private void loadCuratedCollection(final CBGetCollectionParams getCollectionParams) {
        // Stored before any early return. If the wait for a location fix is interrupted,
        // onSaveInstanceState and onResume still know a load is due and with which parameters. The
        // same object is later filled in place with coordinates, so the stored reference sees them
        // too.
        this.mGetCollectionParams = getCollectionParams;
        this.mGetCollectionRequired = true;

        // A pull-to-refresh already shows its own spinner, so the separate progress indicator is
        // used only for loads started otherwise. It is keyed by the loader class's hash code, the
        // same key onLoadCuratedCollectionFinished uses to hide it.
        if (!this.mSwipeRefreshLayout.isRefreshing()) {
            showIndeterminateProgress(CBGetCuratedCollectionLoader.class.hashCode());
        }

        // Resolve the latitude/longitude, using Location Manager as necessary
        if ((Double.isNaN(getCollectionParams.getLatitude())) || (Double.isNaN(getCollectionParams.getLongitude()))) {
            // A NaN in either coordinate means the position is unknown. Both coordinates are then
            // replaced together from a single fix, and mReferenceLocation records which fix was
            // used so later tag searches can reuse it.
            Location lastLocation = this.mLocationManager.getLastLocation();
            // A cached fix is used directly only when it is younger than 300000 ms, that is five
            // minutes. A fix 120000 ms old is used at once, while one 360000 ms old, or none at
            // all, leads to a fresh location request.
            if ((lastLocation != null) && (GeoUtils.getLocationAgeMs(lastLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS)) {
                mReferenceLocation = lastLocation;
                getCollectionParams.setLatitude(lastLocation.getLatitude());
                getCollectionParams.setLongitude(lastLocation.getLongitude());
            }
            else {
                // Creating the listener and starting updates happen under the location-manager
                // lock. They therefore cannot interleave with onPause clearing the field or with
                // the listener's own callback.
                synchronized (this.mLocationManager) {
                    this.mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                // Updates are stopped first in every case. The identity check then
                                // drops callbacks from a listener that onPause already cleared or
                                // that a newer request has replaced, so only the current request
                                // can continue the load.
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    mReferenceLocation = location;
                                    getCollectionParams.setLatitude(location.getLatitude());
                                    getCollectionParams.setLongitude(location.getLongitude());

                                    // Continue loading on the main thread.
                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            // Re-entering this method with both coordinates filled
                                            // skips the location branch and goes straight to
                                            // starting the loader, now on the main thread.
                                            loadCuratedCollection(getCollectionParams);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // A high-accuracy request for a single update, with zero interval and zero
                    // displacement, asks for one fix as soon as the provider can supply it.
                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(0)
                            .setFastestInterval(0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);
                    // The pending listener handed over here does both jobs when it fires: it stops
                    // further updates and resumes the load with the new coordinates.
                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            this.mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true
                    );
                    // Returns without starting the loader. The load continues only from the
                    // listener callback, and the progress indicator shown above stays up until the
                    // load completes.
                    return;
                }
            }

        }

        // The parameters travel to onCreateLoader through this bundle under
        // EXTRA_GET_COLLECTION_PARAMS.
        Bundle loaderArgs = new Bundle();
        loaderArgs.putParcelable(EXTRA_GET_COLLECTION_PARAMS, getCollectionParams);
        getLoaderManager().initLoader(CBGetCuratedCollectionLoader.LOADER_ID, loaderArgs, CBCollectionDetailsFragment.this);

    } // loadCuratedCollection

    /**
     * Called when the Curated Collection Load has completed
     * @param result The {@link CBApiLoadResult}
     */
    private void onLoadCuratedCollectionFinished(final CBApiLoadResult<CuratedCollection> result) {
        // Cleared first, on success and on failure alike. setup, reached later through
        // onCollectionLoaded and setCollection, then treats the collection as loaded and may show
        // the empty state.
        this.mGetCollectionRequired = false;

        // Update UI
        if (this.mSwipeRefreshLayout.isRefreshing()) {
            // Stops whichever indicator loadCuratedCollection started: the pull spinner when
            // refreshing, otherwise the progress keyed by the loader class hash.
            this.mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            hideIndeterminateProgress(CBGetCuratedCollectionLoader.class.hashCode());
        }

        // Process the Response
        HttpResponse<CuratedCollection> httpResponse = result.getResult();
        // Only HTTP 200 counts as success. A 200 response without a body object makes the list
        // visible but leaves the current collection and listener untouched.
        if ((httpResponse != null) && (httpResponse.getCode() == 200)) {
            this.mCollectionRecyclerView.setVisibility(View.VISIBLE);
            CuratedCollection curatedCollection = httpResponse.getObject();
            if (curatedCollection != null) {
                onCollectionLoaded(curatedCollection);
            }
        }
        else {
            String errorMessage = null;
            // The error body is decoded to text only when it has at least one byte. A missing or
            // empty body leaves responseString null, and the toast then falls back to the generic
            // message.
            byte[] responseData = (httpResponse != null)? httpResponse.getData() : null;
            String responseString = ((responseData != null) && (responseData.length > 0))? new String(responseData) : null;

            // Parse the error information, so that it can be displayed to the user.
            try {
                // Each step passes null along when the previous one yielded nothing. Any parse
                // failure is caught and logged, so errorMessage ends up as the first server
                // error's message or as null.
                JSONObject jsonObject = (responseString != null)? new JSONObject(responseString) : null;
                ResponseError responseError = (jsonObject != null)? new ResponseError(jsonObject) : null;
                ResponseError.Error[] errors = (responseError != null)? responseError.getErrors() : null;
                errorMessage = ((errors != null) && (errors.length > 0))? errors[0].getMessage() : null;
            }
            catch (Throwable error) {
                Log.e(LOG_TAG, error.getMessage(), error);
            }

            // Show error to user if visible
            if (isVisible()) {
                // Feedback appears only while the fragment is visible. The toast shows the
                // server's message when one was parsed and otherwise the generic loading-error
                // string; a dialog with the localized missing-collection text follows it.
                Toast.makeText(getActivity(), (errorMessage != null)? errorMessage : getString(R.string.KErrLoadingCollection), Toast.LENGTH_LONG).show();
                final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialogFragment.dismiss();
                    }
                };
                alertDialogFragment.setTitle(null);
                alertDialogFragment.setMessage(this.mLocalizationManager.getString("missing_curated_collection"));
                alertDialogFragment.setPositiveButton(getString(R.string.KReturnToCollections), clickListener);
                alertDialogFragment.setCancelable(true);
                // Closing the dialog, by its button or by cancelling, reports the failure to the
                // listener. The button's own click handler only dismisses the dialog.
                alertDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mListener != null) {
                            mListener.onCollectionLoadFailed();
                        }
                    }
                });
                alertDialogFragment.show(getFragmentManager(), null);

                // The list is hidden only on this visible-error path. A failure while the fragment
                // is not visible leaves the list as it was and shows nothing.
                this.mCollectionRecyclerView.setVisibility(View.GONE);
            }
        }

    } // onLoadCuratedCollectionFinished

    /**
     * Loads the User Collection
     * @param getCollectionParams The {@link CBGetCollectionParams}
     */
    private void loadUserCollection(final CBGetCollectionParams getCollectionParams) {
        // Same flow as loadCuratedCollection: store the parameters, flag the load as required,
        // show progress, resolve missing coordinates, then start the loader. It uses the
        // user-collection loader id and that loader's own progress key.
        this.mGetCollectionParams = getCollectionParams;
        this.mGetCollectionRequired = true;

        if (!this.mSwipeRefreshLayout.isRefreshing()) {
            showIndeterminateProgress(CBGetUserCollectionLoader.class.hashCode());
        }

        // Resolve the latitude/longitude, using Location Manager as necessary
        if ((Double.isNaN(getCollectionParams.getLatitude())) || (Double.isNaN(getCollectionParams.getLongitude()))) {
            Location lastLocation = this.mLocationManager.getLastLocation();
            if ((lastLocation != null) && (GeoUtils.getLocationAgeMs(lastLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS)) {
                mReferenceLocation = lastLocation;
                getCollectionParams.setLatitude(lastLocation.getLatitude());
                getCollectionParams.setLongitude(lastLocation.getLongitude());
            }
            else {
                synchronized (this.mLocationManager) {
                    // Each call builds a new listener and overwrites the field. A callback still
                    // arriving from an earlier listener therefore fails the identity check and
                    // does not start a second load.
                    this.mPendingLocationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            synchronized (mLocationManager) {
                                mLocationManager.stopLocationUpdatesAsync(this);
                                if (mPendingLocationListener == this) {
                                    mPendingLocationListener = null;
                                    mReferenceLocation = location;
                                    getCollectionParams.setLatitude(location.getLatitude());
                                    getCollectionParams.setLongitude(location.getLongitude());

                                    // Continue loading on the main thread.
                                    getMainHandler().post(new Runnable() {
                                        @Override public void run() {
                                            // Re-enters with both coordinates set, so this pass
                                            // goes straight to the user-collection loader.
                                            loadUserCollection(getCollectionParams);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    final LocationRequest locationRequest = new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(0)
                            .setFastestInterval(0)
                            .setSmallestDisplacement(0)
                            .setNumUpdates(1);
                    GeoUtils.tryUpdateLocation(
                            locationRequest,
                            this.mPendingLocationListener,
                            3000L,
                            Float.POSITIVE_INFINITY,
                            true,
                            true
                    );
                    return;
                }
            }

        }

        Bundle loaderArgs = new Bundle();
        loaderArgs.putParcelable(EXTRA_GET_COLLECTION_PARAMS, getCollectionParams);
        getLoaderManager().initLoader(CBGetUserCollectionLoader.LOADER_ID, loaderArgs, CBCollectionDetailsFragment.this);

    } // loadUserCollection

    /**
     * Called when the User Collection Load has completed
     * @param result The {@link CBApiLoadResult}
     */
    private void onLoadUserCollectionFinished(final CBApiLoadResult<UserCollection> result) {
        // Mirrors onLoadCuratedCollectionFinished step for step. Only the progress key, the
        // dialog's message key and the positive button's label differ.
        this.mGetCollectionRequired = false;

        // Update UI
        if (this.mSwipeRefreshLayout.isRefreshing()) {
            this.mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            hideIndeterminateProgress(CBGetUserCollectionLoader.class.hashCode());
        }

        // Process the Response
        HttpResponse<UserCollection> httpResponse = result.getResult();
        if ((httpResponse != null) && (httpResponse.getCode() == 200)) {
            this.mCollectionRecyclerView.setVisibility(View.VISIBLE);
            UserCollection userCollection = httpResponse.getObject();
            if (userCollection != null) {
                onCollectionLoaded(userCollection);
            }
        }
        else {
            String errorMessage = null;
            byte[] responseData = (httpResponse != null)? httpResponse.getData() : null;
            String responseString = ((responseData != null) && (responseData.length > 0))? new String(responseData) : null;

            // Parse the error information, so that it can be displayed to the user.
            try {
                JSONObject jsonObject = (responseString != null)? new JSONObject(responseString) : null;
                ResponseError responseError = (jsonObject != null)? new ResponseError(jsonObject) : null;
                ResponseError.Error[] errors = (responseError != null)? responseError.getErrors() : null;
                errorMessage = ((errors != null) && (errors.length > 0))? errors[0].getMessage() : null;
            }
            catch (Throwable error) {
                Log.e(LOG_TAG, error.getMessage(), error);
            }

            // Show error to user if visible
            if (isVisible()) {
                Toast.makeText(getActivity(), (errorMessage != null)? errorMessage : getString(R.string.KErrLoadingCollection), Toast.LENGTH_LONG).show();
                final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        alertDialogFragment.dismiss();
                    }
                };
                alertDialogFragment.setTitle(null);
                // Uses the user-collection message key and a plain OK button instead of the
                // curated screen's return-to-collections label. Dismissal still reports the
                // failure through the listener.
                alertDialogFragment.setMessage(this.mLocalizationManager.getString("missing_user_collection"));
                alertDialogFragment.setPositiveButton(getString(R.string.KOk), clickListener);
                alertDialogFragment.setCancelable(true);
                alertDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mListener != null) {
                            mListener.onCollectionLoadFailed();
                        }
                    }
                });
                alertDialogFragment.show(getFragmentManager(), null);

                this.mCollectionRecyclerView.setVisibility(View.GONE);
            }
        }

    } // onLoadUserCollectionFinished

    /**
     * Called when the Collection has been loaded.
     * @param collection The CB SDK {@link Collection}
     */
    private void onCollectionLoaded(Collection collection) {
        // Wraps the SDK model in the app's matching CBCollection type, and any other subtype
        // becomes null. Passing null parameters to setCollection makes it store and log the result
        // rather than start yet another load.
        CBCollection cbCollection;
        if (collection instanceof CuratedCollection) {
            cbCollection = new CBCuratedCollection((CuratedCollection)collection);

        }
        else if (collection instanceof UserCollection) {
            cbCollection = new CBUserCollection((UserCollection)collection);

        }
        else {
            cbCollection = null;
        }
        setCollection(cbCollection, null);
    } // onCollectionLoaded

    /**
     * @return Returns the Collection
     */
    public CBCollection getCollection() {
        return this.mCollection;
    } // getCollection

    /**
     * @param collection Assigns the Collection
     * @param getCollectionParams OPTIONAL: Parameters to use to requested the updated
     *                            {@link CBCollection}. Set to null to bypass a refresh.
     */
    public void setCollection(final CBCollection collection, final CBGetCollectionParams getCollectionParams) {
        // With parameters, a load is started and mCollection holds what is shown while it runs.
        // Without them, the argument is treated as final: it is stored and, for a curated
        // collection, logged as a screen view.
        if (getCollectionParams != null) {
            if (collection instanceof CBCuratedCollection) {
                // Copy the basic fields into a new instance.
                CBCuratedCollection oldCollection = (CBCuratedCollection)collection;
                // Only the id, name and image URL are copied into a new instance. The curated
                // collection shown during the load carries just these fields from the argument.
                CBCuratedCollection newCollection = new CBCuratedCollection();
                newCollection.setCuratedCollectionId(oldCollection.getCuratedCollectionId());
                newCollection.setName(oldCollection.getName());
                newCollection.setImageUrl(oldCollection.getImageUrl());
                this.mCollection = newCollection;
                loadCuratedCollection(getCollectionParams);

            }
            else  {
                // A user collection is shown as given while it reloads. A collection of any other
                // type is stored, but no load is started for it.
                this.mCollection = collection;
                if (collection instanceof CBUserCollection) {
                    loadUserCollection(getCollectionParams);
                }
            }

        }
        else {
            this.mCollection = collection;

            // Log
            if (this.mCollection instanceof CBCuratedCollection) {
                // The view event carries the collection id under EVENT_PROPERTY_COLLECTION_ID,
                // which is also marked as its primary data key. Only curated collections are
                // logged here.
                CBEvent event = new CBEvent(EventType.VIEW_CURATED_COLLECTION_SCREEN);
                event.setUnstructuredData(new CBUnstructuredEventData()
                        .setPrimaryDataKey(EVENT_PROPERTY_COLLECTION_ID)
                        .put(EVENT_PROPERTY_COLLECTION_ID, this.mCollection.getId()));
                this.mLogger.log(event);
            }

        }

        // Notify, if there is a Listener.
        if (this.mListener != null) {
            // The listener receives the argument as passed, not the copy that mCollection holds
            // for a curated collection that is being reloaded.
            this.mListener.onCollectionUpdated(collection);
        }

        // setup pushes the stored collection into the adapter and recomputes the empty state. It
        // is a no-op until the view exists.
        setup();
    } // setCollection

    /**
     * Setup the View
     */
    private void setup() {
        View rootView = getView();
        // Does nothing before the view exists. The adapter can still be null between onCreateView
        // and onActivityCreated, which is why it has its own check.
        if (rootView != null) {

            if (this.mCollectionRecyclerViewAdapter != null) {
                this.mCollectionRecyclerViewAdapter.setCollection(this.mCollection);
            }

            final boolean mightHaveOffers;
            // The empty state appears only after a finished load of a user collection with zero
            // locations, inside a host that can open search for the add button. Every other
            // combination hides it, including a curated collection with no locations or a load
            // still running.
            if (!this.mGetCollectionRequired && this.mCollection instanceof CBUserCollection && ArrayUtil.length(this.mCollection.getLocations()) == 0 && getActivity() instanceof CBBaseSearchActivity) {
                // Loaded User Collection without Locations
                mightHaveOffers = true;
            } else {
                // NOT empty
                mightHaveOffers = false;
            }

            if (mightHaveOffers) {
                final ViewGroup container_empty = (ViewGroup) rootView.findViewById(R.id.container_empty);

                // Show the message
                container_empty.setVisibility(View.VISIBLE);

                // Hint
                final TextView text_hint = (TextView) container_empty.findViewById(R.id.text_hint);
                // The hint and button text come from the localization manager by key, not from
                // Android string resources.
                text_hint.setText(this.mLocalizationManager.getString("collection_details_no_locations_hint_message"));

                // Button
                final Button button_add = (Button) container_empty.findViewById(R.id.button_add);
                button_add.setText(this.mLocalizationManager.getString("collection_details_add_offers_button_no_locations"));

            } else {
                // Hide the empty message.
                rootView.findViewById(R.id.container_empty).setVisibility(View.GONE);
            }

        }
    } // setup

    /**
     * Called when the Branding image is pressed.
     */
    private void onBrandingPressed() {
        // Only a curated collection has a branding URL. For any other collection, or a blank URL,
        // the press does nothing.
        CBCuratedCollection collection = (this.mCollection instanceof CBCuratedCollection)?
                (CBCuratedCollection)this.mCollection : null;

        String uri = (collection != null)? collection.getBrandingUrl() : null;
        if (StringUtil.length(uri) > 0) {

            // Deep Link
            if (uri.startsWith(String.format("%1$s://", CBDeepLink.APPLICATION_SCHEME))) {
                // URIs in the app's own scheme go to the deep-link manager and stay inside the
                // app.
                CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(uri));

            }
            // Web URI
            else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The collection decides where a web link opens. It goes either to an outside
                // browser through ACTION_VIEW, or to CBWebBrowserActivity with the address passed
                // as the "URI" extra.
                boolean openExternal = collection.isBrandingUrlExternalBrowser();
                if (openExternal) {
                    // With no app able to handle the view intent, the exception is logged and the
                    // tap has no further effect.
                    try {
                        Uri httpUri = Uri.parse(uri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, httpUri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }

                }
                else {
                    Intent intent = new Intent(getActivity(), CBWebBrowserActivity.class);
                    intent.putExtra("URI", uri);
                    startActivity(intent);
                }

            }
            // Phone
            else if (uri.startsWith("tel:")) {
                // A tel: link opens the dialer with the number filled in rather than placing a
                // call. A URI matching none of the three prefix checks is ignored.
                Uri telUri = Uri.parse(uri);
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
                    startActivity(intent);

                }
                catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }

            }

        }
    } // onBrandingPressed

    /**
     * Called when an Cell View is selected within the Adapter.
     * @param cellView The {@link View} that represents the Cell.
     * @param location The {@link CBLocation} that is associated with that Cell.
     * @param position The position of the {@link CBLocation}.
     */
    private void onLocationClicked(final View cellView, final CBLocation location, final int position) {
        // Opens the location screen with the tapped location and RELOAD_REQUIRED set to true.
        Activity activity = getActivity();
        Intent intent = new Intent(activity, CBLocationDetailsActivity.class);
        intent.putExtra("LOCATION", location);
        intent.putExtra("RELOAD_REQUIRED", true);

        // Locate the Image
        ImageView imageView = (ImageView)cellView.findViewById(R.id.image_location);
        // When the cell has a location image, its view is packed into AnimationInfo and sent
        // along. A cell without one opens the screen with no animation data.
        if (imageView != null) {
            // Build and pass along the Animation information
            CBLocationDetailsFragment.AnimationInfo animInfo = new CBLocationDetailsFragment.AnimationInfo.Builder()
                    .withImageView(imageView)
                    .build();
            intent.putExtra("ANIMATION_INFO", animInfo);
        }

        startActivity(intent);
        // Passing zero for both animations suppresses the default activity transition.
        activity.overridePendingTransition(0, 0);
    } // onLocationClicked

    /**
     * Called when a Tag is selected.
     * @param textView The source {@link TextView}.
     * @param location The {@link CBLocation}.
     * @param couponPosition The position of the {@link CBLocation}.
     * @param tag The tag.
     */
    private void onLocationTagClicked(final TextView textView, final CBLocation location, final int couponPosition, final String tag) {
        // Builds a nearby-sorted location search for the tapped tag. Free and full-access coupon
        // filters are on, and category, community and branding filters are cleared.
        CBGetLocationsParams params = new CBGetLocationsParams();

        // Reuses the fix from the last collection load. Without one, NaN is passed, the same
        // marker the load methods treat as an unknown position.
        final Location referenceLocation = this.mReferenceLocation;
        params.setLatitude((referenceLocation != null)? referenceLocation.getLatitude() : Double.NaN);
        params.setLongitude((referenceLocation != null)? referenceLocation.getLongitude() : Double.NaN);
        params.setFreeCouponsFilter(true);
        params.setFullAccessCouponsFilter(true);
        params.setCategoryFilterIds(null);
        params.setCommunityFilterIds(null);
        params.setCouponPackBrandingFilterIds(null);
        params.setSortOption(SortOption.NEARBY);
        params.setTagFilter(tag);

        Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing CBLocationsActivity in the task is brought
        // forward and the screens above it are closed, instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
        startActivity(intent);
    } // onLocationTagClicked

    /**
     * Called when a User Collection button is pressed.
     * @param collectionsButton The Collections button.
     * @param location The {@link CBLocation}.
     * @param position The position of the {@link CBLocation}.
     */
    private void onLocationCollectionsClicked(final ImageButton collectionsButton, final CBLocation location, final int position) {
        // A location already in at least one user collection gets a choice of add, remove or
        // cancel. A location in none goes straight to the add screen, since there is nothing to
        // remove.
        final boolean hasUserCollections = ArrayUtil.length(location.getUserCollections()) > 0;
        if (hasUserCollections) {
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button dismisses the dialog first. The neutral cancel button then
                    // matches neither id, so it does nothing more.
                    alertDialogFragment.dismiss();

                    int id = v.getId();
                    if (id == R.id.button_positive) {
                        onAddToCollection(location);
                    }
                    else if (id == R.id.button_negative) {
                        onRemoveFromCollections(location);
                    }
                }
            };
            alertDialogFragment.setTitle(getString(R.string.KWhatWouldYouLikeToChangeQ));

            alertDialogFragment.setPositiveButton(getString(R.string.KAddToCollection), clickListener);
            alertDialogFragment.setNegativeButton(getString(R.string.KRemoveFromCollections), clickListener);
            alertDialogFragment.setNeutralButton(getString(R.string.KCancel), clickListener);

            alertDialogFragment.show(getFragmentManager(), null);
        }
        else {
            onAddToCollection(location);
        }

    } // onLocationCollectionsClicked

    /**
     * Called to add the {@link CBLocation} to a User Collection.
     * @param location The {@link CBLocation}.
     */
    private void onAddToCollection(final CBLocation location) {
        Intent intent = new Intent(getActivity(), CBAddToUserCollectionActivity.class);
        intent.putExtra("LOCATION", location);
        // Started for a result under its own request code, which onActivityResult consumes.
        startActivityForResult(intent, REQUEST_CODE_ADD_TO_COLLECTION);
    } // onAddToCollection

    /**
     * Called to remove the {@link CBLocation} from a User Collection.
     * @param location The {@link CBLocation}.
     */
    private void onRemoveFromCollections(final CBLocation location) {
        Intent intent = new Intent(getActivity(), CBRemoveFromUserCollectionsActivity.class);
        intent.putExtra("LOCATION", location);
        // Uses the remove request code, the second of the two codes onActivityResult stops.
        startActivityForResult(intent, REQUEST_CODE_REMOVE_FROM_COLLECTION);
    } // onRemoveFromCollections

    /**
     * Called when the Error View is tapped.
     */
    private void onErrorClicked() {
        Intent intent = new Intent(getActivity(), CBDiscoverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    } // onErrorClicked

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<? extends Event>[] getHandledEvents() {
        // Returns the shared EVENTS array of the two user-collection event types. handleEvent
        // dispatches on those same two types.
        return EVENTS;
    } // getHandledEvents

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleEvent(final Event event) {
        // Any event other than the two user-collection types is passed to the base class.
        if (event instanceof CBUserCollectionChangedEvent) {
            onUserCollectionChangedEvent((CBUserCollectionChangedEvent)event);

        }
        else if (event instanceof CBMultipleUserCollectionsChangedEvent) {
            onMultipleUserCollectionChangedEvent((CBMultipleUserCollectionsChangedEvent)event);

        }
        else {
            super.handleEvent(event);
        }

    } // handleEvent

    /**
     * Called when a {@link CBUserCollectionChangedEvent} has been fired.
     * @param event The {@link CBUserCollectionChangedEvent}.
     */
    private void onUserCollectionChangedEvent(final CBUserCollectionChangedEvent event) {
        // With no collection on display there are no locations to patch, so the event is ignored.
        if (this.mCollection == null) {
            return;
        }

        onUserCollectionChangedEvent(event.operation, event.collectionId, event.organizationId, event.locationIds);
    } // onUserCollectionChangedEvent

    /**
     * Called when a {@link CBMultipleUserCollectionsChangedEvent} has been fired.
     * @param event The {@link CBMultipleUserCollectionsChangedEvent}.
     */
    private void onMultipleUserCollectionChangedEvent(final CBMultipleUserCollectionsChangedEvent event) {
        if (this.mCollection == null) {
            return;
        }

        // Each listed collection id is applied in turn, with the event's operation, organization
        // id and location ids.
        for (String collectionId : event.collectionIds) {
            onUserCollectionChangedEvent(event.operation, collectionId, event.organizationId, event.locationIds);
        }
    } // onMultipleUserCollectionChangedEvent

    /**
     * Called when a specific User Collection has been changed.
     * @param operation The operation that was performed: 0 (add) or 1 (remove).
     * @param collectionId The Id of the User Collection that was altered.
     * @param organizationId OPTIONAL: The Id of the Organization that was altered.
     * @param locationIds OPTIONAL: The Ids of the specific Locations that were altered.
     */
    private void onUserCollectionChangedEvent(final int operation, final String collectionId, final String organizationId, final String[] locationIds) {
        // Two cases follow. Either the changed collection is the one on display, which is reloaded
        // and trimmed locally on removal, or it is another collection, whose membership is updated
        // on the shown locations.
        net.obriro.sdk.model.Location[] locations = this.mCollection.getLocations();
        int locationsCount = ArrayUtil.length(locations);

        // Reload when the current Collection has been changed.
        if (SafeComparator.STRING.compare(this.mCollection.getId(), collectionId) == 0) {
            // A server reload starts first. The local change below then updates the list without
            // waiting for it to finish.
            refresh();

            // Perform a local update as necessary
            switch (operation) {
                // ADD to this User Collection
                case CBUserCollectionChangedEvent.ADDED:
                    // Additions are not applied locally. The new locations arrive with the reload
                    // started above.
                    break;

                // REMOVE from this User Collection
                case CBUserCollectionChangedEvent.REMOVED:
                    // An empty list has nothing to remove, so the method returns.
                    if (locationsCount <= 0) {
                        return;
                    }

                    ArrayList<net.obriro.sdk.model.Location> newLocations = new ArrayList<net.obriro.sdk.model.Location>(locationsCount);
                    // An organization id takes precedence over location ids. With locations
                    // A(org1), B(org2) and C(org1), removing by org1 leaves only B, while removing
                    // by the ids ["B"] leaves A and C.
                    if (StringUtil.length(organizationId) > 0) {
                        // Remove any Location from the Collection, based on associated Organization Id
                        for (net.obriro.sdk.model.Location location : locations) {
                            boolean hasOrganizationId = SafeComparator.STRING.compare(organizationId, location.getOrganizationId()) == 0;
                            if (!hasOrganizationId) {
                                newLocations.add(location);
                            }
                        }

                    }
                    else if (ArrayUtil.length(locationIds) > 0) {
                        // Remove any Location from the Collection, based on associated Location Ids
                        for (net.obriro.sdk.model.Location location : locations) {
                            String locationId = location.getId();
                            boolean hasLocationId = false;

                            for (String lid : locationIds) {
                                if (SafeComparator.STRING.compare(locationId, lid) == 0) {
                                    hasLocationId = true;
                                    break;
                                }
                            }

                            if (!hasLocationId) {
                                newLocations.add(location);
                            }
                        }

                    }

                    // Check to see if changes have occurred
                    int newLocationCount = newLocations.size();
                    // The collection and adapter are touched only when the count dropped, for
                    // example from 3 to 1 in the org1 case.
                    boolean changed = locationsCount != newLocationCount;
                    if (changed) {
                        this.mCollection.setLocations((net.obriro.sdk.model.Location[])newLocations.toArray(new net.obriro.sdk.model.Location[newLocationCount]));
                        this.mCollectionRecyclerViewAdapter.setCollection(this.mCollection);
                        // The adapter is given the trimmed collection, and notifyDataSetChanged
                        // redraws every row.
                        this.mCollectionRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    break;
            }

        }
        // Other User Collection
        else {

            // Check to see if any Location contains the User Collection in its Associated User Collections.
            // If so, then sync it.

            if (locationsCount <= 0) {
                // No shown location can carry the changed collection, so the method returns.
                return;
            }

            // Get the associated Locations, using either the OrganizationId or LocationId
            ArrayList<net.obriro.sdk.model.Location> affectedLocations = new ArrayList<net.obriro.sdk.model.Location>();
            // Picks the shown locations the change applies to: by organization id when one is
            // given, otherwise by the listed location ids.
            if (StringUtil.length(organizationId) > 0) {
                for (net.obriro.sdk.model.Location location : locations) {
                    if (SafeComparator.STRING.compare(organizationId, location.getOrganizationId()) == 0) {
                        affectedLocations.add(location);
                    }
                }

            }
            else if (ArrayUtil.length(locationIds) > 0) {
                for (net.obriro.sdk.model.Location location : locations) {
                    for (String locationId : locationIds) {
                        if (SafeComparator.STRING.compare(locationId, location.getId()) == 0) {
                            affectedLocations.add(location);
                        }
                    }
                }

            }

            // Update the affected Locations, based on the operation
            final int affectedLocationCount = affectedLocations.size();
            if (affectedLocationCount > 0) {
                ArrayList<UserCollection> newUserCollections = new ArrayList<UserCollection>();
                for (net.obriro.sdk.model.Location location : affectedLocations) {
                    // The scratch list is reused across locations, so it is cleared before
                    // building each location's new membership.
                    newUserCollections.clear();

                    UserCollection[] userCollections = location.getUserCollections();
                    int userCollectionCount = ArrayUtil.length(userCollections);

                    switch (operation) {
                        // Add To Collection
                        case CBUserCollectionChangedEvent.ADDED:
                            // Check to see if the User Collection currently exists
                            boolean exists = false;
                            // Copies the current memberships while checking for the changed
                            // collection. For memberships X and Y, adding Z gives X, Y and Z,
                            // while adding X finds it already there and keeps the count at 2, so
                            // nothing is written.
                            if (userCollectionCount > 0) {
                                for (UserCollection userCollection : userCollections) {
                                    newUserCollections.add(userCollection);
                                    if (SafeComparator.STRING.compare(collectionId, userCollection.getId()) == 0) {
                                        exists = true;
                                    }
                                }
                            }

                            // Add the Collection to the Location DTO
                            if (!exists) {
                                // A bare CBUserCollection holding only the id is enough to record
                                // the membership on the location.
                                UserCollection newUserCollection = new CBUserCollection();
                                newUserCollection.setId(collectionId); // NOTE: Other fields might be null
                                newUserCollections.add(newUserCollection);
                            }
                            break;

                        // Remove from Collection
                        case CBUserCollectionChangedEvent.REMOVED:
                            if (userCollectionCount <= 0) {
                                // continue moves on to the next affected location, since a
                                // location in no collections has nothing to remove.
                                continue;
                            }

                            // Copy everything but the specific User Collection
                            for (UserCollection userCollection : userCollections) {
                                // Keeps every membership except the changed one. Removing Y from X
                                // and Y leaves X, and removing the only membership leaves the list
                                // empty.
                                if (SafeComparator.STRING.compare(collectionId, userCollection.getId()) != 0) {
                                    newUserCollections.add(userCollection);
                                }
                            }
                            break;
                    }

                    // Assign User Collections and Update, if changed
                    int newUserCollectionCount = newUserCollections.size();
                    // A location is written back only when its count changed. An empty result is
                    // stored as null rather than as an empty array.
                    boolean changed = newUserCollectionCount != userCollectionCount;
                    if (changed) {
                        userCollections = (newUserCollectionCount > 0)? (UserCollection[])newUserCollections.toArray(new UserCollection[newUserCollectionCount]) : null;
                        location.setUserCollections(userCollections);
                    }
                }

                // Force refresh
                this.mCollectionRecyclerViewAdapter.notifyDataSetChanged();
            }

        }

    } // onUserCollectionChangedEvent

    // *********************************************************************************************
    // * Property Methods
    // *********************************************************************************************

    /**
     * @param listener Assigns the Listener.
     */
    public void setListener(final Listener listener) {
        // Replaces any previous listener. A null listener stops notifications, since both places
        // that notify check for it first.
        this.mListener = listener;
    } // setListener

    // *********************************************************************************************
    // * Inner Classes
    // *********************************************************************************************

    /**
     * Listener for CollectionDetailsRecyclerAdapter
     */
    private final class CollectionDetailsRecyclerAdapterListener implements CollectionDetailsRecyclerAdapter.Listener {
        /**
         * Gate checked by every callback below. It starts true in the constructor, and callbacks
         * forward to the fragment only while it is true.
         */
        private boolean mActive;


        /**
         * Constructor
         */
        public CollectionDetailsRecyclerAdapterListener() {
            this.mActive = true;
        } // CollectionDetailsRecyclerAdapterListener

        /**
         * @param active Assigns the active state.
         */
        public final void setActive(final boolean active) {
            this.mActive = active;
        } // setActive

        /**
         * @return Returns the active state.
         */
        public final boolean isActive() {
            return this.mActive;
        } // isActive

        @Override
        public void onLocationClicked(final View cellView, final CBLocation location, final int position) {
            if (this.mActive) {
                // Forwards to the fragment's method of the same name only while active. The
                // callbacks below follow the same pattern.
                CBCollectionDetailsFragment.this.onLocationClicked(cellView, location, position);
            }
        } // onLocationClicked

        @Override
        public void onTagClicked(final TextView textView, final CBLocation location, final int couponPosition, final String tag) {
            if (this.mActive) {
                CBCollectionDetailsFragment.this.onLocationTagClicked(textView, location, couponPosition, tag);
            }
        } // onTagClicked

        @Override
        public void onLocationCollectionsClicked(final ImageButton collectionsButton, final CBLocation location, final int position) {
            if (this.mActive) {
                CBCollectionDetailsFragment.this.onLocationCollectionsClicked(collectionsButton, location, position);
            }
        } // onLocationCollectionsClicked

        @Override
        public void onAddButtonPressed() {
            if (this.mActive) {
                CBCollectionDetailsFragment.this.onAddButtonPressed();
            }
        }

        @Override
        public void onBrandingPressed() {
            if (this.mActive) {
                CBCollectionDetailsFragment.this.onBrandingPressed();
            }
        }

    } // CollectionDetailsRecyclerAdapterListener
    
} // CBCollectionDetailsFragment

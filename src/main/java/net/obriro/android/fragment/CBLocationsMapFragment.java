/*
 * Shows retail locations on an interactive map and switches between two displays by zoom: at zoom
 * 10 and above it loads locations around the camera, groups them into clusters on a background
 * task and draws pins and cluster markers; below zoom 10 it draws label markers whose icons are
 * fetched through Picasso. Each camera idle runs onMapCameraPositionChanged, which recomputes the
 * visible and extended areas and chooses between reloading, reclustering or only redrawing.
 * updateMarkers then reconciles the on-map markers with the current data. Tapping a pin opens a
 * paging strip of nearby single locations whose selection is mirrored by a highlighted pin. Loader
 * results and collection events update the location objects cached in mLoadedLocations, so the
 * strip always reads the latest data.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calrebex.android.event.Event;
import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBAddToUserCollectionActivity;
import net.obriro.android.activity.CBLocationDetailsActivity;
import net.obriro.android.activity.CBRemoveFromUserCollectionsActivity;
import net.obriro.android.adapter.InfinitePagerAdapterProxy;
import net.obriro.android.adapter.LocationsPagerAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetLocationsByIdLoader;
import net.obriro.android.api.loader.CBGetLocationsLoader;
import net.obriro.android.api.loader.CBGetMapLabelsLoader;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBMapLabel;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.api.params.CBGetLocationsByIdParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.concurrent.CBAsyncTask;
import net.obriro.android.event.CBMultipleUserCollectionsChangedEvent;
import net.obriro.android.event.CBUserCollectionChangedEvent;
import net.obriro.android.event.CBUserCollectionDeletedEvent;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.location.mock.CBMockLocation;
import net.obriro.android.location.mock.CBMockLocationProvider;
import net.obriro.android.location.mock.CBSingleMockLocationSource;
import net.obriro.android.location.model.CBArea;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataGeo;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.map.cluster.CBCluster;
import net.obriro.android.map.cluster.CBClusterable;
import net.obriro.android.map.cluster.CBClusterer;
import net.obriro.android.map.marker.CBClusterMarkerId;
import net.obriro.android.map.marker.CBLocationMarkerId;
import net.obriro.android.map.marker.CBMapLabelMarkerIcon;
import net.obriro.android.map.marker.CBMapLabelMarkerId;
import net.obriro.android.map.marker.CBMapMarkerIcons;
import net.obriro.android.map.marker.CBMarkerIcon;
import net.obriro.android.map.marker.CBMarkerId;
import net.obriro.android.map.model.CBMapLocation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.GoogleMapsUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBMapView;
import net.obriro.android.widget.listener.OnInterceptTouchListener;
import net.obriro.android.widget.listener.OnPageChangeAdapter;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.MapLabel;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserCollection;

import org.json.JSONObject;

/**
 * The base class passes the ready map in through onMapReady and receives any loader results,
 * activity results and events that this class does not handle itself, through the super calls at
 * the end of each dispatcher.
 */
public final class CBLocationsMapFragment extends CBBaseMapFragment {

	/**
	 * Side length passed to CBArea when setQueryLocationsParams centers the camera on a search
	 * point; the camera move that follows starts the location load.
	 */
	private static final int DEFAULT_AREA_SIDE_SIZE = 1000;
	private static final boolean SHOW_CLUSTER_LOCATIONS_COUNT = true;
	/**
	 * Convergence threshold and iteration cap, passed unchanged to CBClusterer.cluster on every
	 * clustering run.
	 */
	private static final double MAP_CLUSTER_CONVERGENCE_THRESHOLD = 0.0D;
	private static final int MAP_CLUSTER_MAX_ITERATIONS = 100;
	/**
	 * A cluster needs at least this many members to get its own marker. Members of a smaller
	 * cluster, or of no cluster, are drawn as single pins and may appear in the paging strip.
	 * Example: a cluster of 3 shows three pins, a cluster of 4 shows one numbered marker.
	 */
	private static final int MAP_CLUSTER_MIN_LOCATIONS = 4;
	/**
	 * Starting value of each icon Target's retry counter. Because onBitmapFailed decrements before
	 * testing, a value of 3 allows the first load plus two reloads: the counter goes 3 to 2
	 * (reload), 2 to 1 (reload), 1 to 0 (stop).
	 */
	private static final int MAP_LABELS_LOAD_RETRIES = 3;
	/**
	 * Labels are requested only when the zoom is at or below this level and the label list is
	 * still empty.
	 */
	private static final int MAP_LABELS_LOAD_ZOOM_LEVEL = 13;
	/**
	 * Mode threshold: a zoom of 10.0 or more selects LOCATIONS, so 9.9 selects LABELS.
	 */
	private static final int MAP_LABELS_SHOW_ZOOM_LEVEL = 10;
	private static final int SHOW_HIDE_LOCATION_DETAILS_ANIMATION_DURATION = 100;
	/**
	 * Two minutes. A last known location older than this is not used for the query coordinates,
	 * and a fresh one-shot location request is made instead.
	 */
	private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 120000;

	/**
	 * The current display mode; it stays null until the first camera idle, and while it is null
	 * updateMarkers draws nothing.
	 */
	private enum Mode {
		LOCATIONS,
		LABELS
	}
	
	/**
	 * Forwards the pager adapter's clicks to the fragment only while mActive is set. While it is
	 * cleared, clicks are dropped instead of opening screens.
	 */
	private final class LocationsPagerAdapterListener implements LocationsPagerAdapter.Listener {

		private boolean mActive = true;
		
		public LocationsPagerAdapterListener() {
		}
		
		public void setActive(boolean active) {
			mActive = active;
		}
		
		public boolean isActive() {
			return mActive;
		}
		
		@Override
		public void onLocationClicked(View view, CBLocation location) {
			if (mActive) {
				CBLocationsMapFragment.this.onLocationClicked(view, location);
			}
		}
		
		@Override
		public void onLocationTagClicked(CBLocation location, String tag) {
			if (mActive) {
				CBLocationsMapFragment.this.onLocationTagClicked(location, tag);
			}
		}
		
		@Override
		public void onLocationCollectionsButtonClicked(CBLocation location) {
			if (mActive) {
				CBLocationsMapFragment.this.onLocationCollectionsButtonClicked(location);
			}
		}
		
	}

	/**
	 * Called by loadLocations each time a location query starts, with the parameters that were
	 * just handed to the loader.
	 */
	public interface Listener {

		void onLoadLocations(CBGetLocationsParams params);
		
	}
	
	/**
	 * Each pre-increment of the inherited counter yields a distinct code, so onActivityResult can
	 * tell these two results apart from the codes the base class handles.
	 */
	private static final int REQUEST_CODE_ADD_TO_COLLECTION = ++REQUEST_CODE_GENERATOR;
	private static final int REQUEST_CODE_REMOVE_FROM_COLLECTION = ++REQUEST_CODE_GENERATOR;

	private static final int DEFAULT_MAP_ZOOM_LEVEL = 19;
	/**
	 * Above this zoom updateClusters drops every cluster, so every loaded location in the extended
	 * area gets its own pin.
	 */
	private static final int MAX_CLUSTERING_ZOOM_LEVEL = 19;
	
	/**
	 * Clustering radius in screen pixels, twice the outer size of a cluster icon. updateClusters
	 * converts it to degrees at the current zoom.
	 */
	private static final int CLUSTERING_DISTANCE_PX = CBMapMarkerIcons.CLUSTER_MARKER_OUTER_SIZE * 2;
	/**
	 * Factor given to CBArea.inflate to turn the visible region into mExtendedVisibleArea.
	 * Locations are loaded and pins drawn for this larger area, so small pans stay inside data
	 * that is already loaded.
	 */
	private static final float LOAD_LOCATIONS_AREA_INFLATE_RATIO = 2.0f;
	/**
	 * Further factor applied to the extended area to get the region that is clustered, before it
	 * is clamped to the loaded area.
	 */
	private static final float CLUSTERED_AREA_INFLATE_RATIO = 1.5f;

	/**
	 * Text style shared by every generated label marker icon, both text-only icons and icons that
	 * carry a downloaded image.
	 */
	public static final int MAP_LABEL_MARKER_TEXT_PADDING;
	public static final Typeface MAP_LABEL_MARKER_TEXT_TYPEFACE;
	public static final int MAP_LABEL_MARKER_TEXT_SIZE;
	public static final int MAP_LABEL_MARKER_TEXT_COLOR;
	public static final int MAP_LABEL_MARKER_TEXT_SHADOW_RADIUS;
	public static final int MAP_LABEL_MARKER_TEXT_SHADOW_COLOR;

	private static final int ZOOM_TO_CLUSTER_PADDING;

	static {
		// The static initializer reads resources through the application singleton, so that
		// instance must exist before this class is first loaded.
		final Context context = CBApplication.getInstance();
		final Resources resources = context.getResources();
		
		MAP_LABEL_MARKER_TEXT_PADDING = resources.getDimensionPixelSize(R.dimen.KMapLabelTextPadding);
		
		MAP_LABEL_MARKER_TEXT_TYPEFACE = ResourcesCompat.getFont(context, R.font.font_family_public_sans_bold);
		MAP_LABEL_MARKER_TEXT_SIZE = resources.getDimensionPixelSize(R.dimen.KMapLabelTextSize);
		
		MAP_LABEL_MARKER_TEXT_COLOR = CBColors.CHARCOAL;
		MAP_LABEL_MARKER_TEXT_SHADOW_RADIUS = resources.getDimensionPixelSize(R.dimen.KMapLabelTextShadowRadius);
		MAP_LABEL_MARKER_TEXT_SHADOW_COLOR = Color.WHITE;
		
		ZOOM_TO_CLUSTER_PADDING = resources.getDimensionPixelSize(R.dimen.KMapZoomToClusterPadding);
	}
	
	/**
	 * Keys and values for the unstructured data attached to the swipe, cluster tap and search
	 * analytics events.
	 */
	private static final String EVENT_PROPERTY_MAP_LATITUDE = "map_latitude";
	private static final String EVENT_PROPERTY_MAP_LONGITUDE = "map_longitude";
	private static final String EVENT_PROPERTY_CLUSTER_LATITUDE = "cluster_latitude";
	private static final String EVENT_PROPERTY_CLUSTER_LONGITUDE = "cluster_longitude";
	private static final String EVENT_PROPERTY_CLUSTER_SIZE = "cluster_size";
	private static final String EVENT_PROPERTY_NEAR = "Near";
	private static final String EVENT_PROPERTY_KEYWORD = "Keyword";
	private static final String EVENT_PROPERTY_TAG = "Tag";
	private static final String EVENT_PROPERTY_LOCATIONS = "locations";

	private static final String EVENT_VALUE_CURRENT_LOCATION = "Current Location";
	
	/**
	 * The first three keys and the label key are used for saved instance state. The two params
	 * keys carry loader configuration bundles from the load methods to onCreateLoader.
	 */
	private static final String EXTRA_MAP_ZOOM_LEVEL = "EXTRA_MAP_ZOOM_LEVEL";
	private static final String EXTRA_LOCATIONS_AREA = "EXTRA_LOCATIONS_AREA";
	private static final String EXTRA_CLUSTERED_AREA = "EXTRA_CLUSTERED_AREA";
	private static final String EXTRA_GET_LOCATIONS_PARAMS = "EXTRA_GET_LOCATIONS_PARAMS";
	private static final String EXTRA_GET_LOCATIONS_BY_ID_PARAMS = "EXTRA_GET_LOCATIONS_BY_ID_PARAMS";
	private static final String EXTRA_MAP_LABELS = "EXTRA_MAP_LABELS";

	/**
	 * Event types this fragment asks to receive through getHandledEvents; handleEvent dispatches
	 * each one to a matching handler.
	 */
	private static final Class<? extends Event>[] EVENTS = new Class[] {
		CBUserCollectionDeletedEvent.class,
		CBUserCollectionChangedEvent.class,
		CBMultipleUserCollectionsChangedEvent.class
	};
	
	private Listener mListener = null;

	private OnInterceptTouchListener mMapViewTouchListener;
	private CBMapView mMapView;
	private ViewPager mVisibleLocationsViewPager;
	/**
	 * The ViewPager's adapter is an InfinitePagerAdapterProxy wrapping mLocationsPagerAdapter.
	 * Pager positions are therefore mapped back onto mVisibleLocations with a modulo.
	 */
	private PagerAdapter mVisibleLocationsViewPagerAdapter;
	private LocationsPagerAdapter mLocationsPagerAdapter;
	
	private LocationsPagerAdapterListener mLocationsPagerAdapterListener;
	
	private GoogleMap.OnCameraIdleListener mMapCameraIdleListener;
	private GoogleMap.OnMarkerClickListener mMapMarkerClickListener;
	private GoogleMap.OnMapClickListener mMapClickListener;
	private GoogleMap.OnMapLongClickListener mMapLongClickListener;
	
	/**
	 * Null until onMapReady and again after onDestroy.
	 */
	private GoogleMap mMap = null;
	/**
	 * NaN until the first camera change or a restore. Float.compare of a real zoom against NaN is
	 * nonzero, so the first idle counts as a zoom change.
	 */
	private float mMapZoomLevel = Float.NaN;
	private Mode mMapMode = null;
	
	/**
	 * Markers now on the map, keyed by marker id. updateMarkers takes reused markers out of this
	 * map and removes whatever is left over.
	 */
	private HashMap<CBMarkerId, Marker> mMarkers = new HashMap<>();
	/**
	 * Reverse lookup from a marker to its CBMapLocation, CBCluster or CBMapLabel, used to route
	 * taps. It is cleared and rebuilt on every updateMarkers pass.
	 */
	private HashMap<Marker, Object> mMarkersEntitiesMap = new HashMap<>();
	private Marker mSelectedLocationMarker = null;
	
	/**
	 * Bounding box of the loaded locations. A camera move reloads whenever this box does not
	 * contain mExtendedVisibleArea.
	 */
	private CBArea mLocationsArea = null;
	private CBArea mVisibleArea = null;
	private CBArea mExtendedVisibleArea = null;
	/**
	 * Region covered by the last clustering run. A camera move reclusters when this no longer
	 * contains mExtendedVisibleArea.
	 */
	private CBArea mClusteredArea = null;

	private CBGetLocationsParams mGetLocationsParams = null;
	private ArrayList<CBMapLocation> mMapLocations = new ArrayList<>();
	private ArrayList<CBCluster> mClusters = new ArrayList<>();

	private ArrayList<CBMapLabel> mMapLabels = null;
	/**
	 * Keyed by icon URL; the value is the Picasso Target while a download is pending and the
	 * Bitmap once it has arrived. Access is synchronized on the map itself.
	 */
	private final Map<String, Object> mMapLabelBitmaps = new HashMap<>();
	/**
	 * Generated label icons and their bitmap descriptors, keyed by label marker id, so a label's
	 * marker can be recreated without regenerating its image.
	 */
	private final Map<CBMarkerId, CBMarkerIcon> mMapLabelMarkerIcons = new HashMap<>();
	private final Map<CBMarkerId, BitmapDescriptor> mMapLabelMarkerBitmaps = new HashMap<>();
	
	/**
	 * Device location used for the query coordinates. It is reused while it is younger than
	 * MAX_ACCEPTED_LAST_LOCATION_AGE_MS.
	 */
	private Location mLastKnownLocation;
	/**
	 * The single outstanding one-shot location request. A callback from a listener that has since
	 * been replaced or cleared is ignored.
	 */
	private LocationListener mPendingLocationListener;
	/**
	 * Locations shown in the paging strip. The adapter was built with this same list instance, so
	 * the list is cleared and refilled in place and then followed by notifyDataSetChanged.
	 */
	private ArrayList<CBMapLocation> mVisibleLocations = new ArrayList<>();
	/**
	 * Every location object built so far, by id. Collection events and by-id reloads update these
	 * objects, so pins and pages that share them see the changes.
	 */
	private Map<String, CBMapLocation> mLoadedLocations = new HashMap<>();
	
	private CBMapLocation mSelectedLocation = null;

	/**
	 * Temporary marker dropped by a staff long-press; tapping it installs a mock location provider
	 * at its position.
	 */
	private Marker mSimulateLocationMarker;

	private LoaderManager mLoaderManager;
	private CBApiManager mApiManager;
	private CBPreferencesManager mPreferencesManager;
	private CBLocationManager mLocationManager;
	private CBLogger mLogger;
	/**
	 * One clusterer per fragment. Map touches and each new clustering run call cancel on it first.
	 */
	private CBClusterer mClusterer;
	private Picasso mPicasso;
	
	/**
	 * Read from the user details on each resume. When set, locations are built as light objects
	 * and reloaded by id when a pin is tapped.
	 */
	private boolean mIsLightMap;

    public CBLocationsMapFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoaderManager = getLoaderManager();
		
		mApiManager = CBApiManager.getInstance();
		mPreferencesManager = CBPreferencesManager.getInstance();
		mLocationManager = CBLocationManager.getInstance();
		mLogger = CBLogger.getInstance();
		
		mClusterer = new CBClusterer();
		mPicasso = CBPicassoManager.getInstance().getPicasso();
		
		mLocationsPagerAdapterListener = new LocationsPagerAdapterListener();
		mLocationsPagerAdapterListener.setActive(true);

		mMapView = null;
		mVisibleLocationsViewPager = null;
		
		// Fires when the camera settles after a gesture or animation; this is the only entry point
		// that reacts to panning and zooming.
		mMapCameraIdleListener = new GoogleMap.OnCameraIdleListener() {

			@Override
			public void onCameraIdle() {
				onMapCameraPositionChanged(mMap.getCameraPosition());
			}
			
		};
		
		// Returning true consumes the tap, so the map does not also center on the marker or open
		// an info window.
		mMapMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				onMapMarkerClicked(marker);
				return true;
			}
			
		};
		
		mMapLongClickListener = new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng latLng) {
				onMapLongClicked(latLng);
			}

		};
		
		mMapClickListener = new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latLng) {
				onMapClicked(latLng);
			}
			
		};

		mMap = null;
		mMapZoomLevel = Float.NaN;
		mMapMode = null;
		
		mMarkers = new HashMap<>();
		mMarkersEntitiesMap = new HashMap<>();
		mSelectedLocationMarker = null;

		mLocationsArea = null;
		mVisibleArea = null;
		mExtendedVisibleArea = null;
		mClusteredArea = null;

		mGetLocationsParams = null;
		mMapLocations = new ArrayList<CBMapLocation>();
		mClusters = new ArrayList<CBCluster>();
		mMapLabels = null;
		
		mVisibleLocations = new ArrayList<CBMapLocation>();
		mVisibleLocationsViewPagerAdapter = null;
		mLoadedLocations = new HashMap<String, CBMapLocation>();
		
		mSelectedLocation = null;
		
		// Restored state brings back the zoom, both areas and the labels; locations and clusters
		// are not saved and start empty.
		if (savedInstanceState != null) {
			mMapZoomLevel = savedInstanceState.getFloat(EXTRA_MAP_ZOOM_LEVEL);
			mLocationsArea = savedInstanceState.getParcelable(EXTRA_LOCATIONS_AREA);
			mClusteredArea = savedInstanceState.getParcelable(EXTRA_CLUSTERED_AREA);
			mMapLabels = savedInstanceState.getParcelableArrayList(EXTRA_MAP_LABELS);
		} else {
			mLocationsArea = new CBArea();
			mClusteredArea = new CBArea();
			mMapLabels = new ArrayList<CBMapLabel>();
		}
		
		// Add locations to cache.
		for (CBMapLocation mapLocation : mMapLocations) {
			mLoadedLocations.put(mapLocation.getId(), mapLocation);
		}
		
	}
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_locations_map, container, false);
		
		// Any touch on the map view cancels a running clustering run, since the camera is about to
		// move and the next idle decides again what to recluster.
		mMapViewTouchListener = new OnInterceptTouchListener() {

			@Override
			public void onInterceptTouchEvent(
					MotionEvent e) {
				onInterceptMapTouchEvent();
			}
			
		};
		mMapView = view.findViewById(R.id.map);
		mMapView.setOnInterceptTouchListener(mMapViewTouchListener);
		
		// The adapter receives mVisibleLocations itself, so updateVisibleLocations changes what
		// the pager shows without building a new adapter.
		mLocationsPagerAdapter = new LocationsPagerAdapter(
				getActivity(), 
				mVisibleLocations,
				mLocationsPagerAdapterListener);
		mLocationsPagerAdapter.setShowMerchantPhotos(mPreferencesManager.isShowMerchantPhoto());
		mVisibleLocationsViewPagerAdapter = new InfinitePagerAdapterProxy(mLocationsPagerAdapter);
		
		mVisibleLocationsViewPager = view.findViewById(R.id.pager_locations);
		mVisibleLocationsViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.KMapPagerMargin));
		mVisibleLocationsViewPager.setOffscreenPageLimit(1);
		mVisibleLocationsViewPager.setAdapter(mVisibleLocationsViewPagerAdapter);
		mVisibleLocationsViewPager.addOnPageChangeListener(new OnPageChangeAdapter() {
	
			@Override
			public void onPageSelected(int position) {
				onLocationsViewPagerPageChanged(position);
			}
			
		});
		
		return view;
	}
	
	/**
	 * Adding to or removing from a collection is reflected through the collection events in
	 * handleEvent, so the result codes of these two activities need no handling here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (   requestCode == REQUEST_CODE_ADD_TO_COLLECTION
            || requestCode == REQUEST_CODE_REMOVE_FROM_COLLECTION) {
			// User collection changed event will take care of changes.
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	@Override
	public void onStart() {
        super.onStart();
        
        // A hidden fragment logs the view later, from onHiddenChanged, when it becomes visible.
        if (!isHidden()) {
        	logMapViewedEvent();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// Read on each resume; the new value takes effect on the next query and on the next pin
		// tap.
		mIsLightMap = mApiManager.getUserSession().getUserDetails().isLightMap();
		
		// Check if ShowMerchantPhoto preferences has changed.
		final boolean showMerchantPhotos = mPreferencesManager.isShowMerchantPhoto();
		if (showMerchantPhotos != mLocationsPagerAdapter.isShowMerchantPhotos()) {
			mLocationsPagerAdapter.setShowMerchantPhotos(showMerchantPhotos);
			
			// Marks the pager for a new layout pass so its pages are measured again with the
			// changed photo setting.
			mVisibleLocationsViewPager.forceLayout();
		}
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Detach the map callbacks and turn off the my-location layer before dropping the
		// reference, so no callback reaches the fragment after it is destroyed.
		if (mMap != null) {
			
			mMap.setOnCameraIdleListener(null);
			mMap.setOnMarkerClickListener(null);
			mMap.setOnMapClickListener(null);
			mMap.setMyLocationEnabled(false);
			mMap = null;
		}
		
		// The map view is taken out of its parent and its intercept listener is cleared, so
		// neither side keeps the other alive.
		final ViewGroup mapViewResetContainer = (ViewGroup) mMapView.getParent();
		mapViewResetContainer.removeView(mMapView);
		
		mMapView.setOnInterceptTouchListener(null);
		mMapView = null;
		
		mMapCameraIdleListener = null;
		mMapMarkerClickListener = null;
		mMapClickListener = null;
		mMapLongClickListener = null;
		
		mMapViewTouchListener = null;
		
		// Clearing the icon cache also stops late downloads: onBitmapLoaded then finds its own
		// slot empty, stores the bitmap and returns without building icons.
		mMapLabelBitmaps.clear();
	}

	/**
	 * On becoming visible, the same photo-setting check as in onResume runs, then the map view is
	 * logged.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			// Check if ShowMerchantPhoto preferences has changed.
			final boolean showMerchantPhotos = mPreferencesManager.isShowMerchantPhoto();
			if (showMerchantPhotos != mLocationsPagerAdapter.isShowMerchantPhotos()) {
				mLocationsPagerAdapter.setShowMerchantPhotos(showMerchantPhotos);
				
				mVisibleLocationsViewPager.forceLayout();
			}
			
			logMapViewedEvent();
		}
	}

	@Override
	protected int getMapViewId() {
		return R.id.map;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only the zoom, both areas and the labels are saved; locations are fetched again after a
        // restore.
        outState.putFloat(EXTRA_MAP_ZOOM_LEVEL, mMapZoomLevel);
        outState.putParcelable(EXTRA_LOCATIONS_AREA, mLocationsArea);
        outState.putParcelable(EXTRA_CLUSTERED_AREA, mClusteredArea);
        outState.putParcelableArrayList(EXTRA_MAP_LABELS, mMapLabels);
    }

	public void setListener(
			Listener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		
		mMap = map;
		// The listeners created in onCreate are attached here, so camera and tap handling start
		// only once the map exists.
		mMap.setOnCameraIdleListener(mMapCameraIdleListener);
		mMap.setOnMarkerClickListener(mMapMarkerClickListener);
		mMap.setOnMapClickListener(mMapClickListener);
		mMap.setOnMapLongClickListener(mMapLongClickListener);

		// Three cases: with locations already held, rerun the camera logic for the current
		// position; else apply an area requested before the map was ready, since setVisibleArea
		// stores it even without a map; else center on the last known device location at zoom 19.
		// With none of these, the camera keeps the map's default position.
		if (mMapLocations.size() > 0 && mLocationsArea != null) {
			onMapCameraPositionChanged(mMap.getCameraPosition());
		} else if (mVisibleArea != null) {
				setVisibleArea(mVisibleArea);
		} else {
			final Location lastLocation = mLocationManager.getLastLocation();
			if (lastLocation != null) {
				GoogleMapsUtil.setCameraPosition(mMap, lastLocation, DEFAULT_MAP_ZOOM_LEVEL, 0, 0);
			}
		}
	}
	
	public CBArea getVisibleArea() {
		return mVisibleArea != null ? new CBArea(mVisibleArea) : null;
	}
	
	public void setVisibleArea(CBArea visibleArea) {
		setVisibleArea(visibleArea, ZOOM_TO_CLUSTER_PADDING);
	}
	
	/**
	 * The area is stored even when the map is not ready; onMapReady applies it later. Its corners
	 * become LatLngBounds from the south-west and north-east points.
	 */
	public void setVisibleArea(CBArea visibleArea, int padding) {
		mVisibleArea = visibleArea;
		
		if (visibleArea != null && mMap != null) {
			
            final LatLngBounds mapVisibleArea = new LatLngBounds(
                    new LatLng(visibleArea.getSouth(), visibleArea.getWest()),
                    new LatLng(visibleArea.getNorth(), visibleArea.getEast()));
            
	        // Fitting the camera to bounds needs the view's size, so a zero width or height defers
	        // the move to the first layout change. The listener removes itself there, so it runs
	        // only once.
	        if (mMapView.getWidth() > 0 && mMapView.getHeight() > 0) {
				GoogleMapsUtil.setCameraPosition(mMap, mapVisibleArea, padding);
			} else {
				// Delay setting visible area until map view is laid-out and its dimensions are available.
				mMapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					
					@Override
					public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						mMapView.removeOnLayoutChangeListener(this);
	
						GoogleMapsUtil.setCameraPosition(mMap, mapVisibleArea, padding);
					}
					
				});
			}
		}
	}
	
	/**
	 * An unmodifiable view over mMapLocations, so the caller sees later reloads but cannot change
	 * the list.
	 */
	public Collection<? extends CBLocation> getLocations() {
		return Collections.unmodifiableList(mMapLocations);
	}

	public CBGetLocationsParams getQueryLocationsParams() {
		return mGetLocationsParams != null ?new CBGetLocationsParams(mGetLocationsParams): null;
	}
	
	/**
	 * Null is ignored. The stored query always sorts by NEARBY and has no search radius. Both
	 * areas are reset and the locations dropped, so the next camera idle finds the loaded area
	 * empty and reloads.
	 */
	public void setQueryLocationsParams(CBGetLocationsParams params) {
		if (params != null) {

			mGetLocationsParams = new CBGetLocationsParams(params);
			mGetLocationsParams.setSortOption(SortOption.NEARBY);
			mGetLocationsParams.setSearchRadius(Float.NaN);
			
			mLocationsArea = new CBArea();
			mClusteredArea = new CBArea();
			mMapLocations.clear();
			
			// Search coordinates take precedence over plain coordinates. Example: search latitude
			// NaN and latitude 40.0 give a near latitude of 40.0.
			double nearLatitude = !Double.isNaN(params.getSearchLatitude()) ? params.getSearchLatitude() : params.getLatitude();
			double nearLongitude = !Double.isNaN(params.getSearchLongitude()) ? params.getSearchLongitude() : params.getLongitude();
			
			// With a near point, the camera moves to a box around it and the idle after that move
			// loads locations. Without one, the current extended area is reloaded directly, if the
			// map has reported one yet.
			if (!Double.isNaN(nearLatitude) && !Double.isNaN(nearLongitude)) {
				setVisibleArea(new CBArea(nearLatitude, nearLongitude, DEFAULT_AREA_SIDE_SIZE, DEFAULT_AREA_SIDE_SIZE));
			} else if (mExtendedVisibleArea != null) {
				loadAreaLocations(mExtendedVisibleArea);
			}
		}
	}
	
	private void onInterceptMapTouchEvent() {
		mClusterer.cancel();
	}
	
	private void onMapCameraPositionChanged(CameraPosition position) {

		// Every camera idle starts a reverse geocode of the camera target; its result is available
		// later through getGeocodedAddresses.
		loadReverseGeocodedLocation(position.target.latitude, position.target.longitude);

		final float previousMapZoomLevel = mMapZoomLevel;
		mMapZoomLevel = mMap.getCameraPosition().zoom;
		
		final Mode previousMapMode = mMapMode;
		mMapMode = mMapZoomLevel >= MAP_LABELS_SHOW_ZOOM_LEVEL ? Mode.LOCATIONS : Mode.LABELS;
		
		// Labels are requested once while the list is empty. Any labels stored in preferences are
		// shown at once while the request runs, and the request's result replaces them.
		if (mMapZoomLevel <= MAP_LABELS_LOAD_ZOOM_LEVEL && mMapLabels.size() == 0) {
			loadMapLabels();
			
			final MapLabel[] mapLabels = mPreferencesManager.getMapLabels();
			if (mapLabels != null && mapLabels.length > 0) {
				onMapLabelsLoaded(mapLabels);
			}
		}

		// Any camera move closes the paging strip and clears the selected pin, because the visible
		// set of locations is about to change.
		if (isLocationsViewPagerVisible()) {
			hideLocationsViewPager();
		}
		
		if (mSelectedLocation != null) {
			setSelectedLocation(null, null);
		}
		
		final LatLngBounds visibleRegion = mMap.getProjection().getVisibleRegion().latLngBounds;
		// CBArea takes north, east, south, west here, fed from the north-east and south-west
		// corners of the visible region.
		mVisibleArea = new CBArea(visibleRegion.northeast.latitude, visibleRegion.northeast.longitude, visibleRegion.southwest.latitude, visibleRegion.southwest.longitude);
		mExtendedVisibleArea = new CBArea(mVisibleArea);
		mExtendedVisibleArea.inflate(CBLocationsMapFragment.LOAD_LOCATIONS_AREA_INFLATE_RATIO);

		if (mMapMode == Mode.LOCATIONS) {
			// Coming back from label mode, the map type is reset and the loaded area and clusters
			// are rebuilt, since clustering is skipped while labels are shown.
			if (previousMapMode == Mode.LABELS) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
				updateLocationsArea();
				updateClusters();
			}

			// Checks in order: reload when the loaded area does not cover the extended area;
			// otherwise recluster when the clustered area does not cover it; otherwise recluster
			// on a zoom change, because the clustering distance in degrees depends on zoom. A pure
			// pan inside both areas changes no markers.
			if (!mLocationsArea.contains(mExtendedVisibleArea)) {
				loadAreaLocations(mExtendedVisibleArea);
			} else if (!mClusteredArea.contains(mExtendedVisibleArea)) {
				updateClusters();
			} else if (Float.compare(mMapZoomLevel, previousMapZoomLevel) != 0) {
				updateClusters();
			}

		} else if (mMapMode == Mode.LABELS) {
			if (previousMapMode == Mode.LOCATIONS) {
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			}

			// In label mode updateMarkers replaces every location and cluster marker with label
			// markers.
			updateMarkers();
		}
	}

	private void onMapMarkerClicked(Marker marker) {

		// The simulate marker is checked first because it is never entered in mMarkersEntitiesMap.
		// Markers with no entry there are ignored.
		if (marker.equals(mSimulateLocationMarker)) {
			onSimulateLocationMarkerClicked();
		} else {
			
			Object object = mMarkersEntitiesMap.get(marker);
			if (object != null) {

				if (object instanceof CBMapLocation) {

					onLocationMarkerClicked(marker, (CBMapLocation) object);

				} else if (object instanceof CBCluster) {

					onClusterMarkerClicked(marker, (CBCluster) object);
					
				} else if (object instanceof CBMapLabel) {

					onMapLabelClicked(marker, (CBMapLabel) object);
					
				}
			}
		}
	}
	
	private void onLocationMarkerClicked(Marker selectedMarker, CBMapLocation location) {

		mLogger.logWithLocation(
				new CBEvent(EventType.MAP_PIN_TAP)
				.setLocation(location), getWorkerHandler());
		
		// Selecting first and then showing the strip means updateVisibleLocations runs before the
		// location's position in mVisibleLocations is looked up.
		setSelectedLocation(location, selectedMarker);
		
		final boolean isLocationsViewPagerVisible = isLocationsViewPagerVisible();
		if (!isLocationsViewPagerVisible) {
			showLocationsViewPager();
		}

		final int locationPosition = mVisibleLocations.indexOf(mSelectedLocation);
		int selectedPosition;
		
		// A pin in the extended area but outside the visible area is not in mVisibleLocations.
		// Then indexOf gives -1 and the strip keeps its page. The same check keeps the modulo
		// below from dividing by an empty list's size.
		if (locationPosition >= 0) {

			// Select the page of this location closest to the center of the adapter.
			final int adapterCenter = mVisibleLocationsViewPagerAdapter.getCount() / 2;
			// Picks the copy of the page nearest the adapter's middle. Example: count 1000 gives
			// center 500; with 3 locations and index 1, 500 - (500 % 3 = 2) + 1 = 499, and 499 % 3
			// = 1 maps back to the same location.
			selectedPosition = adapterCenter - (adapterCenter % mVisibleLocations.size()) + locationPosition;
			
			mVisibleLocationsViewPager.setCurrentItem(selectedPosition, false);
		}
		
		// In light mode every light location in the strip is reloaded by id. onLocationsLoadedById
		// then fills in the cached objects and clears their light flag, so each is fetched only
		// once.
		if (mIsLightMap) {
			// Reload light locations.
			
			ArrayList<String> lightLocationIds = new ArrayList<String>();
			for (CBMapLocation mapLocation : mVisibleLocations) {
				if (mapLocation.isLight()) {
					lightLocationIds.add(mapLocation.getId());
				}
			}
			
			final int locationsCount = lightLocationIds.size();
			if (locationsCount > 0) {
				
				final String[] locationIds = lightLocationIds.toArray(new String[locationsCount]);
				loadLocationsById(locationIds);
			}
		}
	}

	private void onClusterMarkerClicked(Marker marker, CBCluster cluster) {

		Location center = cluster.getCenter();
		// Coordinates are formatted with six decimals in Locale.US, so the decimal separator is
		// always a point whatever the device locale.
		mLogger.logWithLocation(
				new CBEvent(EventType.MAP_CLUSTER_TAP)
				.setUnstructuredData(new CBUnstructuredEventData()
						.put(EVENT_PROPERTY_CLUSTER_LATITUDE, String.format(Locale.US, "%1$.6f", center.getLatitude()))
						.put(EVENT_PROPERTY_CLUSTER_LONGITUDE, String.format(Locale.US, "%1$.6f", center.getLongitude()))
						.put(EVENT_PROPERTY_CLUSTER_SIZE, String.valueOf(cluster.getCount()))), getWorkerHandler());
		
		Collection<CBClusterable> clusterables = cluster.getClusterables();
		// The camera animates over 300 ms to the bounding box of the members, with padding. A
		// cluster with no members leaves the camera where it is.
		if (clusterables != null && clusterables.size() > 0) {
			
			CBArea clusterArea = new CBArea();
			for (CBClusterable clusterable : clusterables) {
				clusterArea.include(clusterable.getLatitude(), clusterable.getLongitude());
			}
			
			GoogleMapsUtil.animateCameraPosition(mMap, clusterArea.toLatLngBounds(), ZOOM_TO_CLUSTER_PADDING, 300, null);
		}
	}
	
	private void onMapLabelClicked(Marker marker, CBMapLabel mapLabel) {
		// Zoom 11 is above MAP_LABELS_SHOW_ZOOM_LEVEL, so the idle after this animation switches
		// to location mode around the label.
		GoogleMapsUtil.animateCameraPosition(mMap, mapLabel.getLatitude(), mapLabel.getLongitude(), 11, 0, 0, 300, null);
	}

	/**
	 * Turns the long-press marker into a mock location with accuracy 10, stores it in preferences,
	 * installs it as the location manager's provider, and then removes the marker.
	 */
	private void onSimulateLocationMarkerClicked() {

		final LatLng position = mSimulateLocationMarker.getPosition();

		CBMockLocation mockLocation = new CBMockLocation("mock");
		mockLocation.setLatitude(position.latitude);
		mockLocation.setLongitude(position.longitude);
		mockLocation.setAccuracy(10.0f);

		mPreferencesManager.setMockLocation(mockLocation);
		CBMockLocationProvider provider = new CBMockLocationProvider(new CBSingleMockLocationSource(mockLocation));

		CBLocationManager.getInstance().setMockLocationProvider(provider);
		mSimulateLocationMarker.remove();
		mSimulateLocationMarker = null;
	}
	
	private void onMapClicked(LatLng position) {
		// A tap with a simulate marker present only dismisses that marker; the selection and the
		// strip are left as they are.
		if (mSimulateLocationMarker != null) {
			mSimulateLocationMarker.remove();
			mSimulateLocationMarker = null;
		} else {
			setSelectedLocation(null, null);
			if (isLocationsViewPagerVisible()) {
				hideLocationsViewPager();
			}
		}
	}
	
	private void onMapLongClicked(LatLng position) {
		
        // Only staff users get the simulate marker; others' long-presses do nothing. A new
        // long-press replaces the previous marker.
        boolean isStaff = mApiManager.getUserSession().getUserDetails().isStaff();
        
        if(isStaff){
		
    		if (mSimulateLocationMarker != null) {
    			mSimulateLocationMarker.remove();
    		}
    		
    		mSimulateLocationMarker = mMap.addMarker(new MarkerOptions()
    			.position(position)
    			.title(getString(R.string.KTapToSimulate)));
    		
    		mSimulateLocationMarker.showInfoWindow();
        }
	}
	
	/**
	 * Built once per fragment from the application context, and used from the background task in
	 * loadReverseGeocodedLocation.
	 */
	private final Geocoder mGeocoder = new Geocoder(CBApplication.getInstance());
	private List<Address> mGeocodedAddresses;

	private void loadReverseGeocodedLocation(final double latitude, final double longitude) {
		new CBAsyncTask<Void, Void, List<Address>>() {

			@Override
			protected List<Address> doInBackground(Void... params) {
				try {
				    // Asks for up to 5 addresses. An IOException is logged and stored as a null
				    // result.
				    return mGeocoder.getFromLocation(latitude, longitude, 5);
				
				} catch (IOException e) {
	            	Log.e(LOG_TAG, e.getMessage(), e);
	            	return null;
				}
			}
			
			@Override
			protected void onPostExecute(List<Address> addresses) {
				// Each task overwrites the field when it finishes, so it holds the result of
				// whichever task finished last.
				mGeocodedAddresses = addresses;			
			}
			
		}.execute();
	}	
	
	/**
	 * Null before the first geocode finishes and after a failed one.
	 */
	public List<Address> getGeocodedAddresses() {
		return mGeocodedAddresses;
	}

	private boolean isLocationsViewPagerVisible() {
		return (mVisibleLocationsViewPager.getVisibility() == View.VISIBLE);
	}
	
	private void showLocationsViewPager() {
		
		// The visible list is rebuilt before the strip appears, so its pages match the current
		// pins.
		updateVisibleLocations();
		mVisibleLocationsViewPager.setVisibility(View.VISIBLE);
		// Bottom map padding equal to the strip's height keeps the map's controls and camera
		// framing above the strip.
		mMap.setPadding(0, 0, 0, mVisibleLocationsViewPager.getHeight());
		
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(SHOW_HIDE_LOCATION_DETAILS_ANIMATION_DURATION);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		mVisibleLocationsViewPager.startAnimation(animation);
	}
	
	/**
	 * The strip slides down over its own height. It turns invisible, and the map padding is reset,
	 * only when the animation ends, so isLocationsViewPagerVisible stays true during the slide.
	 */
	private void hideLocationsViewPager() {

		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
		animation.setDuration(SHOW_HIDE_LOCATION_DETAILS_ANIMATION_DURATION);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {
				// Empty
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Empty
			}
		
			@Override
			public void onAnimationEnd(Animation animation) {
				mVisibleLocationsViewPager.setVisibility(View.INVISIBLE);
				mMap.setPadding(0, 0, 0, 0);
			}

		});
		mVisibleLocationsViewPager.startAnimation(animation);
	}
	
	private void onLocationsViewPagerPageChanged(int position) {

		// The infinite pager's position wraps onto the real list; for example position 499 with 3
		// locations gives index 1. If the location has no marker, the lookup gives null and
		// setSelectedLocation clears the selection.
		CBMapLocation location = mVisibleLocations.get(position % mVisibleLocations.size());
		Marker marker = mMarkers.get(new CBLocationMarkerId(location));
		
		mLogger.logWithLocation(
				new CBEvent(EventType.MAP_SWIPE)
				.setLocation(location)
				.setUnstructuredData(new CBUnstructuredEventData()
					.put(EVENT_PROPERTY_MAP_LATITUDE, String.format(Locale.US, "%1$.6f", mVisibleArea.getCenterLatitude()))
					.put(EVENT_PROPERTY_MAP_LONGITUDE, String.format(Locale.US, "%1$.6f", mVisibleArea.getCenterLongitude()))), getWorkerHandler());
		
		setSelectedLocation(location, marker);
	}
	
	private void onLocationClicked(View v, CBLocation location) {
		
		// Only a resumed fragment opens details, which ignores taps arriving while the fragment is
		// pausing.
		if (isResumed()) {
			
			Activity activity = getActivity();
	
			Intent intent = new Intent(activity, CBLocationDetailsActivity.class);
			intent.putExtra("LOCATION", location);
			intent.putExtra("RELOAD_REQUIRED", true);
	
			// Prepare animation data.
			final ImageView imageView = v.findViewById(R.id.image_location);
			if (imageView != null) {
				
				CBLocationDetailsFragment.AnimationInfo animationInfo = new CBLocationDetailsFragment.AnimationInfo.Builder()
						.withImageView(imageView)
						.build();
				
				intent.putExtra("ANIMATION_INFO", animationInfo);
			}
	
			startActivity(intent);
	
			// Disable the built-in activity transition.
			activity.overridePendingTransition(0, 0);
		}
	}
	
	private void onLocationTagClicked(CBLocation location, String tag) {
		
		mLogger.log(new CBEvent( 
				EventType.TAP_TAG_LOCATIONS_LIST)
				.setLocation(location)
				.setUnstructuredData(
						new CBUnstructuredEventData()
							.put(EVENT_PROPERTY_TAG, tag)
							.setPrimaryDataKey(EVENT_PROPERTY_TAG)));
		
		// A tap on the active tag filter does nothing. Another tag starts a fresh query with only
		// coupon filters, NEARBY sorting and that tag. It goes through setQueryLocationsParams, so
		// the areas and loaded locations are reset. A query already exists here because the strip
		// only holds locations from an earlier load.
		if (SafeComparator.STRING.compare(mGetLocationsParams.getTagFilter(), tag) != 0) {
			
			CBGetLocationsParams params = new CBGetLocationsParams();
			params.setFreeCouponsFilter(true);
			params.setFullAccessCouponsFilter(true);
			params.setCategoryFilterIds(null);
			params.setCommunityFilterIds(null);
			params.setCouponPackBrandingFilterIds(null);
			params.setSortOption(SortOption.NEARBY);
			
			params.setTagFilter(tag);
			
			setQueryLocationsParams(params);
		}
	}

	private void onLocationCollectionsButtonClicked(final CBLocation location) {
		
		// A location already in some collection gets a choice of adding, removing or cancelling;
		// cancel only dismisses the dialog. A location in no collection goes straight to adding.
		if (ArrayUtil.length(location.getUserCollections()) > 0) {
			
			final AlertDialogFragment dialogFragment = new AlertDialogFragment();
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogFragment.dismiss();
					final int id = v.getId();

					if (id == R.id.button_negative) {
						onRemoveFromCollections(location);
						
					} else if (id == R.id.button_positive) {
						onAddToCollection(location);
					}
				}
			};

			dialogFragment.setTitle(getString(R.string.KWhatWouldYouLikeToChangeQ));
			dialogFragment.setPositiveButton(getString(R.string.KAddToCollection), onClickListener);
			dialogFragment.setNegativeButton(getString(R.string.KRemoveFromCollections), onClickListener);
			dialogFragment.setNeutralButton(getString(R.string.KCancel), onClickListener);
            
            dialogFragment.show(getFragmentManager(), null);
            
		} else {
			onAddToCollection(location);
		}
		
	}

	/**
	 * The result comes back to onActivityResult, which leaves updates to the collection events.
	 */
	private void onAddToCollection(CBLocation location) {
		Intent intent = new Intent(getActivity(), CBAddToUserCollectionActivity.class);
		intent.putExtra("LOCATION", location);
		startActivityForResult(intent, REQUEST_CODE_ADD_TO_COLLECTION);
	}
	
	private void onRemoveFromCollections(CBLocation location) {
		Intent intent = new Intent(getActivity(), CBRemoveFromUserCollectionsActivity.class);
		intent.putExtra("LOCATION", location);
		startActivityForResult(intent, REQUEST_CODE_REMOVE_FROM_COLLECTION);
	}
	
	private void setSelectedLocation(CBMapLocation location, Marker marker) {

		// The previous pin gets the standard icon and anchor back before the selection changes.
		// Passing null for either argument clears the selection entirely.
		if (mSelectedLocationMarker != null && mSelectedLocation != null) {
			CBMarkerIcon unselectMarkerIcon = CBMapMarkerIcons.LOCATION_MARKER_ICON;
			mSelectedLocationMarker.setIcon(CBMapMarkerIcons.LOCATION_MARKER_BITMAP_DESCRIPTOR);
			mSelectedLocationMarker.setAnchor(unselectMarkerIcon.getHorizontalAnchor(), unselectMarkerIcon.getVerticalAnchor());
		}
		
		if (location == null || marker == null) {
			mSelectedLocation = null;
			mSelectedLocationMarker = null;
		} else {
			mSelectedLocation = location;
			mSelectedLocationMarker = marker;
		}

		// Set new marker image.
		if (mSelectedLocationMarker != null && mSelectedLocation != null) {
			CBMarkerIcon selectMarkerIcon = CBMapMarkerIcons.SELECTED_LOCATION_MARKER_ICON;
			mSelectedLocationMarker.setIcon(CBMapMarkerIcons.SELECTED_LOCATION_MARKER_BITMAP_DESCRIPTOR);
			mSelectedLocationMarker.setAnchor(selectMarkerIcon.getHorizontalAnchor(), selectMarkerIcon.getVerticalAnchor());
		}
		
	}

	private void loadAreaLocations(final CBArea area) {

		// Returns without loading for a null area, an area with all four edges at zero, or a
		// fragment not attached to an activity.
		if (area == null) {
			return;
		}
		if (   Double.compare(area.getEast(), 0) == 0
			&& Double.compare(area.getWest(), 0) == 0
			&& Double.compare(area.getNorth(), 0) == 0
			&& Double.compare(area.getSouth(), 0) == 0) {
			// Invalid area.
			return;
		}
		if (!isAdded()) {
			return;
		}
		
		if (mGetLocationsParams == null) {
			
			mGetLocationsParams = CBGetLocationsParams.getDefault();
		}
		
		// The cached device location is reused while it is less than two minutes old; for example
		// 90 s old is used, while 150 s old falls through to the location manager.
		if (mLastKnownLocation != null && GeoUtils.getLocationAgeMs(mLastKnownLocation) < MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
			mGetLocationsParams.setLatitude(mLastKnownLocation.getLatitude());
			mGetLocationsParams.setLongitude(mLastKnownLocation.getLongitude());
		} else {
			mLastKnownLocation = mLocationManager.getLastLocation();
			// When the manager's last location is also missing or stale, a single high-accuracy
			// update is requested and the method returns. The callback calls loadAreaLocations
			// again with the same area.
			if (mLastKnownLocation == null || GeoUtils.getLocationAgeMs(mLastKnownLocation) >= MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {

				// Locking on the location manager orders the replacement of the pending listener
				// against its callback, so only the newest request can take effect.
				synchronized (mLocationManager) {
					if (mPendingLocationListener != null) {
						// A previous request still pending is stopped and dropped before the new
						// one is created.
						mLocationManager.stopLocationUpdatesAsync(mPendingLocationListener);
						mPendingLocationListener = null;
					}
			
					mPendingLocationListener = new LocationListener() {
				
						@Override
						public void onLocationChanged(Location location) {
							
							synchronized (mLocationManager) {
								mLocationManager.stopLocationUpdatesAsync(this);
								
								// A callback that arrives after the pending listener was cleared
								// or replaced does nothing. Only a live request stores the fix and
								// retries the load.
								if (mPendingLocationListener == this) {
									mPendingLocationListener = null;
		
									mLastKnownLocation = location;
									// The reading is stamped with the current wall-clock and
									// elapsed-realtime times, so the re-entered load treats it as
									// fresh and does not request again.
									mLastKnownLocation.setTime(System.currentTimeMillis());
		
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									    mLastKnownLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
									}
		
									loadAreaLocations(area);
								}
							}
						}
					};
			
					GeoUtils.tryUpdateLocation(
							new LocationRequest()
								.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
								.setInterval(0L)
								.setFastestInterval(0L)
								.setSmallestDisplacement(0.0f)
								.setNumUpdates(1), 
							mPendingLocationListener, 2000L, Float.POSITIVE_INFINITY, true, true);
					
					return;
				}
			}
			
			mGetLocationsParams.setLatitude(mLastKnownLocation.getLatitude());
			mGetLocationsParams.setLongitude(mLastKnownLocation.getLongitude());
		}

		// The query searches around the area's center while its plain coordinates stay on the
		// device location, which is used for ordering by NEARBY.
		mGetLocationsParams.setSearchLatitude(area.getCenterLatitude());
		mGetLocationsParams.setSearchLongitude(area.getCenterLongitude());
		
		// Area half-diagonal converted to miles.
		final float radius = 0.5f * GeoUtils.distance(area.getNorth(), area.getWest(), area.getSouth(), area.getEast()) * 0.000621371f;
		mGetLocationsParams.setRadius(radius);

		loadLocations(mGetLocationsParams);
	}
	
	private void loadLocations(CBGetLocationsParams params) {
		
		// The progress indicator is keyed by the loader class hash; onLocationsLoadFinished hides
		// it with the same key.
		showIndeterminateProgress(CBGetLocationsLoader.class.hashCode());
		
		mGetLocationsParams = params;
		
		// Every query carries the current light-map flag, page size 0 and NEARBY sorting, whatever
		// the caller set.
		mGetLocationsParams.setLightMap(mIsLightMap);
		
		mGetLocationsParams.setPageSize(0);
		
		if (mGetLocationsParams.getSortOption() != SortOption.NEARBY) {
			mGetLocationsParams.setSortOption(SortOption.NEARBY);
		}
		
		Bundle config = new Bundle();
		config.putParcelable(EXTRA_GET_LOCATIONS_PARAMS, mGetLocationsParams);
		// restartLoader replaces any query already running under this id, so only the latest
		// area's result is delivered.
		mLoaderManager.restartLoader(CBGetLocationsLoader.LOADER_ID, config, this);

		if (mListener != null) {
			mListener.onLoadLocations(mGetLocationsParams);
		}
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle config) {

		// Picks the loader by id and reads its parameters from the bundle built by loadLocations
		// or loadLocationsById. Unknown ids go to the base class.
		if (loaderId == CBGetLocationsLoader.LOADER_ID) {
		
			CBGetLocationsParams params = config.getParcelable(EXTRA_GET_LOCATIONS_PARAMS);
			
			return new CBGetLocationsLoader(getActivity(), params);
			
		} else if (loaderId == CBGetLocationsByIdLoader.LOADER_ID) {
		
			CBGetLocationsByIdParams params = config.getParcelable(EXTRA_GET_LOCATIONS_BY_ID_PARAMS);
			
			return new CBGetLocationsByIdLoader(getActivity(), params);
		
		} else if (loaderId == CBGetMapLabelsLoader.LOADER_ID) {
			
			return new CBGetMapLabelsLoader(getActivity());
			
		}
		
		return super.onCreateLoader(loaderId, config);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		
		final int loaderId = loader.getId();
		// Destroying the loader first means each result is handled once. It also means the
		// initLoader call in loadMapLabels creates a new loader instead of redelivering the old
		// result.
		mLoaderManager.destroyLoader(loaderId);
		
		if (loaderId == CBGetLocationsLoader.LOADER_ID) {
			
			CBGetLocationsParams params = (CBGetLocationsParams) ((CBGetLocationsLoader) loader).getParams();
			
			onLocationsLoadFinished(params, (CBApiLoadResult<List<net.obriro.sdk.model.Location>>) data);
		
		} else if (loaderId == CBGetLocationsByIdLoader.LOADER_ID) {
		
			onLoadLocationsByIdLoadFinished((CBApiLoadResult<List<net.obriro.sdk.model.Location>>) data);
		
		} else if (loaderId == CBGetMapLabelsLoader.LOADER_ID) {
			
			onMapLabelsLoadFinished((CBApiLoadResult<MapLabel[]>) data);
			
		} else {

			super.onLoadFinished(loader, data);
		}
	}

	private void onLocationsLoadFinished(
			CBGetLocationsParams params, CBApiLoadResult<List<net.obriro.sdk.model.Location>> response) {
		
		hideIndeterminateProgress(CBGetLocationsLoader.class.hashCode());
		
		final HttpResponse<List<net.obriro.sdk.model.Location>> withData = response.getResult();
		
		// Anything other than an HTTP 200 result is treated as failure. The error body is parsed
		// as JSON and the first error message is shown; parse failures are only logged.
		if (withData != null && withData.getCode() == HttpURLConnection.HTTP_OK) {
			onLocationsLoaded(withData.getObject());
		} else {

			String errorMessage = null;
			
			final byte[] errorData = withData != null ? withData.getData() : null; 
			final String rawErrorResponse = errorData != null && errorData.length > 0 ? new String(errorData) : null;
			
			try {
				final JSONObject errorJsonObject = rawErrorResponse != null ? new JSONObject(rawErrorResponse) : null;
				final ResponseError errorResponse = errorJsonObject != null ? new ResponseError(errorJsonObject) : null;
				final ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
	
				errorMessage = (errors != null && errors.length > 0 ? errors[0].getMessage() : null);
				
			} catch (Throwable t) {
				Log.e(LOG_TAG, t.getMessage(), t);
			}
			
			// The toast is shown only while the fragment is visible, with a generic message when
			// no server message could be read.
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingLocations), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void onLocationsLoaded(List<net.obriro.sdk.model.Location> locations) {
		
		final ArrayList<CBMapLocation> mapLocations = new ArrayList<CBMapLocation>();
		final int locationsCount = locations != null ? locations.size() : 0;
		
		if (locationsCount > 0) {
			for (int i = 0; i < locationsCount; i++) {
				net.obriro.sdk.model.Location apiLocation = locations.get(i);
				
				// Only retail locations are put on the map; others are dropped here.
				if (apiLocation.isRetail()) {

					CBMapLocation mapLocation;
					final String locationId = apiLocation.getId();
					// In light mode a cached object is reused, which keeps data filled in by an
					// earlier by-id load. A new light object is built only for an unseen id.
					// Outside light mode a fresh full object always replaces the cache entry.
					if (mIsLightMap) {
						
						mapLocation = mLoadedLocations.get(locationId);
						if (mapLocation == null) {
							mapLocation = new CBMapLocation(apiLocation);
							mapLocation.setIsLight(true);
							mLoadedLocations.put(locationId, mapLocation);
						}
						mapLocations.add(mapLocation);

					} else {
						
						mapLocation = new CBMapLocation(apiLocation);
						mapLocation.setIsLight(false);
						mLoadedLocations.put(mapLocation.getId(), mapLocation);
						mapLocations.add(mapLocation);
					}
				}
			}
		}
		
		updateLocations(mapLocations);

		// Search queries are logged with Near set to the near name, or to the current-location
		// value, as the primary key. A keyword, when present, takes over as the primary key. The
		// count is the number of locations returned, before the retail filter.
		if (mGetLocationsParams.isSearchEnabled()) {
		
			final CBUnstructuredEventData unstructuredData = new CBUnstructuredEventData();
			
			final String searchNearName = mGetLocationsParams.getSearchNearName();
			if (StringUtil.length(searchNearName) > 0) {
				unstructuredData.put(EVENT_PROPERTY_NEAR, searchNearName);
			} else {
				unstructuredData.put(EVENT_PROPERTY_NEAR, EVENT_VALUE_CURRENT_LOCATION);
			}
			unstructuredData.setPrimaryDataKey(EVENT_PROPERTY_NEAR);
			
			final String searchQuery = mGetLocationsParams.getQuery();
			if (StringUtil.length(searchQuery) > 0) {
				unstructuredData.put(EVENT_PROPERTY_KEYWORD, searchQuery);
				unstructuredData.setPrimaryDataKey(EVENT_PROPERTY_KEYWORD);
			}
			
			unstructuredData.put(EVENT_PROPERTY_LOCATIONS, String.valueOf(locationsCount));
			
			mLogger.log(
					new CBEvent(EventType.MAP_SEARCH)
					.setUnstructuredData(unstructuredData));
		}
	}

	private void updateLocations(List<CBMapLocation> locations) {
		
		// Clusters are cleared along with locations, since they refer to the old objects.
		// Distances are set before the new locations are added.
		mMapLocations.clear();
		mClusters.clear();
		if (locations != null && locations.size() > 0) {
			updateLocationsDistance(locations);
			mMapLocations.addAll(locations);
		}
		updateLocationsArea();
		onLocationsUpdated();
	}
	
    private void updateLocationsDistance(Collection<? extends net.obriro.sdk.model.Location> locations) {

		// Distances are measured from the search-near point when search is on and has coordinates,
		// else from the device's last location. With neither, they are left unchanged.
		double distanceLatitude = Double.NaN;
		double distanceLongitude = Double.NaN;
		
		// Measure distance from search center.
		if (!mGetLocationsParams.isSearchEnabled() || !mGetLocationsParams.hasSearchNearCoordinates()) {
	
			// Measure distance from current location.
			final Location myLocation = mLocationManager.getLastLocation();
			if (myLocation != null) {
				distanceLatitude = myLocation.getLatitude();
				distanceLongitude = myLocation.getLongitude();
			}
		} else {
			
			distanceLatitude = mGetLocationsParams.getSearchNearLatitude();
			distanceLongitude = mGetLocationsParams.getSearchNearLongitude();
		}

		if (!Double.isNaN(distanceLatitude) && !Double.isNaN(distanceLongitude)) {
			float distance;
			for (net.obriro.sdk.model.Location location : locations) {
				// Distance in miles.
				distance = GeoUtils.distance(distanceLatitude, distanceLongitude, location.getLatitude(), location.getLongitude()) * 0.000621371f;
				location.setDistance(distance);
			}
		}
    }
    
	private void updateLocationsArea() {

		// Bounding box of all loaded locations; with no locations it stays a new, empty CBArea.
		CBArea area = new CBArea();
		for (CBMapLocation location : mMapLocations) {
			area.include(location.getLatitude(), location.getLongitude());
		}
		mLocationsArea = area;
	}

	private void onLocationsUpdated() {
		
		// In label mode this does nothing. The clustering runs when onMapCameraPositionChanged
		// switches back to location mode.
		if (mMapMode == Mode.LOCATIONS) {
	
			if (mSelectedLocation != null) {
				setSelectedLocation(null, null);
			}
			if (isLocationsViewPagerVisible()) {
				hideLocationsViewPager();
			}

			updateClusters();
		}
	}
	
	private void loadLocationsById(String[] locationIds) {
		
		// A null or empty id array starts no request.
		if (ArrayUtil.length(locationIds) == 0) {
			
			return;
		}
		
		showIndeterminateProgress(CBGetLocationsByIdLoader.class.hashCode());
		
		final CBGetLocationsByIdParams params = new CBGetLocationsByIdParams();
		params.setLocationIds(locationIds);
	
		Bundle config = new Bundle();
		config.putParcelable(EXTRA_GET_LOCATIONS_BY_ID_PARAMS, params);
		
		getLoaderManager().restartLoader(CBGetLocationsByIdLoader.LOADER_ID, config, this);
	}

	private void onLoadLocationsByIdLoadFinished(
			CBApiLoadResult<List<net.obriro.sdk.model.Location>> response) {
	
		hideIndeterminateProgress(CBGetLocationsByIdLoader.class.hashCode());

		final HttpResponse<List<net.obriro.sdk.model.Location>> withData = response.getResult();
	
		if (withData != null && withData.getCode() == HttpURLConnection.HTTP_OK) {
			onLocationsLoadedById(withData.getObject());
	
		} else {
	
			String errorMessage = null;
			
			final byte[] errorData = withData != null ? withData.getData() : null; 
			final String rawErrorResponse = errorData != null && errorData.length > 0 ? new String(errorData) : null;
			
			try {
				final JSONObject errorJsonObject = rawErrorResponse != null ? new JSONObject(rawErrorResponse) : null;
				final ResponseError errorResponse = errorJsonObject != null ? new ResponseError(errorJsonObject) : null;
				final ResponseError.Error[] errors = errorResponse != null ? errorResponse.getErrors() : null;
	
				errorMessage = (errors != null && errors.length > 0 ? errors[0].getMessage() : null);
				
			} catch (Throwable t) {
				Log.e(LOG_TAG, t.getMessage(), t);
			}
			
			if (isVisible()) {
				Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingLocations), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void onLocationsLoadedById(List<net.obriro.sdk.model.Location> apiLocations) {
	
		final int locationsCount = apiLocations != null ? apiLocations.size() : 0;
		
		if (locationsCount > 0) {
			// Each result updates the cached object in place and clears its light flag. The list
			// entry is replaced by that object, so updateLocationsDistance writes distances onto
			// the cached objects. The list passed in must therefore allow set.
			for (int i = 0; i < locationsCount; i++) {
				
				final net.obriro.sdk.model.Location apiLocation = apiLocations.get(i);

				final String locationId = apiLocation.getId();
				
				CBMapLocation mapLocation = mLoadedLocations.get(locationId);
				if (mapLocation == null) {
					mapLocation = new CBMapLocation(apiLocation);
					mapLocation.setIsLight(false);
					mLoadedLocations.put(locationId, mapLocation);
				} else {
					mapLocation.copy(apiLocation);
					mapLocation.setIsLight(false);
				}

				apiLocations.set(i, mapLocation);
			}
			
			updateLocationsDistance(apiLocations);

			// A visible strip is refreshed so its pages show the full data.
			if (isLocationsViewPagerVisible()) {
				mVisibleLocationsViewPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	private void loadMapLabels() {

		showIndeterminateProgress(CBGetMapLabelsLoader.class.hashCode());
		
		// initLoader starts a new load each time, because onLoadFinished destroys the label loader
		// after delivering its result.
		mLoaderManager.initLoader(CBGetMapLabelsLoader.LOADER_ID, null, this);
	}

	private void onMapLabelsLoadFinished(CBApiLoadResult<MapLabel[]> response) {
		
		hideIndeterminateProgress(CBGetMapLabelsLoader.class.hashCode());

		final HttpResponse<MapLabel[]> withData = response.getResult();
		
		// A failed label load is silent. The list keeps any labels taken from preferences, or
		// stays empty so that the next camera idle at zoom 13 or below asks again.
		if (withData != null && withData.getCode() == HttpURLConnection.HTTP_OK) {
			onMapLabelsLoaded(withData.getObject());
		}
	}
	
	private void onMapLabelsLoaded(MapLabel[] labels) {
		
		// The list is replaced, not merged; markers are redrawn at once only in label mode,
		// otherwise on the next switch to labels.
		mMapLabels.clear();
		if (labels != null && labels.length > 0) {
			for (MapLabel label : labels) {
				mMapLabels.add(new CBMapLabel(label));
			}
		}
		
		if (mMapMode == Mode.LABELS) {
			updateMarkers();
		}
	}
	
	private void updateClusters() {
		
		if (mMapMode == Mode.LOCATIONS) {
			
			mClusterer.cancel();
			
			float mapZoomLevel = mMap.getCameraPosition().zoom;
			// Above zoom 19 there are no clusters: the clustered area is reset and markers are
			// redrawn with every location as a pin.
			if (mapZoomLevel > MAX_CLUSTERING_ZOOM_LEVEL) {
				mClusterer.clearClusters(mClusters);
				mClusters.clear();
				mClusteredArea = new CBArea();
				
				updateMarkers();
				return;
				
			} else {

				// Clusters cover the extended area inflated once more, clamped to the loaded area
				// when that area does not contain it.
				mClusteredArea = new CBArea(mExtendedVisibleArea);
				mClusteredArea.inflate(CBLocationsMapFragment.CLUSTERED_AREA_INFLATE_RATIO);
				
				if (!mLocationsArea.contains(mClusteredArea)) {
					mClusteredArea = new CBArea(mLocationsArea);
				}
			}
			
			final Projection projection = mMap.getProjection();
			// Converts the pixel radius to degrees at the current zoom by projecting screen points
			// (0,0) and (d,d) and taking the larger span. Example: spans of 0.002° latitude and
			// 0.003° longitude give 0.003° for both axes.
			final LatLng mapTopLeft = projection.fromScreenLocation(new Point(0, 0));
			final LatLng mapSameSpot = projection.fromScreenLocation(new Point(CLUSTERING_DISTANCE_PX, CLUSTERING_DISTANCE_PX));

			final double clusteringDistance = Math.max(
					Math.abs(mapTopLeft.latitude - mapSameSpot.latitude),
					Math.abs(mapTopLeft.longitude - mapSameSpot.longitude));
			
			final List<CBMapLocation> clusterableLocations = new ArrayList<CBMapLocation>();
			// Only locations inside the clustered area are passed to the clusterer.
			for (CBMapLocation mapLocation : mMapLocations) {
				if (mClusteredArea.contains(mapLocation.getLatitude(), mapLocation.getLongitude())) {
					clusterableLocations.add(mapLocation);
				}
			}
			
			new CBAsyncTask<Void, Void, List<CBCluster>>() {
	
				@Override
				protected List<CBCluster> doInBackground(Void... params) {
					// Clustering runs on a background task, while the result is applied to
					// mClusters and the markers in onPostExecute.
					return mClusterer.cluster(clusterableLocations, clusteringDistance, clusteringDistance, MAP_CLUSTER_CONVERGENCE_THRESHOLD, MAP_CLUSTER_MAX_ITERATIONS);
				}
				
				@Override
				protected void onPostExecute(List<CBCluster> clusters) {
	
					// A null result leaves the existing clusters and markers unchanged. Empty
					// clusters are dropped.
					if (clusters != null) {
						
						mClusters.clear();
						for (CBCluster cluster : clusters) {
							
							if (cluster.getCount() > 0) {
								mClusters.add(cluster);
							}
						}

						updateMarkers();
					}
				}
	
			}.execute();
		}
	}
	
	private void updateVisibleLocations() {
		
		if (mVisibleArea != null) {
		
			mVisibleLocations.clear();
			for (CBMapLocation location : mMapLocations) {
				
				final CBCluster cluster = location.getParentCluster();
				// The strip holds the same locations that get pins, namely those without a cluster
				// of at least four members, further limited to the visible area instead of the
				// extended one.
				final boolean alone = cluster == null || cluster.getCount() < MAP_CLUSTER_MIN_LOCATIONS;

				if (alone && mVisibleArea.contains(location.getLatitude(), location.getLongitude())) {
					mVisibleLocations.add(location);
				}
			}
			
			mVisibleLocationsViewPagerAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void updateMarkers() {
		
		// Nothing is drawn before onMapReady.
		if (mMap == null) {
			return; // Not added yet.
		}
		
		// The marker lookup is rebuilt from scratch, so taps on markers that are about to be
		// removed find no entity.
		mMarkersEntitiesMap.clear();
		
		HashMap<CBMarkerId, Marker> updatedMarkers;
		if (mMapMode == Mode.LOCATIONS) {
			
			updatedMarkers = new HashMap<CBMarkerId, Marker>(mMapLocations.size());
			
			if (mMapLocations.size() > 0) {

				CBMarkerIcon standardLocationMarkerIcon = CBMapMarkerIcons.LOCATION_MARKER_ICON;
				BitmapDescriptor standardLocationMarkerBitmap = CBMapMarkerIcons.LOCATION_MARKER_BITMAP_DESCRIPTOR;
				BitmapDescriptor markerBitmap;
				Marker marker;
				for (CBMapLocation mapLocation : mMapLocations) {

					final CBCluster cluster = mapLocation.getParentCluster();
					// A pin is drawn only for a location that is not in a marker-sized cluster and
					// lies inside the extended area.
					final boolean alone = cluster == null || cluster.getCount() < MAP_CLUSTER_MIN_LOCATIONS;
					
					boolean visibleMarker = alone && mExtendedVisibleArea.contains(mapLocation.getLatitude(), mapLocation.getLongitude());
					if (visibleMarker) {
						
						CBLocationMarkerId locationMarkerId = new CBLocationMarkerId(mapLocation);
						
						markerBitmap = standardLocationMarkerBitmap;
		
						// Taking the existing marker out of mMarkers keeps it on the map. Anything
						// still in mMarkers at the end of this pass is removed.
						marker = mMarkers.remove(locationMarkerId);
						if (marker == null) {

							marker = GoogleMapsUtil.addMarker(mMap, 
									mapLocation.getLatitude(), mapLocation.getLongitude(),
									markerBitmap, standardLocationMarkerIcon.getHorizontalAnchor(), standardLocationMarkerIcon.getVerticalAnchor());
						}

						updatedMarkers.put(locationMarkerId, marker);
						mMarkersEntitiesMap.put(marker, mapLocation);
					}
				}

				if (mClusters.size() > 0) {
					
					String clusterText;
					CBClusterMarkerId clusterMarkerId;
					for (CBCluster cluster : mClusters) {
						
						if (cluster.getCount() >= MAP_CLUSTER_MIN_LOCATIONS) {

							clusterMarkerId = new CBClusterMarkerId(cluster);
							
							marker = mMarkers.remove(clusterMarkerId);
							if (marker == null) {
							
								// A new cluster marker shows the member count as its text; a
								// reused marker keeps the icon it was created with.
								clusterText = String.valueOf(cluster.getCount());
				
								CBMarkerIcon clusterMarkerIcon = CBMapMarkerIcons.newClusterMarkerIcon(clusterText);
								
								BitmapDescriptor clusterBitmap = BitmapDescriptorFactory.fromBitmap(clusterMarkerIcon.getBitmap());
								
								marker = GoogleMapsUtil.addMarker(mMap, 
										cluster.getLatitude(), cluster.getLongitude(),
										clusterBitmap, clusterMarkerIcon.getHorizontalAnchor(), clusterMarkerIcon.getVerticalAnchor());
							}
							
							updatedMarkers.put(clusterMarkerId, marker);
							mMarkersEntitiesMap.put(marker, cluster);
						}
					}
				}
				
			}
	
		} else if (mMapMode == Mode.LABELS) {
			
			updatedMarkers = new HashMap<CBMarkerId, Marker>(mMapLabels.size());
			
			if (mMapLabels.size() > 0) {
				
				for (CBMapLabel mapLabel : mMapLabels) {

					final CBMapLabelMarkerId mapLabelMarkerId = new CBMapLabelMarkerId(mapLabel);
					Marker marker = mMarkers.remove(mapLabelMarkerId);

					if (marker == null) {

						// The descriptor cache is consulted only when an icon was already
						// generated for this label.
						CBMarkerIcon mapLabelMarkerIcon = mMapLabelMarkerIcons.get(mapLabelMarkerId);
						BitmapDescriptor mapLabelMarkerBitmapDescriptor = null;
						if (mapLabelMarkerIcon != null) {
							mapLabelMarkerBitmapDescriptor = mMapLabelMarkerBitmaps.get(mapLabelMarkerId);
						}
						
						if (mapLabelMarkerBitmapDescriptor == null) {
							
							if (mapLabelMarkerIcon == null) {

								final String mapLabelIconUrl = mapLabel.getIconUrl();
								if (mapLabelIconUrl != null) {

									// Load remote icon.
									synchronized (mMapLabelBitmaps) {
										// The cache entry decides the path: a Bitmap builds and
										// caches the icon now; a Target means the download is
										// still running, so the label gets no marker this pass; no
										// entry starts a download and also skips the label.
										Object iconObject = mMapLabelBitmaps.get(mapLabelIconUrl);
		
										if (iconObject != null) {
											
											if (iconObject instanceof Bitmap) {
												// Bitmap is available.
												Bitmap iconBitmap = (Bitmap) iconObject;
												mapLabelMarkerIcon = new CBMapLabelMarkerIcon(iconBitmap, mapLabel.getName(), 
														MAP_LABEL_MARKER_TEXT_TYPEFACE,
														MAP_LABEL_MARKER_TEXT_PADDING, MAP_LABEL_MARKER_TEXT_SIZE,
														MAP_LABEL_MARKER_TEXT_COLOR, 
														MAP_LABEL_MARKER_TEXT_SHADOW_RADIUS, MAP_LABEL_MARKER_TEXT_SHADOW_COLOR);
												mapLabelMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mapLabelMarkerIcon.getBitmap());
												
												mMapLabelMarkerIcons.put(mapLabelMarkerId, mapLabelMarkerIcon);
												mMapLabelMarkerBitmaps.put(mapLabelMarkerId, mapLabelMarkerBitmapDescriptor);
												
												
											} else {
												// Loading still in progress.
												continue;
											}
											
										} else {
		
											// New icon loading operation.
											final ScaledIconTransformation iconTransformation = new ScaledIconTransformation(getResources().getDisplayMetrics());
											// Storing the Target in mMapLabelBitmaps keeps it
											// reachable, since Picasso holds targets only weakly.
											Target iconLoadTarget = new Target() {

												// Count attempts to load and fail the icon.
												private int mRetries = MAP_LABELS_LOAD_RETRIES;
												
												@Override
												public void onPrepareLoad(Drawable placeHolderDrawable) {
													// Empty
												}

												@Override
												public void onBitmapLoaded(Bitmap bitmap,
														Picasso.LoadedFrom from) {
		
													// The bitmap is always stored, but icons are built
													// only when the slot still held this Target. A
													// cleared or replaced slot means the work is no
													// longer wanted.
													final boolean open;
													synchronized (mMapLabelBitmaps) {
														Object iconObject = mMapLabelBitmaps.get(mapLabelIconUrl);
														mMapLabelBitmaps.put(mapLabelIconUrl, bitmap);
														open = iconObject == this;
													}
													
													if (!open) {
														return;
													}

													// Every label sharing this icon URL gets its icon
													// from the one download, and label mode is then
													// redrawn to add their markers.
													for (CBMapLabel mapLabel : mMapLabels) {
														if (SafeComparator.STRING.compare(mapLabel.getIconUrl(), mapLabelIconUrl) == 0) {
		
															CBMapLabelMarkerId mapLabelMarkerId = new CBMapLabelMarkerId(mapLabel);
															
															CBMapLabelMarkerIcon mapLabelMarkerIcon = new CBMapLabelMarkerIcon(bitmap, mapLabel.getName(), 
																	MAP_LABEL_MARKER_TEXT_TYPEFACE,
																	MAP_LABEL_MARKER_TEXT_PADDING, MAP_LABEL_MARKER_TEXT_SIZE,
																	MAP_LABEL_MARKER_TEXT_COLOR, 
																	MAP_LABEL_MARKER_TEXT_SHADOW_RADIUS, MAP_LABEL_MARKER_TEXT_SHADOW_COLOR);
															BitmapDescriptor mapLabelMarkerBitmap = BitmapDescriptorFactory.fromBitmap(mapLabelMarkerIcon.getBitmap());
															
															mMapLabelMarkerIcons.put(mapLabelMarkerId, mapLabelMarkerIcon);
															mMapLabelMarkerBitmaps.put(mapLabelMarkerId, mapLabelMarkerBitmap);
														}
													}
													if (mMapMode == Mode.LABELS) {
														updateMarkers();
													}
												}
		
												@Override
												public void onBitmapFailed(Drawable errorDrawable) {
													
													// Reloads into the same Target until the counter
													// reaches zero. After the last failure the Target
													// stays in the cache, so later passes keep skipping
													// these labels as still loading.
													if (--mRetries > 0) {
														
														mPicasso.load(mapLabelIconUrl).transform(iconTransformation).into(this);
													}
												}
											}; 
											
		
											mMapLabelBitmaps.put(mapLabelIconUrl, iconLoadTarget);
											mPicasso
												.load(mapLabelIconUrl)
												.transform(iconTransformation)
												.into(iconLoadTarget);
											continue;
										}
									}
									
								} else {
									// Generate text-only label.
									mapLabelMarkerIcon = new CBMapLabelMarkerIcon(mapLabel.getName(), 
											MAP_LABEL_MARKER_TEXT_TYPEFACE,
											MAP_LABEL_MARKER_TEXT_PADDING, MAP_LABEL_MARKER_TEXT_SIZE,
											MAP_LABEL_MARKER_TEXT_COLOR, 
											MAP_LABEL_MARKER_TEXT_SHADOW_RADIUS, MAP_LABEL_MARKER_TEXT_SHADOW_COLOR);
									mapLabelMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mapLabelMarkerIcon.getBitmap());
									
									mMapLabelMarkerIcons.put(mapLabelMarkerId, mapLabelMarkerIcon);
									mMapLabelMarkerBitmaps.put(mapLabelMarkerId, mapLabelMarkerBitmapDescriptor);
		
								}
								
							} else {
								
								// Create bitmap descriptor from generated marker icon. 
								mapLabelMarkerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mapLabelMarkerIcon.getBitmap());
							}
						}
		
						// Reaching this line means the icon and descriptor were both obtained,
						// because every path that could not produce them skipped the label.
						marker = GoogleMapsUtil.addMarker(mMap, 
								mapLabel.getLatitude(), mapLabel.getLongitude(),
								mapLabelMarkerBitmapDescriptor, mapLabelMarkerIcon.getHorizontalAnchor(), mapLabelMarkerIcon.getVerticalAnchor());
					}

					updatedMarkers.put(mapLabelMarkerId, marker);
					mMarkersEntitiesMap.put(marker, mapLabel);
				}
			}

		} else {

			// With no mode yet there is nothing to draw, so every existing marker is removed
			// below.
			updatedMarkers = new HashMap<CBMarkerId, Marker>(0);
		}

		// A selection whose pin was not kept in this pass is cleared, so the selection never
		// points at a removed marker.
		boolean selectedLocationRemoved = mSelectedLocationMarker != null && !updatedMarkers.containsKey(new CBLocationMarkerId(mSelectedLocation));
		if (selectedLocationRemoved) {
			setSelectedLocation(null, null);
		}
		
		// Leftover markers are those not reused above; they are removed from the map before the
		// new map becomes current.
		for (Marker marker : mMarkers.values()) {
			marker.remove();
		}
		mMarkers = updatedMarkers;
	}

	@SuppressWarnings("unused")
	private void updateVisibleMarkers() {
		
		LatLng position;
		for (Marker marker : mMarkers.values()) {
			
			position = marker.getPosition();
			marker.setVisible(mExtendedVisibleArea.contains(position.latitude, position.longitude));
		}
	}
	
	@Override
	protected Class<? extends Event>[] getHandledEvents() {
		return EVENTS;
	}

	@Override
	protected void handleEvent(Event event) {

		// Each event goes to its own handler, and every event is also passed on to the base class.
		if (event instanceof CBUserCollectionDeletedEvent) {
			
			final CBUserCollectionDeletedEvent deletedEvent = (CBUserCollectionDeletedEvent) event;
			onUserCollectionDeletedEvent(deletedEvent.collectionId);
			
		} else if (event instanceof CBUserCollectionChangedEvent) {
			
			final CBUserCollectionChangedEvent changedEvent = (CBUserCollectionChangedEvent) event;
			onUserCollectionChangedEvent(changedEvent.operation, changedEvent.collectionId, changedEvent.organizationId, changedEvent.locationIds);
			
		} else if (event instanceof CBMultipleUserCollectionsChangedEvent) {
			
			final CBMultipleUserCollectionsChangedEvent changedEvent = (CBMultipleUserCollectionsChangedEvent) event;
			onMultipleUserCollectionsChangedEvent(changedEvent.operation, changedEvent.collectionIds, changedEvent.organizationId, changedEvent.locationIds);
		}
		
		super.handleEvent(event);
	}
	
	/**
	 * Strips the deleted collection from every cached location, storing null when none remain. The
	 * strip is refreshed only if something changed and it is showing.
	 */
	private void onUserCollectionDeletedEvent(String collectionId) {

		boolean displayDataChanged = false;
		
		ArrayList<UserCollection> newUserCollections = new ArrayList<UserCollection>(); 
		int oldCollectionsCount;
		int newCollectionsCount;
		
		for (CBLocation location : mLoadedLocations.values()) {
			
			newUserCollections.clear();
			UserCollection[] oldUserCollections = location.getUserCollections();
			oldCollectionsCount = ArrayUtil.length(oldUserCollections);
			if (oldCollectionsCount > 0) {
			
				for (UserCollection oldUserCollection : oldUserCollections) {
					if (SafeComparator.STRING.compare(oldUserCollection.getUserCollectionId(), collectionId) != 0) {
						newUserCollections.add(oldUserCollection);
					}
				}
				
			}
			
			newCollectionsCount = newUserCollections.size();
			if (newCollectionsCount != oldCollectionsCount) {
				location.setUserCollections(newCollectionsCount > 0 ? newUserCollections.toArray(new UserCollection[newCollectionsCount]) : null);
				displayDataChanged = true;
			}
		}
		
		if (displayDataChanged && isLocationsViewPagerVisible()) {
			mVisibleLocationsViewPagerAdapter.notifyDataSetChanged();
		}
	}

	private void onUserCollectionChangedEvent(int operation, String collectionId, String organizationId, String[] locationIds) {
		
		ArrayList<CBLocation> affectedLocations = new ArrayList<CBLocation>();
		
		// An organization id takes precedence: every cached location of that organization is
		// affected. Otherwise the listed location ids select the locations.
		if (StringUtil.length(organizationId) > 0) {
			
			for (CBLocation location : mLoadedLocations.values()) {
				if (SafeComparator.STRING.compare(organizationId, location.getOrganizationId()) == 0) {
					affectedLocations.add(location);
				}
			}
			
		} else if (ArrayUtil.length(locationIds) > 0) {
			
			for (CBLocation location : mLoadedLocations.values()) {
				for (String locationId : locationIds) {
					
					if (SafeComparator.STRING.compare(locationId, location.getId()) == 0) {
						affectedLocations.add(location);
					}
				}
			}
		}
		
		if (affectedLocations.size() > 0) {
			
			ArrayList<UserCollection> newUserCollections = new ArrayList<UserCollection>(); 
			int oldCollectionsCount;
			int newCollectionsCount;
			
			for (CBLocation location : affectedLocations) {
				
				newUserCollections.clear();
				UserCollection[] oldUserCollections = location.getUserCollections();
				oldCollectionsCount = ArrayUtil.length(oldUserCollections);
				
				// For ADDED, existing entries are copied and a stub collection holding only the id
				// is appended when it is not already present. For REMOVED, entries with that id
				// are filtered out.
				if (operation == CBUserCollectionChangedEvent.ADDED) {
					// Location added to the collection.
					
					boolean present = false;
					if (oldCollectionsCount > 0) {
						
						for (UserCollection oldUserCollection : oldUserCollections) {
							newUserCollections.add(oldUserCollection);
							present |= SafeComparator.STRING.compare(collectionId, oldUserCollection.getId()) == 0;
						}
					}
					
					if (!present) {
						
						UserCollection newUserCollection = new CBUserCollection();
						newUserCollection.setId(collectionId);
						newUserCollections.add(newUserCollection);
					}
					
				} else if (operation == CBUserCollectionChangedEvent.REMOVED && oldCollectionsCount > 0) {
					// Location removed from the collection.
					
					for (UserCollection oldUserCollection : oldUserCollections) {
						if (SafeComparator.STRING.compare(collectionId, oldUserCollection.getId()) != 0) {
							newUserCollections.add(oldUserCollection);
						}
					}
				}

				newCollectionsCount = newUserCollections.size();
				// The location is written only when the count changed. Example: [A, B] with B
				// removed becomes [A], while adding A again to [A, B] leaves the array as it was.
				if (newCollectionsCount != oldCollectionsCount) {
					location.setUserCollections(newCollectionsCount > 0 ? newUserCollections.toArray(new UserCollection[newCollectionsCount]) : null);
				}
			}
			
			if (isLocationsViewPagerVisible()) {
				mVisibleLocationsViewPagerAdapter.notifyDataSetChanged();
			}
		}
	}

	private void onMultipleUserCollectionsChangedEvent(int operation, String[] collectionIds, String organizationId, String[] locationIds) {
		
		// Applies the single-collection update once for each id, with the same organization and
		// location ids.
		for (int i = 0, n = ArrayUtil.length(collectionIds); i < n; i++) {
			
			onUserCollectionChangedEvent(operation, collectionIds[i], organizationId, locationIds);
		}
	}

	private void logMapViewedEvent() {
		
		LatLng target;
		// The view is logged only when the map is ready and reports a camera target.
		CameraPosition cameraPosition = mMap != null ? mMap.getCameraPosition() : null;
		target = cameraPosition != null ? cameraPosition.target : null;
		
		if (target != null) {
			mLogger.log(
					new CBEvent(EventType.VIEW_MAP).setGeoData(
							new CBEventDataGeo()
									.setLatitude(target.latitude)
									.setLongitude(target.longitude)));
		}
	}
}

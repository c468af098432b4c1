/*
 * Displays the home screen's coupon filters as tappable rows, and opens a deep link or a location
 * list when a row is tapped. When the activity is created, rows are built at once from the filters
 * cached in preferences. On resume, if this instance has no loaded filters, it finds a recent or
 * fresh device location and runs a coupon-filters loader for it. A successful response is cached,
 * merged with skin overrides, ordered by prepareCouponFilters and rebuilt into rows; a failed one
 * shows a toast. Location, radius and filters survive recreation through the saved state, and a
 * "more" icon stays at the visible bottom while rows remain below it.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.CBPreferencesManager;
import net.obriro.android.CBSkinManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBLocationsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetCouponFiltersLoader;
import net.obriro.android.api.model.CBCategoryCouponFilter;
import net.obriro.android.api.model.CBCommunityCouponFilter;
import net.obriro.android.api.model.CBCouponFilter;
import net.obriro.android.api.model.CBCouponPackBrandingCouponFilter;
import net.obriro.android.api.model.CBCuratedCollectionCouponFilter;
import net.obriro.android.api.params.CBGetCouponFiltersParams;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBScrollView;
import net.obriro.android.widget.listener.OnScrollChangedListener;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.CommunityCouponFilter;
import net.obriro.sdk.model.CouponFilter;
import net.obriro.sdk.model.CouponPackBrandingCouponFilter;
import net.obriro.sdk.model.CuratedCollectionCouponFilter;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.ResponseError;
import net.obriro.sdk.model.SkinData;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.requests.params.GetCouponFiltersParams;

import org.json.JSONObject;

public final class CBCategoriesFragment extends CBBaseFragment  {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the params key also carries loader
     * arguments from loadCategories to onCreateLoader.
     */
    private static final String EXTRA_LOCATION = "LOCATION";
    private static final String EXTRA_RADIUS = "RADIUS";
    private static final String EXTRA_GET_COUPON_FILTERS_PARAMS = "GET_COUPON_FILTERS_PARAMS";
    private static final String EXTRA_CATEGORIES = "CATEGORIES";
    /**
     * Key under which the tapped filter's name is logged with TAP_CATEGORY events.
     */
    private static final String EVENT_PROPERTY_CATEGORY = "category";
    
    /**
     * A last known location older than this, 5 * 60 * 1000 = 300000 ms (five minutes), is not
     * used, and a fresh fix is requested instead.
     */
    private static final long MAX_ACCEPTED_LAST_LOCATION_AGE_MS = 5l * 60l * 1000l;
    private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;

    static {
        // Built once per process from the application's display metrics and shared by every
        // category icon request.
        Resources resources = CBApplication.getInstance().getResources();
        CATEGORY_ICON_TRANSFORMATION =
            new ScaledIconTransformation(resources.getDisplayMetrics());
    }

    /**
     * Categories section of the skin, read once in the constructor; it is null when no skin data
     * exists, and every reader checks for that.
     */
    private final SkinData.Categories mCategoriesSkinData;
    private final CBApiManager mApiManager = CBApiManager.getInstance();
    private final CBPreferencesManager mPreferencesManager = CBPreferencesManager.getInstance();
    private final CBLocationManager mLocationManager = CBLocationManager.getInstance();
    private final CBLogger mLogger = CBLogger.getInstance();
    private final Picasso mPicasso = CBPicassoManager.getInstance().getPicasso();

    /**
     * Location and radius of the last coupon-filters request; onCategorySelected reuses them for
     * the location search.
     */
    private Location mLocation;
    private float mRadius;
    /**
     * Filters from the last successful load; while this is null or empty, onResume starts a new
     * load.
     */
    private ArrayList<CBCouponFilter> mCategories;
    /**
     * Listener waiting for a fresh fix. It is guarded by the location manager's monitor because it
     * is cleared from onPause, loadCategories and the listener's own callback.
     */
    private LocationListener mPendingLocationListener;

    /**
     * View references set in onCreateView and used by the row builder and the scroll handling.
     */
    private CBScrollView mScrollView;
    private ViewGroup mScrollContainer;
    private ViewGroup mCategoriesContainer;
    private ImageView mMoreImageView;

    public CBCategoriesFragment() {
        SkinData skinData = CBSkinManager.getInstance().getSkinData();
        // A missing skin leaves the skin field null, so filters then keep their server names and
        // icons.
        mCategoriesSkinData = skinData != null ? skinData.getCategories() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view event is logged on every creation, including recreation from saved state.
        CBLogger.getInstance().log(new CBEvent(EventType.VIEW_CATEGORIES));
        if (savedInstanceState != null) {
            mLocation = savedInstanceState.getParcelable(EXTRA_LOCATION);
            mRadius = savedInstanceState.getFloat(EXTRA_RADIUS);
            mCategories = savedInstanceState.getParcelableArrayList(EXTRA_CATEGORIES);
        } else {
            mLocation = null;
            // NaN marks that no radius has been chosen yet, until loadCategories reads one from
            // the user session.
            mRadius = Float.NaN;
            mCategories = null;
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View categories = inflater.inflate(R.layout.fragment_categories, container, false);

        mScrollView = (CBScrollView)categories;
        mScrollView.setOnScrollChangedListener(mScrollChangeListener);
        mScrollContainer = (ViewGroup)mScrollView.findViewById(R.id.container_scroll);
        mMoreImageView = (ImageView)mScrollContainer.findViewById(R.id.icon_more);
        // The "more" icon starts hidden; the layout listener added in buildCategoryViews decides
        // whether to show it.
        mMoreImageView.setVisibility(View.GONE);
        mCategoriesContainer = (ViewGroup)categories.findViewById(R.id.container_categories);

        return categories;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are first built from the filters cached by the previous successful load, so the
        // list appears before any network request finishes.
        CouponFilter[] categoryFilters = mPreferencesManager.getCategories();
        SkinData.Categories categoriesSkinData = mCategoriesSkinData;
        SkinData.Categories.Item[] categoryFilterSkinData =
            categoriesSkinData != null ? categoriesSkinData.getItems() : null;
        buildCategoryViews(prepareCouponFilters(categoryFilters, categoryFilterSkinData));
    }

	@Override
    public void onResume() {
        super.onResume();

        // Filters restored from saved state count as loaded, so recreating the fragment with a
        // saved list skips the reload.
        ArrayList<CBCouponFilter> categories = mCategories;
        if (categories == null || categories.size() == 0) {
            loadCategories(null);
        }
    }

	@Override
    public void onPause() {
        super.onPause();

        CBLocationManager locationManager = mLocationManager;
        // Locking the same monitor as the listener callback keeps a location fix arriving now from
        // starting a load after the fragment has paused.
        synchronized (locationManager) {
            LocationListener pendingLocationListener = mPendingLocationListener;
            if (pendingLocationListener != null) {
                locationManager.stopLocationUpdatesAsync(pendingLocationListener);
                mPendingLocationListener = null;
            }
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_LOCATION, mLocation);
        outState.putFloat(EXTRA_RADIUS, mRadius);
        outState.putParcelableArrayList(EXTRA_CATEGORIES, mCategories);
    }
    
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        
        Loader loader;

        // The params were placed in the args bundle by loadCategories under
        // EXTRA_GET_COUPON_FILTERS_PARAMS.
        if (id == CBGetCouponFiltersLoader.LOADER_ID) {
            CBGetCouponFiltersParams params =
                (CBGetCouponFiltersParams)args.getParcelable(EXTRA_GET_COUPON_FILTERS_PARAMS);
            loader = new CBGetCouponFiltersLoader(getActivity(), params);
        } else {
            loader = super.onCreateLoader(id, args);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        // Destroying the loader right away means the next initLoader call with this id builds a
        // new loader with new params, instead of reusing the finished one.
        getLoaderManager().destroyLoader(id);

        if (id == CBGetCouponFiltersLoader.LOADER_ID) {
            onLoadCategoriesFinished((CBApiLoadResult<CouponFilter[]>)data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }
    
    /**
     * With a null location, a last known fix from the last five minutes is used; otherwise a fresh
     * fix is requested and the method returns, to be called again with that fix. With a location,
     * the method stores it and the user's default market radius, then starts the coupon-filters
     * loader.
     */
    public void loadCategories(Location location) {

    	// Progress is shown under a key also used by onLoadCategoriesFinished to hide it.
    	showIndeterminateProgress(CBGetCouponFiltersLoader.class.hashCode());

    	if (location == null) {
    	    location = mLocationManager.getLastLocation();
    	    if (location == null || GeoUtils.getLocationAgeMs(location) > MAX_ACCEPTED_LAST_LOCATION_AGE_MS) {
    	        CBLocationManager locationManager = mLocationManager;
    	        synchronized (locationManager) {
    	            LocationListener pendingLocationListener = mPendingLocationListener;
    	            // Only one fix request is pending at a time; an older one is stopped before it
    	            // is replaced.
    	            if (pendingLocationListener != null) {
    	                locationManager.stopLocationUpdatesAsync(pendingLocationListener);
    	                mPendingLocationListener = null;
    	            }

    	            final CBLocationManager locationManagerFinal = locationManager;
    	            final CBCategoriesFragment categoriesFragFinal = this;
    	            mPendingLocationListener = new LocationListener() {
                        public void onLocationChanged(Location updatedLocation) {
                            synchronized (mLocationManager) {
                                // Null fixes are ignored, and updates keep running until a real
                                // location arrives.
                                if (updatedLocation != null) {
                                    locationManagerFinal.stopLocationUpdatesAsync(this);
                                    // The identity check lets only the current listener start a
                                    // load, so a listener replaced or cleared by onPause does
                                    // nothing even if a fix was already on its way.
                                    if (mPendingLocationListener == this) {
                                        mPendingLocationListener = null;
                                        categoriesFragFinal.loadCategories(updatedLocation);
                                    }
                                }
                            }
                        }
    	            };
	                GeoUtils.tryUpdateLocation(
	                    new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0).setFastestInterval(0).setSmallestDisplacement(0),
	                    mPendingLocationListener, 2000,
	                    Float.POSITIVE_INFINITY, true, true
	                );

    	            // The load continues from the listener callback, which calls this method again
    	            // with the new fix.
    	            return;
    	        }
   	        }
    	}

        mLocation = location;
        // The radius comes from the current user session's details and is saved along with the
        // location for later location searches.
        mRadius = mApiManager.getUserSession().getUserDetails().getDefaultMarketRadius();

        CBGetCouponFiltersParams params = new CBGetCouponFiltersParams();

        params.setLatitude(mLocation.getLatitude());
        params.setLongitude(mLocation.getLongitude());
        params.setRadius(mRadius);
        params.setTargetScreen(GetCouponFiltersParams.TargetScreen.HOME_SCREEN);

        Bundle args = new Bundle();
        
        args.putParcelable(EXTRA_GET_COUPON_FILTERS_PARAMS, params);

        // Results come back through onLoadFinished, which sends this loader's id to
        // onLoadCategoriesFinished.
        getLoaderManager().initLoader(CBGetCouponFiltersLoader.LOADER_ID, args, this);
    }

    private void onLoadCategoriesFinished(CBApiLoadResult<CouponFilter[]> result) {
        hideIndeterminateProgress(CBGetCouponFiltersLoader.class.hashCode());
        
        HttpResponse response = result.getResult();
        // Only HTTP 200 counts as success. Any other code, or a null response, takes the error
        // branch.
        if (response != null && response.getCode() == 200) {
            onCategoriesLoaded((CouponFilter[])response.getObject());
        } else {
            byte[] responseData = response != null ? response.getData() : null;
            // The error body is decoded as a string only when it is non-empty; an empty or missing
            // body leaves the message null.
            String responseString = responseData != null && responseData.length > 0 ? new String(responseData) : null;
            String errorMessage = null;
            ResponseError responseError = null;
            ResponseError.Error[] errors = null;
            // Any parse failure is logged and the generic error text is used, so a malformed body
            // never stops the toast.
            try {
                JSONObject responseJson = responseString != null ? new JSONObject(responseString) : null;
                responseError = responseJson != null ? new ResponseError(responseJson) : null;
                errors = responseError != null ? responseError.getErrors() : null;
                if ( errors != null && errors.length > 0) {
                    // Only the first error's message is shown, even when the response lists
                    // several.
                    errorMessage = errors[0].getMessage();
                }
            } catch (Throwable ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }

            // The toast is skipped when the fragment is not visible, for example after the user
            // has left the screen.
            if (isVisible()) {
                Toast.makeText(getActivity(),
                    errorMessage != null ? errorMessage : getString(R.string.KErrLoadingData),
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    private void onCategoriesLoaded(CouponFilter[] categories) {
        // The raw filters are cached, so the next onActivityCreated can build rows without waiting
        // for the network.
        mPreferencesManager.setCategories(categories);
        mCategoriesContainer.removeAllViews();
        SkinData.Categories categoriesSkinData = mCategoriesSkinData;
        SkinData.Categories.Item[] categoryFilterSkinData =
            categoriesSkinData != null ? categoriesSkinData.getItems() : null;
        // Storing the prepared list makes later onResume calls skip reloading, and lets
        // onSaveInstanceState save it.
        mCategories = prepareCouponFilters(categories, categoryFilterSkinData);
        buildCategoryViews(mCategories);
    }

    private void onCategorySelected(View categorySelected) {
        // The tag was set to the row's filter in buildCategoryViews.
        final CBCouponFilter filter = (CBCouponFilter)categorySelected.getTag();
        mLogger.log(
                new CBEvent(EventType.TAP_CATEGORY)
                    .setUnstructuredData(
                        new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_CATEGORY, filter.getName())
                        .setPrimaryDataKey(EVENT_PROPERTY_CATEGORY)
                    )
            );
        String deepLink = filter.getDeepLink();
        // A non-empty deep link takes priority over the location search, and nothing else is done
        // for that tap.
        if (StringUtil.length(deepLink) > 0) {
            CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(deepLink));
        } else {
            CBGetLocationsParams params = new CBGetLocationsParams();
            // The filter's id goes into the id array for its type. A curated collection filter
            // without a deep link matches no branch, so its search carries no filter id.
            if (filter instanceof CBCategoryCouponFilter) {
                params.setCategoryFilterIds(new String[] { filter.getId() });
            } else if (filter instanceof CBCommunityCouponFilter) {
                params.setCommunityFilterIds(new String[] { filter.getId() });
            } else if (filter instanceof CBCouponPackBrandingCouponFilter) {
                params.setCouponPackBrandingFilterIds(new String[] { filter.getId() });
            }
            // Coordinates are NaN when no location has been obtained yet.
            params.setLatitude(mLocation != null ? mLocation.getLatitude() : Double.NaN);
            params.setLongitude(mLocation != null ? mLocation.getLongitude() : Double.NaN);
            params.setFreeCouponsFilter(true);
            params.setFullAccessCouponsFilter(true);
            params.setRadius(mRadius);
            params.setSortOption(SortOption.ALPHABETICAL);

            // These params are also stored as the default location search before the locations
            // screen is opened with them.
            CBGetLocationsParams.setDefault(params);

            Intent intent = new Intent(getActivity(), CBLocationsActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing locations activity already on the back
            // stack, clearing the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", params);
            startActivity(intent);
        }
    }

    private void buildCategoryViews(ArrayList<CBCouponFilter> categories) {
        
        // Existing rows are cleared first, so calling this again replaces the list instead of
        // adding to it.
        mCategoriesContainer.removeAllViews();

        int categoryCount = categories != null ? categories.size() : 0;
        if (categoryCount > 0) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View categoryView;
            for (CBCouponFilter category : categories) {
                categoryView = inflater.inflate(R.layout.view_list_item_category, mCategoriesContainer, false);
                categoryView.setTag(category);
                categoryView.setOnClickListener(mClickListener);
                ImageView categoryIconImageView = (ImageView)categoryView.findViewById(R.id.image_icon);
                // Each row's icon loads on its own and may arrive after the row has been added.
                loadCategoryIcon(
                        categoryIconImageView,
                        category.getIconUrl(),
                        CATEGORY_ICON_TRANSFORMATION
                );
                TextView nameTextView = (TextView)categoryView.findViewById(R.id.text_name);
                nameTextView.setText(category.getName());
                mCategoriesContainer.addView(categoryView);
            }
        }

        // The "more" check waits for the next layout, because row sizes are only known then. The
        // listener removes itself, so it runs once for each build. Example: a container bottom of
        // 1500 and a scroll view height of 1000 show the icon with translationY -500, which places
        // it at the bottom edge of the viewport.
        mScrollContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    mScrollContainer.removeOnLayoutChangeListener(this);
                    int scrollContainerBottom = mScrollContainer.getBottom();
                    int scrollViewHeight = mScrollView.getHeight();
                    mMoreImageView.setVisibility(scrollContainerBottom > scrollViewHeight ? View.VISIBLE : View.GONE);
                    mMoreImageView.setTranslationY(scrollContainerBottom > scrollViewHeight ? -(scrollContainerBottom - scrollViewHeight) : 0);
                }
            });
    }
    
    /**
     * Loads an icon into a custom Target so that a failed request can be retried. An empty or null
     * URL leaves the image view unchanged.
     */
    private void loadCategoryIcon(ImageView categoryIconImageView, String categoryIconUrl, Transformation transformation) {
        if (categoryIconUrl != null && categoryIconUrl.length() != 0) {
            final ImageView categoryIconImageViewFinal = categoryIconImageView;
            final String categoryIconUrlFinal = categoryIconUrl;
            final Transformation transformationFinal = transformation;
            Target target = new Target() {
                // Remaining attempts: failures bring the count from 3 to 2 (retry), then to 1
                // (retry), then to 0 (stop). That makes three requests in all.
                private int mRetries = 3;
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // getResources needs the fragment to be attached; a bitmap that arrives after
                    // detachment is dropped.
                    if (isAdded()) {
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        categoryIconImageViewFinal.setImageDrawable(drawable);
                    }
                    onBitmapFinished();
                }
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (--mRetries > 0) {
                        // The retry builds the same request again, with the same transformation,
                        // and points it at this same target, so the retry count carries over.
                        RequestCreator retryLoader = mPicasso.load(categoryIconUrlFinal);
                        if (transformationFinal != null) {
                            retryLoader = retryLoader.transform(transformationFinal);
                        }
                        retryLoader.into(this);
                    } else {
                        onBitmapFinished();
                    }
                }
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
                // Called once the load has succeeded or all attempts have failed, and releases the
                // registration made before loading.
                private void onBitmapFinished() {
                    CBPicassoManager.getInstance().unregisterTarget(this);
                }
            };
            // Picasso keeps only weak references to Targets. Registering the anonymous target with
            // the manager keeps it referenced until onBitmapFinished.
            CBPicassoManager.getInstance().registerTarget(target);
            RequestCreator iconLoader = mPicasso.load(categoryIconUrl);
            if (transformation != null) {
                iconLoader = iconLoader.transform(transformation);
            }
            iconLoader.into(target);
        }
    }
    
    /**
     * Wraps the API filters in app model types, grouped by their four known types; filters of
     * other types are dropped. Skin items then override names and icons. The result lists
     * collections, then community and branding filters, then categories.
     */
    public static ArrayList<CBCouponFilter> prepareCouponFilters(CouponFilter[] filters, SkinData.Categories.Item[] skin) {
        
        int filterCount = ArrayUtil.length(filters);
        ArrayList<CBCouponFilter> prepared = new ArrayList<CBCouponFilter>(filterCount);

        ArrayList<CBCouponFilter> category = new ArrayList<CBCouponFilter>();
        ArrayList<CBCouponFilter> community = new ArrayList<CBCouponFilter>();
        ArrayList<CBCouponFilter> branding = new ArrayList<CBCouponFilter>();
        ArrayList<CBCouponFilter> collection = new ArrayList<CBCouponFilter>();

        CouponFilter filter;
        for (int i = 0; i < filterCount; i++) {
            filter = filters[i];
            if (filter instanceof CategoryCouponFilter) {
                category.add(new CBCategoryCouponFilter((CategoryCouponFilter)filter));
            } else if (filter instanceof CommunityCouponFilter) {
                community.add(new CBCommunityCouponFilter((CommunityCouponFilter)filter));
            } else if (filter instanceof CouponPackBrandingCouponFilter) {
                branding.add(new CBCouponPackBrandingCouponFilter((CouponPackBrandingCouponFilter)filter));
            } else if (filter instanceof CuratedCollectionCouponFilter) {
                collection.add(new CBCuratedCollectionCouponFilter((CuratedCollectionCouponFilter)filter));
            }
        }

        // Each skin item is matched by type and id to the first filter with that id in its type's
        // list. An item with an unknown type, or with no matching id, changes nothing.
        int skinItemCount = skin != null ? skin.length : 0;
        if (skinItemCount > 0) {
            SkinData.Categories.Item skinItem;
            ArrayList<CBCouponFilter> list;
            CBCouponFilter listItem;
            for (int i = 0; i < skinItemCount; i++) {
                skinItem = skin[i];
                String type = skinItem.getType();
                list = null;
                if (SafeComparator.STRING.compare(type, "category") == 0) {
                    list = category;
                } else if (SafeComparator.STRING.compare(type, "community") == 0) {
                    list = community;
                } else if (SafeComparator.STRING.compare(type, "branding") == 0) {
                    list = branding;
                } else if (SafeComparator.STRING.compare(type, "collection") == 0) {
                    list = collection;
                }
                if (list != null && list.size() > 0) {
                    for (CBCouponFilter listItemTemp : list) {
                        if (SafeComparator.STRING.compare(listItemTemp.getId(), skinItem.getId()) == 0) {
                            listItem = listItemTemp;
                            // A skin text replaces the name only when it is non-empty, but the
                            // skin icon URL always replaces the filter's icon URL.
                            listItem.setName(
                                    StringUtil.length(skinItem.getText()) > 0 ? skinItem.getText() : listItem.getName()
                                );
                            listItem.setIconUrl(skinItem.getIconUrl());
                            break;
                        }
                    }
                }
            }
        }

        CBCouponFilter.AlphabeticalComparator comparator = new CBCouponFilter.AlphabeticalComparator();

        // Community and branding filters are merged and then sorted together, so they are
        // interleaved alphabetically rather than grouped by type.
        prepared.addAll(community);
        prepared.addAll(branding);
        Collections.sort(prepared, comparator);
        
        Collections.sort(collection, comparator);
        // Sorted collections go in front, and categories follow last in server order. Example:
        // category "A", community "Zoo", branding "Apple" and collection "Mid" give Mid, Apple,
        // Zoo, A.
        prepared.addAll(0, collection);

        prepared.addAll(category);

        return prepared;
    }

    private final OnScrollChangedListener mScrollChangeListener = new OnScrollChangedListener() {
            public void onScrollChanged(int l, int t, int oldL, int oldT) {
                CBCategoriesFragment.this.onScrollChanged(l, t, oldL, oldT);
            }
        };

    /**
     * Only clicks on views with the list item id are handled; each row carries its filter in its
     * tag.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getId() == R.id.view_list_item_category) {
                    onCategorySelected(view);
                }
            }
        };

    /**
     * Hides the "more" icon once everything but the last row is in view, and otherwise keeps it
     * pinned to the visible bottom. Example: bottom 1500, last row 200 and viewport 1000 hide it
     * when t reaches 300; at t = 100 its translationY is -500 + 100 = -400.
     */
    private void onScrollChanged(int l, int t, int oldL, int oldT) {

        int scrollContainerBottom = mScrollContainer.getBottom();
        int scrollViewHeight = mScrollView.getHeight();

        int categoryContainerChildCount = mCategoriesContainer.getChildCount();
        // With no rows, the last row's height counts as zero.
        int lastCategoryHeight =
                categoryContainerChildCount > 0 ? mCategoriesContainer.getChildAt(categoryContainerChildCount - 1).getHeight() : 0;

        mMoreImageView.setVisibility(
                scrollContainerBottom -  lastCategoryHeight <= scrollViewHeight + t
                    ? View.GONE : View.VISIBLE);
            mMoreImageView.setTranslationY(
                scrollContainerBottom > scrollViewHeight ? -(scrollContainerBottom - scrollViewHeight) + t : 0);
    }

}

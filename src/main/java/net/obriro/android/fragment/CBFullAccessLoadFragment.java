/*
 * Loads a summary of the coupons included with a full-access purchase or refill for one market,
 * then shows a title, an HTML details line and a list of category rows. A request goes through
 * loadFullAccessLoad, which stores the params and, once the fragment is resumed, restarts a
 * CBGetFullAccessLoadLoader. onLoadFinished passes the result to onLoadFullAccessLoadFinished,
 * which either renders it through onFullAccessLoadLoaded or shows an error toast. The cached
 * mFullAccessLoad and the request params are saved in the instance state, so a recreated fragment
 * renders in onCreateView without a new request, and onResume only loads when nothing is cached.
 * Taps on category rows and on the other-regions row log an analytics event and then open another
 * activity.
 */
package net.obriro.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.net.HttpURLConnection;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.activity.CBFullAccessCategoryLoadActivity;
import net.obriro.android.activity.CBFullAccessMarketsActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetFullAccessLoadLoader;
import net.obriro.android.api.model.CBFullAccessLoad;
import net.obriro.android.api.params.CBGetFullAccessLoadParams;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.FullAccessLoad;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBFullAccessLoadFragment extends CBBaseFragment {
    // Constants -------------------------------------------------------------------------------------------------------
    private static final String EVENT_PROPERTY_TYPE = "type";
    /**
     * Keys and values for the unstructured data of the tap events logged in
     * onSeeOtherRegionsSelected and onCategorySelected; EVENT_PROPERTY_TYPE above belongs to the
     * same set.
     */
    private static final String EVENT_PROPERTY_VALUE = "value";
    private static final String EVENT_PROPERTY_MARKET = "market";
    private static final String EVENT_PROPERTY_VALUE_SEE_OTHER_REGIONS = "see other regions";
    private static final String EVENT_PROPERTY_VALUE_CURRENT = "current";
    private static final String EVENT_PROPERTY_VALUE_CATEGORY = "category";
    
    /**
     * Bundle keys used for the saved instance state; the params key is also used for the loader
     * args that onCreateLoader reads back.
     */
    private static final String EXTRA_FULL_ACCESS_LOAD = "EXTRA_FULL_ACCESS_LOAD";
    private static final String EXTRA_GET_FULL_ACCESS_LOAD_PARAMS = "EXTRA_GET_FULL_ACCESS_LOAD_PARAMS";
    
    /**
     * One transformation is shared by every category icon request, so it is built only once per
     * process.
     */
    private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;
    static {
        // Runs when the class is loaded, so the CBApplication instance must already exist by then.
        Resources resources = CBApplication.getInstance().getResources();
        CATEGORY_ICON_TRANSFORMATION = new ScaledIconTransformation(resources.getDisplayMetrics());
    }
    
    // Fields ----------------------------------------------------------------------------------------------------------
    private CBLogger mLogger;
    private CBPicassoManager mPicassoManager;
    private Picasso mPicasso;
    private ViewGroup mFragmentView;
    private TextView mTitleTextView;
    private TextView mDetailsTextView;
    private ViewGroup mCategoriesContainer;
    private View.OnClickListener mClickListener;
    
    private AccountType mAccountType;
    /**
     * Rendered result of the last request; null means nothing is loaded yet or a new load is in
     * progress, which makes onResume reload and makes late icon callbacks skip setting their
     * drawable.
     */
    private CBFullAccessLoad mFullAccessLoad;
    /**
     * Params of the most recent request, kept so onResume can reissue it and the market id can be
     * used in events and intents.
     */
    private CBGetFullAccessLoadParams mGetFullAccessLoadParams;
    private boolean mShowOtherRegionsSelector;
    
    // Public Methods --------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mLogger = CBLogger.getInstance();
        mPicassoManager = CBPicassoManager.getInstance();
        mPicasso = mPicassoManager.getPicasso();
        
        // Read once per creation; FREE versus other account types chooses the strings in
        // onFullAccessLoadLoaded and the event types in the click handlers.
        mAccountType = CBApiManager.getInstance().getUserSession().getUserDetails().getAccountType();
        
        // View references stay null until onCreateView inflates the layout.
        mTitleTextView = null;
        mDetailsTextView = null;
        mCategoriesContainer = null;
        
        mShowOtherRegionsSelector = true;
        
        // A fresh start has nothing cached; a restored instance takes back the result and params
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            mFullAccessLoad = null;
            mGetFullAccessLoadParams = null;
        }
        else {
            mFullAccessLoad = savedInstanceState.getParcelable(EXTRA_FULL_ACCESS_LOAD);
            mGetFullAccessLoadParams = savedInstanceState.getParcelable(EXTRA_GET_FULL_ACCESS_LOAD_PARAMS);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mFragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_full_access_load, container, false);
        
        mTitleTextView = (TextView)mFragmentView.findViewById(R.id.text_title);
        mDetailsTextView = (TextView)mFragmentView.findViewById(R.id.text_details);
        mCategoriesContainer = (ViewGroup)mFragmentView.findViewById(R.id.container_categories);
        
        // One listener serves every row: category rows are matched by
        // R.id.view_list_item_category, while the other-regions row is given R.id.fragment_markets
        // in buildCategoriesView.
        mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                switch (view.getId()) {
                case R.id.fragment_markets:
                    onSeeOtherRegionsSelected();
                    break;
                case R.id.view_list_item_category:
                    onCategorySelected(view);
                    break;
                }
            }
        };
        
        // A restored result is drawn right away, and onResume then finds it non-null and skips the
        // request.
        if (mFullAccessLoad != null) {
            onFullAccessLoadLoaded(mFullAccessLoad);
        }
        return mFragmentView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The params may be null on a first start; loadFullAccessLoad replaces null with default
        // params.
        if (mFullAccessLoad == null) {
            loadFullAccessLoad(mGetFullAccessLoadParams);
        }
    }
    
    @Override
    public void onHiddenChanged(final boolean hidden) {
        // Relies on onCreateView having already set mFragmentView.
        mFragmentView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Either value may be null, and onCreate treats a null restored value as "not loaded".
        outState.putParcelable(EXTRA_FULL_ACCESS_LOAD, mFullAccessLoad);
        outState.putParcelable(EXTRA_GET_FULL_ACCESS_LOAD_PARAMS, mGetFullAccessLoadParams);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Clearing the cache also makes pending icon callbacks stop setting drawables on this
        // fragment's views.
        mFullAccessLoad = null;
        mGetFullAccessLoadParams = null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == CBGetFullAccessLoadLoader.LOADER_ID) {
            // The args bundle is the one built in loadFullAccessLoad, so the params are always
            // present for this loader id.
            CBGetFullAccessLoadParams params = args.getParcelable(EXTRA_GET_FULL_ACCESS_LOAD_PARAMS);
            return new CBGetFullAccessLoadLoader(getActivity(), params);
        }
		// Other loader ids are left to the base class.
		return super.onCreateLoader(loaderId, args);
	}
    
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object result) {
        final int loaderId = loader.getId();
        // The loader is destroyed on each delivery, which makes it one-shot; every later request
        // starts again through restartLoader in loadFullAccessLoad.
        getLoaderManager().destroyLoader(loaderId);
        
        if (loaderId == CBGetFullAccessLoadLoader.LOADER_ID) {
            onLoadFullAccessLoadFinished((CBApiLoadResult<FullAccessLoad>)result);
        }
        super.onLoadFinished(loader, result);
	}
    
    @Override
    public void onLoaderReset(Loader loader) {
        final int loaderId = loader.getId();
        getLoaderManager().destroyLoader(loaderId);
        super.onLoaderReset(loader);
    }
    
    /**
     * With a result already shown, the rows are rebuilt right away; otherwise the flag takes
     * effect when the next result is rendered.
     */
    public final void setShowOtherRegionsSelector(final boolean show) {
        mShowOtherRegionsSelector = show;
        
        if (mFullAccessLoad != null) {
            buildCategoriesView();
        }
    }
    
    /**
     * A null or empty market id leaves the market unset, so the request uses default params; for
     * example "" and null behave the same.
     */
    public final void loadFullAccessLoad(final String marketId) {
        final CBGetFullAccessLoadParams params = new CBGetFullAccessLoadParams();
        if ((marketId != null) && (marketId.length() > 0)) {
            params.setMarketId(marketId);
        }
        loadFullAccessLoad(params);
    }
    
    public final void loadFullAccessLoad(final CBGetFullAccessLoadParams params) {
        // The cache is cleared first so that, if the fragment is not resumed yet, onResume sees
        // null and reissues the request with the stored params.
        mFullAccessLoad = null;
        mGetFullAccessLoadParams = params != null ? params : new CBGetFullAccessLoadParams();
        
        if (isResumed() == false) {
            return;
        }
        
        // The class hash is the key that onLoadFullAccessLoadFinished passes to
        // hideIndeterminateProgress, so both calls must use the same value.
        showIndeterminateProgress(CBGetFullAccessLoadLoader.class.hashCode());
        
        // The old content is hidden until onFullAccessLoadLoaded makes the view visible again; on
        // an error it stays hidden.
        mFragmentView.setVisibility(View.GONE);
        
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_GET_FULL_ACCESS_LOAD_PARAMS, mGetFullAccessLoadParams);
        
        getLoaderManager().restartLoader(CBGetFullAccessLoadLoader.LOADER_ID, args, this);
    }
    
    // Private Methods -------------------------------------------------------------------------------------------------
    private void onLoadFullAccessLoadFinished(CBApiLoadResult<FullAccessLoad> apiResult) {
        hideIndeterminateProgress(CBGetFullAccessLoadLoader.class.hashCode());
        
        // Only HTTP 200 counts as success; a null response or any other code takes the error path.
        final HttpResponse<FullAccessLoad> response = apiResult.getResult();
        if ((response != null) && (response.getCode() == HttpURLConnection.HTTP_OK)) {
            onFullAccessLoadLoaded(response.getObject());
        }
        else {
            String errorMessage = null;
            
            // Each step yields null when the previous one did, and the first error's message is
            // taken; a body that is not JSON throws, is logged and leaves the message null.
            try {
                final byte[] data = (response != null ? response.getData() : null);
                final String s = (data != null) && (data.length > 0) ? new String(data) : null;
                final JSONObject json = s != null ? new JSONObject(s) : null;
                final ResponseError errorJson = json != null ? new ResponseError(json) : null;
                final net.obriro.sdk.model.ResponseError.Error[] errors = errorJson != null ? errorJson.getErrors() : null;
                errorMessage = ((errors != null) && (errors.length > 0)) ? errors[0].getMessage() : null;
            }
            catch(Throwable th) {
                Log.e(LOG_TAG, th.getMessage(), th);
            }
            
            // No toast while the fragment is not visible; without a server message the generic
            // string is shown.
            if (isVisible() == true) {
                CharSequence errorMessageToast = errorMessage != null ? errorMessage : getString(R.string.KErrLoadingFullAccessLoad);
                Toast.makeText(getActivity(), errorMessageToast, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void onFullAccessLoadLoaded(FullAccessLoad fullAccessLoad) {
        // The result is cached before any view work, so it is saved and restorable even when the
        // fragment is detached.
        mFullAccessLoad = new CBFullAccessLoad(fullAccessLoad);
        
        if (isDetached() == false) {
            // Undoes the GONE set in loadFullAccessLoad unless the fragment is hidden.
            mFragmentView.setVisibility(isHidden() == true ? View.GONE : View.VISIBLE);
            
            // A total of zero or less shows the refill message and removes any rows left from an
            // earlier result.
            if (fullAccessLoad.getTotalCouponCount() > 0) {
                mTitleTextView.setText(mAccountType == AccountType.FREE ? R.string.KIncludedWithFullAccessPurchase :
                                                                            R.string.KIncludedWithRefillPurchase);
                
                // For FREE accounts the details are two lines joined by an HTML break, market
                // count and then nationwide count; other accounts get only the first line.
                final StringBuilder details = new StringBuilder();
                
                String formatString = getString(mAccountType == AccountType.FREE ? R.string.KFullAccessPurchaseMarketLoadFmt :
                                                                                    R.string.KFullAccessRefillLoadFmt);
                // The format arguments are the coupon count and then the market name, in that
                // order.
                details.append(String.format(formatString, mFullAccessLoad.getTotalCouponCount(), mFullAccessLoad.getMarketName()));
                
                if (mAccountType == AccountType.FREE) {
                    details.append("<br>");
                    
                    formatString = getString(R.string.KFullAccessPurchaseNationwideLoadFmt);
                    details.append(String.format(formatString, mFullAccessLoad.getNationWideCouponCount()));
                }
                mDetailsTextView.setText(CompatUtils.Html.fromHtml(details.toString()));
                mDetailsTextView.setVisibility(View.VISIBLE);
                
                buildCategoriesView();
            }
            else {
                mTitleTextView.setText(R.string.KNoCouponsWillRefill);
                mDetailsTextView.setVisibility(View.GONE);
                mCategoriesContainer.removeAllViews();
            }
        }
    }
    
    private void buildCategoriesView() {
        // The container is emptied first so repeated calls, such as from
        // setShowOtherRegionsSelector, do not duplicate rows.
        mCategoriesContainer.removeAllViews();
        
        // Without a result or categories the container stays empty, with no divider and no
        // other-regions row.
        final CategoryCouponFilter[] categories = mFullAccessLoad != null ? mFullAccessLoad.getCategories() : null;
        final int categoryCount = categories != null ? categories.length : 0;
        if (categoryCount > 0) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            ViewGroup categoriesView = mCategoriesContainer;
            
            View divider = inflater.inflate(R.layout.view_divider_horizontal, categoriesView, false);
            categoriesView.addView(divider);
            
            for (int i = 0; i < categoryCount; ++i) {
                final CategoryCouponFilter category = categories[i];
                
                View categoryView = inflater.inflate(R.layout.view_list_item_category, mCategoriesContainer, false);
                // The tag carries the category to onCategorySelected.
                categoryView.setTag(category);
                categoryView.setOnClickListener(mClickListener);
                
                ImageView iconImageView = (ImageView)categoryView.findViewById(R.id.image_icon);
                TextView nameTextView = (TextView)categoryView.findViewById(R.id.text_name);
                TextView countTextView = (TextView)categoryView.findViewById(R.id.text_count);
                countTextView.setVisibility(View.VISIBLE);
                
                // The icon loads asynchronously and is skipped for an empty URL, so the row then
                // keeps its layout's default image.
                loadCategoryIcon(iconImageView, category.getIconUrl(), CATEGORY_ICON_TRANSFORMATION);
                nameTextView.setText(category.getName());
                countTextView.setText(String.valueOf(category.getCouponCount()));
                
                mCategoriesContainer.addView(categoryView);
            }
            
            if (mShowOtherRegionsSelector == true) {
                // For example, 120 coupons nationwide and 80 in this market give a row showing 40;
                // zero or a negative difference adds no row.
                final int otherRegionsCount = mFullAccessLoad.getNationWideCouponCount() - mFullAccessLoad.getTotalCouponCount();
                if (otherRegionsCount > 0) {
                    View markets = inflater.inflate(R.layout.view_list_item_category, mCategoriesContainer, false);
                    // Replacing the inflated id is what routes this row's clicks to
                    // onSeeOtherRegionsSelected rather than onCategorySelected.
                    markets.setId(R.id.fragment_markets);
                    markets.setOnClickListener(mClickListener);
                    
                    ImageView iconImageView = (ImageView)markets.findViewById(R.id.image_icon);
                    TextView nameTextView = (TextView)markets.findViewById(R.id.text_name);
                    TextView countTextView = (TextView)markets.findViewById(R.id.text_count);
                    countTextView.setVisibility(View.VISIBLE);
                    
                    // INVISIBLE keeps the icon's space in the layout, unlike GONE.
                    iconImageView.setVisibility(View.INVISIBLE);
                    nameTextView.setText(R.string.KSeeOtherRegions);
                    countTextView.setText(String.valueOf(otherRegionsCount));
                    
                    mCategoriesContainer.addView(markets);
                }
            }
        }
    }
    
    /**
     * The target is registered with the manager before loading and unregistered only once it
     * succeeds or runs out of retries, so the manager holds it for the whole request, retries
     * included.
     */
    private void loadCategoryIcon(final ImageView categoryIconImageView, final String categoryIconUrl, final Transformation transformation) {
        if ((categoryIconUrl == null) || (categoryIconUrl.length() == 0)) {
            return;
        }
        
        Target target = new Target() {
            // Allows three attempts in all: failures take the counter from 3 to 2 and 1, each
            // followed by a retry, and the third failure reaches 0 and gives up.
            private int mRetries = 3;
            
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom loadedFrom) {
                // After a new request or onDestroy has cleared the cache, the bitmap is dropped
                // but the target is still unregistered.
                if (mFullAccessLoad != null) {
                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                    // Bounds match the bitmap's own pixel size.
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    categoryIconImageView.setImageDrawable(drawable);
                }
                onBitmapFinished();
            }
            
            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
            
            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                --mRetries;
                if (mRetries > 0) {
                    // The retry uses the same URL and transformation and reuses this target, so
                    // the retry counter carries over between attempts.
                    RequestCreator retry = mPicasso.load(categoryIconUrl);
                    if (transformation != null) {
                        retry.transform(transformation);
                    }
                    retry.into(this);
                }
                else {
                    onBitmapFinished();
                }
            }
            
            private void onBitmapFinished() {
                mPicassoManager.unregisterTarget(this);
            }
        };
        mPicassoManager.registerTarget(target);
        
        RequestCreator creator = mPicasso.load(categoryIconUrl);
        if (transformation != null) {
            creator.transform(transformation);
        }
        creator.into(target);
    }
    
    private void onSeeOtherRegionsSelected() {
        final CBLogger logger = mLogger;
        
        // Here only FULL_ACCESS_PAID maps to TAP_REFILL_DETAILS, while onCategorySelected tests
        // for FREE instead.
        final EventType eventType = (mAccountType == AccountType.FULL_ACCESS_PAID) ? EventType.TAP_REFILL_DETAILS : EventType.TAP_WHATS_INSIDE_FA;
        // The market property is the loaded market's name when the request named a market id, and
        // "current" otherwise.
        logger.log(new CBEvent(eventType)
                            .setUnstructuredData(new CBUnstructuredEventData()
                                                    .put(EVENT_PROPERTY_TYPE, EVENT_PROPERTY_VALUE_SEE_OTHER_REGIONS)
                                                    .put(EVENT_PROPERTY_MARKET, mGetFullAccessLoadParams != null && StringUtil.length(mGetFullAccessLoadParams.getMarketId()) > 0 ? 
                                                                                    mFullAccessLoad.getMarketName() : EVENT_PROPERTY_VALUE_CURRENT)));
        
        // The markets screen is opened with no extras.
        final Intent intent = new Intent(getActivity(), CBFullAccessMarketsActivity.class);
        startActivity(intent);
    }
    
    private void onCategorySelected(View categoryView) {
        // The tag was set in buildCategoriesView, so it holds the row's category.
        final CategoryCouponFilter category = (CategoryCouponFilter)categoryView.getTag();
        
        final CBLogger logger = mLogger;
        
        // FREE maps to TAP_WHATS_INSIDE_FA and every other account type maps to
        // TAP_REFILL_DETAILS.
        final EventType eventType = (mAccountType == AccountType.FREE) ? EventType.TAP_WHATS_INSIDE_FA : EventType.TAP_REFILL_DETAILS;
        logger.log(new CBEvent(eventType)
                            .setUnstructuredData(new CBUnstructuredEventData()
                                                    .put(EVENT_PROPERTY_TYPE, EVENT_PROPERTY_VALUE_CATEGORY)
                                                    .put(EVENT_PROPERTY_VALUE, category.getName())
                                                    .put(EVENT_PROPERTY_MARKET, mGetFullAccessLoadParams != null && StringUtil.length(mGetFullAccessLoadParams.getMarketId()) > 0 ? 
                                                                                    mFullAccessLoad.getMarketName() : EVENT_PROPERTY_VALUE_CURRENT)));
        
        // The category and the requested market id are passed under literal extra keys, and an
        // unset market id is passed unchanged.
        final Intent intent = new Intent(getActivity(), CBFullAccessCategoryLoadActivity.class);
        intent.putExtra("EXTRA_CATEGORY_ID", category.getId());
        intent.putExtra("EXTRA_MARKET_ID", mGetFullAccessLoadParams.getMarketId());
        startActivity(intent);
    }
}

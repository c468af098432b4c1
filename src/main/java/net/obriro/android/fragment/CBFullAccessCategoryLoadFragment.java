/*
 * Shows a paged list of organizations for one category and market, fetched page by page through a
 * loader, and logs a list view event for each coupon row that becomes fully visible. The adapter
 * is wrapped twice: a paginating proxy that asks this fragment hasNextPage and loadNextPage and
 * shows a progress row, then a no-items proxy that shows an empty view, and the ListView holds the
 * outer proxy. Setting a category only resets state and empties the list. Requests go out from
 * loadNextPage, which the shown code calls only from the paginating proxy. Each finished load
 * destroys its loader and then appends the page, or on failure shows a toast.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.adapter.proxy.NoItemAdapterProxy;
import com.calrebex.android.adapter.proxy.PaginatedAdapterProxy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calrebex.android.http.HttpPagedResponse;
import net.obriro.android.R;
import net.obriro.android.activity.CBFullAccessCouponPreviewActivity;
import net.obriro.android.adapter.FullAccessCategoryLoadAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetFullAccessCategoryLoadLoader;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBFullAccessOrganizationLoad;
import net.obriro.android.api.params.CBGetFullAccessCategoryLoadParams;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.FullAccessOrganizationLoad;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBFullAccessCategoryLoadFragment extends CBBaseFragment {

    private final static String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    private final static String EXTRA_MARKET_ID = "EXTRA_MARKET_ID";
    private final static String EXTRA_FULL_ACCESS_ORGANIZATIONS = "EXTRA_FULL_ACCESS_ORGANIZATIONS";

    private final static String EXTRA_GET_FULL_ACCESS_CATEGORY_LOAD_PARAMS = "EXTRA_GET_FULL_ACCESS_CATEGORY_LOAD_PARAMS";

    private final static String EVENT_PROPERTY_PREVIEW = "preview";
    private final static String EVENT_PROPERTY_VALUE_PURCHASE = "purchase";
    private final static String EVENT_PROPERTY_VALUE_REFILL = "refill";

    /**
     * The last requested category and market, kept in the saved state so onActivityCreated can
     * restart loading after recreation.
     */
    private String mCategoryId;
    private String mMarketId;
    /**
     * The adapter is given this same list instance, so the list changes by clearing or appending
     * here and then notifying the outer proxy.
     */
    private ArrayList<CBFullAccessOrganizationLoad> mFullAccessOrganizations;

    private FullAccessCategoryLoadAdapter mFullAccessOrganizationsAdapter;
    private PaginatedAdapterProxy mPaginatedFullAccessOrganizationsAdapterProxy;
    private NoItemAdapterProxy mNoFullAccessOrganizationsAdapterProxy;
    private ListView mFullAccessOrganizationsListView;
    private View mLoadMoreView;
    private View mNoDataView;

    /**
     * Adapter positions of coupon rows that were fully visible at the last check; an event is
     * logged only for a position not already in this set.
     */
    private Set<Integer> mVisibleCouponIndexes;

    /**
     * Stays null until a category is set, which keeps hasNextPage false so no page is requested
     * before then.
     */
    private CBGetFullAccessCategoryLoadParams mGetFullAccessCategoryLoadParams;
    /**
     * A null value means no response has arrived yet for the current params; it is reset whenever
     * a new category is set.
     */
    private HttpPagedResponse<List<FullAccessOrganizationLoad>> mLastGetFullAccessCategoryLoadResponse;

    private CBLogger mLogger;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogger = CBLogger.getInstance();

        if (savedInstanceState == null) {
            mCategoryId = null;
            mMarketId = null;
            mFullAccessOrganizations = new ArrayList<>();
        } else {
            mCategoryId = savedInstanceState.getString(EXTRA_CATEGORY_ID);
            mMarketId = savedInstanceState.getString(EXTRA_MARKET_ID);
            // The restored list is cleared again if a saved category causes onActivityCreated to
            // restart loading.
            mFullAccessOrganizations = savedInstanceState.getParcelableArrayList(EXTRA_FULL_ACCESS_ORGANIZATIONS);
        }

        // Views and adapters are rebuilt in onCreateView and onActivityCreated; they start as null
        // here.
        mFullAccessOrganizationsAdapter = null;
        mPaginatedFullAccessOrganizationsAdapterProxy = null;
        mNoFullAccessOrganizationsAdapterProxy = null;
        mFullAccessOrganizationsListView = null;
        mLoadMoreView = null;
        mNoDataView = null;

        mVisibleCouponIndexes = new HashSet<>();

        mGetFullAccessCategoryLoadParams = null;
        mLastGetFullAccessCategoryLoadResponse = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_full_access_category_load, container, false);

        mFullAccessOrganizationsListView = view.findViewById(R.id.list);
        mFullAccessOrganizationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // Positions refer to the expanded rows, so only coupon rows open a preview and
                // other rows do nothing on click.
                final Object expandedItem = mFullAccessOrganizationsAdapter.getExpandedItem(position);
                if (expandedItem instanceof Coupon) {
                    onCouponSelected((Coupon) expandedItem);
                }
            }
        });
        mFullAccessOrganizationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private boolean mIsScrolling = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checks once when scrolling starts and once when it settles to idle; a switch
                // between touch scroll and fling does not trigger a check.
                if (!mIsScrolling && (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)) {
                    mIsScrolling = true;
                    onVisibleListElementsChanged();
                } else if (mIsScrolling && scrollState == SCROLL_STATE_IDLE) {
                    mIsScrolling = false;
                    onVisibleListElementsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Not implemented
            }
        });
        mFullAccessOrganizationsListView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public final void onChildViewAdded(View parent, View child) {
                // Rows added during layout or scrolling also trigger a check, so coupons shown
                // without any scroll are still logged.
                onVisibleListElementsChanged();
            }

            @Override
            public final void onChildViewRemoved(View parent, View child) {
                // Removals trigger a check only while the fragment is visible.
                if (isVisible()) {
                    onVisibleListElementsChanged();
                }
            }
        });

        // Inflated without a parent; the proxies return these same single instances each time they
        // need a progress row or an empty view.
        mLoadMoreView = inflater.inflate(R.layout.view_list_item_load_more, null);
        mNoDataView = inflater.inflate(R.layout.view_no_results, null);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFullAccessOrganizationsAdapter = new FullAccessCategoryLoadAdapter(getActivity(), mFullAccessOrganizations);
        // The paging decisions are delegated to this fragment, which keeps the params and the last
        // response.
        mPaginatedFullAccessOrganizationsAdapterProxy = new PaginatedAdapterProxy(mFullAccessOrganizationsAdapter) {
            @Override
            protected boolean hasNextPage() {
                return CBFullAccessCategoryLoadFragment.this.hasNextPage();
            }

            @Override
            protected void loadNextPage() {
                CBFullAccessCategoryLoadFragment.this.loadNextPage();
            }

            @Override
            protected View getProgressView(View convertView, ViewGroup parent) {
                return mLoadMoreView;
            }
        };
        // The outer wrapper; it is disabled when a new category starts loading and enabled again
        // when any load finishes.
        mNoFullAccessOrganizationsAdapterProxy = new NoItemAdapterProxy(mPaginatedFullAccessOrganizationsAdapterProxy) {
            @Override
            protected final View getNoItemsView(View convertView, ViewGroup parent) {
                return mNoDataView;
            }
        };

        mFullAccessOrganizationsListView.setAdapter(mNoFullAccessOrganizationsAdapterProxy);

        // After recreation with a saved category, loading restarts from page 0, and that call
        // empties the restored list.
        if (mCategoryId != null) {
            loadFullAccessCategoryLoad(mCategoryId, mMarketId);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_CATEGORY_ID, mCategoryId);
        outState.putString(EXTRA_MARKET_ID, mMarketId);
        outState.putParcelableArrayList(EXTRA_FULL_ACCESS_ORGANIZATIONS, mFullAccessOrganizations);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle extras) {
        if (id == CBGetFullAccessCategoryLoadLoader.LOADER_ID) {
            // The params arrive in the extras bundle built by the private
            // loadFullAccessCategoryLoad.
            final CBGetFullAccessCategoryLoadParams params = extras.getParcelable(EXTRA_GET_FULL_ACCESS_CATEGORY_LOAD_PARAMS);
            return new CBGetFullAccessCategoryLoadLoader(getActivity(), params);
        }
        return super.onCreateLoader(id, extras);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object loaderResult) {
        final int loaderId = loader.getId();
        // Destroying the loader on every finish lets the next initLoader with the same id build a
        // new loader with new params instead of reusing the finished one.
        getLoaderManager().destroyLoader(loaderId);
        if (loaderId == CBGetFullAccessCategoryLoadLoader.LOADER_ID) {
            onLoadFullAccessCategoryLoadFinished((CBApiLoadResult<List<FullAccessOrganizationLoad>>) loaderResult);
        } else {
            super.onLoadFinished(loader, loaderResult);
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        getLoaderManager().destroyLoader(loader.getId());
        super.onLoaderReset(loader);
    }

    private final boolean hasNextPage() {
        // True before any response and after a non-200 response, so a failed page can be asked for
        // again; otherwise true only while pages remain, for example pageIndex 1 of pageCount 3
        // gives 2 < 3, but pageIndex 2 gives 3 < 3, which is false.
        return ((mGetFullAccessCategoryLoadParams != null) && ((mLastGetFullAccessCategoryLoadResponse == null) ||
                mLastGetFullAccessCategoryLoadResponse.getCode() != HttpURLConnection.HTTP_OK || mLastGetFullAccessCategoryLoadResponse.getPageIndex() + 1 < mLastGetFullAccessCategoryLoadResponse.getPageCount()));
    }

    private final void loadNextPage() {
        // Continues after the last page received; otherwise keeps the requested index, which is 0
        // when nothing has arrived yet and the failed page after a failed response.
        if (mLastGetFullAccessCategoryLoadResponse != null && mLastGetFullAccessCategoryLoadResponse.getCode() == HttpURLConnection.HTTP_OK) {
            mGetFullAccessCategoryLoadParams.setPageIndex(mLastGetFullAccessCategoryLoadResponse.getPageIndex() + 1);
        }
        // Sends the shared params object, now holding the page index to fetch.
        loadFullAccessCategoryLoad(mGetFullAccessCategoryLoadParams);
    }

    /**
     * Until onActivityCreated has built the adapter this only stores the ids, and
     * onActivityCreated then calls it again with them.
     */
    public final void loadFullAccessCategoryLoad(String categoryId, String marketId) {
        mCategoryId = categoryId;
        mMarketId = marketId;

        if (mFullAccessOrganizationsAdapter != null) {
            mNoFullAccessOrganizationsAdapterProxy.setEnabled(false);

            mLastGetFullAccessCategoryLoadResponse = null;

            // A new params object, so a page index from the previous category does not carry over.
            mGetFullAccessCategoryLoadParams = new CBGetFullAccessCategoryLoadParams();
            mGetFullAccessCategoryLoadParams.setPageIndex(0);
            mGetFullAccessCategoryLoadParams.setCategoryId(categoryId);
            mGetFullAccessCategoryLoadParams.setMarketId(marketId);

            mFullAccessOrganizations.clear();
            // Notifying with an empty list lets the paginating proxy ask for the first page again.
            mNoFullAccessOrganizationsAdapterProxy.notifyDataSetChanged();
        }
    }

    private final void loadFullAccessCategoryLoad(CBGetFullAccessCategoryLoadParams params) {
        final Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_GET_FULL_ACCESS_CATEGORY_LOAD_PARAMS, params);
        getLoaderManager().initLoader(CBGetFullAccessCategoryLoadLoader.LOADER_ID, extras, this);
    }

    private final void onLoadFullAccessCategoryLoadFinished(CBApiLoadResult<List<FullAccessOrganizationLoad>> result) {
        // Re-enabled for failed loads as well as successful ones.
        mNoFullAccessOrganizationsAdapterProxy.setEnabled(true);

        // The result may hold no response, which takes the error branch below.
        mLastGetFullAccessCategoryLoadResponse = (HttpPagedResponse<List<FullAccessOrganizationLoad>>) result.getResult();

        if (mLastGetFullAccessCategoryLoadResponse == null ||
                mLastGetFullAccessCategoryLoadResponse.getCode() != HttpURLConnection.HTTP_OK) {
            // On failure the response body is read as JSON, and the first error's message is shown
            // if there is one; otherwise a fixed string resource is shown.
            byte[] responseData = mLastGetFullAccessCategoryLoadResponse != null ? mLastGetFullAccessCategoryLoadResponse.getData() : null;
            String responseDataStr = (responseData != null && responseData.length > 0) ? new String(responseData) : null;
            String errorMessage = null;

            try {
                JSONObject json = responseDataStr != null ? new JSONObject(responseDataStr) : null;
                ResponseError responseError = json != null ? new ResponseError(json) : null;
                ResponseError.Error[] errors = responseError != null ? responseError.getErrors() : null;
                if (errors != null && errors.length > 0) {
                    errorMessage = errors[0].getMessage();
                }
            } catch (Throwable error) {
                Log.e(LOG_TAG, error.getMessage(), error);
            }

            Toast.makeText(getActivity(), errorMessage != null ? errorMessage : getString(R.string.KErrLoadingFullAccessOrganizationsLoad), Toast.LENGTH_LONG).show();
        } else {
            // The page index and count of this response are what hasNextPage and loadNextPage use
            // next.
            onFullAccessCategoryLoadLoaded(mLastGetFullAccessCategoryLoadResponse.getObject());
        }
    }

    private final void onFullAccessCategoryLoadLoaded(List<FullAccessOrganizationLoad> results) {
        // Each organization's coupons are stamped with its name before it is wrapped and appended;
        // a null or empty page only refreshes the list.
        if (results != null && results.size() > 0) {
            for (FullAccessOrganizationLoad result : results) {
                Coupon[] coupons = result.getCoupons();
                if (coupons != null && coupons.length > 0) {
                    for (Coupon coupon :  coupons) {
                        coupon.setOrganizationName(result.getName());
                    }
                }
                mFullAccessOrganizations.add(new CBFullAccessOrganizationLoad(result));
            }
        }
        mNoFullAccessOrganizationsAdapterProxy.notifyDataSetChanged();
    }

    /**
     * Example: with first visible position 5, last 8 and one header, four children are checked,
     * and child 2 maps to adapter position 5 + 2 - 1 = 6.
     */
    private final void onVisibleListElementsChanged() {
        final int firstVisibleItemPosition = mFullAccessOrganizationsListView.getFirstVisiblePosition();
        final int lastVisibleItemPosition = mFullAccessOrganizationsListView.getLastVisiblePosition();
        final int totalHeaderViewsCount = mFullAccessOrganizationsListView.getHeaderViewsCount();
        final int totalChildCount = lastVisibleItemPosition - firstVisibleItemPosition + 1;

        final Set<Integer> visibleItemIndexes = new HashSet<>();
        for (int i = 0; i < totalChildCount; i++) {
            final View childView = mFullAccessOrganizationsListView.getChildAt(i);
            // Only rows with the coupon item id count; organization rows and proxy rows are
            // ignored.
            if (childView.getId() == R.id.view_list_item_full_access_load_coupon) {
                final int visibleItemPosition = firstVisibleItemPosition + i - totalHeaderViewsCount;
                final Rect childViewBoundsGlobal = new Rect(0, 0, childView.getWidth(), childView.getHeight());
                final int heightGlobal = childViewBoundsGlobal.height();
                // This call shrinks the rect to the part of the child that is on screen, so a
                // clipped row has a smaller visible height and is not counted.
                mFullAccessOrganizationsListView.getChildVisibleRect(childView, childViewBoundsGlobal, null);
                final int heightVisible = childViewBoundsGlobal.height();
                // A row counts only when its full, non-zero height is visible.
                if (heightGlobal > 0 && heightGlobal == heightVisible) {
                    visibleItemIndexes.add(visibleItemPosition);
                }
            }
        }

        if (visibleItemIndexes.size() > 0) {
            List<CBEvent> events = new ArrayList<>();

            final AccountType accountType = CBApiManager.getInstance().getUserSession().getUserDetails().getAccountType();
            CBUnstructuredEventData unstructuredEventData = new CBUnstructuredEventData();
            // One data object is shared by every event in this batch; it holds refill for
            // FULL_ACCESS_PAID accounts and purchase for any other account type.
            unstructuredEventData.put(EVENT_PROPERTY_PREVIEW, accountType == AccountType.FULL_ACCESS_PAID ? EVENT_PROPERTY_VALUE_REFILL : EVENT_PROPERTY_VALUE_PURCHASE);

            for (Integer visibleItemIndex : visibleItemIndexes) {
                // Skips positions already seen at the last check and positions at or past the
                // adapter's count.
                if (!mVisibleCouponIndexes.contains(visibleItemIndex) && visibleItemIndex < mFullAccessOrganizationsAdapter.getCount()) {
                    final Object item = mFullAccessOrganizationsAdapter.getExpandedItem(visibleItemIndex);
                    if (item instanceof Coupon) {
                        final Coupon coupon = (Coupon) item;
                        events.add(new CBEvent(EventType.COUPON_LIST_VIEW).setCoupon(coupon).setUnstructuredData(unstructuredEventData));
                    }
                }
            }

            if (events.size() > 0) {
                // All new events from one check are logged in a single call.
                mLogger.log(events.toArray(new CBEvent[events.size()]));
            }
        }

        // The set is replaced, not merged, so a coupon that leaves the screen and comes back is
        // logged again.
        mVisibleCouponIndexes = visibleItemIndexes;
    }

    private final void onCouponSelected(Coupon coupon) {
        final Context activity = getActivity();
        final Intent intent = new Intent(activity, CBFullAccessCouponPreviewActivity.class);
        // The coupon is wrapped in CBCoupon to go into the intent, and the preview screen is
        // opened with the preview flag set.
        intent.putExtra("EXTRA_COUPON", new CBCoupon(coupon));
        intent.putExtra("EXTRA_RELOAD_REQUIRED", false);
        intent.putExtra("EXTRA_IS_PREVIEW", true);
        activity.startActivity(intent);
    }
}

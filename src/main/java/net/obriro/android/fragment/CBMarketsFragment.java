/*
 * Shows a list of markets fetched through a loader, keeps that list and the adapter's select mode
 * across saved instance state, and reports loaded lists and tapped markets to a listener. onCreate
 * restores state, onCreateView inflates the list and the empty-row view, and onActivityCreated
 * puts the adapter behind a proxy that can show that empty view, starting a load only when no
 * markets are held. onLoadFinished destroys the finished loader and passes its result on. A
 * success refills the shared list in place; a failure shows a toast with the response's first
 * error message or a fallback string.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.adapter.proxy.NoItemAdapterProxy;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.R;
import net.obriro.android.adapter.CBMarketsAdapter;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetMarketsLoader;
import net.obriro.android.api.model.CBMarket;
import net.obriro.sdk.model.Market;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public final class CBMarketsFragment extends CBBaseFragment {

    public interface Listener {

        void onMarketSelected(CBMarket market);

        void onMarketsLoaded(List<CBMarket> markets);
    }

    private static final String EXTRA_ADAPTER_SELECT_MODE = "EXTRA_ADAPTER_SELECT_MODE";
    private static final String EXTRA_MARKETS = "EXTRA_MARKETS";

    private Listener mListener;

    private CBMarketsAdapter mMarketsAdapter;
    private NoItemAdapterProxy mNoMarketsAdapterProxy;
    private View mNoMarketsView;
    private ListView mMarketsListView;

    public CBMarketsAdapter.SelectMode mAdapterSelectMode;

    /**
     * This is the same list object handed to the adapter in onActivityCreated, so onMarketsLoaded
     * clears and refills it rather than replacing it; a new list would leave the adapter showing
     * stale items.
     */
    private ArrayList<CBMarket> mMarkets;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapter and views are null until onActivityCreated, which is why setAdapterSelectMode
        // only stores the mode when called earlier.
        mListener = null;

        mMarketsAdapter = null;
        mNoMarketsAdapterProxy = null;
        mNoMarketsView = null;
        mMarketsListView = null;

        if (savedInstanceState == null) {
            mAdapterSelectMode = CBMarketsAdapter.SelectMode.RETURN;
            mMarkets = new ArrayList<CBMarket>();
        }
        else {
            mAdapterSelectMode = (CBMarketsAdapter.SelectMode)savedInstanceState.getSerializable(EXTRA_ADAPTER_SELECT_MODE);
            mMarkets = savedInstanceState.getParcelableArrayList(EXTRA_MARKETS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because the proxy returns this single view as its no-items
        // row.
        mNoMarketsView = layoutInflater.inflate(R.layout.view_list_item_no_markets, null);

        View layout = layoutInflater.inflate(R.layout.fragment_markets, container, false);

        mMarketsListView = (ListView) layout.findViewById(R.id.list_markets);
        mMarketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the proxy set as the list's adapter and is cast to CBMarket.
                onMarketSelected((CBMarket) parent.getItemAtPosition(position));
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMarketsAdapter = new CBMarketsAdapter(getActivity(), mMarkets);
        mMarketsAdapter.setSelectMode(mAdapterSelectMode);
        mNoMarketsAdapterProxy = new NoItemAdapterProxy(mMarketsAdapter) {
            @Override protected View getNoItemsView(View convertView, ViewGroup parent) {
                return mNoMarketsView;
            }
        };
        // The proxy stays disabled until a load finishes; onLoadMarketsFinished enables it, and
        // loadMarkets disables it again.
        mNoMarketsAdapterProxy.setEnabled(false);
        mMarketsListView.setAdapter(mNoMarketsAdapterProxy);

        // A restored non-empty list is shown without reloading; an empty list, including one
        // restored after a load that returned no markets, triggers a new load.
        if (mMarkets.size() == 0) this.loadMarkets();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter's mode matches mAdapterSelectMode, because setAdapterSelectMode updates
        // both.
        outState.putSerializable(EXTRA_ADAPTER_SELECT_MODE, mMarketsAdapter.getSelectMode());
        outState.putParcelableArrayList(EXTRA_MARKETS, mMarkets);
    }

    @Override public Loader onCreateLoader(int loaderID, Bundle args) {
        if (loaderID == CBGetMarketsLoader.LOADER_ID) {
            return new CBGetMarketsLoader(getActivity());
        }

        return super.onCreateLoader(loaderID, args);
    }

    @Override public void onLoadFinished(Loader loader, Object data) {
        int loaderID = loader.getId();
        // Destroying the loader once it delivers means the next initLoader call in loadMarkets
        // creates a fresh loader instead of redelivering this result.
        getLoaderManager().destroyLoader(loaderID);

        if (loaderID == CBGetMarketsLoader.LOADER_ID) {
            this.onLoadMarketsFinished((CBApiLoadResult<Market[]>)data);
        }
        else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override public void onLoaderReset(Loader loader) {
        int loaderID = loader.getId();
        getLoaderManager().destroyLoader(loaderID);

        super.onLoaderReset(loader);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public CBMarketsAdapter.SelectMode getAdapterSelectMode() {
        return mAdapterSelectMode;
    }

    public void setAdapterSelectMode(CBMarketsAdapter.SelectMode selectMode) {
        mAdapterSelectMode = selectMode;
        if (mMarketsAdapter != null) mMarketsAdapter.setSelectMode(mAdapterSelectMode);
    }

    private void loadMarkets() {
        // The progress indicator is keyed by this class hash code, and onLoadMarketsFinished hides
        // it with the same key.
        this.showIndeterminateProgress(CBGetMarketsLoader.class.hashCode());
        mMarketsListView.setVisibility(View.GONE);
        mNoMarketsAdapterProxy.setEnabled(false);

        getLoaderManager().initLoader(CBGetMarketsLoader.LOADER_ID, null, this);
    }

    private void onLoadMarketsFinished(CBApiLoadResult<Market[]> loadResult) {
        this.hideIndeterminateProgress(CBGetMarketsLoader.class.hashCode());
        mMarketsListView.setVisibility(View.VISIBLE);
        mNoMarketsAdapterProxy.setEnabled(true);

        HttpResponse response = loadResult.getResult();
        // Only a non-null response with status 200 counts as success; for example a 404 or a null
        // response goes to the error branch.
        if (response != null && response.getCode() == HttpURLConnection.HTTP_OK) {
            Market[] markets = (Market[]) response.getObject();
            this.onMarketsLoaded(markets);
        }
        else {
            byte[] responseData = (response != null) ? response.getData() : null;
            // The body is decoded with the platform default charset; a null or zero-length body
            // gives null and so no parsed message.
            String responseMessage = (responseData != null && responseData.length > 0) ? new String(responseData) : null;
            String errorMessage = null;

            try { // attempt to construct an error message to display to the user
                // Each step guards against null, so a missing body or missing errors array simply
                // leaves errorMessage null; a body that is not valid JSON throws, which is logged
                // and also leaves it null.
                JSONObject responseObject = (responseMessage != null) ? new JSONObject(responseMessage) : null;
                ResponseError responseError = (responseObject != null) ? new ResponseError(responseObject) : null;
                ResponseError.Error[] responseErrors = (responseError != null) ? responseError.getErrors() : null;
                errorMessage = (responseErrors != null && responseErrors.length > 0) ? responseErrors[0].getMessage() : null;
            }
            catch (Throwable x) {
                Log.e(LOG_TAG, x.getMessage(), x);
            }

            // The toast is only shown while the fragment is visible, so a result arriving in the
            // background produces no message.
            if (isVisible()) Toast.makeText(
                    getActivity(), (errorMessage != null) ? errorMessage : getString(R.string.KErrLoadingMarkets), Toast.LENGTH_LONG).show();
        }
    }

    private void onMarketsLoaded(Market[] markets) {
        mMarkets.clear();

        // A null array is treated like an empty one, leaving the list cleared.
        int numMarkets = (markets != null) ? markets.length : 0;
        if (numMarkets > 0) {
            for (int i = 0; i < numMarkets; i++) {
                mMarkets.add(new CBMarket(markets[i]));
            }
        }

        // The listener receives the live list, not a copy, so later loads change what it holds.
        if (mListener != null) mListener.onMarketsLoaded(mMarkets);

        mNoMarketsAdapterProxy.notifyDataSetChanged();
    }

    private void onMarketSelected(CBMarket selectedMarket) {
        if (mListener != null) mListener.onMarketSelected(selectedMarket);
    }
}

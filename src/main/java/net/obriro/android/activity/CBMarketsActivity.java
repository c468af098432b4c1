/*
 * Shows the market list through CBMarketsFragment and returns the market the user picks to the
 * caller as EXTRA_SELECTED_MARKET with RESULT_OK; leaving without a pick keeps RESULT_CANCELED.
 * The fragment's callbacks go to two protected methods that subclasses can override.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.adapter.CBMarketsAdapter;
import net.obriro.android.api.model.CBMarket;
import net.obriro.android.fragment.CBMarketsFragment;

/**
 * CBMarketsActivity displays the markets list UI
 *
 */
public class CBMarketsActivity extends CBBaseMenuActivity
{
    /** The extra key used to set the selected market in the result <code>Intent</code>. */
    public static final String EXTRA_SELECTED_MARKET = "EXTRA_SELECTED_MARKET";

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markets);

        CBMarketsFragment marketsFragment = (CBMarketsFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_markets);
        // RETURN select mode makes a tap report the market through onMarketSelected.
        marketsFragment.setAdapterSelectMode(CBMarketsAdapter.SelectMode.RETURN);
        marketsFragment.setListener(new CBMarketsFragment.Listener()
        {
            @Override
            public void onMarketsLoaded(List<CBMarket> markets)
            {
                CBMarketsActivity.this.onMarketsLoaded(markets);
            }

            @Override
            public void onMarketSelected(CBMarket market)
            {
                CBMarketsActivity.this.onMarketSelected(market);
            }
        });
        setResult(RESULT_CANCELED);
    }

    /**
     * Sets the result and finishes right away, so one selection ends the screen.
     */
    protected void onMarketSelected(CBMarket market)
    {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_SELECTED_MARKET, market);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Empty here; a hook for subclasses that need the loaded list.
     */
    protected void onMarketsLoaded(List<CBMarket> markets)
    {
    }

}

/*
 * Reuses the markets list with drill-down selection. Picking a market logs a tap event with the
 * market's name, then opens the full-access load screen for that market with the other-regions
 * selector hidden.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.adapter.CBMarketsAdapter;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBMarket;
import net.obriro.android.fragment.CBMarketsFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.UserSession;

/**
 * Presents a list of markets, which allows the user to drill down to a market's Full Access
 *  details.
 */
public final class CBFullAccessMarketsActivity extends CBMarketsActivity {
    // Event logging
    private static final String EVENT_PROPERTY_TYPE = "type";
    /**
     * Keys and values for the event's unstructured data. Each market tap records type=market,
     * value=<market name> and market=current.
     */
    private static final String EVENT_PROPERTY_VALUE = "value";
    private static final String EVENT_PROPERTY_MARKET = "market";
    private static final String EVENT_PROPERTY_VALUE_MARKET = "market";
    private static final String EVENT_PROPERTY_VALUE_CURRENT = "current";

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Looked up in onPostCreate, after onCreate has finished, and switched to drill-down mode
        // so that a tap selects a market and calls onMarketSelected.
        CBMarketsFragment marketsFragment =
                (CBMarketsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_markets);
        marketsFragment.setAdapterSelectMode(CBMarketsAdapter.SelectMode.DRILL_DOWN);
    }

    @Override
    protected void onMarketSelected(CBMarket market) {
        UserSession userSession = CBApiManager.getInstance().getUserSession();
        // Paid full-access users log a refill-details tap. Every other account type, FREE
        // included, logs the what's-inside tap.
        final AccountType accountType = userSession.getUserDetails().getAccountType();

        // Event logging
        CBLogger.getInstance().log(new CBEvent((accountType == AccountType.FULL_ACCESS_PAID) ?
                        EventType.TAP_REFILL_DETAILS : EventType.TAP_WHATS_INSIDE_FA)
                .setUnstructuredData(new CBUnstructuredEventData()
                        .put(EVENT_PROPERTY_TYPE, EVENT_PROPERTY_VALUE_MARKET)
                        .put(EVENT_PROPERTY_VALUE, market.getName())
                        .put(EVENT_PROPERTY_MARKET, EVENT_PROPERTY_VALUE_CURRENT)));

        Intent intent = new Intent(this, CBFullAccessLoadActivity.class);
        intent.putExtra(CBFullAccessLoadActivity.EXTRA_MARKET_ID, market.getId());
        // Overrides the target's default of true, so the load screen shows only the market chosen
        // here.
        intent.putExtra(CBFullAccessLoadActivity.EXTRA_SHOW_OTHER_REGIONS_SELECTOR, false);
        startActivity(intent);
    }
}

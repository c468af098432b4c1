/*
 * Hosts the full-access load fragment. It passes the fragment the other-regions selector flag,
 * which defaults to true, and loads it for the intent's market id, or with null params when no id
 * is given.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.api.params.CBGetFullAccessLoadParams;
import net.obriro.android.fragment.CBFullAccessLoadFragment;
import net.obriro.android.util.StringUtil;

/**
 * {@link CBFullAccessLoadFragment} presented in an activity, optionally for a given market.
 */
public final class CBFullAccessLoadActivity extends CBBaseMenuActivity {
    public static final String EXTRA_MARKET_ID = "EXTRA_MARKET_ID";
    public static final String EXTRA_SHOW_OTHER_REGIONS_SELECTOR = "EXTRA_SHOW_OTHER_REGIONS_SELECTOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the category screen, this one requests a load on every creation, including
        // recreation after a configuration change.
        Intent intent = getIntent();
        boolean showOtherRegionsSelector = intent.getBooleanExtra(EXTRA_SHOW_OTHER_REGIONS_SELECTOR,
                true);
        String marketId = intent.getStringExtra(EXTRA_MARKET_ID);

        setContentView(R.layout.activity_full_access_load);
        CBFullAccessLoadFragment fragment = (CBFullAccessLoadFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_full_access_load);
        fragment.setShowOtherRegionsSelector(showOtherRegionsSelector);
        if (StringUtil.length(marketId) > 0) {
            fragment.loadFullAccessLoad(marketId);
        } else {
            // The cast selects the params overload of loadFullAccessLoad, because a bare null
            // would be ambiguous between it and the String overload used above.
            fragment.loadFullAccessLoad((CBGetFullAccessLoadParams) null);
        }
    }
}

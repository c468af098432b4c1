/*
 * Shows a full-access category-load fragment. On first creation it starts loading that fragment
 * for the category and market ids taken from the launch intent, and a launch without a category id
 * closes the activity at once.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.R;
import net.obriro.android.fragment.CBFullAccessCategoryLoadFragment;
import net.obriro.android.util.StringUtil;

/**
 * {@link CBFullAccessCategoryLoadFragment} presented in an activity.
 */
public final class CBFullAccessCategoryLoadActivity extends CBBaseMenuActivity {
    public static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";
    public static final String EXTRA_MARKET_ID = "EXTRA_MARKET_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_access_category_load);
        CBFullAccessCategoryLoadFragment fragment =
                (CBFullAccessCategoryLoadFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_full_access_category_load);
        // Skipped on recreation, so a restored activity does not start a second load or finish
        // again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            final String categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID);
            final String marketId = intent.getStringExtra(EXTRA_MARKET_ID);
            // Only the category id is required. The market id is passed as read and may be null.
            if (StringUtil.length(categoryId) > 0) {
                fragment.loadFullAccessCategoryLoad(categoryId, marketId);
            } else {
                finish();
            }
        }
    }
}

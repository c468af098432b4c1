package net.obriro.android.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.R;
import net.obriro.android.fragment.CBContextHelpFragment;

/**
 * Shows context help hints once their counters reach configured thresholds. onCreate increments
 * DISCOVER_VIEW_COUNT, so the first display stores 1. The search hint needs the menu to be
 * visible, the hint to be unacknowledged, and the view count to be at least the configured count.
 * With a count of 3, the hint appears from the third display on until it is acknowledged.
 * DISCOVER_MENU_OPTION_PRESSED_COUNT is never incremented in this class.
 */
public final class CBDiscoverActivity extends CBBaseMenuActivity {

    //
    // Member data
    //

    private final CBContextHelpManager  mContextHelpManager = CBContextHelpManager.getInstance();
    /**
     * This supplies the localized bubble messages for both hints.
     */
    private final CBLocalizationManager mLocalizationManager = CBLocalizationManager.getInstance();
    /**
     * A missing threshold key defaults to Integer.MAX_VALUE, which in practice keeps that hint
     * from showing.
     */
    private final CBConfigsManager      mConfigsManager = CBConfigsManager.getInstance();

    //
    // CBBaseMenuActivity overrides
    //

    @Override
    protected final MenuOption getSelectedMenuOption() {
        // Report discover menu option as selected
        return MenuOption.DISCOVER;
    }

    //
    // Context help
    //

    @Override
    protected void handleContextHelp() {
        // Allow super class to run
        super.handleContextHelp();

        // Check if the menu is visible
        if (isMenuVisible()) {
            // Check if we should display hint about search in the menu
            if (!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_DISCOVER_MENU_SEARCH.id)) {
                // Get number of times the activity has been displayed
                final int activityDisplayCount
                        = mContextHelpManager.getProperty("DISCOVER_VIEW_COUNT", 1);
                // Get number of activity displays after which this hint should be shown
                final int discoverViewCount
                        = mConfigsManager.getInt("app_context_onboarding_discover_screen_search_discover_view_count",
                        Integer.MAX_VALUE);

                // Check if conditions are met
                if (activityDisplayCount >= discoverViewCount) {
                    // Display hint for menu item search
                    showContextHelp(CBContextHelpManager.HINT_DISCOVER_MENU_SEARCH,
                            new CBContextHelpFragment.DisplayParameters.Builder()
                                    .setHighlightView(findViewById(MenuOption.SEARCH.id), 4)
                                    .setHighlightRelativeAnchorPoint(0.5f, 0f)
                                    .setBubbleRoundedCorners(true, true, true, true)
                                    .setBubbleArrowGravity(Gravity.BOTTOM)
                                    .setBubbleRelativeAnchorPoint(0.5f, 1f)
                                    .setBubbleAnchorOffset(0f, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                    .setBubbleIconResId(CBContextHelpManager.HINT_DISCOVER_MENU_SEARCH.iconResId)
                                    .setBubbleMessage(mLocalizationManager.getString(CBContextHelpManager.HINT_DISCOVER_MENU_SEARCH.localizationKey)));
                }
            }
        }

        // Check if we should display hint about discover tab in the menu
        if (!mContextHelpManager.isAcknowledged(CBContextHelpManager.HINT_DISCOVER_POPULAR_NEARBY.id)) {
            // Get number of times pressing on discover tab happened
            final int discoverTabPressedCount
                    = mContextHelpManager.getProperty("DISCOVER_MENU_OPTION_PRESSED_COUNT", 1);
            // Get number of times discover tab should be pressed to show this hint
            final int discoverTabPressedCountTarget
                    = mConfigsManager.getInt("app_context_onboarding_discover_screen_popular_discover_tab_pressed_count",
                    Integer.MAX_VALUE);

            // Check if conditions are met
            if (discoverTabPressedCount >= discoverTabPressedCountTarget) {
                // Display hint for popular tab
                showContextHelp(CBContextHelpManager.HINT_DISCOVER_POPULAR_NEARBY,
                        new CBContextHelpFragment.DisplayParameters.Builder()
                                .setHighlightView(findViewById(R.id.option_popular), 5)
                                .setHighlightRelativeAnchorPoint(0.5f, 0f)
                                .setBubbleRoundedCorners(true, true, true, true)
                                .setBubbleArrowGravity(Gravity.BOTTOM)
                                .setBubbleRelativeAnchorPoint(0.5f, 1f)
                                .setBubbleAnchorOffset(0f, -getResources().getDimensionPixelSize(R.dimen.KSpacingXSmall))
                                .setBubbleIconResId(CBContextHelpManager.HINT_DISCOVER_POPULAR_NEARBY.iconResId)
                                .setBubbleMessage(mLocalizationManager.getString(CBContextHelpManager.HINT_DISCOVER_POPULAR_NEARBY.localizationKey)));
            }
        }
    }

    //
    // CBBaseActivity overrides
    //

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Allow super class to run
        super.onCreate(savedInstanceState);

        // Increment number of times this screen has been displayed
        mContextHelpManager.setProperty("DISCOVER_VIEW_COUNT",
                mContextHelpManager.getProperty("DISCOVER_VIEW_COUNT", 0) + 1);

        // Hide the title bar
        setTitleVisibility(View.GONE);

        // Set layout
        setContentView(R.layout.activity_discover);
    }
}

/*
 * Shows the offline dashboard, or redirects when the app is online. If the ONLINE_CHECK extra is
 * true (its default) and the application reports ONLINE networking mode, it starts the root
 * activity carrying a feed intent and finishes without building any UI. Otherwise it adds a search
 * icon to the title bar, inflates the dashboard layout and keeps the dashboard fragment, so the
 * search button can reveal the fragment's search container.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.fragment.CBOfflineDashboardFragment;

public final class CBOfflineDashboardActivity extends CBBaseLocationAwareActivity {

    public static final String EXTRA_ONLINE_CHECK = "ONLINE_CHECK";

    private CBOfflineDashboardFragment mOfflineDashboardFragment;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as true, so a caller must pass false explicitly to see the
        // dashboard while online.
        boolean onlineCheck = getIntent().getBooleanExtra(EXTRA_ONLINE_CHECK, true);
        CBApplication application = (CBApplication)CBApplication.getInstance();

        if (onlineCheck && application.getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
            Intent feedIntent = new Intent(this, CBFeedActivity.class);

            Intent rootIntent = new Intent(this, CBRootActivity.class);
            rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rootIntent.putExtra("EXTRA_FORWARD_ACTIVITY_INTENT", feedIntent);

            startActivity(rootIntent);
            finish();

            // Returning here skips all UI setup, so mOfflineDashboardFragment stays null on this
            // path.
            return;
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int viewId = v.getId();

                switch (viewId) {
                    case R.id.button_search:
                        onSearchButtonPressed();
                        break;
                }
            }
        };

        LayoutInflater layoutInflater = getLayoutInflater();

        // The button is inflated without a parent so it can be handed to the title bar. Its id is
        // set here so the listener's switch recognises it.
        ImageButton searchButton = (ImageButton)layoutInflater.inflate(R.layout.view_title_bar_icon_button, null);
        searchButton.setImageResource(R.drawable.icon_title_bar_search);
        searchButton.setId(R.id.button_search);
        searchButton.setOnClickListener(clickListener);

        addTitleViewRight(searchButton);

        setContentView(R.layout.activity_offline_dashboard);
        setTitle(getString(R.string.KOfflineMode));

        // The fragment comes from the inflated layout, so it can only be found after
        // setContentView.
        mOfflineDashboardFragment = (CBOfflineDashboardFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_offline_dashboard);
    }

    private void onSearchButtonPressed() {
        mOfflineDashboardFragment.setSearchContainerVisibility(View.VISIBLE);
    }
}

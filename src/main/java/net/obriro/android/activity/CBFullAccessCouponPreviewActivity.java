/*
 * Extends the coupon details screen with a button that opens the purchase screen on its purchase
 * tab. The button is created in onCreate only when the layout has an action-button container and
 * the app is online. Each setup call then labels it according to the current account type.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBCoupon;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.widget.CBButton;
import net.obriro.sdk.model.AccountType;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;

/**
 * Coupon details with an upsell to get Full Access.
 */
public class CBFullAccessCouponPreviewActivity extends CBCouponDetailsActivity {
    /**
     * Null when offline or when the layout lacks the container. setup checks for null before
     * labelling the button.
     */
    private CBButton mGetFullAccessButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup actionButtonsContainer =
                (ViewGroup) findViewById(R.id.container_action_buttons);
        if ((actionButtonsContainer != null) &&
                (getNetworkingMode() == CBApplication.NetworkingMode.ONLINE)) {
            // Inflated with the container as parent but not attached (false), so its layout params
            // resolve against the container. It is added explicitly below.
            mGetFullAccessButton = (CBButton)
                    getLayoutInflater().inflate(R.layout.view_button_primary,
                            actionButtonsContainer, false);
            mGetFullAccessButton.setAllCaps(false);
            mGetFullAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGetFullAccessButtonPressed();
                }
            });

            actionButtonsContainer.addView(mGetFullAccessButton,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void setup(CBLocation location, CBCoupon coupon, boolean hasLoaded) {
        super.setup(location, coupon, hasLoaded);

        if (mGetFullAccessButton != null) {
            UserSession userSession = CBApiManager.getInstance().getUserSession();
            // A missing session or missing details yields a null account type, which falls through
            // to the refill label.
            UserDetails userDetails = (userSession != null) ? userSession.getUserDetails() : null;
            AccountType accountType = (userDetails != null) ? userDetails.getAccountType() : null;
            // FREE accounts see the get label, and every other account type, including null, sees
            // the refill label.
            mGetFullAccessButton.setText((accountType == AccountType.FREE) ? R.string.KGetFullAccess :
                    R.string.KRefillFullAccess);
        }
    }

    private void onGetFullAccessButtonPressed() {
        Intent intent = new Intent(this, CBPurchaseActivity.class);
        intent.putExtra("EXTRA_SELECTED_TAB", R.id.radio_tab_purchase);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing purchase activity in the task forward and
        // closes the screens above it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}

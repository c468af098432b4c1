/*
 * Shows the affiliate update result in a layout-declared fragment and, when the fragment reports
 * dismissal, opens the locations list filtered to popular, free and full-access coupons, sorted
 * nearby within the user's market radius, and then finishes. A missing result extra finishes the
 * activity before any layout is set.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.fragment.CBAffiliateUpdateResultFragment;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;

public final class CBAffiliateUpdateResultActivity extends CBBaseAuthenticatedActivity {

	public static final String EXTRA_UPDATE_AFFILIATE_RESULT			= "UPDATE_AFFILIATE_RESULT";

	// Fields - state
	
	private CBAffiliateUpdateResultFragment mAffiliateUpdateResultFragment;
	
	// Lifecycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		CBUpdateAffiliateResult updateAffiliateResult = intent.getParcelableExtra(EXTRA_UPDATE_AFFILIATE_RESULT);
		// Without the result there is nothing to show, so the activity ends early.
		if (updateAffiliateResult == null) {
			Log.w(LOG_TAG, String.format("Missing extra %1$s", EXTRA_UPDATE_AFFILIATE_RESULT));
			
			finish();
			return;
		}
		
		setContentView(R.layout.activity_affiliate_update_result);
		
		FragmentManager fm = getSupportFragmentManager();
		
		// The fragment comes from the layout, so it is looked up by id and then given the result
		// and listener.
		mAffiliateUpdateResultFragment = (CBAffiliateUpdateResultFragment) fm.findFragmentById(R.id.fragment_affiliate_update_result);
		mAffiliateUpdateResultFragment.setUpdateAffiliateResult(updateAffiliateResult);
		mAffiliateUpdateResultFragment.setListener(new CBAffiliateUpdateResultFragment.Listener() {
			@Override
			public void onDismiss() {
				CBAffiliateUpdateResultActivity.this.onDismiss();
			}
		});
	}
	
	// Private helpers
	
	private final void onDismiss() {
		
		// Needs an active user session for the market radius.
		UserDetails userDetails = CBApiManager.getInstance().getUserSession().getUserDetails();

		CBGetLocationsParams getLocationsParams = new CBGetLocationsParams();
		getLocationsParams.setLabel(getString(R.string.KPopular));
		getLocationsParams.setFreeCouponsFilter(true);
		getLocationsParams.setFullAccessCouponsFilter(true);
		getLocationsParams.setRadius(userDetails.getMarketRadius());
		getLocationsParams.setPopularCouponsFilter(true);
		getLocationsParams.setSortOption(SortOption.NEARBY);
		
		Intent getLocationsIntent = new Intent(this, CBLocationsActivity.class);
		getLocationsIntent.putExtra("EXTRA_GET_LOCATIONS_PARAMS", getLocationsParams);
		// CLEAR_TOP reuses an existing locations activity in the task and removes those above it.
		getLocationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(getLocationsIntent);
		
		finish();
	}

}

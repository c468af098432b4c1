/*
 * Hosts the affiliate trial claim fragment, passing it the update result from the intent and
 * acting on its outcome. A missing extra finishes the activity before any layout is set. On a
 * claim, a non-empty redirect deep link opens the feed activity carrying that link; otherwise the
 * locations list opens with popular, free and full-access filters, nearby sorting and the user's
 * market radius. Back presses go to the fragment instead of closing the activity directly.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBClaimAffiliateTrialResult;
import net.obriro.android.api.model.CBUpdateAffiliateResult;
import net.obriro.android.api.params.CBGetLocationsParams;
import net.obriro.android.fragment.CBAffiliateTrialClaimFragment;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.SortOption;
import net.obriro.sdk.model.UserDetails;

public final class CBAffiliateTrialClaimActivity extends CBBaseAuthenticatedActivity {

	public static final String EXTRA_UPDATE_AFFILIATE_RESULT			= "UPDATE_AFFILIATE_RESULT";

	// Fields - state
	
	private CBAffiliateTrialClaimFragment mAffiliateTrialClaimFragment;
	
	// Lifecycle
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		CBUpdateAffiliateResult updateAffiliateResult = intent.getParcelableExtra(EXTRA_UPDATE_AFFILIATE_RESULT);
		// Without this extra the fragment has nothing to show, so the activity ends before
		// inflating its layout.
		if (updateAffiliateResult == null) {
			Log.w(LOG_TAG, String.format("Missing extra %1$s", EXTRA_UPDATE_AFFILIATE_RESULT));
			
			finish();
			return;
		}
		
		setTitleVisibility(View.GONE);
		setContentView(R.layout.activity_affiliate_trial_claim);
		
		FragmentManager fm = getSupportFragmentManager();
		
		// The fragment is declared in the layout, so it is found by id rather than added.
		mAffiliateTrialClaimFragment = (CBAffiliateTrialClaimFragment) fm.findFragmentById(R.id.fragment_affiliate_trial_claim);
		mAffiliateTrialClaimFragment.setUpdateAffiliateResult(updateAffiliateResult);
		mAffiliateTrialClaimFragment.setListener(new CBAffiliateTrialClaimFragment.Listener() {
			@Override
			public void onCancel() {
				onAffiliateTrialClaimCancel();
			}
			
			@Override
			public void onClaimed(CBClaimAffiliateTrialResult claimAffiliateTrialResult) {
				onAffiliateTrialClaimed(claimAffiliateTrialResult);
			}			
		});
	}
	
	@Override
	public final void onBackPressed() {
		// The default back handling is not called; the fragment receives the press instead.
		mAffiliateTrialClaimFragment.onBackPressed();
	}
	
	// Private helpers
	
	private final void onAffiliateTrialClaimCancel() {
		finish();
	}
	
	private final void onAffiliateTrialClaimed(CBClaimAffiliateTrialResult claimAffiliateTrialResult) {
		
		String deepLink = (claimAffiliateTrialResult != null) ? claimAffiliateTrialResult.getRedirectDeepLink() : null;
		
		// An empty deep link falls through to the locations list.
		if (StringUtil.length(deepLink) > 0) {
			Intent feedIntent = new Intent(this, CBFeedActivity.class);
			// CLEAR_TOP reuses an existing feed activity in the task and removes those above it.
			feedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Uri deepLinkUri = Uri.parse(deepLink);
			feedIntent.putExtra("EXECUTABLE_DEEP_LINK", deepLinkUri);
			
			startActivity(feedIntent);
		} else {			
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
			getLocationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(getLocationsIntent);
		}
		
		// Finishes after either navigation path.
		finish();
	}

}

/*
 * Shows one punchcard's details in a fragment declared in the layout and can return a redemption
 * to the caller. The punchcard, location and reload flag come from the launching intent and reach
 * the fragment only on first creation; on recreation setData is not called again. The result stays
 * RESULT_CANCELED unless the fragment reports a redemption.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.fragment.CBPunchcardDetailsFragment;

public final class CBPunchcardDetailsActivity extends CBBaseMenuActivity {

	public static final String EXTRA_PUNCHCARD = "EXTRA_PUNCHCARD";
	public static final String EXTRA_LOCATION = "EXTRA_LOCATION";
	public static final String EXTRA_RELOAD_REQUIRED = "EXTRA_RELOAD_REQUIRED";
	public static final String EXTRA_REDEMPTION = "EXTRA_REDEMPTION";

	private CBPunchcardDetailsFragment mPunchcardDetailsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.KReward));
		setContentView(R.layout.activity_punchcard_details);
		// The menu shows only in ONLINE networking mode, checked once at creation.
		setMenuVisibility(getNetworkingMode() == CBApplication.NetworkingMode.ONLINE);

		mPunchcardDetailsFragment = (CBPunchcardDetailsFragment)
				getSupportFragmentManager().findFragmentById(R.id.fragment_punchcard_details);
		mPunchcardDetailsFragment.setFragmentListener(mPunchcardDetailsFragmentListener);
		
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			CBPunchcard punchcard = intent.getParcelableExtra(EXTRA_PUNCHCARD);
			CBLocation location = intent.getParcelableExtra(EXTRA_LOCATION);
			// A missing reload extra counts as false.
			boolean reloadRequired = intent.getBooleanExtra(EXTRA_RELOAD_REQUIRED, false);
			mPunchcardDetailsFragment.setData(punchcard, location, reloadRequired);
		}
		// Set on every creation; only a reported redemption replaces it.
		setResult(RESULT_CANCELED);
	}

	private CBPunchcardDetailsFragment.FragmentListener mPunchcardDetailsFragmentListener = new CBPunchcardDetailsFragment.FragmentListener() {
		public void onPunchcardRedemption(CBRedemption redemption)	{
			CBPunchcardDetailsActivity.this.onPunchcardRedemption(redemption);
		}
	};

	/**
	 * The redemption goes back under EXTRA_REDEMPTION with RESULT_OK, and the activity closes
	 * straight away.
	 */
	private void onPunchcardRedemption(CBRedemption redemption) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_REDEMPTION, redemption);
		setResult(RESULT_OK, intent);
		finish();
	}
}

/*
 * Lists every punchcard, using the ALL filter. The list is reloaded when the activity is created,
 * after returning from the location screen, after a scan and after a redemption. Tapping a card
 * that still needs punches opens the closest-location screen. A full card opens the details
 * screen. Both screens are started for a result, which routes back through onActivityResult.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBClosestOrganizationLocationActivity;
import net.obriro.android.activity.CBPunchcardDetailsActivity;
import net.obriro.android.adapter.MixedPunchcardsAdapter;
import net.obriro.android.adapter.PunchcardsAdapter;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetClosestOrganizationLocationParams;
import net.obriro.android.api.params.CBGetPunchcardsParams;
import net.obriro.sdk.requests.params.GetPunchcardsParams;

public final class CBAllPunchcardsListFragment extends CBBasePunchcardsListFragment {

	/**
	 * Both codes are drawn from the shared counter when the class loads, so they differ from each
	 * other by one.
	 */
	private static final int REQUEST_CODE_PUNCHCARD_DETAILS = ++REQUEST_CODE_GENERATOR;
	private static final int REQUEST_CODE_LOCATION_DETAILS = ++REQUEST_CODE_GENERATOR;

	private PunchcardsAdapter mPunchcardsAdapter;

	/**
	 * Built once, with its filter set in the constructor, and reused for every reload.
	 */
	private final CBGetPunchcardsParams mGetPunchcardsParams = new CBGetPunchcardsParams();

	public CBAllPunchcardsListFragment() {
		super();

		mGetPunchcardsParams.setFilter(GetPunchcardsParams.Filter.ALL);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadPunchcards(mGetPunchcardsParams);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PUNCHCARD_DETAILS) {
			// Only a RESULT_OK return carries a redemption. It is read from the intent and handled
			// as a redemption, which reloads the list.
			if (resultCode == Activity.RESULT_OK) {
				onPunchcardRedeemed((CBRedemption)data.getParcelableExtra("EXTRA_REDEMPTION"));
			}
		} else if (requestCode == REQUEST_CODE_LOCATION_DETAILS) {
			// The location screen triggers a reload whatever result code it returns.
			loadPunchcards(mGetPunchcardsParams);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected PunchcardsAdapter getPunchcardsAdapter(Context context, List< CBPunchcard > punchcards) {
		// The adapter is created on the first call and that same instance is returned by later
		// calls.
		if (mPunchcardsAdapter == null) {
			mPunchcardsAdapter = new MixedPunchcardsAdapter< CBPunchcard >(context, punchcards);
		}

		return mPunchcardsAdapter;
	}

	@Override
	protected final void onPunchcardItemClicked(CBPunchcard punchcard, View view, int position) {
		// For example, 3 of 10 punches opens the location screen, while 10 of 10 opens the details
		// screen.
		if (punchcard.getPunches() < punchcard.getPunchesRequired()) {
			CBGetClosestOrganizationLocationParams params = new CBGetClosestOrganizationLocationParams();
			params.setOrganizationId(punchcard.getOrganizationId());
			params.setPunchcardId(punchcard.getPunchcardId());

			Intent intent = new Intent(getActivity(), CBClosestOrganizationLocationActivity.class);
			intent.putExtra("CLOSEST_ORGANIZATION_LOCATION_PARAMS",
					params);
			intent.putExtra("DEFAULT_TAB_ID",
					R.id.checkbox_punchcards);
			startActivityForResult(intent, REQUEST_CODE_LOCATION_DETAILS);
		} else {
			Intent intent = new Intent(getActivity(), CBPunchcardDetailsActivity.class);
			intent.putExtra("EXTRA_PUNCHCARD", punchcard);
			// The tapped card itself travels in the intent, with the reload flag set to false.
			intent.putExtra("EXTRA_RELOAD_REQUIRED", false);
			startActivityForResult(intent, REQUEST_CODE_PUNCHCARD_DETAILS);
		}
	}

	@Override
	protected final void onPunchcardScanComplete(CBPunchcard[] punchcards) {
		// The list reload starts before the base class handles the scanned cards.
		loadPunchcards(mGetPunchcardsParams);

		super.onPunchcardScanComplete(punchcards);
	}

	@Override
	protected final void onPunchcardRedeemed(CBRedemption redemption) {
		loadPunchcards(mGetPunchcardsParams);

		super.onPunchcardRedeemed(redemption);
	}

}

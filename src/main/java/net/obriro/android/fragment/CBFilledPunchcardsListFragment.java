/*
 * Shows the user's punchcards restricted to filled ones and reloads that list whenever a scan
 * completes or a card is redeemed. One params object carrying the FILLED filter is built in the
 * constructor and reused for every load, and one adapter is created lazily and then reused.
 * Tapping a card opens the details screen for a result, and an OK result carrying a redemption
 * goes through the same redeemed handler as a redemption seen here.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.obriro.android.activity.CBPunchcardDetailsActivity;
import net.obriro.android.adapter.FilledPunchcardsAdapter;
import net.obriro.android.adapter.PunchcardsAdapter;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetPunchcardsParams;
import net.obriro.sdk.requests.params.GetPunchcardsParams;

public final class CBFilledPunchcardsListFragment extends CBBasePunchcardsListFragment {

    /**
     * Pre-increments the inherited counter once, when the class loads, to give the details screen
     * request its own code.
     */
    private static final int REQUEST_CODE_PUNCHCARD_DETAILS = ++REQUEST_CODE_GENERATOR;

    private final CBGetPunchcardsParams mGetPunchcardsParams;

    private PunchcardsAdapter mPunchcardsAdapter;

    public CBFilledPunchcardsListFragment() {
        super();

        // Built once, so every reload sends the same FILLED filter.
        mGetPunchcardsParams = new CBGetPunchcardsParams();
        mGetPunchcardsParams.setFilter(GetPunchcardsParams.Filter.FILLED);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load waits until the host activity exists.
        loadPunchcards(mGetPunchcardsParams);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PUNCHCARD_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                // A redemption made on the details screen is handled like a local one: the list
                // reloads and the base class is notified.
                final CBRedemption redemption = data.getParcelableExtra("EXTRA_REDEMPTION");
                onPunchcardRedeemed(redemption);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final PunchcardsAdapter getPunchcardsAdapter(Context context, List<CBPunchcard> punchcards) {
        // Created only on the first call; later calls return that adapter and ignore the new
        // context and list.
        if (mPunchcardsAdapter == null) {
            mPunchcardsAdapter = new FilledPunchcardsAdapter<>(context, punchcards);
        }
        return mPunchcardsAdapter;
    }

    @Override
    protected final void onPunchcardItemClicked(CBPunchcard punchcard, View itemView, int position) {
        final Intent intent = new Intent(getActivity(), CBPunchcardDetailsActivity.class);
        intent.putExtra("EXTRA_PUNCHCARD", punchcard);
        intent.putExtra("EXTRA_RELOAD_REQUIRED", false);
        // Started for a result so that onActivityResult can pick up a redemption made on the
        // details screen.
        startActivityForResult(intent, REQUEST_CODE_PUNCHCARD_DETAILS);
    }

    @Override
    protected final void onPunchcardScanComplete(CBPunchcard[] punchcardsToRefresh) {
        // The whole filled list is fetched again rather than only punchcardsToRefresh, and the
        // reload is requested before the base class handles the scan.
        loadPunchcards(mGetPunchcardsParams);
        super.onPunchcardScanComplete(punchcardsToRefresh);
    }

    @Override
    protected final void onPunchcardRedeemed(CBRedemption redemption) {
        loadPunchcards(mGetPunchcardsParams);
        super.onPunchcardRedeemed(redemption);
    }
}

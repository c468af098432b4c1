/*
 * Lists the user's active punchcards. One request object, set to the ACTIVE filter, is built when
 * the fragment is constructed and reused for every load. The list loads once the activity is
 * created and reloads after returning from the location screen, after a scan completes and after a
 * redemption. Tapping a card opens the closest organization location screen for a result.
 */
package net.obriro.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.activity.CBClosestOrganizationLocationActivity;
import net.obriro.android.adapter.ActivePunchcardsAdapter;
import net.obriro.android.adapter.PunchcardsAdapter;
import net.obriro.android.api.model.CBPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.api.params.CBGetClosestOrganizationLocationParams;
import net.obriro.android.api.params.CBGetPunchcardsParams;
import net.obriro.sdk.requests.params.GetPunchcardsParams;

public final class CBActivePunchcardsListFragment extends CBBasePunchcardsListFragment {

    /**
     * Incrementing the shared static counter gives this class its own request code when the class
     * is initialized.
     */
    private static final int REQUEST_CODE_LOCATION_DETAILS = ++REQUEST_CODE_GENERATOR;

    /**
     * The filter is set once in the constructor, and every reload sends this same instance.
     */
    private final CBGetPunchcardsParams mGetPunchcardsParams = new CBGetPunchcardsParams();

    private PunchcardsAdapter mPunchcardsAdapter;

    public CBActivePunchcardsListFragment() {
        mGetPunchcardsParams.setFilter(GetPunchcardsParams.Filter.ACTIVE);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPunchcards(mGetPunchcardsParams);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_LOCATION_DETAILS) {
            // Reloads whatever result code came back, since the user may have scanned or redeemed
            // on that screen.
            loadPunchcards(mGetPunchcardsParams);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final PunchcardsAdapter getPunchcardsAdapter(final Context context, final List<CBPunchcard> items) {
        // The adapter is created lazily and then reused. Later calls return it and ignore their
        // context and items arguments.
        if (mPunchcardsAdapter == null) {
            mPunchcardsAdapter = new ActivePunchcardsAdapter<>(context, items);
        }
        return mPunchcardsAdapter;
    }

    @Override
    protected final void onPunchcardItemClicked(final CBPunchcard punchcard, final View view, final int position) {
        final CBGetClosestOrganizationLocationParams params = new CBGetClosestOrganizationLocationParams();
        params.setOrganizationId(punchcard.getOrganizationId());
        params.setPunchcardId(punchcard.getPunchcardId());

        final Intent intent = new Intent(getActivity(), CBClosestOrganizationLocationActivity.class);
        // The target activity reads these extras by these exact keys. DEFAULT_TAB_ID selects its
        // punchcards tab.
        intent.putExtra("CLOSEST_ORGANIZATION_LOCATION_PARAMS", params);
        intent.putExtra("DEFAULT_TAB_ID", R.id.checkbox_punchcards);
        startActivityForResult(intent, REQUEST_CODE_LOCATION_DETAILS);
    }

    @Override
    protected final void onPunchcardScanComplete(final CBPunchcard[] punchcards) {
        // The reload is queued before the base class handles the scan, and the same order is used
        // after a redemption below.
        loadPunchcards(mGetPunchcardsParams);
        super.onPunchcardScanComplete(punchcards);
    }

    @Override
    protected final void onPunchcardRedeemed(final CBRedemption redemption) {
        loadPunchcards(mGetPunchcardsParams);
        super.onPunchcardRedeemed(redemption);
    }
}

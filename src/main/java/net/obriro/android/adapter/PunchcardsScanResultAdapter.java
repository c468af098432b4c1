/*
 * Shows punchcards as non-clickable rows by taking each row built by MixedPunchcardsAdapter and
 * hiding its action part: the scan container on active rows and the arrow image on filled rows.
 * Every position is reported as disabled.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.obriro.android.R;
import net.obriro.sdk.model.Punchcard;

public final class PunchcardsScanResultAdapter<T extends Punchcard> extends
        MixedPunchcardsAdapter<T> {

    public PunchcardsScanResultAdapter(final Context context, final List<T> data) {

        super(context, data);

    }

    @Override
    public final boolean areAllItemsEnabled() {

        return false;

    }

    /**
     * Returns false for every position, matching areAllItemsEnabled.
     */
    @Override
    public final boolean isEnabled(final int adapterPosition) {

        return false;

    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {

        final View finalView = super.getView(position, view, parent);

        // Chooses by the row's id; rows with any other id are returned unchanged. Hiding runs on
        // every bind, for fresh and recycled rows alike.
        switch (finalView.getId()) {

        case R.id.view_list_item_punchcard_active:
            finalView.findViewById(R.id.container_scan).setVisibility(View.GONE);
            break;

        case R.id.view_list_item_punchcard_filled:
            finalView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
            break;

        default:
            break;

        }

        return finalView;

    }

}

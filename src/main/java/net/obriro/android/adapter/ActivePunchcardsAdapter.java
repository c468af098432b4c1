/*
 * Adapter that shows each punchcard in its list as an active punchcard. getView passes the item at
 * the position and the recycled view to the inherited getActivePunchcardView, which builds the
 * row.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.obriro.sdk.model.Punchcard;

/**
 * A <code>PunchcardsAdapter</code> that displays a list of <code>Punchcard</code> as active punchcards.
 */
public final class ActivePunchcardsAdapter<T extends Punchcard> extends PunchcardsAdapter<T> {
    // ------------
    // Constructors
    // ------------

	public ActivePunchcardsAdapter(Context context, List<T> punchcards) {
		super(context, punchcards);
	}

	// -----------------------------
	// BaseListAdapter Implementation
	// -----------------------------

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// The item is used only through the Punchcard type the row builder accepts.
		Punchcard punchcard = getItem(position);

        return getActivePunchcardView(punchcard, convertView, parent);
	}
}

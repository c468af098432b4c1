/*
 * Shows the promotions history screen by inflating its layout into the container, with no state,
 * loading or listeners of its own.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.obriro.android.R;

public final class CBPromotionsHistoryFragment extends CBBaseFragment {

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_promotions_history, container, false);
	}

}

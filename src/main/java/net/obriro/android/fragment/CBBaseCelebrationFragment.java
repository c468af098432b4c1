/*
 * Base for celebration screens. Subclasses implement celebrate and call onCelebrationComplete when
 * done, which forwards to the listener if one is set.
 */
package net.obriro.android.fragment;

import net.obriro.android.api.model.CBCelebration;

public abstract class CBBaseCelebrationFragment extends CBBaseFragment {

	public abstract void celebrate(CBCelebration celebration);

	private Listener mListener = null;

	public interface Listener {

		void onCelebrationComplete();

	}

	protected void onCelebrationComplete() {
		Listener l = mListener;
		if (l != null) {
			l.onCelebrationComplete();
		}
	}

	public final void setListener(Listener listener) {
		mListener = listener;
	}

}

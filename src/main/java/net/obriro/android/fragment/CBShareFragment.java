package net.obriro.android.fragment;

import android.os.Bundle;

/**
 * Base of the fragments CBShareActivity shows for a share type. The activity hands the share
 * data over before the fragment is added.
 */
public abstract class CBShareFragment extends CBBaseFragment {

	/**
	 * Keeps the share data as the fragment's arguments, so a recreated fragment has it too.
	 * @param arguments The share data
	 */
	public void setData(Bundle arguments) {
		setArguments(arguments);
	}
}

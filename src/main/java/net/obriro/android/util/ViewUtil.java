/*
 * Walks view parent chains to sum offsets up to an ancestor, find the nearest ancestor with a
 * given id, or reach the root view.
 */
package net.obriro.android.util;

import android.view.View;
import android.view.ViewParent;

@SuppressWarnings("javadoc")
public final class ViewUtil {

	private ViewUtil() { }

	/**
	 * Adds each view's left and top on the way up until a view whose direct parent is the given
	 * one, which must be an ancestor. Example: a child at (5, 10) in a view at (20, 30) gives (25,
	 * 40).
	 */
	public static final int[] getViewPositionInParent(View view, ViewParent parent, int[] output) {
		if (output == null) output = new int[2];

		if (view.getParent() == parent) {
			output[0] = view.getLeft();
			output[1] = view.getTop();
		} else {
			View parentView = (View) view.getParent();
			output = getViewPositionInParent(parentView, parent, output);
			output[0] += view.getLeft();
			output[1] += view.getTop();
		}
		return output;
	}

	public static final View getParentWithId(View view, int id) {
		ViewParent parent = view.getParent();
		while (parent instanceof View) {
			if (((View) parent).getId() == id) {
				return (View) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public static final View getTopLevelParent(View view) {
		ViewParent parent = view.getParent();

		if (parent == null || !(parent instanceof View)) {
			return view;
		} else {
			return getTopLevelParent((View) parent);
		}
	}
}

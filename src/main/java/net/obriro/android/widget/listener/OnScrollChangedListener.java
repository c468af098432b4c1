/*
 * Single callback method receiving the ints l, t, oldl and oldt, returning nothing.
 */
package net.obriro.android.widget.listener;

public interface OnScrollChangedListener {
	public void onScrollChanged(int l, int t, int oldl, int oldt);
}

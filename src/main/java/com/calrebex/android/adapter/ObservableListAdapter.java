/*
 * A ListAdapter that callers can tell to fire change and invalidation events.
 */
package com.calrebex.android.adapter;

import android.widget.ListAdapter;

public interface ObservableListAdapter extends ListAdapter {

    public void notifyDataSetChanged();

    public void notifyDataSetInvalidated();

}

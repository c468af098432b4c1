/*
 * Wraps another BaseAdapter and forwards every adapter call to it unchanged, including observer
 * registration and notification. Subclasses override only the calls they alter and get the wrapped
 * adapter's answers through super or getAdapter. Registration is forwarded, so observers attached
 * to the proxy live in the wrapped adapter's list, and a notify on either object reaches them.
 */
package com.calrebex.android.adapter.proxy;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.calrebex.android.adapter.BaseAdapter;

public abstract class AdapterProxy extends BaseAdapter {
    private final BaseAdapter mAdapter;

    public AdapterProxy(final BaseAdapter pAdapter) {
        // The proxy takes the wrapped adapter's Context, so both share the same inflater and
        // resources. pAdapter must be non-null or this line throws NullPointerException.
        super(pAdapter.getContext());

        mAdapter = pAdapter;
    }

    public final BaseAdapter getAdapter() {

        return mAdapter;
    }

    public boolean isEmpty() {

        return mAdapter.isEmpty();
    }

    public int getCount() {

        return mAdapter.getCount();
    }

    public Object getItem(int position) {

        return mAdapter.getItem(position);
    }

    public boolean areAllItemsEnabled() {

        return mAdapter.areAllItemsEnabled();
    }

    public boolean isEnabled(int position) {

        return mAdapter.isEnabled(position);
    }

    public boolean hasStableIds() {

        return mAdapter.hasStableIds();
    }

    public long getItemId(int position) {

        return mAdapter.getItemId(position);
    }

    public int getViewTypeCount() {

        return mAdapter.getViewTypeCount();
    }

    public int getItemViewType(int position) {

        return mAdapter.getItemViewType(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        return mAdapter.getView(position, convertView, parent);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return mAdapter.getDropDownView(position, convertView, parent);
    }

    public void registerDataSetObserver(DataSetObserver pDataSetObserver) {

        mAdapter.registerDataSetObserver(pDataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver pDataSetObserver) {

        mAdapter.unregisterDataSetObserver(pDataSetObserver);
    }

    public void notifyDataSetChanged() {

        mAdapter.notifyDataSetChanged();
    }

    public void notifyDataSetInvalidated() {

        mAdapter.notifyDataSetInvalidated();
    }
}

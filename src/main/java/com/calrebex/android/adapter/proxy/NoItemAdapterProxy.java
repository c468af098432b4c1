/*
 * Decorates an adapter so that, when it has no items and the proxy is enabled, the list shows one
 * placeholder row built by getNoItemsView. Each position-based call checks the wrapped adapter's
 * emptiness through super.isEmpty. If it is empty, the call answers for the placeholder: no item,
 * id 0, one view type, not enabled.
 */
package com.calrebex.android.adapter.proxy;

import android.view.View;
import android.view.ViewGroup;

import com.calrebex.android.adapter.BaseAdapter;

public abstract class NoItemAdapterProxy extends AdapterProxy {

    private boolean mEnabled = true;

    public NoItemAdapterProxy(final BaseAdapter pAdapter) {
        super(pAdapter);
    }

    public void setEnabled(final boolean pEnabled) {

        // Notifying afterward makes observers query getCount again, which switches between 0 and 1
        // when the wrapped adapter is empty.
        mEnabled = pEnabled;

        notifyDataSetChanged();
    }

    public boolean isEnabled() {

        return mEnabled;
    }

    @Override
    public boolean isEmpty() {

        // Empty only when nothing at all is shown, meaning the wrapped adapter is empty and the
        // placeholder is disabled.
        return super.isEmpty() && !mEnabled;
    }

    @Override
    public int getCount() {

        int count = super.getCount();

        // Example: a wrapped count of 0 gives 1 with the placeholder enabled and 0 with it
        // disabled, while a count of 5 is returned as is whatever the flag.
        if (count <= 0) {
            count = mEnabled ? 1 : 0;
        }

        return count;
    }

    @Override
    public Object getItem(final int pPosition) {

        return super.isEmpty() ? null : super.getItem(pPosition);
    }

    @Override
    public boolean hasStableIds() {

        return super.isEmpty() ? true : super.hasStableIds();
    }

    @Override
    public long getItemId(final int pPosition) {

        return super.isEmpty() ? 0 : super.getItemId(pPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {

        return super.isEmpty() ? false : super.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(final int pPosition) {

        return super.isEmpty() ? false : super.isEnabled(pPosition);
    }

    @Override
    public int getViewTypeCount() {

        return super.isEmpty() ? 1 : super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(final int pPosition) {

        return super.isEmpty() ? 0 : super.getItemViewType(pPosition);
    }

    @Override
    public View getView(final int pPosition, final View pView, final ViewGroup pParent) {

        return super.isEmpty() ? getNoItemsView(pView, pParent) : super.getView(pPosition, pView, pParent);
    }

    @Override
    public View getDropDownView(final int pPosition, final View pView, final ViewGroup pParent) {

        return super.isEmpty() ? getNoItemsView(pView, pParent) : super.getDropDownView(pPosition, pView, pParent);
    }

    protected abstract View getNoItemsView(View pView, ViewGroup pParent);
}

/*
 * Adds a progress row after the wrapped adapter's items while hasNextPage reports more data, and
 * calls loadNextPage when that row is rendered. Positions below the wrapped count go to the
 * wrapped adapter. The one position past them gets getProgressView, its own view type and no item.
 * mLoadingPage stops loadNextPage from firing again on later renders until a notify through this
 * proxy clears it.
 */
package com.calrebex.android.adapter.proxy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.calrebex.android.adapter.BaseListAdapter;

public abstract class PaginatedAdapterProxy extends AdapterProxy implements SpinnerAdapter {

    private boolean mLoadingPage = false;

    public PaginatedAdapterProxy(final BaseListAdapter pAdapter) {
        super(pAdapter);
    }

    @Override
    public boolean isEmpty() {

        // Uses this proxy's count, so a pending next page makes the adapter non-empty even with
        // zero loaded items.
        return getCount() == 0;
    }

    @Override
    public int getCount() {

        return hasNextPage() ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(final int pPosition) {

        return pPosition < super.getCount() ? super.getItem(pPosition) : null;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return hasNextPage() ? false : super.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(final int pPosition) {

        return (pPosition < super.getCount()) ? super.isEnabled(pPosition) : false;
    }

    @Override
    public int getViewTypeCount() {

        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(final int pPosition) {

        // The progress row takes the first type number after the wrapped ones. With wrapped types
        // 0 and 1 it gets 2, matching a getViewTypeCount of 3.
        return pPosition < super.getCount() ? super.getItemViewType(pPosition) : super.getViewTypeCount();
    }

    @Override
    public View getView(final int pPosition, final View pView, final ViewGroup pParent) {

        View itemView = (pPosition < super.getCount())
                           ? super.getView(pPosition, pView, pParent)
                           : getProgressView(pView, pParent);

        // Example: 20 loaded items plus a next page give a count of 21. Rendering position 20
        // shows the progress row and calls loadNextPage once.
        if (!mLoadingPage && shouldLoadNextPage(pPosition)) {
            mLoadingPage = true;
            loadNextPage();
        }

        return itemView;
    }

    @Override
    public View getDropDownView(final int pPosition, final View pView, final ViewGroup pParent) {

        View itemView = (pPosition < super.getCount())
                ? super.getDropDownView(pPosition, pView, pParent)
                : getProgressView(pView, pParent);

        if (!mLoadingPage && shouldLoadNextPage(pPosition)) {
            mLoadingPage = true;
            loadNextPage();
        }

        return itemView;
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

        // Cleared only after observers are notified, and only when the notify goes through this
        // proxy. Calling the wrapped adapter's notify directly leaves the flag set.
        mLoadingPage = false;
    }

    @Override
    public void notifyDataSetInvalidated() {

        super.notifyDataSetInvalidated();

        mLoadingPage = false;
    }

    protected boolean shouldLoadNextPage(final int pPosition) {

        return (pPosition == super.getCount());
    }

    protected abstract View getProgressView(View pView, ViewGroup pParent);

    protected abstract boolean hasNextPage();
    protected abstract void loadNextPage();
}

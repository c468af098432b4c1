/*
 * Abstract base for list and spinner adapters that keeps the Context, its LayoutInflater and
 * Resources for subclasses and holds its own list of data-set observers. Subclasses call
 * notifyDataSetChanged or notifyDataSetInvalidated to pass the event to every registered observer
 * in registration order. The defaults describe a single view type with all rows enabled, and each
 * id equals its position and is not stable.
 */
package com.calrebex.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter implements ObservableListAdapter, SpinnerAdapter {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final Resources mResources;
    /**
     * Guarded by its own monitor in register, unregister and both notify methods, and holds each
     * observer at most once.
     */
    private final List<DataSetObserver> mDataSetobservers;

    public BaseAdapter(Context pContext) {

        mContext = pContext;

        // Looked up once here, so subclasses inflate row views through getLayoutInflater without
        // repeating the system-service call.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = mContext.getResources();

        mDataSetobservers = new ArrayList<DataSetObserver>();
    }

    public final Context getContext() {

        return mContext;
    }

    public final LayoutInflater getLayoutInflater() {

        return mLayoutInflater;
    }

    public final Resources getResources() {

        return mResources;
    }

    public final String getString(final int pStringId) {

        return mResources.getString(pStringId);
    }

    public final int getColor(final int pColorsId) {

        return mResources.getColor(pColorsId);
    }

    public final Drawable getDrawable(final int pDrawableId) {

        return mResources.getDrawable(pDrawableId);
    }

    public void registerDataSetObserver(DataSetObserver pDataSetObserver) {

        synchronized(mDataSetobservers) {
            // Because duplicates are skipped, an observer registered twice gets one callback per
            // notification, and a single unregister removes it.
            if (!mDataSetobservers.contains(pDataSetObserver)) {
                mDataSetobservers.add(pDataSetObserver);
            }
        }
    }

    public void unregisterDataSetObserver(DataSetObserver pDataSetObserver) {

        synchronized(mDataSetobservers) {
            mDataSetobservers.remove(pDataSetObserver);
        }
    }

    public void notifyDataSetChanged() {

        synchronized(mDataSetobservers) {
            // Callbacks run on the calling thread while the lock is held. An observer that
            // registers or unregisters during its callback changes the list mid-iteration, and
            // ArrayList rejects that with ConcurrentModificationException.
            for (DataSetObserver dataSetObserver : mDataSetobservers) {
                dataSetObserver.onChanged();
            }
        }
    }

    public void notifyDataSetInvalidated() {

        synchronized(mDataSetobservers) {
            for (DataSetObserver dataSetObserver : mDataSetobservers) {
                dataSetObserver.onInvalidated();
            }
        }
    }

    public boolean isEmpty() {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getCount() {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getItem(int position) {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public long getItemId(int position) {

        // The position doubles as the id, so ids move with items when rows shift, which matches
        // hasStableIds returning false.
        return position;
    }

    public boolean areAllItemsEnabled() {

        return true;
    }

    public boolean isEnabled(int position) {

        return true;
    }

    public int getItemViewType(int position) {

        return 0;
    }

    public int getViewTypeCount() {

        return 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean hasStableIds() {

        return false;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        throw new UnsupportedOperationException("Not supported yet.");
    }
}

package com.calrebex.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A BaseAdapter over a list of items. The list is kept, not copied, so changes a subclass makes to
 * it show after notifyDataSetChanged. Subclasses implement getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final List<T> mItems;

    public BaseListAdapter(Context pContext, List<T> pItems) {

        super(pContext);

        mItems = pItems;
    }

    @Override
    public boolean isEmpty() {

        return getCount() == 0;
    }

    @Override
    public int getCount() {

        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int pPosition) {

        return mItems.get(pPosition);
    }

    @Override
    public View getDropDownView(int pPosition, View pConvertView, ViewGroup pParent) {

        return getView(pPosition, pConvertView, pParent);
    }
}

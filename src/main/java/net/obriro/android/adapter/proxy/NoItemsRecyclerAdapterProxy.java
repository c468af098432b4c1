package net.obriro.android.adapter.proxy;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A recycler view adapter proxy which shows an item when the adapter is empty.
 *
 */
public abstract class NoItemsRecyclerAdapterProxy<VH extends RecyclerView.ViewHolder> extends RecyclerAdapterProxy<VH> {

    /**
     * Same default as the other proxies. When proxies are chained, all but one need a different
     * type, or the outer one takes the inner one's items.
     */
    private static final int VIEW_TYPE_NO_ITEM = 0x7fff_ffff;

    private int mNoItemsViewType = VIEW_TYPE_NO_ITEM;
    private boolean mEnabled = true;

    /**
     * Constructor
     *
     * @param baseAdapter underlying adapter, a "no items" item is shown when it is empty
     */
    public NoItemsRecyclerAdapterProxy(@NonNull RecyclerView.Adapter baseAdapter) {
        super(baseAdapter);
    }

    /**
     * Return the no items view type
     *
     * @return the no items view type
     */
    public int getNoItemsViewType() {
        return mNoItemsViewType;
    }

    /**
     * Set the no item view type.
     *
     * It must not clash with a view type of the nested adapter.
     *
     * @param noItemsViewType view type for the view containing the "no items" content
     */
    public final void setNoItemsViewType(int noItemsViewType) {
        mNoItemsViewType = noItemsViewType;
    }

    /**
     * Set the enabled state.  If enabled, the "no items" view will be shown
     * when the underlying adapter is empty.
     *
     * @param enabled true to enable the "no items" view
     */
    public final void setEnabled(boolean enabled) {
        // Notifies on every call, even when the state does not change.
        mEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Test if the proxy is enabled
     *
     * @return true if enabled
     */
    public final boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public final int getItemCount() {
        int baseItemCount = super.getItemCount();
        // A single placeholder replaces an empty list and non-empty lists pass through unchanged.
        // For example, 0 base items give 1 and 3 give 3.
        return mEnabled && baseItemCount == 0 ? 1 : baseItemCount;
    }

    @Override
    public final int getItemViewType(int position) {
        // The placeholder type applies only at position 0 of an empty, enabled adapter.
        if (!mEnabled || position != 0 || super.getItemCount() != 0) {
            return super.getItemViewType(position);
        } else {
            return mNoItemsViewType;
        }
    }

    @NonNull
    @Override
    public final VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == mNoItemsViewType) {
            return onCreateNoItemsViewHolder(viewGroup);
        } else {
            return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        // Position 0 with an empty underlying adapter can only be bound while enabled, because the
        // count is 0 when disabled.
        if (position != 0 || super.getItemCount() != 0) {
            super.onBindViewHolder(viewHolder, position);
        } else {
            onBindNoItemsViewHolder(viewHolder);
        }
    }

    /**
     * Create a view holder that represents a "no items" item
     *
     * Binding is done in {@link #onBindNoItemsViewHolder(RecyclerView.ViewHolder)}.
     *
     * @param viewGroup the view group in which the view holder will be placed
     * @return a view holder for the "no items" item
     */
    @NonNull
    protected abstract VH onCreateNoItemsViewHolder(ViewGroup viewGroup);

    /**
     * Bind a view holder of this type.
     *
     * This view holder is reused, so be sure to initialize things each time.
     *
     * @param viewHolder the view holder to rebind
     */
    protected abstract void onBindNoItemsViewHolder(VH viewHolder);

}

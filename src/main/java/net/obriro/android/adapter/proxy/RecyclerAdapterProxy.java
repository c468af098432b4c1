package net.obriro.android.adapter.proxy;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A class that acts as a proxy to an underlying adapter and can override its behavior in some way.
 *
 * Change notifications of the underlying adapter are passed to the overridable methods
 * {@link #onChanged()}, {@link #onItemRangeChanged(int, int)}, {@link #onItemRangeInserted(int, int)} and
 * similar, which by default notify listeners of this adapter.  Subclasses that add items can override them
 * to adjust the notifications.
 *
 * Accessing data through the proxy always requires passing the proxy's index (0 to n-1),
 * even if there is an item at index 0 that doesn't come from the items adapter.
 *
 */
public abstract class RecyclerAdapterProxy<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final RecyclerView.Adapter<VH> mBaseAdapter;

    public RecyclerAdapterProxy(@NonNull RecyclerView.Adapter<VH> baseAdapter) {
        // The observer is registered here and never removed, so the underlying adapter keeps this
        // proxy reachable while it lives.
        mBaseAdapter = baseAdapter;
        // forward data changes of the underlying adapter to this proxy
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public final void onChanged() {
                // Positions arriving here are underlying adapter positions. The default handlers
                // pass them on unchanged as proxy positions.
                RecyclerAdapterProxy.this.onChanged();
            }

            @Override
            public final void onItemRangeChanged(int positionStart, int itemCount) {
                RecyclerAdapterProxy.this.onItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                RecyclerAdapterProxy.this.onItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public final void onItemRangeInserted(int positionStart, int itemCount) {
                RecyclerAdapterProxy.this.onItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public final void onItemRangeRemoved(int positionStart, int itemCount) {
                RecyclerAdapterProxy.this.onItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                RecyclerAdapterProxy.this.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        });
    }

    /**
     * Standard behavior which calls {@link #notifyDataSetChanged()}.
     */
    protected void onChanged() {
        notifyDataSetChanged();
    }

    protected void onItemRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart, itemCount);
    }

    protected void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        notifyItemRangeChanged(positionStart, itemCount, payload);
    }

    protected void onItemRangeInserted(int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }

    protected void onItemRangeRemoved(int positionStart, int itemCount) {
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    protected void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
    }

    @Override
    public int getItemViewType(int position) {
        // The position is passed straight through, so subclasses should call super only for
        // positions that map to underlying items.
        return mBaseAdapter.getItemViewType(position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        // The underlying adapter always has this proxy's observer, so it can't take the flag;
        // getItemId below takes the ids from it.
    }

    @Override
    public long getItemId(int position) {
        return mBaseAdapter.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Holders for every type a subclass does not intercept come from the underlying adapter.
        return mBaseAdapter.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull VH viewHolder, int position) {
        mBaseAdapter.onBindViewHolder(viewHolder, position);
    }

    @Override
    public void onViewRecycled(@NonNull VH viewHolder) {
        // Every holder is passed to the underlying adapter here and in the attach and detach
        // callbacks, including holders a subclass created itself.
        mBaseAdapter.onViewRecycled(viewHolder);
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull VH viewHolder) {
        return mBaseAdapter.onFailedToRecycleView(viewHolder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH viewHolder) {
        mBaseAdapter.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull VH viewHolder) {
        mBaseAdapter.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only the underlying adapter is told of the attachment. This adapter's own super method
        // is not called.
        mBaseAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        mBaseAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}

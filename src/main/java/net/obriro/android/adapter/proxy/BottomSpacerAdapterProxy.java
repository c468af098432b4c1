package net.obriro.android.adapter.proxy;

import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Add a spacer item to the bottom of the recycler view.
 *
 * The spacer view type can be customized with {@link BottomSpacerAdapterProxy#getSpacerViewType()}
 * and {@link BottomSpacerAdapterProxy#setSpacerViewType(int)}.  It must not clash with a view type
 * of the underlying adapter.
 *
 */
public abstract class BottomSpacerAdapterProxy<VH extends RecyclerView.ViewHolder> extends RecyclerAdapterProxy<VH> {

    /**
     * Default spacer type is Integer.MAX_VALUE. The underlying adapter must not use this value
     * unless the spacer type is changed.
     */
    private static final int VIEW_TYPE_SPACER = 0x7fff_ffff;

    private int mSpacerViewType = VIEW_TYPE_SPACER;
    /**
     * Only stored and returned here. A subclass reads it itself in onCreateSpacerViewHolder if it
     * wants it.
     */
    private int mSpacerLayoutResId;
    private boolean mEnabled = true;

    /**
     * Constructor.
     *
     * @param baseAdapter underlying adapter, the spacer will be added after its items
     */
    public BottomSpacerAdapterProxy(@NonNull RecyclerView.Adapter<VH> baseAdapter) {
        super(baseAdapter);
    }

    /**
     * Return the spacer view type
     *
     * @return the spacer view type
     */
    public final int getSpacerViewType() {
        return mSpacerViewType;
    }

    /**
     * Set the spacer view type.
     *
     * @param type the spacer view type
     */
    public final void setSpacerViewType(int type) {
        mSpacerViewType = type;
    }

    /**
     * Get the spacer layout id
     *
     * @return the spacer layout id
     */
    public final int getSpacerLayoutResId() {
        return mSpacerLayoutResId;
    }

    /**
     * Set the spacer layout resource id
     *
     * @param layoutResId layout id
     */
    public final void setSpacerLayoutResId(@LayoutRes int layoutResId) {
        mSpacerLayoutResId = layoutResId;
    }

    /**
     * Get the enabled state.
     *
     * The adapter will be considered empty if nested adapter is empty, even if enabled
     *
     * @return true if the spacer is enabled.
     */
    public final boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Set enabled state.  The adapter is notified of a data set change when the state changes.
     *
     * @param isEnabled true to enable the spacer
     */
    public final void setEnabled(boolean isEnabled) {
        // A full rebind happens only on a real state change, since the item count then changes by
        // one.
        if(mEnabled != isEnabled) {
            mEnabled = isEnabled;
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getItemCount() {
        int count = super.getItemCount();
        // The spacer is added only when the underlying adapter has items, so an empty list stays
        // empty. For example, 5 base items give 6 and 0 give 0.
        if(mEnabled) {
            if (count > 0) {
                count++;
            } else {
                count = 0;
            }
        }
        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        if(mEnabled) {
            // The spacer is always the last position. With 5 base items, position 5 of 6 is the
            // spacer and positions 0 to 4 go to the underlying adapter.
            return position == getItemCount()-1 ? mSpacerViewType : super.getItemViewType(position);
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public final VH onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Creation dispatches on the view type alone, so an underlying type equal to
        // mSpacerViewType would also get a spacer holder.
        if (viewType == mSpacerViewType) {
            return onCreateSpacerViewHolder(viewGroup);
        } else {
            return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        // Uses the same position test as getItemViewType, so binding matches the holder that was
        // created.
        if (mEnabled && position == getItemCount() - 1) {
            onBindSpacerViewHolder(holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    /**
     * Create a view holder that represents a spacer at the bottom of the list.
     *
     * Binding is done in {@link #onBindSpacerViewHolder(RecyclerView.ViewHolder)}.
     *
     * @param viewGroup the view group in which the view holder will be placed
     * @return a view holder for the spacer
     */
    @NonNull
    protected abstract VH onCreateSpacerViewHolder(@NonNull ViewGroup viewGroup);

    /**
     * Bind a view holder of this type.
     *
     * @param viewHolder the spacer view holder to bind
     */
    protected abstract void onBindSpacerViewHolder(@NonNull VH viewHolder);

}

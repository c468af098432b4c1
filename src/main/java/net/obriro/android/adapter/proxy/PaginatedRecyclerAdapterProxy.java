package net.obriro.android.adapter.proxy;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter proxy that handles paging.
 *
 * Simple use:
 * <ol>
 *     <li>Return true in {@link PaginatedRecyclerAdapterProxy#hasNextPage()} unless all pages are loaded.</li>
 *     <li>Asynchronously load the next page in {@link PaginatedRecyclerAdapterProxy#loadNextPage()}.  Any change
 *     notified by the underlying adapter ends the loading state.</li>
 *     <li>Override {@link PaginatedRecyclerAdapterProxy#shouldLoadNextPage(int)} to decide when the next page is loaded.</li>
 * </ol>
 *
 */
public abstract class PaginatedRecyclerAdapterProxy<VH extends RecyclerView.ViewHolder> extends RecyclerAdapterProxy<VH> {

    /**
     * Default progress type, Integer.MAX_VALUE. It must differ from every underlying type and from
     * the types of other proxies in the chain.
     */
    private static final int VIEW_TYPE_PROGRESS = 0x7fff_ffff;

    private int mProgressViewType = VIEW_TYPE_PROGRESS;

    /**
     * Set when a page load starts and cleared by any change notification from the underlying
     * adapter. It keeps binds during a load from calling loadNextPage again.
     */
    private boolean mLoadingPage = false;

    public PaginatedRecyclerAdapterProxy(@NonNull RecyclerView.Adapter<VH> baseAdapter) {
        super(baseAdapter);
    }

    /**
     * Check if there is a next page.  If not, progress views will never be displayed.
     * @return true if there is a next page, false if not
     */
    protected abstract boolean hasNextPage();

    /**
     * If there is a next page, asynchronously load it.  This will only be called if
     * {@link #hasNextPage()} returns true.
     *
     * It is up to the subclass to determine if all pages have been loaded and
     * return the correct value each time {@link #hasNextPage()} is called.
     *
     */
    protected abstract void loadNextPage();

    /**
     * Return true when the next page should be loaded.
     *
     * By default this returns true for the first position after the last item, meaning the next page will be loaded as soon
     * as the progress item is bound.
     */
    protected boolean shouldLoadNextPage(int position) {
        // lazy loading -- load when starting to bind progress item
        return position == super.getItemCount();
    }

    @Override
    public int getItemCount() {
        // One progress item is appended while hasNextPage() is true, so 20 items with more pages
        // give 21. This runs on every count query, so hasNextPage() must stay cheap and give
        // consistent answers.
        return hasNextPage() ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the underlying count is the progress item, for example position
        // 20 of 21.
        return (position < super.getItemCount()) ? super.getItemViewType(position) : mProgressViewType;
    }

    /**
     * Return the progress item view type
     * @return the progress item view type
     */
    public final int getProgressItemViewType() {
        return mProgressViewType;
    }

    /**
     * Set the progress item view type.  It must not clash with a view type of the underlying adapter.
     *
     * @param viewType view type
     */
    public final void setProgressViewType(int viewType) {
        mProgressViewType = viewType;
    }

    /**
     * Create the progress view holder.  This is only created
     * if there are more pages to load.
     *
     * @param parent the parent in which this view holder is rendered
     * @return an "in progress" view holder, typically a spinner
     */
    @NonNull
    protected abstract VH onCreateProgressViewHolder(ViewGroup parent);

    /**
     * Bind a progress view holder.  If you have elements you want to label as
     * "loading in progress", do it here.
     *
     * @param holder the progress view holder to bind
     */
    protected void onBindProgressViewHolder(VH holder) {

    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == mProgressViewType) {
            return onCreateProgressViewHolder(parent);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (position < super.getItemCount()) {
            super.onBindViewHolder(holder, position);
        } else {
            onBindProgressViewHolder(holder);
        }
        // Checked after every bind, not just the progress item, so an override of
        // shouldLoadNextPage can start loading earlier. The flag is set before the call so that a
        // load which notifies synchronously clears it again.
        if (!mLoadingPage && hasNextPage() && shouldLoadNextPage(position)) {
            mLoadingPage = true;
            loadNextPage();
        }
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        // Any change from the underlying adapter counts as the page having arrived and allows the
        // next load.
        mLoadingPage = false;
    }

    @Override
    protected void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        mLoadingPage = false;
    }

    @Override
    protected void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        super.onItemRangeChanged(positionStart, itemCount, payload);
        mLoadingPage = false;
    }

    @Override
    protected void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        // A page loaded while the progress item was shown; when it was the last page, that item
        // goes too.
        if (mLoadingPage && !hasNextPage()) {
            notifyItemRemoved(super.getItemCount());
        }
        // Every kind of notification resets the flag the same way, including moves.
        mLoadingPage = false;
    }

    @Override
    protected void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        mLoadingPage = false;
    }

    @Override
    protected void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        mLoadingPage = false;
    }
}

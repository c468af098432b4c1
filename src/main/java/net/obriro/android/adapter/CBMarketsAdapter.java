/*
 * List adapter over markets with a select mode that decides whether each row shows a drill-down
 * arrow. RETURN is the default. setSelectMode ignores null or unchanged modes and otherwise
 * redraws the rows with notifyDataSetChanged. getView reuses convertView only when its id matches
 * the market item layout, and inflates a new row otherwise.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.util.List;

import net.obriro.android.R;
import net.obriro.android.api.model.CBMarket;

/**
 * A <code>BaseListAdapter</code> that displays a list of <code>CBMarket</code> objects.
 */
public final class CBMarketsAdapter extends BaseListAdapter<CBMarket> {
    // ----------
    // Attributes
    // ----------

    /**
     * The select mode.
     */
    public enum SelectMode {
        /**
         * In this mode rows show no arrow.
         */
        RETURN,
        /**
         * In this mode rows show the drill-down arrow.
         */
        DRILL_DOWN,
    }

    private SelectMode mSelectMode;

    // ------------
    // Constructors
    // ------------

    /**
     * Create a new CBMarketsAdapter instance with a RETURN select mode.
     */
    public CBMarketsAdapter(Context context, List<CBMarket> communities) {
        // Passing null makes the three-argument constructor fall back to RETURN.
        this(context, communities, null);
    }

    public CBMarketsAdapter(Context context, List<CBMarket> communities, SelectMode selectMode) {
        super(context, communities);

        // The mode is never null, so the comparison in getView always has a value.
        mSelectMode = (selectMode != null) ? selectMode : SelectMode.RETURN;
    }

    public final SelectMode getSelectMode() {
        return mSelectMode;
    }

    public final void setSelectMode(SelectMode selectMode) {
        // Skipping null or unchanged modes avoids a needless redraw and keeps the mode from
        // becoming null.
        if (selectMode == null || selectMode == mSelectMode) return;

        mSelectMode = selectMode;

        notifyDataSetChanged();
    }

    // -----------------------------
    // BaseListAdapter Implementation
    // -----------------------------

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // View
        View view = (convertView == null || convertView.getId() != R.id.view_list_item_market) ?
            getLayoutInflater().inflate(R.layout.view_list_item_market, parent, false) :
            convertView;

        // Market
        CBMarket market = getItem(position);

        // Name
        TextView nameTextView = (TextView) view.findViewById(R.id.text_name);
        nameTextView.setText(market.getName());

        // Drill Down Arrow
        View drillDownArrowView = view.findViewById(R.id.image_arrow);
        // GONE, rather than INVISIBLE, removes the arrow's space in RETURN mode. The visibility is
        // set on every call because a recycled row may still carry the other mode's state.
        int visibility = (mSelectMode == SelectMode.DRILL_DOWN) ? View.VISIBLE : View.GONE;
        drillDownArrowView.setVisibility(visibility);

        return view;
    }
}

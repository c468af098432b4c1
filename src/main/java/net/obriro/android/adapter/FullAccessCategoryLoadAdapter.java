/*
 * Flattens a list of organization loads into one list view in which each organization is a
 * non-clickable header row followed by one row per coupon. rebuildExpandedData turns mData into
 * mExpandedData, and every position-based method (count, view type, enabled state, getView) reads
 * that flattened list, not the original data. Calls to notifyDataSetChanged go through this class
 * so the flattened list is rebuilt before the list view asks for rows again. mDataHolders is an
 * array indexed by flattened position, holding parsed coupon text.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;
import com.calrebex.android.util.SafeComparator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBFullAccessOrganizationLoad;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.Coupon;
import net.obriro.sdk.model.FullAccessOrganizationLoad;

public final class FullAccessCategoryLoadAdapter extends BaseListAdapter<CBFullAccessOrganizationLoad> {

    private final Picasso mPicasso = CBPicassoManager.getInstance().getPicasso();

    /**
     * The caller's list, kept by reference; changes to it show up only after notifyDataSetChanged
     * rebuilds the flattened list.
     */
    private final List<CBFullAccessOrganizationLoad> mData;

    /**
     * Organizations and their coupons in display order: A with coupons c1 and c2, then B with
     * none, gives [A, c1, c2, B].
     */
    private final List<Object> mExpandedData;

    /**
     * Indexed by flattened position; it grows in notifyDataSetChanged but never shrinks, so it can
     * be longer than getCount.
     */
    private Object[] mDataHolders;

    public FullAccessCategoryLoadAdapter(final Context context, final List<CBFullAccessOrganizationLoad> data) {
        super(context, data);
        mData = data;
        mExpandedData = new ArrayList<>();
        // Must run after mData is set and before the holder array is sized, because getCount reads
        // the flattened list.
        rebuildExpandedData();
        mDataHolders = new Object[getCount()];
    }

    public final Object getExpandedItem(final int position) {
        return mExpandedData.get(position);
    }

    @Override
    public final int getItemViewType(final int position) {
        Object expandedItem = mExpandedData.get(position);
        // Type 0 is for header rows and type 1 for coupon rows, matching the two types declared in
        // getViewTypeCount so recycled views come back to the right kind of row.
        if (expandedItem instanceof FullAccessOrganizationLoad) {
            return 0;
        } else if (expandedItem instanceof Coupon) {
            return 1;
        } else {
            return Integer.MIN_VALUE;
        }
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public final boolean isEnabled(final int position) {
        // Only coupon rows are clickable; in [A, c1, c2, B], positions 1 and 2 are enabled.
        return mExpandedData.get(position) instanceof Coupon;
    }

    @Override
    public final int getCount() {
        return mExpandedData.size();
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        Object expandedItem = mExpandedData.get(position);
        if (expandedItem instanceof FullAccessOrganizationLoad) {
            return getOrganizationView((FullAccessOrganizationLoad)expandedItem, position, convertView, parent);
        } else if (expandedItem instanceof Coupon) {
            return getCouponView((Coupon)expandedItem, position, convertView, parent);
        } else {
            return null;
        }
    }

    private View getOrganizationView(final FullAccessOrganizationLoad organization, final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        OrganizationViewHolder holder = null;
        // A recycled view is reused only if its id marks it as a header row; any other view is
        // replaced by a fresh inflation.
        if ((view != null) && (view.getId() == R.id.view_list_item_organization_header)) {
            holder = (OrganizationViewHolder)view.getTag();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            view = inflater.inflate(R.layout.view_list_item_organization_header, parent, false);
            holder = new OrganizationViewHolder();
            holder.nameTextView = (TextView)view.findViewById(R.id.text_name);
            view.setTag(holder);
        }
        holder.nameTextView.setText(organization.getName());
        return view;
    }

    private View getCouponView(final Coupon coupon, final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        CouponViewHolder holder = null;
        if ((view != null) && (view.getId() == R.id.view_list_item_full_access_load_coupon)) {
            holder = (CouponViewHolder)view.getTag();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            view = inflater.inflate(R.layout.view_list_item_full_access_load_coupon, parent, false);
            holder = new CouponViewHolder();
            holder.offerTextView = (TextView)view.findViewById(R.id.text_offer);
            holder.validityTextView = (TextView)view.findViewById(R.id.text_validity);
            view.setTag(holder);

            // These tweaks run only when a row is inflated, so recycled coupon rows keep them
            // without repeating the lookups.
            holder.offerTextView.setMaxLines(2);
            view.findViewById(R.id.image_logo).setVisibility(View.GONE);
            view.findViewById(R.id.view_list_item_coupon_available).setBackgroundColor(Color.TRANSPARENT);
        }

        // Cached text is used only when this slot already holds a CouponDataHolder whose id
        // matches the coupon; otherwise the offer and expiration are parsed from HTML again, and a
        // null source leaves that field null.
        Object dataHolder = mDataHolders[position];
        CouponDataHolder couponDataHolder = (dataHolder != null) && (dataHolder instanceof CouponDataHolder) ? (CouponDataHolder)dataHolder : null;
        if (couponDataHolder == null) {
            couponDataHolder = new CouponDataHolder();
        }
        if (SafeComparator.STRING.compare(coupon.getId(), couponDataHolder.id) != 0) {
            couponDataHolder.id = coupon.getId();
            String offer = coupon.getOffer();
            couponDataHolder.offer = (offer != null ? CompatUtils.Html.fromHtml(offer) : null);
            String validity = coupon.getExpiration();
            couponDataHolder.validity = (validity != null ? CompatUtils.Html.fromHtml(validity) : null);
        }

        holder.offerTextView.setText(couponDataHolder.offer);
        holder.validityTextView.setText(couponDataHolder.validity);

        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The flattened list is rebuilt before the array is resized and before the superclass
        // notifies observers, so the list view reads the new count and rows.
        rebuildExpandedData();
        int count = getCount();
        // Existing holders are copied into a larger array: growing from 4 to 6 rows keeps slots 0
        // to 3 and leaves slots 4 and 5 null.
        if (mDataHolders.length < count) {
            Object[] newArray = new Object[count];
            System.arraycopy(mDataHolders, 0, newArray, 0, mDataHolders.length);
            mDataHolders = newArray;
        }
        super.notifyDataSetChanged();
    }

    private final void rebuildExpandedData() {
        mExpandedData.clear();
        for (CBFullAccessOrganizationLoad organization : mData) {
            // Null organizations are skipped entirely; an organization whose coupon array is null
            // or empty still gets its header row, and null coupons are dropped.
            if (organization == null) { continue; }
            mExpandedData.add(organization);

            Coupon[] couponArray = organization.getCoupons();
            if ((couponArray == null) || (couponArray.length == 0)) { continue; }
            for (Coupon coupon : couponArray) {
                if (coupon == null) { continue; }
                mExpandedData.add(coupon);
            }
        }
    }

    private static final class OrganizationViewHolder {

        public TextView nameTextView;

    }

    private static final class CouponViewHolder {

        public TextView offerTextView;

        public TextView validityTextView;

    }

    private static final class CouponDataHolder {

        public String id;

        public CharSequence offer;

        public CharSequence validity;

    }

}

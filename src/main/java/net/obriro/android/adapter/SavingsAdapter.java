/*
 * Lists savings grouped by organization. rebuildExpandedData flattens each non-null organization
 * into a header row followed by its non-null Saving rows, and counts, view types, enabled state
 * and views all read this flattened list. Saving row text is formatted once per redemption id and
 * cached in mSavingsDataHolders; both the rows and the cache are rebuilt by notifyDataSetChanged
 * before the base refresh. A null data list leaves both collections null and the count at zero.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.R;
import net.obriro.android.api.model.CBOrganizationSavings;
import net.obriro.sdk.model.OrganizationSavings;
import net.obriro.sdk.model.Saving;

public final class SavingsAdapter extends BaseListAdapter<CBOrganizationSavings> {

    /**
     * Holds the organization name view of a header row, kept as the row's tag.
     */
    private static final class OrganizationViewHolder {

        public TextView nameTextView;

    }

    /**
     * Holds the three text views of a saving row, kept as the row's tag.
     */
    private static final class SavingViewHolder {

        TextView offerTextView;
        TextView savingsTextView;
        TextView redemptionTimeTextView;

    }

    /**
     * Already formatted strings for one saving, cached by redemption id so rebinding a scrolled
     * row does no formatting.
     */
    private static final class SavingDataHolder {

        String offer;
        String savings;
        String redemptionTime;

    }

    private final List<CBOrganizationSavings> mData;

    /**
     * Headers and Saving objects in display order; null when the adapter was built with null data.
     */
    private final List<Object> mExpandedData;

    /**
     * Cleared on each rebuild; savings sharing a redemption id show the strings cached for
     * whichever was bound first.
     */
    private final Map<String, SavingDataHolder> mSavingsDataHolders;

    private final NumberFormat mNumberFormat;

    private final String mEstimatedSavingFormat;
    private final String mActualSavingFormat;
    private final String mRedemptionTimeFormat;

    public SavingsAdapter(final Context context, final List<CBOrganizationSavings> data) {

        super(context, data);

        mEstimatedSavingFormat = context.getString(R.string.KEstimatedSavingsFmt);
        mActualSavingFormat = context.getString(R.string.KActualSavingsFmt);
        mRedemptionTimeFormat = context.getString(R.string.KSavingsRedemptionTimeFmt);

        // US grouping with at most two decimals and none forced: 12.5 gives "12.5", 3 gives "3",
        // 1234.567 gives "1,234.57".
        mNumberFormat = NumberFormat.getNumberInstance(Locale.US);
        mNumberFormat.setMinimumFractionDigits(0);
        mNumberFormat.setMaximumFractionDigits(2);

        mData = data;
        // Capacity assumes about two rows per organization; the list still grows when there are
        // more.
        mExpandedData = data != null ? new ArrayList<Object>(data.size() * 2) : null;
        mSavingsDataHolders = data != null ? new HashMap<String, SavingDataHolder>(data.size()) : null;

        rebuildExpandedData();

    }

    @Override
    public final int getCount() {

        return mExpandedData != null ? mExpandedData.size() : 0;

    }

    @Override
    public final int getViewTypeCount() {

        return 2;

    }

    /**
     * Header rows are type 0 and saving rows type 1, matching getViewTypeCount of 2.
     */
    @Override
    public final int getItemViewType(final int position) {

        final Object object = mExpandedData.get(position);
        int returnValue = Integer.MAX_VALUE;

        if (object instanceof OrganizationSavings) {

            returnValue = 0;

        } else if (object instanceof Saving) {

            returnValue = 1;

        }

        return returnValue;

    }

    /**
     * Only saving rows are clickable; headers are disabled, which is why areAllItemsEnabled
     * returns false.
     */
    @Override
    public final boolean isEnabled(final int position) {

        final Object object = mExpandedData.get(position);

        return object instanceof Saving;

    }

    /**
     * Returns the flattened row, a header or a Saving, using the same positions as getView.
     */
    public final Object getExpandedItem(final int position) {

        return mExpandedData.get(position);

    }

    @Override
    public final View getView(final int position, final View view, final ViewGroup parent) {

        View finalView = null;
        final Object object = mExpandedData.get(position);

        if (object instanceof OrganizationSavings) {

            final OrganizationSavings organizationSavings = (OrganizationSavings) object;

            finalView = getOrganizationView(organizationSavings, position, view, parent);

        } else if (object instanceof Saving) {

            final Saving saving = (Saving) object;

            finalView = getSavingView(saving, position, view, parent);

        }

        return finalView;

    }

    private final View getOrganizationView(final OrganizationSavings organizationSavings,
            final int position, final View view, final ViewGroup parent) {

        final View finalView;
        final OrganizationViewHolder viewHolder;

        // Reuses the recycled view only when its id matches the header layout id, so its tag is an
        // OrganizationViewHolder.
        if (view == null || view.getId() != R.id.view_list_item_organization_header) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_organization_header, parent, false);

            viewHolder = new OrganizationViewHolder();
            viewHolder.nameTextView = (TextView) finalView.findViewById(R.id.text_name);

            finalView.setTag(viewHolder);

        } else {

            finalView = view;
            viewHolder = (OrganizationViewHolder) view.getTag();

        }

        viewHolder.nameTextView.setText(organizationSavings.getOrganizationName());

        return finalView;

    }

    private final View getSavingView(final Saving saving, final int position, final View view,
            final ViewGroup parent) {

        final View finalView;
        final SavingViewHolder viewHolder;

        // Reuses the recycled view only when its id matches the saving layout id, so its tag is a
        // SavingViewHolder.
        if (view == null || view.getId() != R.id.view_list_item_saving) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_saving, parent, false);

            viewHolder = new SavingViewHolder();
            viewHolder.offerTextView = (TextView) finalView.findViewById(R.id.text_offer);
            viewHolder.savingsTextView = (TextView) finalView.findViewById(R.id.text_savings);
            viewHolder.redemptionTimeTextView = (TextView) finalView
                    .findViewById(R.id.text_redemption_time);

            finalView.setTag(viewHolder);

        } else {

            finalView = view;
            viewHolder = (SavingViewHolder) view.getTag();

        }

        final String redemptionId = saving.getRedemptionId();

        // A cached holder skips all formatting; a miss formats the three strings and stores them
        // under this redemption id.
        SavingDataHolder savingDataHolder = mSavingsDataHolders.get(redemptionId);

        if (savingDataHolder == null) {

            savingDataHolder = new SavingDataHolder();

            savingDataHolder.offer = saving.getOffer();

            savingDataHolder.redemptionTime = String.format(
                    mRedemptionTimeFormat, saving.getRedemptionDate());

            final float savings = saving.getSavings();

            // Estimated savings use the estimated format and others the actual one; NaN prints
            // "N/A", so an actual saving of 4.5 fills the actual format with "4.5".
            savingDataHolder.savings = String.format(saving.isEstimated() ? mEstimatedSavingFormat
                    : mActualSavingFormat, Float.isNaN(savings) ? "N/A" : mNumberFormat
                    .format(savings));

            mSavingsDataHolders.put(redemptionId, savingDataHolder);

        }

        viewHolder.offerTextView.setText(savingDataHolder.offer);
        viewHolder.savingsTextView.setText(savingDataHolder.savings);
        viewHolder.redemptionTimeTextView.setText(savingDataHolder.redemptionTime);

        return finalView;

    }

    @Override
    public void notifyDataSetChanged() {

        rebuildExpandedData();

        super.notifyDataSetChanged();

    }

    /**
     * Returns early on null data, since the flattened list and cache were never created.
     */
    private final void rebuildExpandedData() {

        if (mData == null) {

            return;

        }

        mExpandedData.clear();
        mSavingsDataHolders.clear();

        for (final CBOrganizationSavings organizationSavings : mData) {

            if (organizationSavings != null) {

                mExpandedData.add(organizationSavings);

                final Saving[] savings = organizationSavings.getSavings();

                // An organization with no savings still gets its header row.
                if (savings != null && savings.length > 0) {

                    for (final Saving saving : savings) {

                        if (saving != null) {

                            mExpandedData.add(saving);

                        }

                    }

                }

            }

        }

    }

    @Override
    public final boolean areAllItemsEnabled() {

        return false;

    }

}

/*
 * Shows scheduled reminders in two sections, collections then coupons. updateData splits the
 * source entries by executor class, sorts each group by timestamp and flattens them into
 * mAdapterData with a header string before each non-empty group. Counts, view types, enabled state
 * and views all read this flattened list, so notifyDataSetChanged must rebuild it before the base
 * class refreshes. Header positions are disabled and return null from getItem. Reminder times use
 * a pattern chosen from the device's 12/24-hour setting when the adapter is built.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrebex.android.adapter.BaseListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.R;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.android.worker.CollectionReminderWorkExecutor;
import net.obriro.android.worker.CouponReminderWorkExecutor;
import net.obriro.android.worker.WorkExecutor;
import net.obriro.sdk.model.Collection;
import net.obriro.sdk.model.Coupon;

public class RemindersAdapter extends BaseListAdapter<Map.Entry<CBScheduledWork, Object>> {

    /**
     * Both patterns use the quoted literal 'at'; the 12-hour form prints the hour without a
     * leading zero plus an AM/PM marker, the 24-hour form prints H:mm.
     */
    private static final String DATE_TIME_FORMAT_AM_PM = "MM/dd/yyyy 'at' h:mm a";
    private static final String DATE_TIME_FORMAT_24 = "MM/dd/yyyy 'at' H:mm";

    /**
     * Orders entries by ascending getTimestamp; a null entry or null key sorts after every
     * non-null one, and two nulls compare equal.
     */
    private static final class RemindersComparator implements
            Comparator<Map.Entry<CBScheduledWork, Object>> {

        @Override
        public int compare(final Map.Entry<CBScheduledWork, Object> lhs,
                final Map.Entry<CBScheduledWork, Object> rhs) {

            final CBScheduledWork lhsCbScheduledWork = lhs != null ? lhs.getKey() : null;
            final CBScheduledWork rhsCbScheduledWork = rhs != null ? rhs.getKey() : null;

            if (lhsCbScheduledWork == null) {

                return rhsCbScheduledWork == null ? 0 : 1;

            } else if (rhsCbScheduledWork == null) {

                return -1;

            } else {

                final long lhsTimestamp = lhsCbScheduledWork.getTimestamp();
                final long rhsTimestamp = rhsCbScheduledWork.getTimestamp();

                // Explicit comparisons avoid narrowing a long difference into the int result.
                return lhsTimestamp < rhsTimestamp ? -1 : (lhsTimestamp == rhsTimestamp ? 0 : 1);

            }

        }

    }

    /**
     * One holder serves both reminder kinds; collection rows never set descriptionTextView, so it
     * stays null there.
     */
    private static class ViewHolder {

        TextView titleTextView;
        TextView descriptionTextView;
        TextView reminderTextView;
        Button editButton;

    }

    private final RemindersComparator mRemindersComparator;

    /**
     * Flattened rows: String headers followed by their reminder entries, rebuilt by updateData.
     */
    private final List<Object> mAdapterData;
    /**
     * The caller's list, kept by reference; changes to it show only after notifyDataSetChanged
     * rebuilds the flattened rows.
     */
    private final List<Map.Entry<CBScheduledWork, Object>> mRemindersData;

    private final SimpleDateFormat mDateFormat;

    public RemindersAdapter(final Context context,
            final List<Map.Entry<CBScheduledWork, Object>> data) {

        super(context, data);

        final String pattern;

        // Read once here, so a later change to the device setting does not affect an existing
        // adapter.
        if (DateFormat.is24HourFormat(context)) {

            pattern = DATE_TIME_FORMAT_24;

        } else {

            pattern = DATE_TIME_FORMAT_AM_PM;

        }

        mDateFormat = new SimpleDateFormat(pattern, Locale.US);

        mRemindersData = data;

        mAdapterData = new ArrayList<Object>();

        mRemindersComparator = new RemindersComparator();

        updateData();

    }

    @Override
    public final boolean isEmpty() {

        return mAdapterData.isEmpty();

    }

    /**
     * Header rows are type 0, collection reminders 1 and coupon reminders 2; an entry with any
     * other executor class gets -1, though updateData adds only the two known kinds.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final int getItemViewType(final int position) {

        final Object object = mAdapterData.get(position);
        int itemViewType = -1;

        if (object instanceof String) {

            itemViewType = 0;

        } else if (object instanceof Map.Entry) {

            final Map.Entry<CBScheduledWork, Object> entry = (Map.Entry<CBScheduledWork, Object>) object;
            final CBScheduledWork reminder = entry.getKey();
            final Class<? extends WorkExecutor> workExecutorClass = reminder.getWorkExecutorClass();

            if (workExecutorClass.equals(CollectionReminderWorkExecutor.class)) {

                itemViewType = 1;

            } else if (workExecutorClass.equals(CouponReminderWorkExecutor.class)) {

                itemViewType = 2;

            }

        }

        return itemViewType;

    }

    @Override
    public final int getViewTypeCount() {

        // Matches the three types returned by getItemViewType.
        return 3;

    }

    @Override
    public final int getCount() {

        return mAdapterData.size();

    }

    /**
     * Returns null for header positions, so callers must check before using the entry.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final Map.Entry<CBScheduledWork, Object> getItem(final int position) {

        final Object object = mAdapterData.get(position);

        return object instanceof Map.Entry<?, ?> ? (Map.Entry<CBScheduledWork, Object>) object
                : null;

    }

    /**
     * Only reminder rows are clickable; header strings are disabled.
     */
    @Override
    public final boolean isEnabled(final int position) {

        final Object item = mAdapterData.get(position);

        return item instanceof Map.Entry;

    }

    /**
     * Picks the row builder from the flattened item: headers by type, reminders by their executor
     * class.
     */
    @Override
    public final View getView(final int position, final View view, final ViewGroup parent) {

        // Get adapter item
        final Object adapterItem = mAdapterData.get(position);

        // Define the return view
        final View returnView;

        // Check for the header of the items
        if (adapterItem instanceof String) {

            returnView = getHeaderView(position, (String) adapterItem, view, parent);

        } else if (adapterItem instanceof Map.Entry) {

            final Map.Entry<CBScheduledWork, Object> entry = getItem(position);
            final CBScheduledWork reminder = entry.getKey();
            final Class<? extends WorkExecutor> workExecutorClass = reminder.getWorkExecutorClass();

            if (workExecutorClass.equals(CollectionReminderWorkExecutor.class)) {

                returnView = getCollectionReminderView(position, entry, view, parent);

            } else if (workExecutorClass.equals(CouponReminderWorkExecutor.class)) {

                returnView = getCouponReminderView(position, entry, view, parent);

            } else {

                throw new RuntimeException(String.format(
                        "Unknown adapter item class: '%1$s'", adapterItem.getClass().getName()));

            }

        } else {

            throw new RuntimeException(String.format(
                    "Unknown adapter item class: '%1$s'", adapterItem.getClass().getName()));

        }

        return returnView;

    }

    private final View getHeaderView(final int position, final String adapterItem,
            final View view, final ViewGroup parent) {

        final View finalView;

        // The header layout's root is the TextView itself, so no holder is needed; the view is
        // reused only when its id matches the header layout id.
        if (view == null || view.getId() != R.id.view_list_item_reminder_header) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_reminder_header, parent, false);

        } else {

            finalView = view;

        }

        final TextView titleTextView = (TextView) finalView;
        titleTextView.setText(adapterItem);

        return finalView;

    }

    private final View getCollectionReminderView(final int position,
            final Map.Entry<CBScheduledWork, Object> entry, final View view, final ViewGroup parent) {

        final View finalView;
        final ViewHolder viewHolder;

        // Both reminder kinds share this layout id, so a recycled row from either kind may be
        // reused here with its existing holder.
        if (view == null || view.getId() != R.id.view_list_item_reminder) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_reminder, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) finalView.findViewById(R.id.text_title);
            viewHolder.reminderTextView = (TextView) finalView.findViewById(R.id.text_reminder);
            viewHolder.editButton = (Button) finalView.findViewById(R.id.button_edit);

            // Collection rows have no description, so the view is hidden at inflation and its
            // holder field is left unset.
            finalView.findViewById(R.id.text_description).setVisibility(View.GONE);

            finalView.setTag(viewHolder);

        } else {

            finalView = view;
            viewHolder = (ViewHolder) finalView.getTag();

        }

        final CBScheduledWork reminder = entry.getKey();
        final Collection collection = (Collection) entry.getValue();

        // A missing collection leaves the row taking space but hidden, and its earlier text is not
        // updated.
        if (collection == null) {

            finalView.setVisibility(View.INVISIBLE);

        } else {

            finalView.setVisibility(View.VISIBLE);

            viewHolder.titleTextView.setText(collection.getName());
            // The timestamp is used as milliseconds for Date and printed with the pattern picked
            // in the constructor.
            viewHolder.reminderTextView.setText(mDateFormat.format(new Date(reminder
                    .getTimestamp())));

        }

        return finalView;

    }

    /**
     * Coupon rows fill the description with the offer and use the organization name as the title.
     */
    private final View getCouponReminderView(final int position,
            final Map.Entry<CBScheduledWork, Object> entry, final View view, final ViewGroup parent) {

        final View finalView;
        final ViewHolder viewHolder;

        if (view == null || view.getId() != R.id.view_list_item_reminder) {

            finalView = getLayoutInflater().inflate(
                    R.layout.view_list_item_reminder, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) finalView.findViewById(R.id.text_title);
            viewHolder.descriptionTextView = (TextView) finalView.findViewById(R.id.text_description);
            viewHolder.reminderTextView = (TextView) finalView.findViewById(R.id.text_reminder);
            viewHolder.editButton = (Button) finalView.findViewById(R.id.button_edit);

            finalView.setTag(viewHolder);

        } else {

            finalView = view;
            viewHolder = (ViewHolder) finalView.getTag();

        }

        final CBScheduledWork reminder = entry.getKey();
        final Coupon coupon = (Coupon) entry.getValue();

        // A missing coupon hides the row without clearing its previous text.
        if (coupon == null) {

            finalView.setVisibility(View.INVISIBLE);

        } else {

            finalView.setVisibility(View.VISIBLE);

            viewHolder.titleTextView.setText(coupon.getOrganizationName());
            viewHolder.descriptionTextView.setText(coupon.getOffer());
            viewHolder.reminderTextView.setText(mDateFormat.format(new Date(reminder
                    .getTimestamp())));

        }

        return finalView;

    }

    /**
     * Rebuilds the flattened rows first so the base class and list read the new counts and
     * positions.
     */
    @Override
    public void notifyDataSetChanged() {

        updateData();

        super.notifyDataSetChanged();

    }

    /**
     * Clears and refills mAdapterData; entries with another executor class are dropped. For
     * example, source coupon at 5, collection at 9, coupon at 2 becomes collections header,
     * collection 9, coupons header, coupon 2, coupon 5.
     */
    private final void updateData() {

        mAdapterData.clear();

        final List<Map.Entry<CBScheduledWork, Object>> collectionRemindersData = new ArrayList<Map.Entry<CBScheduledWork, Object>>();
        final List<Map.Entry<CBScheduledWork, Object>> couponRemindersData = new ArrayList<Map.Entry<CBScheduledWork, Object>>();

        for (final Map.Entry<CBScheduledWork, Object> entry : mRemindersData) {

            final CBScheduledWork reminder = entry.getKey();
            final Class<? extends WorkExecutor> workExecutorClass = reminder.getWorkExecutorClass();

            if (workExecutorClass.equals(CollectionReminderWorkExecutor.class)) {

                collectionRemindersData.add(entry);

            } else if (workExecutorClass.equals(CouponReminderWorkExecutor.class)) {

                couponRemindersData.add(entry);

            }

        }

        // The collections section always comes before coupons, and a group with no entries gets no
        // header.
        if (!collectionRemindersData.isEmpty()) {

            Collections.sort(collectionRemindersData, mRemindersComparator);

            mAdapterData.add(getString(R.string.KCollections));
            mAdapterData.addAll(collectionRemindersData);

        }

        if (!couponRemindersData.isEmpty()) {

            Collections.sort(couponRemindersData, mRemindersComparator);

            mAdapterData.add(getString(R.string.KCoupons));
            mAdapterData.addAll(couponRemindersData);

        }

    }

}

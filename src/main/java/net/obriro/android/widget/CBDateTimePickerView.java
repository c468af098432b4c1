/*
 * Shows a scrolling date column plus hour, minute and, in 12-hour mode, AM/PM columns, each a
 * CBSnapListView whose middle row holds the selected value. Each column's data adapter is wrapped
 * in a proxy. The date and meridiem columns use PaddedListAdapterProxy, which adds blank rows
 * before and after so the first and last values can reach the selection row. The hour and minute
 * columns use InfiniteListAdapterProxy, which repeats the values so they wrap around. setDate
 * turns a Date into list positions for each column, and getDate reads the item in each column's
 * selection row and rebuilds a Date. Proxies forward observer registration and change notices to
 * the adapter they wrap, so a change in DateListAdapter reaches the list view directly.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Space;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.obriro.android.R;

public final class CBDateTimePickerView extends FrameLayout {

    /**
     * A value of 0 means the layout set no text appearance; every row passes this id to
     * setTextAppearance unless the rowTextAppearance attribute overrides it.
     */
    private static final int DEFAULT_ROW_TEXT_APPEARANCE_RES_ID = 0;

    /**
     * Read once from the system setting when the view is built. It decides whether the meridiem
     * column gets an adapter and whether hours run 0–23 or 0–11.
     */
    private boolean mIs24HourFormat;
    private int mRowTextAppearanceResId;

    private String mDateLabel;
    private String mTimeLabel;
    private String mTodayText;
    private String mDateFormat;

    private TextView mDateLabelTextView;
    private CBSnapListView mDateListView;

    private DateListAdapter mDateListAdapter;
    /**
     * The padded wrapper that is actually set on mDateListView. List positions are data positions
     * shifted by its start padding.
     */
    private BaseListAdapter mDateListAdapterProxy;

    /**
     * Index, counted from the first visible row, of the row that holds the selected date. It
     * equals the start padding given to the date proxy, so selecting data position p in the list
     * puts item p into this row.
     */
    private int mDateSelectionRowIndex;

    private TextView mTimeLabelTextView;
    private CBSnapListView mHoursListView;
    private CBSnapListView mMinutesListView;
    private CBSnapListView mMeridiemListView;

    private HoursListAdapter mHoursListAdapter;
    private MinutesListAdapter mMinutesListAdapter;
    private MeridiemListAdapter mMeridiemListAdapter;

    private BaseListAdapter mHoursListAdapterProxy;
    private BaseListAdapter mMinutesListAdapterProxy;
    private BaseListAdapter mMeridiemListAdapterProxy;

    /**
     * Selection row index shared by the hour, minute and meridiem columns. It is derived from the
     * row count of the hours list.
     */
    private int mTimeSelectionRowIndex;

    public CBDateTimePickerView(Context context) {
        this(context, null);
    }

    public CBDateTimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBDateTimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context, attrs);
    }

    private final void initialize(Context context, AttributeSet attrs) {
        mIs24HourFormat = DateFormat.is24HourFormat(context);

        mDateLabel = null;
        mTimeLabel = null;
        mTodayText = null;
        mDateFormat = null;
        mRowTextAppearanceResId = DEFAULT_ROW_TEXT_APPEARANCE_RES_ID;

        // Read before the adapters are built and passed to each one, since BaseListAdapter keeps
        // its own copy of the edit mode flag.
        boolean isInEditMode = isInEditMode();
        if (attrs != null) {
            // Styled attributes are optional. A missing label, today text or date format stays
            // null, and a null date format later falls back to DateListAdapter's default pattern.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CBDateTimePickerView);
            mDateLabel = a.getString(R.styleable.CBDateTimePickerView_dateLabel);
            mTimeLabel = a.getString(R.styleable.CBDateTimePickerView_timeLabel);
            mTodayText = a.getString(R.styleable.CBDateTimePickerView_todayText);
            mDateFormat = a.getString(R.styleable.CBDateTimePickerView_dateFormat);
            mRowTextAppearanceResId = a.getResourceId(R.styleable.CBDateTimePickerView_rowTextAppearance, mRowTextAppearanceResId);
            a.recycle();
        }

        // The layout is inflated into this FrameLayout, so the returned view is this view and the
        // findViewById calls search its new children.
        View view = inflate(context, R.layout.view_date_time_picker, this);

        mDateLabelTextView = (TextView)view.findViewById(R.id.label_date);
        mDateListView = (CBSnapListView)view.findViewById(R.id.picker_date);

        mTimeLabelTextView = (TextView)view.findViewById(R.id.label_time);
        mHoursListView = (CBSnapListView)view.findViewById(R.id.picker_hour);
        mMinutesListView = (CBSnapListView)view.findViewById(R.id.picker_minute);
        mMeridiemListView = (CBSnapListView)view.findViewById(R.id.picker_meridiem);

        mDateLabelTextView.setText(mDateLabel);
        mTimeLabelTextView.setText(mTimeLabel);

        final int dateListViewRows = mDateListView.getRowCount();
        final int timeListViewRows = mHoursListView.getRowCount();
        // Picks the middle row, rounding down for even counts: 5 rows give index 2 and 4 rows give
        // index 1. The end padding uses rows / 2 instead, so 5 rows pad 2 and 2 rows, and 4 rows
        // pad 1 and 2. In both cases, when the last data item sits in the selection row, the rows
        // below it are filled exactly by end padding.
        mDateSelectionRowIndex = (dateListViewRows - 1) / 2;
        // The meridiem column's padding is also computed from this hours row count.
        mTimeSelectionRowIndex = (timeListViewRows - 1) / 2;

        // No range is set yet, so the adapter starts unbounded, with today in the middle of its
        // position range. setStartDate and setEndDate recompute the positions later.
        mDateListAdapter = new DateListAdapter(isInEditMode, context, mTodayText, mDateFormat, null, null, mDateListView.getRowHeight(), mRowTextAppearanceResId);
        mDateListAdapterProxy = new PaddedListAdapterProxy(context, mDateListAdapter, mDateSelectionRowIndex, dateListViewRows / 2, mDateListView.getRowHeight());

        // Today's position is used when today lies inside the range. Otherwise the list opens at
        // the reference position, which is the start date, the end date or today, depending on
        // which bounds are set.
        int currentDatePosition = mDateListAdapter.getCurrentDatePosition();
        if (currentDatePosition == DateListAdapter.NO_POSITION) {
            currentDatePosition = mDateListAdapter.getReferencePosition();
        }

        mDateListView.setAdapter(mDateListAdapterProxy);
        // setSelection(p) puts proxy position p at the top. The data item p then appears
        // start-padding rows lower, which is the selection row.
        mDateListView.setSelection(currentDatePosition);

        mHoursListAdapter = new HoursListAdapter(isInEditMode, context, mHoursListView.getRowHeight(), mRowTextAppearanceResId);
        mHoursListAdapter.set24HourFormat(mIs24HourFormat);
        // No selection is set here for the wrapping hour and minute columns; setDate is what
        // positions them.
        mHoursListAdapterProxy = new InfiniteListAdapterProxy(context, mHoursListAdapter);
        mHoursListView.setAdapter(mHoursListAdapterProxy);

        mMinutesListAdapter = new MinutesListAdapter(isInEditMode, context, mMinutesListView.getRowHeight(), mRowTextAppearanceResId);
        mMinutesListAdapterProxy = new InfiniteListAdapterProxy(context, mMinutesListAdapter);
        mMinutesListView.setAdapter(mMinutesListAdapterProxy);

        // In 24-hour mode the meridiem adapter and its proxy stay null. Every later use in this
        // class is guarded by the same flag.
        if (!mIs24HourFormat) {
            mMeridiemListAdapter = new MeridiemListAdapter(isInEditMode, context, mMeridiemListView.getRowHeight(), mRowTextAppearanceResId);
            mMeridiemListAdapterProxy = new PaddedListAdapterProxy(context, mMeridiemListAdapter, mTimeSelectionRowIndex, timeListViewRows / 2, mMeridiemListView.getRowHeight());
            mMeridiemListView.setAdapter(mMeridiemListAdapterProxy);
        }
    }

    /**
     * The adapter truncates bounds to midnight, and changing a bound recomputes every position.
     * Call these before setDate, because a position selected earlier now refers to whatever date
     * occupies it.
     */
    public final void setStartDate(Date startDate) {
        mDateListAdapter.setStartDate(startDate);
    }

    public final void setEndDate(Date endDate) {
        mDateListAdapter.setEndDate(endDate);
    }

    /**
     * A null date, or a date outside the current range, gives NO_POSITION and leaves every column
     * unchanged, including the time columns.
     */
    public final void setDate(Date date) {
        int position = mDateListAdapter.getPositionForDate(date);
        if (position != DateListAdapter.NO_POSITION) {
            mDateListView.setSelection(position);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTime());

            int hour24 = c.get(Calendar.HOUR_OF_DAY);
            // 1073741823 is the same literal as DateListAdapter.MAX_POSITION, about half of
            // INFINITE_COUNT. Removing its remainder leaves a multiple of the hour count far from
            // both ends. Adding the hour and subtracting the selection row index puts the hour in
            // the selection row. Example with 24 hours, hour 14 and row index 2: 1073741823 % 24
            // is 15, so the top position is 1073741808 + 14 − 2 = 1073741820. The selection row
            // then shows 1073741822 % 24 = 14. In 12-hour mode the same formula with a count of 12
            // shows 14 % 12 = 2.
            int hour = 1073741823 - (1073741823 % mHoursListAdapter.getCount()) + hour24 - mTimeSelectionRowIndex;
            mHoursListView.setSelection(hour);

            int minuteOfHour = c.get(Calendar.MINUTE);
            // Same scheme with 60 minutes. 1073741823 % 60 is 3, so minute 30 with row index 2
            // gives a top position of 1073741820 + 28, and the selection row shows 30.
            int minute = 1073741823 - (1073741823 % mMinutesListAdapter.getCount()) + minuteOfHour - mTimeSelectionRowIndex;
            mMinutesListView.setSelection(minute);

            if (!mIs24HourFormat) {
                // Hours 0–11 select AM at index 0 and hours 12–23 select PM at index 1. The padded
                // proxy's start padding makes setSelection(index) put that value in the selection
                // row.
                position = mMeridiemListAdapter.getPositionForHourOfDay(hour24);
                mMeridiemListView.setSelection(position);
            }
        }
    }

    /**
     * Each column's selected value is the item at its first visible position plus the selection
     * row index, which reverses the positions setDate chooses. The date column supplies a midnight
     * Date; the time columns overwrite hour and minute, and seconds and milliseconds are cleared.
     */
    public final Date getDate() {
        final Date date = (Date)mDateListView.getItemAtPosition(mDateListView.getFirstPosition() + mDateSelectionRowIndex);
        final int hour = (Integer)mHoursListView.getItemAtPosition(mHoursListView.getFirstPosition() + mTimeSelectionRowIndex);
        final int minute = (Integer)mMinutesListView.getItemAtPosition(mMinutesListView.getFirstPosition() + mTimeSelectionRowIndex);

        boolean isPm = false;
        if (!mIs24HourFormat) {
            // A padding row returns null from the padded proxy. Null is not equal to PM, so it
            // counts as AM.
            isPm = MeridiemListAdapter.VALUE_PM.equals(mMeridiemListView.getItemAtPosition(mMeridiemListView.getFirstPosition() + mTimeSelectionRowIndex) );
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // In 12-hour mode the hour item is 0–11, with item 0 labelled 12, so PM adds 12. Item 0
        // with PM gives 12, and item 0 with AM gives 0. In 24-hour mode isPm stays false and the
        // item is used as is.
        c.set(Calendar.HOUR_OF_DAY, hour + (isPm ? 12 : 0));
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Maps list positions to consecutive days counted from a reference day and position.
     * notifyDataSetChanged derives both from whichever of the start and end bounds are set.
     */
    private static final class DateListAdapter extends PickerListAdapter {

        private static final String DEFAULT_DATE_FORMAT = "EEE MMM d";

        /**
         * This is 2^30 − 1. With one bound or none, the count is MAX_POSITION + 1, which still
         * fits in an int after padding rows are added.
         */
        public static final int MAX_POSITION = 1073741823;

        public static final int NO_POSITION = -1;

        /**
         * Today at midnight, fixed when the adapter is built and never changed afterwards.
         */
        private final Date mCurrentDate;

        private SimpleDateFormat mDateFormat;

        private String mTodayText;

        private Date mStartDate;

        private Date mEndDate;

        /**
         * Number of data positions; only notifyDataSetChanged sets it.
         */
        private int mCount;

        /**
         * Midnight of the day shown at mReferencePosition.
         */
        private long mReferenceTime;

        private int mReferencePosition;

        /**
         * Position of today, or NO_POSITION when today falls outside the bounds.
         */
        private int mCurrentDatePosition;

        /**
         * Shared scratch calendar. Every method other than the constructor holds its lock while
         * moving it.
         */
        private final Calendar mCalendar = Calendar.getInstance();

        public DateListAdapter(boolean isInEditMode, Context context, String todayText, String dateFormat, Date startDate, Date endDate, int rowHeight, int rowTextAppearance) {
            super(isInEditMode, context, rowHeight, rowTextAppearance);

            // The calendar starts at the current time, so clearing the time fields gives today at
            // midnight.
            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mCalendar.set(Calendar.MINUTE, 0);
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            mCurrentDate = mCalendar.getTime();

            // mCurrentDate must be set before these calls, because each setter calls
            // notifyDataSetChanged, which reads it. The final call recomputes once all four values
            // are in place.
            setTodayText(todayText);
            setDateFormat(dateFormat);
            setStartDate(startDate);
            setEndDate(endDate);
            notifyDataSetChanged();
        }

        public final void setTodayText(String todayText) {
            mTodayText = todayText;
            notifyDataSetChanged();
        }

        public final void setDateFormat(String dateFormat) {
            // Null selects the default "EEE MMM d" pattern in the default locale.
            mDateFormat = new SimpleDateFormat(dateFormat != null ? dateFormat : DEFAULT_DATE_FORMAT, Locale.getDefault());
            notifyDataSetChanged();
        }

        public final void setStartDate(Date startDate) {
            // Stored truncated to midnight so that day differences computed from it are whole
            // days.
            if (startDate != null) {
                synchronized (mCalendar) {
                    mCalendar.setTimeInMillis(startDate.getTime());
                    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mCalendar.set(Calendar.MINUTE, 0);
                    mCalendar.set(Calendar.SECOND, 0);
                    mCalendar.set(Calendar.MILLISECOND, 0);

                    mStartDate = new Date(mCalendar.getTimeInMillis());
                }
            }
            else {
                mStartDate = null;
            }
            notifyDataSetChanged();
        }

        public final void setEndDate(Date endDate) {
            // Truncated to midnight like the start date, so the day count between the two bounds
            // is whole.
            if (endDate != null) {
                synchronized (mCalendar) {
                    mCalendar.setTimeInMillis(endDate.getTime());
                    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    mCalendar.set(Calendar.MINUTE, 0);
                    mCalendar.set(Calendar.SECOND, 0);
                    mCalendar.set(Calendar.MILLISECOND, 0);

                    mEndDate = new Date(mCalendar.getTimeInMillis());
                }
            }
            else {
                mEndDate = null;
            }
            notifyDataSetChanged();
        }

        public final long getReferenceTime() {
            return mReferenceTime;
        }

        public final int getReferencePosition() {
            return mReferencePosition;
        }

        public final int getCurrentDatePosition() {
            return mCurrentDatePosition;
        }

        /**
         * Example with the start set to 1 January at position 0: 3 January at 15:00 truncates to
         * midnight, the difference is −2 days, and the position is 0 − (−2) = 2. Rounding to whole
         * days absorbs a day that is an hour shorter or longer across a daylight-saving change.
         */
        public final int getPositionForDate(Date date) {
            if (date == null) {
                return NO_POSITION;
            }
            synchronized (mCalendar) {
                mCalendar.setTimeInMillis(date.getTime());
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                mCalendar.set(Calendar.MILLISECOND, 0);
                final int position = mReferencePosition - Math.round((float)(mReferenceTime - mCalendar.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
                // Positions outside [0, mCount) become NO_POSITION, so dates outside a closed
                // range are rejected.
                return position >= 0 && position < mCount ? position : NO_POSITION;
            }
        }

        @Override
        public final int getCount() {
            return mCount;
        }

        /**
         * Calendar.add steps by calendar days, so every item stays at local midnight even across
         * daylight-saving changes. Each call returns a new Date.
         */
        @Override
        public final Object getItem(int position) {
            synchronized (mCalendar) {
                mCalendar.setTimeInMillis(mReferenceTime);
                mCalendar.add(Calendar.DAY_OF_MONTH, position - mReferencePosition);
                return mCalendar.getTime();
            }
        }

        @Override
        protected final String getLabel(int position) {
            // The today text replaces the formatted date only on the row at today's position, and
            // only when a today text was configured.
            return mTodayText != null && position == mCurrentDatePosition ? mTodayText : mDateFormat.format((Date)getItem(position));
        }

        /**
         * Recomputes the count, the reference and today's position from the bounds. With both
         * bounds the list is a closed range starting at position 0. With only a start it runs
         * forward from position 0, and with only an end it runs backward to MAX_POSITION. With
         * neither, today sits in the middle.
         */
        @Override
        public final void notifyDataSetChanged() {
            long todayTime = mCurrentDate.getTime();
            long timeInRange = todayTime;

            if (mStartDate != null && mEndDate != null) {
                // Bounds given in reverse order are swapped in place, so later reads of mStartDate
                // and mEndDate see the ordered pair. For equal dates the swap changes nothing.
                if (mStartDate.getTime() >= mEndDate.getTime()) {
                    Date t = mStartDate;
                    mStartDate = mEndDate;
                    mEndDate = t;
                }

                final long startTime = mStartDate.getTime();
                final long endTime = mEndDate.getTime();
                // Example: 1 to 10 January is 9 days apart, giving 10 positions; equal bounds give
                // 1.
                mCount = Math.min(MAX_POSITION, Math.round((float)(endTime - startTime) / TimeUnit.DAYS.toMillis(1)) + 1);
                mReferenceTime = timeInRange = startTime;
                mReferencePosition = 0;
                mCurrentDatePosition = todayTime >= timeInRange && todayTime <= endTime ? Math.round((float)(todayTime - timeInRange) / TimeUnit.DAYS.toMillis(1)) : NO_POSITION;
            }
            else {
                mCount = MAX_POSITION + 1;
                if (mStartDate != null) {
                    mReferenceTime = timeInRange = mStartDate.getTime();
                    mReferencePosition = 0;
                    // Today before the start date has no position, since positions only run
                    // forward from the start.
                    mCurrentDatePosition = todayTime >= timeInRange ? Math.round((float)(todayTime - timeInRange) / TimeUnit.DAYS.toMillis(1)) : NO_POSITION;
                }
                else if (mEndDate != null) {
                    mReferenceTime = timeInRange = mEndDate.getTime();
                    mReferencePosition = MAX_POSITION;
                    // Positions count back from the end, so today three days before the end date
                    // is at MAX_POSITION − 3.
                    mCurrentDatePosition = todayTime <= timeInRange ? MAX_POSITION - Math.round((float)(timeInRange - todayTime) / TimeUnit.DAYS.toMillis(1)) : NO_POSITION;
                }
                else {
                    mReferenceTime = timeInRange;
                    // With no bounds, today sits at the middle position so the list can scroll
                    // about equally far in both directions.
                    mReferencePosition = MAX_POSITION / 2;
                    mCurrentDatePosition = MAX_POSITION / 2;
                }
            }

            // This reaches observers registered through the proxy, because ProxyListAdapter
            // forwards registration to this adapter.
            super.notifyDataSetChanged();
        }
    }

    /**
     * Hour values are the positions themselves, 0–23 or 0–11; in 12-hour mode the label shows 12
     * for item 0.
     */
    private static final class HoursListAdapter extends PickerListAdapter {

        private boolean mIs24HourFormat = false;

        HoursListAdapter(boolean isInEditMode, Context context, int rowHeight, int rowTextAppearance) {
            super(isInEditMode, context, rowHeight, rowTextAppearance);
        }

        public final void set24HourFormat(boolean is24HourFormat) {
            mIs24HourFormat = is24HourFormat;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return mIs24HourFormat ? 24 : 12;
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        protected final String getLabel(int position) {
            final int hour24 = (Integer)getItem(position);
            return String.valueOf(!mIs24HourFormat && hour24 == 0 ? 12 : hour24);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // The accessibility description wraps the visible label in a format string resource,
            // so the hour is announced with that wording.
            view.setContentDescription(String.format(view.getContext().getString(R.string.AHourFmt), getLabel(position)));
            return view;
        }
    }

    private static final class MinutesListAdapter extends PickerListAdapter {

        MinutesListAdapter(boolean isInEditMode, Context context, int rowHeight, int rowTextAppearance) {
            super(isInEditMode, context, rowHeight, rowTextAppearance);
        }

        @Override
        public final int getCount() {
            return 60;
        }

        @Override
        public final Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        protected final String getLabel(int position) {
            // Zero-padded to two digits, so minute 5 reads "05".
            return String.format(Locale.getDefault(), "%02d", (Integer)getItem(position));
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            view.setContentDescription(String.format(view.getContext().getString(R.string.AMinuteFmt), getLabel(position)));
            return view;
        }
    }

    /**
     * Items are the strings AM and PM; getDate compares the selected item to VALUE_PM.
     */
    private static final class MeridiemListAdapter extends PickerListAdapter {

        public static final String VALUE_AM = "AM";

        public static final String VALUE_PM = "PM";

        private static final String[] VALUES = {VALUE_AM, VALUE_PM};

        MeridiemListAdapter(boolean isInEditMode, Context context, int rowHeight, int rowTextAppearance) {
            super(isInEditMode, context, rowHeight, rowTextAppearance);
        }

        @Override
        public final int getCount() {
            return VALUES.length;
        }

        @Override
        public Object getItem(int position) {
            return VALUES[position];
        }

        @Override
        protected final String getLabel(int position) {
            return (String)getItem(position);
        }

        /**
         * Hours below 12 map to AM at index 0, all others to PM at index 1.
         */
        public final int getPositionForHourOfDay(int hourOfDay) {
            final String value = hourOfDay < 12 ? VALUE_AM : VALUE_PM;
            for (int i = 0; i < VALUES.length; ++i) {
                if (value.equals(VALUES[i])) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Base for the column adapters. Each row is a single-line, centred text view that shows
     * getLabel and is sized to the column's row height.
     */
    private abstract static class PickerListAdapter extends BaseListAdapter {

        private int mRowHeight;

        private int mRowTextAppearanceResId;

        public PickerListAdapter(boolean isInEditMode, Context context, int rowHeight, int rowTextAppearance) {
            super(isInEditMode, context);
            mRowHeight = rowHeight;
            mRowTextAppearanceResId = rowTextAppearance;
        }

        protected abstract String getLabel(int position);

        public final int getRowHeight() {
            return mRowHeight;
        }

        public final void setRowHeight(int rowHeight) {
            mRowHeight = rowHeight;
            notifyDataSetChanged();
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return isInEditMode();
        }

        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a TextView; otherwise a new one is created
            // with the row styling.
            final TextView textView = convertView instanceof TextView ? (TextView)convertView : createTextView();

            ViewGroup.LayoutParams lp = textView.getLayoutParams();
            // The height is reset on every bind, so a recycled row also picks up a row height
            // changed through setRowHeight.
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight());
            }
            else {
                lp.height = getRowHeight();
            }
            textView.setLayoutParams(lp);

            textView.setText(getLabel(position));

            return textView;
        }

        private final TextView createTextView() {
            CBTextView textView = new CBTextView(getContext());
            textView.setLines(1);
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER);

            textView.setTextAppearance(getContext(), mRowTextAppearanceResId);

            textView.setClickable(true);
            textView.setFocusable(true);

            return textView;
        }
    }

    /**
     * Reports Integer.MAX_VALUE rows and maps each position to position % the wrapped count, so
     * the wrapped values repeat without end. For 24 hours, position 1073741822 shows hour 14.
     */
    private static final class InfiniteListAdapterProxy extends ProxyListAdapter {

        public static final int INFINITE_COUNT = Integer.MAX_VALUE;

        InfiniteListAdapterProxy(Context context, ListAdapter adapter) {
            super(context, adapter);
        }

        @Override
        public final int getCount() {
            return INFINITE_COUNT;
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position % getListAdapter().getCount());
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position % getListAdapter().getCount());
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position % getListAdapter().getCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position % getListAdapter().getCount(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position % getListAdapter().getCount());
        }
    }

    /**
     * Adds disabled blank rows before and after the wrapped adapter's rows, each a Space of the
     * given row height, so the first and last real items can be scrolled into the selection row.
     */
    private static final class PaddedListAdapterProxy extends ProxyListAdapter {

        private int mStartPaddingCount;

        private int mEndPaddingCount;

        private int mRowHeight;

        public PaddedListAdapterProxy(Context context, ListAdapter adapter, int startPaddingCount, int endPaddingCount, int rowHeight) {
            super(context, adapter);
            mStartPaddingCount = startPaddingCount;
            mEndPaddingCount = endPaddingCount;
            mRowHeight = rowHeight;
        }

        /**
         * Negative counts are clamped to 0 here; the constructor stores its counts as given.
         */
        public final void setStartPaddingCount(int count) {
            mStartPaddingCount = Math.max(count, 0);
            notifyDataSetChanged();
        }

        public final void setEndPaddingCount(int count) {
            mEndPaddingCount = Math.max(count, 0);
            notifyDataSetChanged();
        }

        public final void setRowHeight(int rowHeight) {
            mRowHeight = rowHeight;
            notifyDataSetChanged();
        }

        /**
         * An empty wrapped adapter yields 0, so padding never appears on its own.
         */
        @Override
        public final int getCount() {
            final int count = super.getCount();
            return count > 0 ? count + mStartPaddingCount + mEndPaddingCount : 0;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return isInEditMode();
        }

        @Override
        public final boolean isEnabled(int position) {
            // Padding rows are disabled. For data rows the position is shifted back by the start
            // padding before the wrapped adapter is asked.
            return position >= mStartPaddingCount && position < getCount() - mEndPaddingCount && super.isEnabled(position - mStartPaddingCount);
        }

        @Override
        public final Object getItem(int position) {
            return position < mStartPaddingCount || position >= getCount() ? null : super.getItem(position - mStartPaddingCount);
        }

        /**
         * One extra view type is reserved for padding whenever any padding exists. Example: two
         * padding rows on each side of an adapter with one view type gives 2 types, 0 for padding
         * and 1 for data.
         */
        @Override
        public final int getViewTypeCount() {
            return (mStartPaddingCount + mEndPaddingCount > 0 ? 1 : 0) + (super.getCount() > 0 ? super.getViewTypeCount() : 0);
        }

        @Override
        public final int getItemViewType(int position) {
            // Padding rows get view type 0.
            return (position < mStartPaddingCount || position >= getCount() - mEndPaddingCount ?
                0 :
                (mStartPaddingCount + mEndPaddingCount > 0 ? 1 : 0) + super.getItemViewType(position - mStartPaddingCount) );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Padding rows are type 0, so a recycled view handed in for them is a Space from an
            // earlier padding row. Otherwise a new Space is made.
            if (position < mStartPaddingCount || position >= getCount() - mEndPaddingCount) {
                final Space space = convertView instanceof Space ? (Space)convertView : new Space(getContext());
                ViewGroup.LayoutParams lp = space.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight);
                }
                else {
                    lp.height = mRowHeight;
                }
                space.setLayoutParams(lp);
                return space;
            }
            return super.getView(position - mStartPaddingCount, convertView, parent);
        }

        /**
         * Ids are proxy positions, which are unique across padding and data rows.
         */
        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Forwards every call to the wrapped adapter; subclasses remap positions before calling these
     * methods.
     */
    private abstract static class ProxyListAdapter extends BaseListAdapter {

        private final ListAdapter mListAdapter;

        public ProxyListAdapter(Context context, ListAdapter listAdapter) {
            // Edit mode is taken from a wrapped BaseListAdapter and is false for any other
            // adapter.
            super(listAdapter instanceof BaseListAdapter && ((BaseListAdapter)listAdapter).isInEditMode(), context);
            mListAdapter = listAdapter;
        }

        protected final ListAdapter getListAdapter() {
            return mListAdapter;
        }

        @Override
        public boolean isEmpty() {
            return mListAdapter.isEmpty();
        }

        @Override
        public int getCount() {
            return mListAdapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mListAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mListAdapter.isEnabled(position);
        }

        @Override
        public boolean hasStableIds() {
            return mListAdapter.hasStableIds();
        }

        @Override
        public long getItemId(int position) {
            return mListAdapter.getItemId(position);
        }

        @Override
        public Object getItem(int position) {
            return mListAdapter.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return mListAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mListAdapter.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mListAdapter.getView(position, convertView, parent);
        }

        /**
         * Observers are registered on the wrapped adapter, not in this object's own list. The
         * wrapped adapter's notices therefore reach the list view directly, and this object's
         * observer list stays empty.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            mListAdapter.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mListAdapter.unregisterDataSetObserver(observer);
        }

        /**
         * Notifying through the proxy notifies the wrapped adapter's observers. A wrapped adapter
         * that is not a BaseListAdapter gets no notice here.
         */
        @Override
        public void notifyDataSetChanged() {
            ListAdapter a = mListAdapter;
            if (a instanceof BaseListAdapter) {
                ((BaseListAdapter)a).notifyDataSetChanged();
            }
        }

        @Override
        public void notifyDataSetInvalidated() {
            ListAdapter a = mListAdapter;
            if (a instanceof BaseListAdapter) {
                ((BaseListAdapter)a).notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Minimal ListAdapter holding the edit-mode flag, the context and a list of observers. Its
     * defaults describe an empty list with one view type.
     */
    private abstract static class BaseListAdapter implements ListAdapter {

        private final boolean mIsInEditMode;

        private final Context mContext;

        /**
         * Holds each observer once, so registering the same observer twice has no effect. All
         * access is synchronized on the list.
         */
        private final List<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>(1);

        public BaseListAdapter(boolean isInEditMode, Context context) {
            mIsInEditMode = isInEditMode;
            mContext = context;
        }

        protected final boolean isInEditMode() {
            return mIsInEditMode;
        }

        protected final Context getContext() {
            return mContext;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            synchronized (mDataSetObservers) {
                if (!mDataSetObservers.contains(observer)) {
                    mDataSetObservers.add(observer);
                }
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            synchronized (mDataSetObservers) {
                mDataSetObservers.remove(observer);
            }
        }

        /**
         * Calls onChanged on each registered observer while holding the list's lock.
         */
        public void notifyDataSetChanged() {
            synchronized (mDataSetObservers) {
                for (DataSetObserver observer : mDataSetObservers) {
                    observer.onChanged();
                }
            }
        }

        /**
         * Calls onInvalidated on each registered observer under the same lock.
         */
        public void notifyDataSetInvalidated() {
            synchronized (mDataSetObservers) {
                for (DataSetObserver observer : mDataSetObservers) {
                    observer.onInvalidated();
                }
            }
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }
}

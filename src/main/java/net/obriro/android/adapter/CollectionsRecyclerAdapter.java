/*
 * Turns a caller-owned list of item data, which mixes collection rows and section headers, into
 * RecyclerView rows. getItemViewType picks the row type from the item's class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it in, caching the formatted texts for
 * each collection in a map keyed by class name and id. A data observer registered in the
 * constructor clears or prunes that cache whenever the adapter reports a change or removal, so
 * every edit to the list must be followed by the matching notify call or rows keep stale text. Row
 * clicks and checkbox changes pass from the view holders through one shared inner listener back
 * into the adapter. In default mode a click opens the collection; in selection mode it toggles
 * selection; both outcomes are forwarded to the public Listener.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBImageView;
import net.obriro.android.worker.CBScheduledWork;
import net.obriro.sdk.model.ImageUrls;

/**
 * A {@link RecyclerView.Adapter adapter} that represents Chinook Book offer collections.
 */
public final class CollectionsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * "MM/dd/yyyy 12-hour AM/PM" date and time format
     */
    private static final String DATE_TIME_FORMAT_AM_PM = "MM/dd/yyyy\u00A0h:mm\u00A0a";

    /**
     * "MM/dd/yyyy 24-hour" date and time format
     */
    private static final String DATE_TIME_FORMAT_24 = "MM/dd/yyyy\u00A0H:mm";

    /**
     * In the default mode rows show a right arrow and a click is reported as a collection click.
     * In selection mode rows show a checkbox instead, and a click toggles that checkbox.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SELECTION = 1;

    /**
     * Identifies an unknown view type
     */
    private static final int VIEW_TYPE_UNKNOWN = 0;

    /**
     * Identifies the view type for a {@link CollectionData}
     */
    private static final int VIEW_TYPE_COLLECTION = 1;

    /**
     * Identifies the view type for a {@link SectionHeaderData}
     */
    private static final int VIEW_TYPE_SECTION_HEADER = 3;

    /**
     * Base type for the display values cached per collection; getId supplies the cache key.
     */
    private static abstract class ViewHolderData {
        private static final String FORMAT_ID = "%1$s_%2$s";

        /**
         * The runtime simple class name is joined to the id with an underscore, so an instance of
         * CBUserCollection with id 42 gives "CBUserCollection_42". Including the class keeps a
         * curated and a user collection that share an id from overwriting each other's entry.
         */
        private static final String getId(CBCollection collection) {
            return String.format(Locale.US, FORMAT_ID,
                    collection.getClass().getSimpleName(), collection.getId());
        }
    }

    /**
     * Texts are computed on the first bind of a collection and reused on later binds until the
     * data observer evicts the entry. The location-reminder text is not stored here and is rebuilt
     * on every bind.
     */
    private static final class CollectionViewHolderData extends ViewHolderData {
        private CharSequence name;
        private CharSequence offers;
        private CharSequence sponsor;
        private CharSequence usageReminder;
    }

    /**
     * One instance is shared by every holder. It implements both holder interfaces so it can be
     * passed to either holder type, and it forwards each event to the adapter's private handlers.
     */
    private final class ViewHolderListener implements ViewHolder.Listener,
            CollectionViewHolder.Listener{
        @Override
        public void onViewClicked(ViewHolder viewHolder, ItemData itemData, int position) {
            CollectionsRecyclerAdapter.this.onViewClicked(viewHolder, itemData, position);
        }

        @Override
        public void onCheckedChanged(CollectionViewHolder viewHolder, ItemData itemData,
                int position, boolean selected) {
            CollectionsRecyclerAdapter.this.onCollectionSelectionChanged(viewHolder, itemData,
                    position, selected);
        }
    }

    /**
     * Common parent class for view holders for the collections list
     */
    private static abstract class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The item data for the view
         */
        ItemData itemData;

        /**
         * Flag to determine if the current state of the view holder is transient, and any
         * transient-related state changes will be ignored.
         */
        boolean isTransient;
        /**
         * Optional; when null, clicks are ignored.
         */
        private final Listener mListener;

        interface Listener {
            void onViewClicked(ViewHolder viewHolder, ItemData itemData, int position);
        }

        /**
         * Constructs a new view holder for the given view
         *
         * @param itemView          the view
         * @param listener          an optional listener for events that take place on this view
         *                          holder
         */
        public ViewHolder(View itemView, Listener listener) {
            super(itemView);
            mListener = listener;
            // Each click listener is attached once, when the holder is created. It reads itemData
            // at click time, so it always sees the item most recently bound to the holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks during a bind are dropped. So are clicks on a holder with no adapter
                    // position, which getAdapterPosition reports while an item is being removed or
                    // the layout is not yet updated.
                    if (!isTransient && mListener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            mListener.onViewClicked(ViewHolder.this, itemData, position);
                        }
                    }
                }
            });
        }
    }

    /**
     * View holder for a collection item
     */
    private static final class CollectionViewHolder extends ViewHolder {

        interface Listener extends ViewHolder.Listener{
            void onCheckedChanged(CollectionViewHolder viewHolder, ItemData itemData, int position,
                    boolean selected);
        }

        /**
         * Kept separately and typed as the subinterface, because the base class's field is private
         * and only exposes onViewClicked.
         */
        private Listener mListener;
        final CBImageView imageView;
        final TextView nameTextView;
        final TextView sponsorTextView;
        final TextView usageReminderStatusTextView;
        final ImageView usageReminderIconImageView;
        final TextView locationReminderStatusTextView;
        final ImageView locationReminderIconImageView;
        final TextView offersTextView;
        final ImageView rightArrowImageView;
        final CheckBox selectedCheckBox;

        /**
         * Constructs a new view holder for the given collection view
         *
         * @param itemView collection view
         */
        CollectionViewHolder(View itemView, Listener listener) {
            super(itemView, listener);

            mListener = listener;

            imageView = (CBImageView) itemView.findViewById(R.id.image);
            nameTextView = (TextView) itemView.findViewById(R.id.text_name);
            sponsorTextView = (TextView) itemView.findViewById(R.id.text_sponsor);
            usageReminderStatusTextView = (TextView) itemView.findViewById(
                    R.id.text_usage_reminder);
            usageReminderIconImageView = (ImageView) itemView.findViewById(
                    R.id.icon_usage_reminder);
            locationReminderStatusTextView = (TextView) itemView.findViewById(
                    R.id.text_location_reminders);
            locationReminderIconImageView = (ImageView) itemView.findViewById(
                    R.id.icon_location_reminders);
            offersTextView = (TextView) itemView.findViewById(R.id.text_offers);
            // The arrow and the checkbox sit in the same right-hand container; onBindViewHolder
            // shows exactly one of them depending on the mode.
            ViewGroup rightContainer = (ViewGroup) itemView.findViewById(R.id.container_right);
            rightArrowImageView = (ImageView) rightContainer.findViewById(R.id.image_arrow);

            selectedCheckBox = (CheckBox) rightContainer.findViewById(R.id.checkbox_selected);
            // This listener also fires when onBindViewHolder calls setChecked on a recycled
            // holder. The isTransient check keeps those programmatic changes from being written
            // into the item or reported as a user selection.
            selectedCheckBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isTransient && mListener != null) {
                                int position = getAdapterPosition();
                                if (position != RecyclerView.NO_POSITION) {
                                    mListener.onCheckedChanged(CollectionViewHolder.this,
                                            itemData, position, isChecked);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * View holder for a section header
     */
    private static final class SectionHeaderViewHolder extends ViewHolder {

        /**
         * Filled from a string resource id during binding.
         */
        final TextView labelTextView;

        /**
         * Constructs a new view holder for the given section-header view
         *
         * @param itemView section-header view
         */
        SectionHeaderViewHolder(View itemView, Listener listener) {
            super(itemView, listener);

            labelTextView = (TextView) itemView.findViewById(R.id.text_label);
        }
    }

    /**
     * Listener for adapter click and selection events
     */
    public interface Listener {

        /**
         * Called when a Collection item is clicked
         *
         * @param collection            the collection
         * @param position              the position of the item
         */
        void onCollectionClicked(CBCollection collection, int position);

        /**
         * Called after the item's own selected flag has already been updated to the new state,
         * whenever the row's checkbox changes outside of binding.
         */
        void onCollectionSelectionChanged(CBCollection collection, int position, boolean selected);
    }

    /**
     * Item data
     */
    public static abstract class ItemData implements Parcelable {
    }

    /**
     * Item data for {@link CBCollection collection}
     */
    public static final class CollectionData extends ItemData {

        /**
         * Parcel order is collection, then reminder, then the selected flag. The Parcel
         * constructor must read in the same order that writeToParcel writes.
         */
        private final CBCollection collection;
        /**
         * Optional. A positive timestamp means a usage reminder is set; null or a timestamp of
         * zero or less is shown as "not set".
         */
        private final CBScheduledWork collectionReminder;
        /**
         * Stored in the item rather than the view, so the selection survives recycling, rebinding
         * and parceling. Only the checkbox handler changes it, through setSelected.
         */
        private boolean selected;

        /**
         * Required by Parcelable to rebuild items from a Parcel.
         */
        public static final Creator<CollectionData> CREATOR = new Creator<CollectionData>() {
            @Override
            public CollectionData createFromParcel(Parcel in) {
                return new CollectionData(in);
            }

            @Override
            public CollectionData[] newArray(int size) {
                return new CollectionData[size];
            }
        };

        /**
         * Constructs a new item data given the collection and optional collection-reminder.
         *
         * @param collection        the collection
         * @param reminder          the collection reminder or {@code null}
         */
        public CollectionData(CBCollection collection, CBScheduledWork reminder) {
            this.collection = collection;
            this.collectionReminder = reminder;
            selected = false;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them.
         */
        private CollectionData(Parcel in) {
            collection = in.readParcelable(CBCollection.class.getClassLoader());
            collectionReminder = in.readParcelable(CBScheduledWork.class.getClassLoader());
            // Any nonzero byte means selected, which matches the 1 or 0 written by writeToParcel.
            selected = in.readByte() != 0;
        }

        public final CBCollection getCollection() {
            return collection;
        }

        public final boolean isSelected() {
            return selected;
        }

        /**
         * Package-private, so code outside this package can read the selection but not change it.
         */
        final void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(collection, flags);
            dest.writeParcelable(collectionReminder, flags);
            dest.writeByte(selected ? (byte) 1 : (byte) 0);
        }

        @Override
        public final int describeContents() {
            return 0;
        }
    }

    /**
     * Item data for a section header
     */
    public static final class SectionHeaderData extends ItemData {

        public static final Creator<SectionHeaderData> CREATOR
                = new Creator<SectionHeaderData>() {
            @Override
            public SectionHeaderData createFromParcel(Parcel in) {
                return new SectionHeaderData(in);
            }

            @Override
            public SectionHeaderData[] newArray(int size) {
                return new SectionHeaderData[size];
            }
        };

        /**
         * A string resource id; binding passes it to TextView.setText(int), which resolves the
         * text.
         */
        private final int labelResourceId;

        /**
         * Constructs a new item data that represents a section-header.
         *
         * @param labelResourceId   the resource ID for the label to be displayed for the section
         */
        public SectionHeaderData(int labelResourceId) {
            this.labelResourceId = labelResourceId;
        }

        /**
         * Reads back the single int written by writeToParcel.
         */
        private SectionHeaderData(Parcel in) {
            labelResourceId = in.readInt();
        }

        public int getLabelResourceId() {
            return labelResourceId;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(labelResourceId);
        }

        @Override
        public final int describeContents() {
            return 0;
        }
    }

    /**
     * Created once, before any holder exists, and handed to every holder the adapter creates.
     */
    private final ViewHolderListener mViewHolderListener;

    /**
     * The context
     */
    private final Context mContext;

    /**
     * The image-loading engine
     */
    private final Picasso mPicasso;

    /**
     * The inflater for creating views
     */
    private final LayoutInflater mLayoutInflater;

    /**
     * The date formatter
     */
    private final SimpleDateFormat mDateFormat;

    /**
     * The default background color for an offer-collection view
     */
    private final int mDefaultCollectionBackgroundColor;

    /**
     * The background color for a curated offer-collection view
     */
    private final int mCuratedCollectionBackgroundColor;

    /**
     * The localized string for a single offer
     */
    private final String mOneOfferString;

    /**
     * The localized format string for number-of-offers
     */
    private final String mOffersCountFormatString;

    /**
     * The localized string for an unset reminder
     */
    private final String mUsageReminderNotSetString;

    /**
     * The localized usage-reminder format string
     */
    private final String mUsageReminderFormatString;

    /**
     * The localized label for location-reminders being off
     */
    private final String mLocationRemindersOffString;

    /**
     * The localized location-reminders format string
     */
    private final String mLocationRemindersFormatString;

    /**
     * The adapter data list
     */
    private final List<? extends ItemData> mData;

    /**
     * A map of {@link ViewHolderData} data by collection key
     */
    private final Map<String, ViewHolderData> mViewHolderData;

    /**
     * Read during binding and click handling. setMode rebinds every row so a change shows up at
     * once.
     */
    private int mMode;

    /**
     * The listener
     */
    private Listener mListener;

    /**
     * Constructs a new adapter for offer-collection items
     *
     * @param data  the adapter data. This list is directly used internally. A copy of the data, if
     *              necessary, should be performed by the caller.
     */
    public CollectionsRecyclerAdapter(List<? extends ItemData> data) {
        mViewHolderListener = new ViewHolderListener();

        // Resources, strings and the inflater come from the application instance, so the adapter
        // can be built without an activity or a parent view.
        CBApplication application = (CBApplication) CBApplication.getInstance();
        mContext = application;
        mPicasso = CBPicassoManager.getInstance().getPicasso();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The 12- or 24-hour choice follows the system setting at construction time only.
        // Locale.US fixes the digits and AM/PM markers, and the non-breaking spaces in both
        // formats keep the date and time from wrapping apart.
        mDateFormat = new SimpleDateFormat(
                DateFormat.is24HourFormat(mContext) ? DATE_TIME_FORMAT_24 : DATE_TIME_FORMAT_AM_PM,
                Locale.US);
        mDefaultCollectionBackgroundColor = Color.TRANSPARENT;
        // ANDing with 0x1AFFFFFF keeps the RGB bits and limits alpha to the bits of 0x1A. An
        // opaque color with alpha 0xFF therefore becomes alpha 0x1A, a faint translucent tint
        // behind curated rows.
        mCuratedCollectionBackgroundColor = CBColors.BLUE & 0x1AFFFFFF;

        // Localized strings are loaded once here instead of on every bind.
        mOneOfferString = mContext.getString(R.string.KOneOffer);
        mOffersCountFormatString = mContext.getString(R.string.KCountOffersFmt);
        mUsageReminderNotSetString = mContext.getString(R.string.KReminderNotSet);
        mUsageReminderFormatString = mContext.getString(R.string.KReminderColonFmt);
        mLocationRemindersOffString = mContext.getString(R.string.KLocationRemindersAreOff);
        mLocationRemindersFormatString = mContext.getString(R.string.KLocationRemindersColonFmt);

        // The list is held by reference: clear() empties it, and edits by the caller show up
        // directly.
        mData = data;
        mViewHolderData = new HashMap<>();
        mMode = MODE_DEFAULT;

        mListener = null;

        // The adapter observes its own notifications to keep mViewHolderData in step with mData.
        // Inserts and moves need no action, because entries are keyed by collection identity, not
        // by position.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                CollectionsRecyclerAdapter.this.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                CollectionsRecyclerAdapter.this.onItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                CollectionsRecyclerAdapter.this.onItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                CollectionsRecyclerAdapter.this.onItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                CollectionsRecyclerAdapter.this.onItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                CollectionsRecyclerAdapter.this.onItemRangeMoved(fromPosition, toPosition,
                        itemCount);
            }
        });
    }

    @Override
    public final int getItemCount() {
        // A null list reports zero items. The other methods index mData without a null check.
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Item classes other than the two known ones map to VIEW_TYPE_UNKNOWN.
        ItemData itemData = mData.get(position);
        if (itemData instanceof CollectionData) {
            return VIEW_TYPE_COLLECTION;
        } else if (itemData instanceof SectionHeaderData) {
            return VIEW_TYPE_SECTION_HEADER;
        } else {
            return VIEW_TYPE_UNKNOWN;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_COLLECTION:
                return onCreateCollectionViewHolder(parent);

            case VIEW_TYPE_SECTION_HEADER:
                return onCreateSectionHeaderViewHolder(parent);

            default:
                return null;
        }
    }

    /**
     * Creates the view holder for a collection item
     */
    private RecyclerView.ViewHolder onCreateCollectionViewHolder(ViewGroup parent) {
        // Inflated against the parent with attachToRoot false, so the parent's layout params apply
        // while RecyclerView adds the view itself.
        return new CollectionViewHolder(mLayoutInflater.inflate(
                R.layout.view_list_item_collection, parent, false), mViewHolderListener);
    }

    /**
     * Creates the view holder for a section header
     */
    private RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent) {
        return new SectionHeaderViewHolder(mLayoutInflater.inflate(
                R.layout.view_list_item_collections_section_header, parent, false),
                mViewHolderListener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The casts below rely on getItemViewType having paired CollectionData with
        // CollectionViewHolder and SectionHeaderData with SectionHeaderViewHolder.
        if (viewHolder instanceof ViewHolder) {
            ItemData itemData = mData.get(position);
            ViewHolder _viewHolder = (ViewHolder) viewHolder;

            // Specify that we're updating the view holder with item data. This will render the
            // view holder transient, preventing infinite loops
            _viewHolder.isTransient = true;

            if (_viewHolder instanceof CollectionViewHolder) {
                onBindViewHolder((CollectionViewHolder) viewHolder, (CollectionData) itemData);
            } else if (_viewHolder instanceof SectionHeaderViewHolder) {
                onBindViewHolder((SectionHeaderViewHolder) viewHolder, (SectionHeaderData) itemData);
            }

            _viewHolder.isTransient = false;
            // itemData is set after binding and read later by the click and checkbox callbacks.
            // Until this point the holder still carries the item it showed before being recycled.
            _viewHolder.itemData = itemData;
        }
    }

    /**
     * Loads or builds the cached texts for the collection, then applies them together with the
     * per-bind state: colors, image, reminder flags, mode and selection.
     */
    private void onBindViewHolder(CollectionViewHolder viewHolder, CollectionData collectionData) {
        CBCollection collection = collectionData.collection;
        CBScheduledWork collectionReminder = collectionData.collectionReminder;
        boolean curatedCollection = collection instanceof CBCuratedCollection;

        String viewId = ViewHolderData.getId(collection);
        // On a cache hit all of the formatting below is skipped.
        CollectionViewHolderData data = (CollectionViewHolderData) mViewHolderData.get(viewId);
        if (data == null) {
            data = new CollectionViewHolderData();
            data.name = collection.getName();
            // With a positive timestamp, the formatted date is wrapped in a font tag, inserted
            // into the localized reminder format and parsed as HTML; otherwise the plain not-set
            // string is used. Masking with 0x00FFFFFF drops alpha, so %06X prints six RGB hex
            // digits; an ARGB value of 0xFF123456 becomes "123456".
            data.usageReminder = ((collectionReminder != null) && collectionReminder.getTimestamp()
                                  > 0) ? CompatUtils.Html.fromHtml(String.format(Locale.US,
                    mUsageReminderFormatString,
                    String.format("<font color='#%06X'>%2$s</font>",
                            CBColors.PEACH & 0x00FFFFFF, mDateFormat.format(new Date(
                                    collectionReminder.getTimestamp())))))
                    : mUsageReminderNotSetString;

            // Coupons and punchcards are counted together. A total of exactly 1 uses the singular
            // string; any other total, including 0, goes through the count format.
            int offersCount = collection.getCouponsCount() + collection.getPunchcardsCount();
            data.offers = null;
            // Curated rows show a sponsor and append the end date after the offer count. User rows
            // clear the sponsor and append the creation time instead. Both values are printed with
            // %s, so their toString form appears.
            if (curatedCollection) {
                CBCuratedCollection curatedCollection1 = (CBCuratedCollection) collection;
                data.sponsor = curatedCollection1.getSponsoredBy();
                String offersString = String.format(Locale.US, "%1$s %2$s",
                        (offersCount == 1) ? mOneOfferString
                                           : String.format(Locale.US, mOffersCountFormatString,
                                                   offersCount),
                        curatedCollection1.getEndDate());
                data.offers = offersString;
            } else if (collection instanceof CBUserCollection) {
                CBUserCollection userCollection = (CBUserCollection) collection;
                data.sponsor = null;
                data.offers = String.format(Locale.US, "%1$s %2$s",
                        (offersCount == 1) ? mOneOfferString
                                           : String.format(Locale.US, mOffersCountFormatString,
                                                   offersCount), userCollection.getCreatedAt());
            }

            // Cached so that later binds of the same collection reuse these texts.
            mViewHolderData.put(viewId, data);
        }

        // Curated collections get the tinted background and a peach image stroke; all other rows
        // get transparent for both.
        viewHolder.itemView.setBackgroundColor(curatedCollection ? mCuratedCollectionBackgroundColor
                                               : mDefaultCollectionBackgroundColor);
        viewHolder.imageView.setStrokeColor(curatedCollection ? CBColors.PEACH : Color.TRANSPARENT);

        // Cancels any load still pending for this recycled ImageView, so an image requested for an
        // earlier row cannot land in this one.
        mPicasso.cancelRequest(viewHolder.imageView);
        ImageUrls imageUrls = collection.getImageUrl();
        String imageUrl = (imageUrls != null) ? imageUrls.getCroppedImage() : null;
        // Rows without a cropped image URL hide the image view instead of showing a blank.
        if (StringUtil.length(imageUrl) > 0) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            mPicasso.load(imageUrl)
                    .noFade()
                    .into(viewHolder.imageView);
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }

        viewHolder.nameTextView.setText(data.name);
        viewHolder.sponsorTextView.setText(data.sponsor);
        // Visibility is decided from the text length after setText, so a null or empty sponsor
        // hides the line.
        viewHolder.sponsorTextView.setVisibility(
                (viewHolder.sponsorTextView.length() > 0) ? View.VISIBLE : View.GONE);

        viewHolder.usageReminderStatusTextView.setText(data.usageReminder);
        // The enabled state marks a reminder as set or unset. The line is shown only when the
        // collection allows usage reminders and the text is not empty, and the bell icon mirrors
        // the text's visibility.
        viewHolder.usageReminderStatusTextView.setEnabled(
                (collectionReminder != null) && collectionReminder.getTimestamp() > 0);
        viewHolder.usageReminderStatusTextView.setVisibility(
                collection.canSetUsageReminder() && (viewHolder.usageReminderStatusTextView.length()
                                                     > 0) ? View.VISIBLE : View.GONE);
        viewHolder.usageReminderIconImageView.setVisibility(
                viewHolder.usageReminderStatusTextView.getVisibility());
        viewHolder.usageReminderIconImageView.setImageResource(
                (collectionReminder != null) && collectionReminder.getTimestamp() > 0
                ? R.drawable.icon_bell_small_peach : R.drawable.icon_bell_small_gray);

        // Built on every bind. When location reminders are on, the localized "On" label is colored
        // peach inside the format string; otherwise the plain "off" string is used.
        viewHolder.locationReminderStatusTextView.setText(collection.hasLocationReminders()
                                                          ? CompatUtils.Html.fromHtml(
                String.format(Locale.US, mLocationRemindersFormatString, String.format(
                        "<font color='#%06X'>%2$s</font>", CBColors.PEACH & 0x00FFFFFF,
                        viewHolder.itemView.getContext().getString(R.string.KOn)))) : mLocationRemindersOffString);
        viewHolder.locationReminderStatusTextView.setEnabled(collection.hasLocationReminders());
        viewHolder.locationReminderStatusTextView.setVisibility(
                (viewHolder.locationReminderStatusTextView.length() > 0) ? View.VISIBLE : View.GONE);
        viewHolder.locationReminderIconImageView.setVisibility(
                viewHolder.locationReminderStatusTextView.getVisibility());
        viewHolder.locationReminderIconImageView.setImageResource(collection.hasLocationReminders()
                ? R.drawable.icon_pin_small_peach : R.drawable.icon_pin_small_gray);

        // A null offers text, which happens for collections that are neither curated nor user
        // collections, hides this line.
        viewHolder.offersTextView.setText(data.offers);
        viewHolder.offersTextView.setVisibility(
                (viewHolder.offersTextView.length() > 0) ? View.VISIBLE : View.GONE);

        // The arrow and the checkbox are mutually exclusive and follow mMode.
        viewHolder.rightArrowImageView.setVisibility(
                (mMode == MODE_DEFAULT) ? View.VISIBLE : View.GONE);
        viewHolder.selectedCheckBox.setVisibility(
                (mMode == MODE_SELECTION) ? View.VISIBLE : View.GONE);
        // Runs while isTransient is still true, so restoring the stored state does not fire a
        // selection change.
        viewHolder.selectedCheckBox.setChecked(collectionData.selected);
    }

    private void onBindViewHolder(SectionHeaderViewHolder viewHolder, SectionHeaderData data) {
        // setText(int) resolves the resource id against the view's resources.
        viewHolder.labelTextView.setText(data.labelResourceId);
    }

    /**
     * Empties the caller's list, which must therefore be mutable, and drops the whole cache before
     * notifying.
     */
    public final void clear() {
        mData.clear();
        mViewHolderData.clear();
        notifyDataSetChanged();
    }

    /**
     * Outside selection mode, or when nothing is selected, the result is null rather than an empty
     * list. Otherwise it holds the selected collections in list order.
     */
    public final ArrayList<CBCollection> getSelected() {
        if (mMode == MODE_SELECTION) {
            ArrayList<CBCollection> selected = new ArrayList<>();
            for (ItemData itemData : mData) {
                if (itemData instanceof CollectionData) {
                    CollectionData collectionData = (CollectionData) itemData;
                    if (collectionData.selected) {
                        selected.add(collectionData.collection);
                    }
                }
            }

            return (selected.size() > 0) ? selected : null;
        }

        return null;
    }

    /**
     * Applies the same rules as getSelected, but stops at the first selected item.
     */
    public final boolean hasSelection() {
        if (mMode != MODE_SELECTION) return false;

        for (ItemData itemData : mData) {
            if (itemData instanceof CollectionData) {
                CollectionData collectionData = (CollectionData) itemData;
                if (collectionData.selected) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clicks on section headers do nothing. In selection mode the click toggles the checkbox,
     * whose change listener then updates the item and notifies through
     * onCollectionSelectionChanged.
     */
    private void onViewClicked(ViewHolder viewHolder, ItemData itemData, int position) {
        if (viewHolder instanceof CollectionViewHolder) {
            if (mMode == MODE_SELECTION) {
                ((CollectionViewHolder) viewHolder).selectedCheckBox.toggle();
            } else {
                CollectionData collectionData = (CollectionData) itemData;
                onCollectionClicked(collectionData.collection, position);
            }
        }
    }

    private void onCollectionClicked(CBCollection collection, int position) {
        // The listener is copied to a local so the null check and the call use the same reference.
        Listener listener = mListener;
        if (listener != null) {
            listener.onCollectionClicked(collection, position);
        }
    }

    private void onCollectionSelectionChanged(CollectionViewHolder viewHolder,
            ItemData itemData, int position, boolean selected) {
        CollectionData collectionData = (CollectionData) itemData;
        // The item is updated before the listener runs, so getSelected and hasSelection already
        // reflect the change inside the callback.
        collectionData.setSelected(selected);

        Listener listener = mListener;
        if (listener != null) {
            listener.onCollectionSelectionChanged(collectionData.collection, position, selected);
        }
    }

    /**
     * Any full data-set change, including those from clear() and setMode, discards every cached
     * text.
     */
    private void onChanged() {
        mViewHolderData.clear();
    }

    private void onItemRangeChanged(int positionStart, int itemCount) {
        onItemRangeChanged(positionStart, itemCount, null);
    }

    /**
     * Evicts the changed collections so their next bind recomputes the texts; the payload is not
     * used. The range must lie within the current list.
     */
    private void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        for (int i = 0; i < itemCount; i++) {
            ItemData itemData = mData.get(positionStart + i);
            if (itemData instanceof CollectionData) {
                String itemId = ViewHolderData.getId(((CollectionData) itemData).getCollection());
                mViewHolderData.remove(itemId);
            }
        }
    }

    /**
     * New items have no cache entries yet; their texts are built on first bind.
     */
    private void onItemRangeInserted(int positionStart, int itemCount) {
    }

    /**
     * Runs after the items have already left the list. The cache is rebuilt keeping only ids that
     * still appear. An id that was never cached is stored with a null value, which the bind path
     * treats the same as a miss.
     */
    private void onItemRangeRemoved(int positionStart, int itemCount) {
        Map<String, ViewHolderData> viewHolderData = new HashMap<>();
        for (ItemData itemData : mData) {
            String id = null;
            if (itemData instanceof CollectionData) {
                id = ViewHolderData.getId(((CollectionData) itemData).getCollection());
            }

            if (id != null) {
                viewHolderData.put(id, mViewHolderData.get(id));
            }
        }

        mViewHolderData.clear();
        mViewHolderData.putAll(viewHolderData);
    }

    /**
     * Moving items changes positions but not ids, so the cache stays valid.
     */
    private void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
    }

    public final int getMode() {
        return mMode;
    }

    /**
     * notifyDataSetChanged rebinds every row to swap arrow and checkbox. Through the observer it
     * also clears the whole text cache.
     */
    public final void setMode(int mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Sets the listener to be notified of click events
     *
     * @param listener  the listener
     */
    public final void setListener(Listener listener) {
        this.mListener = listener;
    }
}

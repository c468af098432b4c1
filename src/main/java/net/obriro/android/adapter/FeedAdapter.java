/*
 * Binds a list of feed entries to a RecyclerView, choosing one of seven row layouts from each
 * entry's layout code and falling back to an empty placeholder row for any other code. Row holders
 * are built with internal relay listeners, so clicks and sponsor-slideshow events pass from a
 * holder to the adapter's private handlers and then to whichever external FeedEntriesListener is
 * set at that moment. Binding reuses per-id caches of formatted text, cancels and restarts Picasso
 * image loads for recycled views, and keeps a URL-keyed cache of category icons filled by
 * asynchronous loads. The host calls onPause and onResume so sponsor slideshows pause and restart,
 * and a finished slideshow removes its own entry from the list the caller passed in.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBConfigsManager;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.model.CBBrandedContentFeedEntry;
import net.obriro.android.api.model.CBCount;
import net.obriro.android.api.model.CBCuratedCollectionFeedEntry;
import net.obriro.android.api.model.CBFeedEntry;
import net.obriro.android.api.model.CBLocalFeedEntry;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBNearbyLocationFeedEntry;
import net.obriro.android.api.model.CBPushAlertFeedEntry;
import net.obriro.android.api.model.CBSectionHeaderFeedEntry;
import net.obriro.android.api.model.CBSponsorsFeedEntry;
import net.obriro.android.api.model.CBTip;
import net.obriro.android.api.model.CBTipFeedEntry;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBEventDataBranding;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBBlurLabelImageView;
import net.obriro.android.widget.CBSponsorsImageView;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.EventType;
import net.obriro.sdk.model.FeedEntry;
import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Sponsor;
import net.obriro.sdk.model.SponsorsInfo;

/**
 * Every holder created here receives mFeedEntriesListener rather than the external listener, so
 * replacing the external listener later still reaches holders that already exist.
 */
public final class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedEntryViewHolder> {

    //-- private static final fields ------------------------------------------

    private static final String DISTANCE_FORMAT;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; 0 is the
     * result for any layout code that is not mapped, and it yields an empty placeholder row.
     */
    private static final int VIEW_TYPE_UNKNOWN = 0;
    private static final int VIEW_TYPE_SECTION_HEADER = 1;
    private static final int VIEW_TYPE_SPONSORS = 2;
    private static final int VIEW_TYPE_NEARBY_LOCATION = 3;
    private static final int VIEW_TYPE_TIP = 4;
    private static final int VIEW_TYPE_PUSH_ALERT = 5;
    private static final int VIEW_TYPE_BRANDED_CONTENT = 6;
    private static final int VIEW_TYPE_CURATED_COLLECTION = 7;

    /**
     * The scan button on a nearby-location row is shown only when the reference accuracy is at
     * most this many metres and the location is strictly nearer than the distance limit; e.g.
     * accuracy 250 with distance 30 shows it, while accuracy 350 or a distance of exactly 45.72
     * hides it.
     */
    private static final float PUNCHCARD_SCAN_BUTTON_MAX_ACCURACY_M = 300.0f;
    private static final float PUNCHCARD_SCAN_BUTTON_MAX_DISTANCE_M = 45.72f;

    /**
     * Shared by every category icon load, retries included, so cached and freshly loaded icons are
     * scaled the same way.
     */
    private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;

    static {
        // Runs once at class load and reads resources through the application singleton, so
        // CBApplication.getInstance must already return an instance before this class is first
        // used.
        final Resources resources = CBApplication.getInstance().getResources();
        // The format string is applied in the nearby-location binder with Locale.US and a single
        // float distance.
        DISTANCE_FORMAT = resources.getString(R.string.KDistanceMileShortFmt);

        CATEGORY_ICON_TRANSFORMATION = new ScaledIconTransformation(resources.getDisplayMetrics());
    }

    //-- nested classes -------------------------------------------------------

    public static abstract class FeedEntryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Implemented by the adapter's relay listener; position is the holder's adapter position
         * at the moment of the click.
         */
        interface FeedEntryListener {
            void onFeedEntryClicked(final View v, final CBFeedEntry feedEntry, final int position);
        }

        public final View view;
        /**
         * Entry this holder last finished binding. It is assigned at the end of onBindViewHolder,
         * so while a type-specific binder runs it still holds the previous entry, or null on the
         * first bind.
         */
        CBFeedEntry feedEntry;
        /**
         * True only while onBindViewHolder is filling this holder; reset to false once the
         * type-specific binder returns.
         */
        boolean isTransient;
        /**
         * Null only for the placeholder row made for unknown view types, whose clicks are then
         * ignored.
         */
        final FeedEntryListener feedEntryListener;

        FeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view);

            this.view = view;
            this.feedEntry = null;
            this.feedEntryListener = feedEntryListener;

            // The row click reads the position when the click happens rather than capturing it at
            // creation, so the reported position stays right after items above are inserted or
            // removed.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    if (feedEntryListener != null) {
                        final int position = getAdapterPosition();
                        // NO_POSITION (-1) means the holder is no longer tied to an adapter
                        // position, for instance while its removal is animating; such clicks are
                        // dropped.
                        if (position != RecyclerView.NO_POSITION) {
                            feedEntryListener.onFeedEntryClicked(view, feedEntry, position);
                        }
                    }
                }
            });
        }

        /**
         * Default flags allow neither dragging nor swiping; the push alert, branded content and
         * curated collection holders override this to allow swiping left or right.
         */
        public int getMovementFlags() {
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }

    }

    /**
     * Row with a single header text, bound from the section header entry's header text.
     */
    private static final class SectionHeaderFeedEntryViewHolder extends FeedEntryViewHolder {

        private final TextView headerTextView;

        SectionHeaderFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);
            headerTextView = (TextView) view.findViewById(R.id.text_header);
        }
    }

    /**
     * Row hosting a CBSponsorsImageView. Its listener forwards slideshow events to the adapter's
     * relay and records the shown sponsor index on the bound entry.
     */
    private static final class SponsorsFeedEntryViewHolder extends FeedEntryViewHolder {

        private final CBSponsorsImageView sponsorsImageView;

        public SponsorsFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener, final CBSponsorsImageView.OnShowSponsorsListener onShowSponsorsListener) {
            super(view, feedEntryListener);

            sponsorsImageView = (CBSponsorsImageView) view.findViewById(R.id.image_sponsor);
            // Wraps the relay so the holder can also update its own entry; a null relay only skips
            // the forwarding.
            sponsorsImageView.setOnShowSponsorsListener(new CBSponsorsImageView.OnShowSponsorsListener() {

                @Override
                public final void onShowSponsorsStarted(final SponsorsInfo sponsorInfo) {
                    if (onShowSponsorsListener != null) {
                        onShowSponsorsListener.onShowSponsorsStarted(sponsorInfo);
                    }
                }

                @Override
                public final void onShowSponsor(final SponsorsInfo sponsorInfo, final Sponsor sponsor, final int sponsorIndex) {
                    if (onShowSponsorsListener != null) {
                        onShowSponsorsListener.onShowSponsor(sponsorInfo, sponsor, sponsorIndex);
                    }
                    // Stores the index on the entry last bound to this holder, so that when the
                    // row is rebound the binder resumes the slideshow from the sponsor last shown
                    // instead of the first.
                    final CBSponsorsFeedEntry feedEntry = (CBSponsorsFeedEntry) SponsorsFeedEntryViewHolder.this.feedEntry;
                    feedEntry.setCurrentSponsorIndex(sponsorIndex);
                }

                @Override
                public final void onShowSponsorsComplete(final SponsorsInfo sponsorInfo) {
                    if (onShowSponsorsListener != null) {
                        onShowSponsorsListener.onShowSponsorsComplete(sponsorInfo);
                    }
                }

                @Override
                public final void onShowSponsorsStopped(final SponsorsInfo sponsorInfo) {
                    if (onShowSponsorsListener != null) {
                        onShowSponsorsListener.onShowSponsorsStopped(sponsorInfo);
                    }
                }
            });
        }
    }

    /**
     * Row for a nearby location or, when the entry has no location, a message view that leads to
     * another target; extra callbacks cover its tag, scan, nearby and collections controls.
     */
    private static final class NearbyLocationFeedEntryViewHolder extends FeedEntryViewHolder {

        /**
         * Callbacks raised by the row's subviews; each passes the bound entry and the holder's
         * adapter position.
         */
        interface NearbyLocationFeedEntryListener extends FeedEntryListener {

            void onNearbyLocationFeedEntryTagClicked(CBNearbyLocationFeedEntry feedEntry, int position, final String tag);

            /**
             * Raised by the binder, not by a click, each time a bind leaves the scan button
             * visible, so it can fire many times for one entry.
             */
            void onNearbyLocationFeedEntryScanButtonShown(CBNearbyLocationFeedEntry feedEntry, int position);

            void onNearbyLocationFeedEntryScanButtonClicked(CBNearbyLocationFeedEntry feedEntry, int position);

            void onNearbyLocationFeedEntryNearbyButtonClicked(CBNearbyLocationFeedEntry feedEntry, int position);

            void onNearbyLocationFeedEntryCollectionsButtonClicked(CBNearbyLocationFeedEntry feedEntry, int position);

            /**
             * targetId is the String the binder stored as the no-location text view's tag: a
             * configured target or an application deep link.
             */
            void onNearbyLocationFeedEntryNoLocationTextViewClicked(CBNearbyLocationFeedEntry feedEntry, int position, final String targetId);
        }

        /**
         * Container for all location details; hidden as a whole when the entry carries no
         * location.
         */
        private final View locationView;
        private final ImageView locationImageView;
        private final ViewGroup discountContainer;
        private final ImageView newIconImageView;
        private final ImageView expiringIconImageView;
        private final ImageView popularIconImageView;
        private final ImageView onlinIconImageView;
        private final TextView discountTextView;
        private final TextView locationNameTextView;
        private final ViewGroup categoryIconsContainer;
        private final TextView tagTextView;
        private final TextView validityTextView;
        private final TextView distanceTextView;
        private final ImageButton collectionsButton;

        /**
         * The scan and nearby buttons sit outside locationView and are toggled on their own by the
         * binder.
         */
        private final Button scanButton;
        private final Button nearbyButton;
        private final TextView noLocationTextView;

        NearbyLocationFeedEntryViewHolder(final View view, final NearbyLocationFeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);

            final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();

            locationView = view.findViewById(R.id.view_location);

            locationImageView = (ImageView) locationView.findViewById(R.id.image_location);

            discountContainer = (ViewGroup) locationView.findViewById(R.id.container_discount);
            newIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_new);
            expiringIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_expiring);
            popularIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_popular);
            onlinIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_online);
            discountTextView = (TextView) discountContainer.findViewById(R.id.text_discount);

            locationNameTextView = (TextView) locationView.findViewById(R.id.text_name);
            categoryIconsContainer = (ViewGroup) locationView.findViewById(R.id.container_category_icons);
            tagTextView = (TextView) locationView.findViewById(R.id.text_tag);
            validityTextView = (TextView) locationView.findViewById(R.id.text_validity);
            distanceTextView = (TextView) locationView.findViewById(R.id.text_distance);
            collectionsButton = (ImageButton) locationView.findViewById(R.id.button_collections);

            scanButton = (Button) view.findViewById(R.id.button_scan_punchcard);
            // Button labels come from CBLocalizationManager by key and are set once per holder,
            // not on each bind.
            scanButton.setText(localizationManager.getString("home_scan_punchcard_button_label"));
            nearbyButton = (Button) view.findViewById(R.id.button_nearby);
            nearbyButton.setText(localizationManager.getString("home_nearby_button_label"));
            noLocationTextView = (TextView) view.findViewById(R.id.text_no_location);

            // One listener serves all five clickable subviews and dispatches by view id; taps on
            // the rest of the row still go to the base class's row listener.
            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    switch (view.getId()) {

                        case R.id.text_tag:
                            onLocationTagClicked();
                            break;

                        case R.id.button_scan_punchcard:
                            onScanButtonClicked();
                            break;

                        case R.id.button_nearby:
                            onNearbyButtonClicked();
                            break;

                        case R.id.button_collections:
                            onLocationCollectionsButtonClicked();
                            break;

                        case R.id.text_no_location:
                            onNoLocationTextViewClicked();
                            break;
                    }
                }
            };

            tagTextView.setOnClickListener(clickListener);
            scanButton.setOnClickListener(clickListener);
            nearbyButton.setOnClickListener(clickListener);
            noLocationTextView.setOnClickListener(clickListener);
            collectionsButton.setOnClickListener(clickListener);
        }

        private final void onLocationTagClicked() {
            // The constructor accepts only a NearbyLocationFeedEntryListener, so casting
            // feedEntryListener in these handlers always succeeds; casting the entry relies on
            // this holder type being bound only to nearby-location entries.
            if (feedEntryListener != null) {
                @SuppressWarnings("unchecked")
                final CBNearbyLocationFeedEntry feedEntry = (CBNearbyLocationFeedEntry) this.feedEntry;
                // The tag is read from the location model when the click happens, not from the
                // text view, so the listener gets the raw primary tag string.
                final String tag = feedEntry.getLocation().getPrimaryTag();
                ((NearbyLocationFeedEntryListener) feedEntryListener).onNearbyLocationFeedEntryTagClicked(feedEntry, getAdapterPosition(), tag);
            }
        }

        private final void onScanButtonClicked() {
            if (feedEntryListener != null) {
                ((NearbyLocationFeedEntryListener) feedEntryListener).onNearbyLocationFeedEntryScanButtonClicked((CBNearbyLocationFeedEntry) feedEntry, getAdapterPosition());
            }
        }

        private final void onNearbyButtonClicked() {
            if (feedEntryListener != null) {
                ((NearbyLocationFeedEntryListener) feedEntryListener).onNearbyLocationFeedEntryNearbyButtonClicked((CBNearbyLocationFeedEntry) feedEntry, getAdapterPosition());
            }
        }

        private final void onNoLocationTextViewClicked() {
            if (feedEntryListener != null) {
                // The binder sets this tag only when the entry has no location, which is also the
                // only case in which this view is visible.
                final String targetId = (String) noLocationTextView.getTag();
                ((NearbyLocationFeedEntryListener) feedEntryListener).onNearbyLocationFeedEntryNoLocationTextViewClicked((CBNearbyLocationFeedEntry) feedEntry, getAdapterPosition(), targetId);
            }
        }

        private final void onLocationCollectionsButtonClicked() {
            if (feedEntryListener != null) {
                ((NearbyLocationFeedEntryListener) feedEntryListener).onNearbyLocationFeedEntryCollectionsButtonClicked((CBNearbyLocationFeedEntry) feedEntry, getAdapterPosition());
            }
        }
    }

    /**
     * Tip row: an icon, the HTML message, and an indicator image that appears only when the tip
     * has a target.
     */
    private static final class TipFeedEntryViewHolder extends FeedEntryViewHolder {

        private final ImageView iconImageView;
        private final TextView messageTextView;
        private final ImageView moreImageView;

        TipFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);

            iconImageView = (ImageView) view.findViewById(R.id.image_icon);
            messageTextView = (TextView) view.findViewById(R.id.text_message);
            moreImageView = (ImageView) view.findViewById(R.id.icon_more);
        }
    }

    /**
     * Push alert row; unlike the base holder it can be swiped.
     */
    private static final class PushAlertFeedEntryViewHolder extends FeedEntryViewHolder {

        private final ImageView iconImageView;
        private final TextView messageTextView;
        private final TextView timestampTextView;

        PushAlertFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);

            iconImageView = (ImageView) view.findViewById(R.id.image_icon);
            messageTextView = (TextView) view.findViewById(R.id.text_message);
            timestampTextView = (TextView) view.findViewById(R.id.text_timestamp);
        }

        /**
         * Permits swiping in both horizontal directions and no dragging.
         */
        public int getMovementFlags() {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

    }

    /**
     * Branded content row with image, title, preview and timestamp; swipeable like push alerts.
     */
    private static final class BrandedContentFeedEntryViewHolder extends FeedEntryViewHolder {

        private final ImageView contentImageView;
        private final TextView titleTextView;
        private final TextView previewTextView;
        private final TextView timestampTextView;

        BrandedContentFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);

            contentImageView = (ImageView) view.findViewById(R.id.image_content);
            titleTextView = (TextView) view.findViewById(R.id.text_title);
            previewTextView = (TextView) view.findViewById(R.id.text_preview);
            timestampTextView = (TextView) view.findViewById(R.id.text_timestamp);
        }

        public int getMovementFlags() {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

    }

    /**
     * Curated collection row whose image view also shows the collection name as a label; swipeable
     * like push alerts.
     */
    private static final class CuratedCollectionFeedEntryViewHolder extends FeedEntryViewHolder {

        private final CBBlurLabelImageView labelImageView;
        private final TextView descriptionTextView;
        private final TextView timestampTextView;

        CuratedCollectionFeedEntryViewHolder(final View view, final FeedEntryListener feedEntryListener) {
            super(view, feedEntryListener);

            labelImageView = (CBBlurLabelImageView) view.findViewById(R.id.image_label);
            descriptionTextView = (TextView) view.findViewById(R.id.text_description);
            timestampTextView = (TextView) view.findViewById(R.id.text_timestamp);

            // Applying arrow drawable
            final Resources res = view.getResources();
            // The drawable is resolved through CompatUtils and placed at the end side of the
            // discover text with its intrinsic bounds.
            final Drawable arrowDrawable = CompatUtils.Resources.getDrawable(res, R.drawable.icon_link_arrow_right);
            ((TextView)view.findViewById(R.id.text_discover)).setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
        }

        public int getMovementFlags() {
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

    }

    /**
     * Texts derived from a location and cached by location id, so HTML parsing and distance
     * formatting run only on the first bind of that id.
     */
    private static final class LocationDataHolder {
        private CharSequence discount;
        private CharSequence locationName;
        private CharSequence tag;
        private CharSequence validity;
        private CharSequence distance;
    }

    /**
     * Parsed HTML tip message, cached by tip id.
     */
    private static final class TipDataHolder {
        public CharSequence message;
    }

    /**
     * Parsed HTML push alert text, cached by push alert id.
     */
    private static final class PushAlertDataHolder {
        public CharSequence message;
    }

    /**
     * Title of a branded content entry, cached by its id; the binder's layout listener may later
     * replace it with a copy that has a line break inserted.
     */
    private static final class BrandedContentDataHolder {
        public CharSequence title;
    }

    //-- private fields -------------------------------------------------------

    private final Context mContext;

    /**
     * Taken from the constructor's context as a system service and used for every row inflation
     * and every added category icon view.
     */
    private final LayoutInflater mLayoutInflater;
    private final Picasso mPicasso;
    private final CBLogger mLogger;

    /**
     * The same List object the caller passed in, so removing a finished sponsors entry here also
     * removes it from the caller's list.
     */
    private final List<CBFeedEntry> mFeedEntries;
    /**
     * Text caches keyed by model id: an entry is added on the first bind of an id and reused on
     * later binds. The initial capacities only size the maps.
     */
    private final Map<String, LocationDataHolder> mLocationDataHolders;
    private final Map<String, TipDataHolder> mTipDataHolders;
    private final Map<String, PushAlertDataHolder> mPushAlertDataHolders;
    private final Map<String, BrandedContentDataHolder> mBrandedContentDataHolders;

    /**
     * Category icon drawables keyed by icon URL, written by loadCategoryIcon callbacks and read
     * while binding; both sides lock on this map.
     */
    private final Map<String, Drawable> mCategoriesIcons;

    /**
     * True between onPause and onResume; the sponsors binder then pauses slideshows, and attach
     * and detach no longer start or pause them.
     */
    private boolean mIsPaused;

    /**
     * Optional outside receiver of row events; while null, events are dropped.
     */
    private FeedEntriesListener mExternalFeedEntriesListener;

    /**
     * Relay handed to every holder: each method calls the matching private adapter method, which
     * checks mExternalFeedEntriesListener at that moment, so holders never keep the external
     * listener itself.
     */
    private final FeedEntriesListener mFeedEntriesListener = new FeedEntriesListener() {

        @Override
        public final void onFeedEntryClicked(final View view, final CBFeedEntry feedEntry, final int position) {
            FeedAdapter.this.onFeedEntryClicked(view, feedEntry, position);
        }

        @Override
        public final void onNearbyLocationFeedEntryTagClicked(final CBNearbyLocationFeedEntry feedEntry, final int position, final String tag) {
            FeedAdapter.this.onNearbyLocationFeedEntryTagClicked(feedEntry, position, tag);
        }

        @Override
        public void onNearbyLocationFeedEntryScanButtonShown(CBNearbyLocationFeedEntry feedEntry, int position) {
            FeedAdapter.this.onNearbyLocationFeedEntryScanButtonShown(feedEntry, position);
        }

        @Override
        public final void onNearbyLocationFeedEntryScanButtonClicked(final CBNearbyLocationFeedEntry feedEntry, final int position) {
            FeedAdapter.this.onNearbyLocationFeedEntryScanButtonClicked(feedEntry, position);
        }

        @Override
        public final void onNearbyLocationFeedEntryNearbyButtonClicked(final CBNearbyLocationFeedEntry feedEntry, final int position) {
            FeedAdapter.this.onNearbyLocationFeedEntryNearbyButtonClicked(feedEntry, position);
        }

        @Override
        public void onNearbyLocationFeedEntryCollectionsButtonClicked(CBNearbyLocationFeedEntry feedEntry, int position) {
            FeedAdapter.this.onNearbyLocationFeedEntryCollectionsButtonClicked(feedEntry, position);
        }

        @Override
        public void onNearbyLocationFeedEntryNoLocationTextViewClicked(CBNearbyLocationFeedEntry feedEntry, int position, final String targetId) {
            FeedAdapter.this.onNearbyLocationFeedEntryNoLocationTextViewClicked(feedEntry, position, targetId);
        }

    };

    /**
     * Relay handed to sponsors holders: started and stopped events reach empty adapter methods, a
     * shown sponsor may be logged, and a completed slideshow removes its entry.
     */
    private final CBSponsorsImageView.OnShowSponsorsListener mOnShowSponsorsListener = new CBSponsorsImageView.OnShowSponsorsListener() {

        @Override
        public final void onShowSponsorsStarted(final SponsorsInfo sponsorInfo) {
            FeedAdapter.this.onShowSponsorsStarted(sponsorInfo);
        }

        @Override
        public final void onShowSponsor(final SponsorsInfo sponsorInfo, final Sponsor sponsor, final int sponsorIndex) {
            FeedAdapter.this.onShowSponsor(sponsorInfo, sponsor, sponsorIndex);
        }

        @Override
        public final void onShowSponsorsComplete(SponsorsInfo sponsorInfo) {
            FeedAdapter.this.onShowSponsorsComplete(sponsorInfo);
        }

        @Override
        public final void onShowSponsorsStopped(SponsorsInfo sponsorInfo) {
            FeedAdapter.this.onShowSponsorsStopped(sponsorInfo);
        }

    };

    //-- constructors ---------------------------------------------------------

    public FeedAdapter(final Context context, final List<CBFeedEntry> feedEntries) {
        super();

        mContext = context;

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPicasso = CBPicassoManager.getInstance().getPicasso();
        mLogger = CBLogger.getInstance();

        mFeedEntries = feedEntries;
        mLocationDataHolders = new HashMap<>(1);
        mTipDataHolders = new HashMap<>(1);
        mPushAlertDataHolders = new HashMap<>(3);
        mBrandedContentDataHolders = new HashMap<>(10);
        mIsPaused = false;

        mCategoriesIcons = new HashMap<>();
    }

    //-- public methods -------------------------------------------------------

    public final void onResume() {
        // Clearing the flag and rebinding every row lets the sponsors binder call start on
        // slideshows again.
        mIsPaused = false;
        notifyDataSetChanged();
    }

    public final void onPause() {
        // Setting the flag before rebinding makes the sponsors binder call pause instead of start.
        mIsPaused = true;
        notifyDataSetChanged();
    }

    //-- Overrides RecyclerView.Adapter ---------------------------------------

    @Override
    public final FeedEntryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each known view type inflates its own layout without attaching it to parent, since
        // RecyclerView adds the row view itself.
        switch (viewType) {
            case VIEW_TYPE_SECTION_HEADER:
                return new SectionHeaderFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_section_header, parent, false), mFeedEntriesListener);

            case VIEW_TYPE_SPONSORS:
                return new SponsorsFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_sponsors, parent, false), mFeedEntriesListener, mOnShowSponsorsListener);

            case VIEW_TYPE_NEARBY_LOCATION:
                return new NearbyLocationFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_nearby_location, parent, false), mFeedEntriesListener);

            case VIEW_TYPE_TIP:
                return new TipFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_tip, parent, false), mFeedEntriesListener);

            case VIEW_TYPE_PUSH_ALERT:
                return new PushAlertFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_push_alert, parent, false), mFeedEntriesListener);

            case VIEW_TYPE_BRANDED_CONTENT:
                return new BrandedContentFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_branded_content, parent, false), mFeedEntriesListener);

            case VIEW_TYPE_CURATED_COLLECTION:
                return new CuratedCollectionFeedEntryViewHolder(mLayoutInflater.inflate(R.layout.view_list_item_feed_entry_curated_collection, parent, false), mFeedEntriesListener);

        }

        // Fallback for VIEW_TYPE_UNKNOWN or any other code: an empty View with no listener, so the
        // row shows nothing, ignores clicks and matches none of the typed binders.
        return new FeedEntryViewHolder(new View(parent.getContext()), null) { };
    }

    /**
     * Dispatches by holder class to the typed overloads below, then records the bound entry.
     * Because the entry is assigned afterwards, holder.feedEntry still refers to the previous
     * entry during the typed binder, which lets the sponsors binder tell a new entry from a rebind
     * of the same one.
     */
    @Override
    public final void onBindViewHolder(final FeedEntryViewHolder holder, final int position) {
        holder.isTransient = true;

        if (holder instanceof SectionHeaderFeedEntryViewHolder) {
            onBindViewHolder((SectionHeaderFeedEntryViewHolder) holder, position);
        } else if (holder instanceof SponsorsFeedEntryViewHolder) {
            onBindViewHolder((SponsorsFeedEntryViewHolder) holder, position);
        } else if (holder instanceof NearbyLocationFeedEntryViewHolder) {
            onBindViewHolder((NearbyLocationFeedEntryViewHolder) holder, position);
        } else if (holder instanceof TipFeedEntryViewHolder) {
            onBindViewHolder((TipFeedEntryViewHolder) holder, position);
        } else if (holder instanceof PushAlertFeedEntryViewHolder) {
            onBindViewHolder((PushAlertFeedEntryViewHolder) holder, position);
        } else if (holder instanceof BrandedContentFeedEntryViewHolder) {
            onBindViewHolder((BrandedContentFeedEntryViewHolder) holder, position);
        } else if (holder instanceof CuratedCollectionFeedEntryViewHolder) {
            onBindViewHolder((CuratedCollectionFeedEntryViewHolder) holder, position);
        }

        holder.isTransient = false;
        holder.feedEntry = mFeedEntries.get(position);
    }

    private final void onBindViewHolder(final SectionHeaderFeedEntryViewHolder holder, final int position) {
        // Cast without checking: the entry's layout code already chose this holder type in
        // getItemViewType.
        final CBSectionHeaderFeedEntry feedEntry = (CBSectionHeaderFeedEntry) mFeedEntries.get(position);
        holder.headerTextView.setText(feedEntry.getHeaderText());
    }

    private final void onBindViewHolder(final SponsorsFeedEntryViewHolder holder, final int position) {
        @SuppressWarnings("unchecked")
        final CBSponsorsFeedEntry feedEntry = (CBSponsorsFeedEntry) mFeedEntries.get(position);

        final SponsorsInfo sponsorInfo = feedEntry.getSponsorInfo();
        // A missing SponsorsInfo or sponsor array counts as zero sponsors, which stops the
        // slideshow.
        final Sponsor[] sponsors = (sponsorInfo != null) ? sponsorInfo.getSponsors() : null;
        final int sponsorsCount = (sponsors != null) ? sponsors.length : 0;

        final int currentSponsorIndex = feedEntry.getCurrentSponsorIndex();

        // The stored index must lie inside the sponsor array; with 3 sponsors, indices 0 to 2 keep
        // the slideshow going, while 3 or -1 stop it.
        if ((sponsorsCount > 0) && (currentSponsorIndex >= 0) && (currentSponsorIndex < sponsorsCount)) {
            // While paused, only pause is called and the sponsor info is not reset.
            if (mIsPaused) {
                holder.sponsorsImageView.pause();
            } else {
                // Sponsor info and index are reset only if this holder showed a different entry or
                // the view holds other or no info; a rebind of the same entry just calls start and
                // leaves the slideshow where it is.
                if ((holder.feedEntry == null) || (!holder.feedEntry.equals(feedEntry)) || (holder.sponsorsImageView.getSponsorInfo() == null) || !holder.sponsorsImageView.getSponsorInfo().equals(sponsorInfo)) {
                    holder.sponsorsImageView.setSponsorInfo(sponsorInfo);
                    holder.sponsorsImageView.setCurrentSponsorIndex(currentSponsorIndex);
                }
                holder.sponsorsImageView.start();
            }
        } else {
            holder.sponsorsImageView.stop();
        }
    }

    private final void onBindViewHolder(final NearbyLocationFeedEntryViewHolder holder, final int position) {
        @SuppressWarnings("unchecked")
        final CBNearbyLocationFeedEntry feedEntry = (CBNearbyLocationFeedEntry) mFeedEntries.get(position);

        final CBLocation location = feedEntry.getLocation();
        // A null location selects the message branch further down instead of the location details.
        if (location != null) {
            // Showing a location marks the nearby-offers hint as acknowledged, on every such bind.
            CBContextHelpManager.getInstance().setAcknowledged(CBContextHelpManager.HINT_NEARBY_OFFERS.id, true);

            holder.locationView.setVisibility(View.VISIBLE);

            // The scan button is made visible here and then recomputed below from punchcards,
            // accuracy and distance.
            holder.scanButton.setVisibility(View.VISIBLE);
            holder.nearbyButton.setVisibility(View.VISIBLE);
            holder.noLocationTextView.setVisibility(View.GONE);

            final String locationId = location.getId();
            LocationDataHolder dataHolder = mLocationDataHolders.get(locationId);

            // First bind of this location id: derive and cache the texts; later binds for the same
            // id reuse them without reading these location fields again.
            if (dataHolder == null) {
                dataHolder = new LocationDataHolder();

                final String offer = location.getOffer();
                dataHolder.discount = (offer != null) ? CompatUtils.Html.fromHtml(offer) : null;

                // The list name is used whenever it is non-null, otherwise the plain name.
                dataHolder.locationName = (location.getListName() != null) ? location.getListName() : location.getName();
                dataHolder.tag = location.getPrimaryTag();

                final String expiration = location.getExpirationDate();
                dataHolder.validity = (expiration != null) ? CompatUtils.Html.fromHtml(expiration) : null;

                // The distance is only read for retail locations
                final float distance;
                // Locale.US keeps the decimal separator independent of the device locale; a NaN
                // distance or a non-retail location leaves the text null, which clears the
                // distance view.
                dataHolder.distance = location.isRetail() && !Float.isNaN(distance = location.getDistance()) ? String.format(Locale.US, DISTANCE_FORMAT, distance) : null;

                mLocationDataHolders.put(locationId, dataHolder);
            }

            // The discount row is hidden for a null or empty discount; the four badge icons are
            // read from the location on every bind and are not cached.
            holder.discountContainer.setVisibility((dataHolder.discount != null) && (dataHolder.discount.length() > 0) ? View.VISIBLE : View.GONE);
            holder.newIconImageView.setVisibility(location.isNew() ? View.VISIBLE : View.GONE);
            holder.expiringIconImageView.setVisibility(location.isExpiring() ? View.VISIBLE : View.GONE);
            holder.popularIconImageView.setVisibility(location.isPopular() ? View.VISIBLE : View.GONE);
            holder.onlinIconImageView.setVisibility(location.isOnline() ? View.VISIBLE : View.GONE);
            holder.discountTextView.setText(dataHolder.discount);

            holder.locationNameTextView.setText(dataHolder.locationName);
            holder.tagTextView.setText(dataHolder.tag);
            // The location object itself is stored as the tag view's tag.
            holder.tagTextView.setTag(location);

            holder.validityTextView.setText(dataHolder.validity);
            holder.distanceTextView.setText(dataHolder.distance);

           // Any collection count above zero selects the "on" image and its matching background
           // selector, otherwise the "off" pair.
           final boolean isLocationInACollection = ArrayUtil.length(location.getUserCollections()) > 0;

            holder.collectionsButton.setImageResource(isLocationInACollection ? R.drawable.icon_fab_collections_on : R.drawable.icon_fab_collections_off);
            holder.collectionsButton.setBackgroundResource(isLocationInACollection ? R.drawable.selector_background_fab_orange : R.drawable.selector_background_fab_gray);

            // Images load only while the location image view is visible in the layout. Any pending
            // request for this recycled view is cancelled and the old picture cleared first, so a
            // late load for an earlier row cannot show here.
            if (holder.locationImageView.getVisibility() == View.VISIBLE) {
                mPicasso.cancelRequest(holder.locationImageView);
                holder.locationImageView.setImageDrawable(null);

                final ImageUrls[] photos = location.getPhotos();
                // The first entry of the photos array wins; with no photos the single photo URL is
                // used, and if that is null too the image stays empty.
                final ImageUrls photoUrls = (ArrayUtil.length(photos) > 0) ? photos[0] : location.getPhotoUrl();
                if (photoUrls != null) {
                    // The position is stored on the view so the callback below can check whether
                    // the holder still sits at the same position when the blurred image arrives.
                    holder.locationImageView.setTag(position);
                    String blurredImage = photoUrls.getBlurredImage();
                    final String croppedImage = photoUrls.getCroppedImage();
                    if ((blurredImage != null) && (blurredImage.length() > 0)) {
                        // Two-step load: the blurred image shows first, then the cropped image
                        // loads with it as placeholder. The second step also runs on error, so a
                        // failed blurred load still leads to the cropped one.
                        mPicasso.load(blurredImage).noFade().into(holder.locationImageView, new Callback() {

                            @Override public void onError() { onSuccess(); }

                            @Override public void onSuccess() {
                                final int adapterPosition = holder.getAdapterPosition();
                                // The cropped load runs if the holder has no adapter position or
                                // is still at the stored position; e.g. stored 4 with current
                                // position 5 skips it.
                                if ((adapterPosition == RecyclerView.NO_POSITION) || (adapterPosition == (Integer)holder.locationImageView.getTag()))
                                    mPicasso.load(croppedImage).noFade().placeholder(holder.locationImageView.getDrawable()).into(holder.locationImageView);
                            }
                        });
                    } else {
                        // Without a blurred URL the cropped image loads directly; its placeholder
                        // is the current drawable, which is null after the clear above.
                        mPicasso.load(croppedImage).noFade().placeholder(holder.locationImageView.getDrawable()).into(holder.locationImageView);
                    }
                }
            }

            final CategoryCouponFilter[] categories = location.getCategories();
            final int categoriesCount = (categories != null) ? categories.length : 0;
            if (categoriesCount > 0) {
                holder.categoryIconsContainer.setVisibility(View.VISIBLE);

                // Child image views are only added here, never removed, so a holder keeps the most
                // it has needed; e.g. 2 children and 4 categories adds 2, while 5 children and 3
                // categories leaves the last 2 hidden.
                int childCount = holder.categoryIconsContainer.getChildCount();
                final int difference = categoriesCount - childCount;
                if (difference > 0) {
                    for (int i = 0; i < difference; ++i) {
                        holder.categoryIconsContainer.addView(mLayoutInflater.inflate(R.layout.view_image_location_category, holder.categoryIconsContainer, false));
                        ++childCount;
                    }
                }

                for (int i = 0; i < childCount; ++i) {
                    final ImageView categoryIconImageView = (ImageView) holder.categoryIconsContainer.getChildAt(i);
                    // Each icon starts hidden and is shown only if its category is non-null with a
                    // non-empty icon URL.
                    categoryIconImageView.setVisibility(View.GONE);

                    if (i < categoriesCount) {
                        final CategoryCouponFilter category = categories[i];
                        final String categoryIconUrl = (category != null) ? category.getIconUrl() : null;
                        if (StringUtil.length(categoryIconUrl) > 0) {
                            // Takes the same lock on the icon cache that loadCategoryIcon's
                            // callback takes before writing to it.
                            synchronized (mCategoriesIcons) {
                                categoryIconImageView.setVisibility(View.VISIBLE);
                                // The URL tag lets the asynchronous load check that this view
                                // still wants the same icon before setting it.
                                categoryIconImageView.setTag(categoryIconUrl);

                                final Drawable categoryIconDrawable = mCategoriesIcons.get(categoryIconUrl);
                                // A cache miss clears the view and starts a load that fills both
                                // the cache and this view; a hit sets the cached drawable at once.
                                if (categoryIconDrawable == null) {
                                    categoryIconImageView.setImageDrawable(null);
                                    loadCategoryIcon(categoryIconImageView, categoryIconUrl, CATEGORY_ICON_TRANSFORMATION);
                                } else {
                                    categoryIconImageView.setImageDrawable(categoryIconDrawable);
                                }
                            }
                        }
                    }
                }
            } else {
                holder.categoryIconsContainer.setVisibility(View.GONE);
            }

            // Reference coordinates and accuracy are taken from the entry, not from a live
            // location source.
            final double referenceLocationLatitude = feedEntry.getReferenceLocationLatitude();
            final double referenceLocationLongitude = feedEntry.getReferenceLocationLongitude();
            final float referenceLocationAccuracy = feedEntry.getReferenceLocationAccuracy();

            final boolean isPunchcardLocation = (location.getPunchcardsCount() > 0);
            // Accuracy must be a non-negative number no larger than the accuracy limit; NaN or
            // negative values fail.
            final boolean isAdequatelyAccurate = !Float.isNaN(referenceLocationAccuracy) && (referenceLocationAccuracy >= 0f) && (Float.compare(referenceLocationAccuracy, PUNCHCARD_SCAN_BUTTON_MAX_ACCURACY_M) <= 0);
            // Float.compare orders NaN above every number, so a NaN distance counts as not close
            // enough; otherwise the distance must be strictly below the limit.
            final boolean isCloseEnough = Float.compare(GeoUtils.distance(location.getLatitude(), location.getLongitude(), referenceLocationLatitude, referenceLocationLongitude), PUNCHCARD_SCAN_BUTTON_MAX_DISTANCE_M) < 0;

            holder.scanButton.setVisibility(isPunchcardLocation && isAdequatelyAccurate && isCloseEnough ? View.VISIBLE : View.GONE);
            // Fires on every bind that leaves the button visible, rebinds of the same entry
            // included; the cast holds because this holder's constructor takes only that listener
            // type.
            if ((holder.scanButton.getVisibility() == View.VISIBLE) && (holder.feedEntryListener != null)) {
                ((NearbyLocationFeedEntryViewHolder.NearbyLocationFeedEntryListener) holder.feedEntryListener).onNearbyLocationFeedEntryScanButtonShown(feedEntry, position);
            }
        } else {
            // No location: hide the details and both buttons and show the message view, whose text
            // and click target depend on the online offer count and the user's market radius.
            holder.locationView.setVisibility(View.GONE);

            holder.scanButton.setVisibility(View.GONE);
            holder.nearbyButton.setVisibility(View.GONE);
            holder.noLocationTextView.setVisibility(View.VISIBLE);

            final CBLocalizationManager localizationManager = CBLocalizationManager.getInstance();
            final CBConfigsManager configsManager = CBConfigsManager.getInstance();

            // Integer config threshold compared with the user's market radius rounded to the
            // nearest whole number; e.g. threshold 10 and radius 4.6 rounds to 5 and picks the
            // small-radius texts.
            final int nearbyMinZeroRadius = CBConfigsManager.getInstance().getInt("app_home_nearby_zero_radius_threshold");
            final int userRadius = Math.round(CBApiManager.getInstance().getUserSession().getUserDetails().getMarketRadius());

            final CBCount onlineOffers = feedEntry.getOnlineOffersCount();
            // A null count is treated as zero online offers.
            final int onlineOffersCount = (onlineOffers != null) ? onlineOffers.getValue() : 0;
            if (onlineOffersCount > 0) {
                holder.noLocationTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_feed_nearby_button_online, 0, R.drawable.icon_arrow_right_white, 0);
                // With online offers, the tag is a target string read from configuration, and the
                // text also names the offer count.
                if (userRadius < nearbyMinZeroRadius) {
                    holder.noLocationTextView.setTag(configsManager.getString("app_home_nearby_zero_online_exist_filter_small_target"));

                    // Each placeholder in the localized template is replaced literally; the
                    // singular mile word is used only when the radius is exactly 1, and likewise
                    // for offers, e.g. 1 offer uses KOffer and 3 use KOffers.
                    holder.noLocationTextView.setText(
                        localizationManager.getString("home_no_locations_nearby_small_radius_online_available_v2")
                            .replace("{user_radius}", String.valueOf(Math.round(userRadius)))
                            .replace("{mileage_terminology}", mContext.getString((userRadius != 1) ? R.string.KMiles : R.string.KMile))
                            .replace("{city_name}", feedEntry.getReverseGeocodedLocation())
                            .replace("{offer_count}", String.valueOf(onlineOffersCount))
                            .replace("{offers_terminology}", mContext.getString((onlineOffersCount != 1) ? R.string.KOffers : R.string.KOffer))
                    );
                } else {
                    holder.noLocationTextView.setTag(configsManager.getString("app_home_nearby_zero_online_exist_filter_large_target"));

                    holder.noLocationTextView.setText(
                        localizationManager.getString("home_no_locations_nearby_large_radius_online_available_v2")
                            .replace("{user_radius}", String.valueOf(Math.round(userRadius)))
                            .replace("{mileage_terminology}", mContext.getString((userRadius != 1) ? R.string.KMiles : R.string.KMile))
                            .replace("{city_name}", feedEntry.getReverseGeocodedLocation())
                            .replace("{offer_count}", String.valueOf(onlineOffersCount))
                            .replace("{offers_terminology}", mContext.getString((onlineOffersCount != 1) ? R.string.KOffers : R.string.KOffer))
                    );
                }
            } else {
                holder.noLocationTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_feed_nearby_button, 0, R.drawable.icon_arrow_right_white, 0);
                if (userRadius < nearbyMinZeroRadius) {
                    holder.noLocationTextView.setTag(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, CBDeepLink.Host.RADIUS.name));

                    holder.noLocationTextView.setText(
                        localizationManager.getString("home_no_locations_nearby_small_radius_online_not_available")
                            .replace("{user_radius}", String.valueOf(Math.round(userRadius)))
                            .replace("{mileage_terminology}", mContext.getString((userRadius != 1) ? R.string.KMiles : R.string.KMile))
                            .replace("{city_name}", feedEntry.getReverseGeocodedLocation())
                    );
                } else {
                    holder.noLocationTextView.setTag(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, CBDeepLink.Host.RADIUS.name));

                    holder.noLocationTextView.setText(
                        localizationManager.getString("home_no_locations_nearby_large_radius_online_not_available")
                            .replace("{user_radius}", String.valueOf(Math.round(userRadius)))
                            .replace("{mileage_terminology}", mContext.getString((userRadius != 1) ? R.string.KMiles : R.string.KMile))
                            .replace("{city_name}", feedEntry.getReverseGeocodedLocation())
                    );
                }
            }
        }
    }

    private final void onBindViewHolder(final TipFeedEntryViewHolder holder, final int position) {
        @SuppressWarnings("unchecked")
        final CBTipFeedEntry feedEntry = (CBTipFeedEntry) mFeedEntries.get(position);

        // The tip message is parsed from HTML once per tip id and cached; icon and target are read
        // from the tip on every bind.
        final CBTip tip = feedEntry.getTip();
        final String tipId = tip.getId();
        TipDataHolder dataHolder = mTipDataHolders.get(tipId);

        if (dataHolder == null) {
            dataHolder = new TipDataHolder();
            dataHolder.message = CompatUtils.Html.fromHtml(tip.getMessage());

            mTipDataHolders.put(tipId, dataHolder);
        }

        // Cancel and clear before loading so a recycled row never briefly shows another tip's
        // icon; an empty URL leaves it blank.
        mPicasso.cancelRequest(holder.iconImageView);
        holder.iconImageView.setImageDrawable(null);

        final String iconUrl = tip.getIconUrl();
        if (StringUtil.length(iconUrl) > 0) {
            mPicasso.load(iconUrl).noFade().into(holder.iconImageView);
        }

        holder.messageTextView.setText(dataHolder.message);
        // The indicator is shown only when the tip has a non-empty target.
        holder.moreImageView.setVisibility(StringUtil.length(tip.getTarget()) > 0 ? View.VISIBLE : View.GONE);
    }

    private final void onBindViewHolder(final PushAlertFeedEntryViewHolder holder, final int position) {
        @SuppressWarnings("unchecked")
        final CBPushAlertFeedEntry feedEntry = (CBPushAlertFeedEntry) mFeedEntries.get(position);

        // The push alert text is parsed from HTML once per push alert id and cached.
        final String pushAlertId = feedEntry.getPushAlertId();
        PushAlertDataHolder dataHolder = mPushAlertDataHolders.get(pushAlertId);

        if (dataHolder == null) {
            dataHolder = new PushAlertDataHolder();
            dataHolder.message = CompatUtils.Html.fromHtml(feedEntry.getText());

            mPushAlertDataHolders.put(pushAlertId, dataHolder);
        }

        // Same cancel, clear and optional load sequence as the tip icon.
        mPicasso.cancelRequest(holder.iconImageView);
        holder.iconImageView.setImageDrawable(null);

        final String iconUrl = feedEntry.getIconUrl();
        if (StringUtil.length(iconUrl) > 0) {
            mPicasso.load(iconUrl).noFade().into(holder.iconImageView);
        }

        holder.messageTextView.setText(dataHolder.message);
        holder.timestampTextView.setText(feedEntry.getPublishedAt());
    }

    private final void onBindViewHolder(final BrandedContentFeedEntryViewHolder holder, final int position) {
        final CBBrandedContentFeedEntry feedEntry = (CBBrandedContentFeedEntry) mFeedEntries.get(position);

        final String brandedContentId = feedEntry.getBrandedContentId();
        // On the first bind of this id the title is cached and a one-shot layout listener is
        // attached to this holder's title view; later binds of the id reuse the cached title.
        BrandedContentDataHolder dataHolder = mBrandedContentDataHolders.get(brandedContentId);

        if (dataHolder == null) {
            dataHolder = new BrandedContentDataHolder();
            dataHolder.title = feedEntry.getTitle();

            // The listener stays attached until a layout pass reports a positive measured width,
            // then removes itself and may rewrite the title.
            holder.titleTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    // Passes made before the view is measured report width 0 and are ignored,
                    // keeping the listener for a later pass.
                    final boolean isLatestLayoutPass = (holder.titleTextView.getMeasuredWidth() > 0);
                    if (isLatestLayoutPass) {
                        holder.titleTextView.removeOnLayoutChangeListener(this);

                        // Breaks a multi-line title at the first whitespace in its second half
                        if ((holder.feedEntry == feedEntry) && (holder.titleTextView.getLineCount() > 1)) {
                            // The change applies only if the holder still shows this same entry
                            // object and the title wraps onto more than one line, since the holder
                            // may have been rebound to another entry by then.
                            final CharSequence title = holder.titleTextView.getText();
                            final int length = title.length();
                            // Scanning starts at the midpoint; e.g. a 20-character title is
                            // searched from index 10, and a space at 12 yields characters 0 to 11,
                            // a newline, then 13 to 19. With no whitespace in the second half the
                            // title stays as it is.
                            for (int i = length / 2; i < length; ++i) {
                                if (Character.isWhitespace(title.charAt(i))) {
                                    // The result is written back to the cache, so later binds of
                                    // this id show the broken title without measuring again.
                                    final BrandedContentDataHolder dataHolder = mBrandedContentDataHolders.get(brandedContentId);
                                    dataHolder.title = title.subSequence(0, i) + "\n" + title.subSequence(i + 1, length);
                                    holder.titleTextView.setText(dataHolder.title);
                                    break;
                                }
                            }
                        }
                    }
                }
            });

            mBrandedContentDataHolders.put(brandedContentId, dataHolder);
        }

        // Cancel and clear first so the recycled view does not keep the previous entry's picture.
        mPicasso.cancelRequest(holder.contentImageView);
        holder.contentImageView.setImageDrawable(null);

        final ImageUrls imageUrl = feedEntry.getImageUrl();
        if (imageUrl != null) {
            holder.contentImageView.setTag(position);
            String blurredImage = imageUrl.getBlurredImage();
            // The second step loads the resized image URL.
            final String croppedImage = imageUrl.getResizedImage();
            if ((blurredImage != null) && (blurredImage.length() > 0)) {
                // Same blurred-then-full sequence as the location photo, including running the
                // second load after a blurred-image error and skipping it once the holder's
                // position differs from the stored one.
                mPicasso.load(blurredImage).noFade().into(holder.contentImageView, new Callback() {

                            @Override public void onError() { onSuccess(); }

                            @Override public void onSuccess() {
                                final int adapterPosition = holder.getAdapterPosition();
                                if ((adapterPosition == RecyclerView.NO_POSITION) || (adapterPosition == (Integer)holder.contentImageView.getTag()))
                                    mPicasso.load(croppedImage).noFade().placeholder(holder.contentImageView.getDrawable()).into(holder.contentImageView);
                            }
                        });
            } else {
                mPicasso.load(croppedImage).noFade().placeholder(holder.contentImageView.getDrawable()).into(holder.contentImageView);
            }
        }

        // The title comes from the cache, which may already hold the line-broken version from an
        // earlier layout.
        holder.titleTextView.setText(dataHolder.title);
        holder.previewTextView.setText(feedEntry.getPreview());
        holder.timestampTextView.setText(feedEntry.getPublishedAt());
    }

    private final void onBindViewHolder(final CuratedCollectionFeedEntryViewHolder holder, final int position) {
        final CBCuratedCollectionFeedEntry feedEntry = (CBCuratedCollectionFeedEntry) mFeedEntries.get(position);

        mPicasso.cancelRequest(holder.labelImageView);
        holder.labelImageView.setImageDrawable(null);

        final ImageUrls imageUrl = feedEntry.getImageUrl();
        // Only the cropped URL is used; a null ImageUrls or an empty URL leaves the image cleared.
        final String croppedImage = (imageUrl != null) ? imageUrl.getCroppedImage() : null;
        if (StringUtil.length(croppedImage) > 0) {
            mPicasso.load(croppedImage).noFade().into(holder.labelImageView);
        }

        holder.labelImageView.setLabel(feedEntry.getName());
        holder.descriptionTextView.setText(feedEntry.getDescription());
        holder.timestampTextView.setText(feedEntry.getPublishedAt());
    }

    @Override
    public final void onViewAttachedToWindow(final FeedEntryViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Restarts the slideshow when a sponsors row comes back into the window, unless the
        // adapter is paused.
        if (!mIsPaused && (holder instanceof SponsorsFeedEntryViewHolder)) {
            ((SponsorsFeedEntryViewHolder) holder).sponsorsImageView.start();
        }
    }

    @Override
    public final void onViewDetachedFromWindow(final FeedEntryViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Pauses the slideshow as the row leaves the window; while the adapter is paused the
        // binder has already paused it.
        if (!mIsPaused && (holder instanceof SponsorsFeedEntryViewHolder)) {
            ((SponsorsFeedEntryViewHolder) holder).sponsorsImageView.pause();
        }
    }

    @Override
    public final int getItemCount() {
        // Reflects removals made in onShowSponsorsComplete as well as any change the caller makes
        // to the shared list.
        return mFeedEntries.size();
    }

    @Override
    public final int getItemViewType(final int position) {
        // Maps the feed entry layout codes to view types
        switch (mFeedEntries.get(position).getLayout()) {
            case FeedEntry.LAYOUT_DEFAULT_PUSH_ALERT:
                return VIEW_TYPE_PUSH_ALERT;

            case FeedEntry.LAYOUT_DEFAULT_BRANDED_CONTENT:
                return VIEW_TYPE_BRANDED_CONTENT;

            case FeedEntry.LAYOUT_DEFAULT_CURATED_COLLECTION:
                return VIEW_TYPE_CURATED_COLLECTION;

            case CBLocalFeedEntry.LAYOUT_SECTION_HEADER:
                return VIEW_TYPE_SECTION_HEADER;

            case CBLocalFeedEntry.LAYOUT_SPONSORS:
                return VIEW_TYPE_SPONSORS;

            case CBLocalFeedEntry.LAYOUT_NEARBY_LOCATION:
                return VIEW_TYPE_NEARBY_LOCATION;

            case CBLocalFeedEntry.LAYOUT_TIP:
                return VIEW_TYPE_TIP;

            // Layout codes not listed here give VIEW_TYPE_UNKNOWN and the empty placeholder row.
            default:
                return VIEW_TYPE_UNKNOWN;
        }
    }

    //-- private methods ------------------------------------------------------

    private final void onFeedEntryClicked(final View view, final CBFeedEntry feedEntry, final int position) {
        // These private handlers sit between the holders' relay and the external listener; each
        // forwards only if a listener is set at that moment.
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onFeedEntryClicked(view, feedEntry, position);
        }
    }

    private final void onNearbyLocationFeedEntryTagClicked(final CBNearbyLocationFeedEntry feedEntry, final int position, final String tag) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryTagClicked(feedEntry, position, tag);
        }
    }

    private void onNearbyLocationFeedEntryScanButtonShown(final CBNearbyLocationFeedEntry feedEntry, final int position) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryScanButtonShown(feedEntry, position);
        }
    }

    private final void onNearbyLocationFeedEntryScanButtonClicked(final CBNearbyLocationFeedEntry feedEntry, final int position) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryScanButtonClicked(feedEntry, position);
        }
    }

    private final void onNearbyLocationFeedEntryNearbyButtonClicked(final CBNearbyLocationFeedEntry feedEntry, final int position) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryNearbyButtonClicked(feedEntry, position);
        }
    }

    private void onNearbyLocationFeedEntryCollectionsButtonClicked(final CBNearbyLocationFeedEntry feedEntry, final int position) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryCollectionsButtonClicked(feedEntry, position);
        }
    }

    private void onNearbyLocationFeedEntryNoLocationTextViewClicked(final CBNearbyLocationFeedEntry feedEntry, final int position, final String targetId) {
        if (mExternalFeedEntriesListener != null) {
            mExternalFeedEntriesListener.onNearbyLocationFeedEntryNoLocationTextViewClicked(feedEntry, position, targetId);
        }
    }

    /**
     * No action when a slideshow starts.
     */
    private void onShowSponsorsStarted(final SponsorsInfo sponsorInfo) {
    }

    private void onShowSponsor(final SponsorsInfo sponsorInfo, final Sponsor sponsor, final int sponsorIndex) {
        // The entry is found by equality of its SponsorsInfo, since the slideshow reports its info
        // rather than a position.
        final int feedEntryIndex = findSponsorsFeedEntry(sponsorInfo);
        if (feedEntryIndex >= 0) {
            final CBSponsorsFeedEntry feedEntry = (CBSponsorsFeedEntry) mFeedEntries.get(feedEntryIndex);
            // A VIEW_SPLASH_SPONSOR event is logged only when the index differs from the last one
            // logged for this entry, so showing the same sponsor again after a rebind does not log
            // it twice; absent community and access-code batch ids are sent as null.
            if (sponsorIndex != feedEntry.getLastLoggedSponsorIndex()) {
                mLogger.log(
                    new CBEvent(EventType.VIEW_SPLASH_SPONSOR)
                        .setBrandingData(new CBEventDataBranding()
                            .setBrandingId(String.valueOf(sponsor.getId()))
                            .setCommunityId(sponsor.hasCommunityId() ? String.valueOf(sponsor.getCommunityId()) : null)
                            .setFullAccessCodeBatchId(sponsor.hasFullAccessCodeBatchId() ? String.valueOf(sponsor.getFullAccessCodeBatchId()) : null)
                        )
                );

                feedEntry.setLastLoggedSponsorIndex(sponsorIndex);
            }
        }
    }

    private void onShowSponsorsComplete(final SponsorsInfo sponsorInfo) {
        final int feedEntryIndex = findSponsorsFeedEntry(sponsorInfo);
        if (feedEntryIndex >= 0) {
            // When the slideshow finishes, its entry is removed from the shared list and the
            // removal announced so the row animates out; if no entry matches, nothing changes.
            mFeedEntries.remove(feedEntryIndex);
            notifyItemRemoved(feedEntryIndex);
        }
    }

    /**
     * No action when a slideshow is stopped.
     */
    private void onShowSponsorsStopped(final SponsorsInfo sponsorInfo) {
    }

    private int findSponsorsFeedEntry(final SponsorsInfo sponsorInfo) {
        // Linear scan returning the first sponsors entry whose info equals the argument, or -1 if
        // none; other entry types are skipped.
        for (int i = 0; i < mFeedEntries.size(); ++i) {
            final CBFeedEntry feedEntry = mFeedEntries.get(i);
            if (feedEntry instanceof CBSponsorsFeedEntry) {
                if (sponsorInfo.equals(((CBSponsorsFeedEntry) feedEntry).getSponsorInfo())) {
                    return i;
                }
            }
        }

        return -1;
    }

    private void loadCategoryIcon(final ImageView categoryIconImageView, final String categoryIconUrl, final Transformation transformation) {
        // A null or empty URL starts no load.
        if ((categoryIconUrl != null) && (categoryIconUrl.length() != 0)) {
            // Picasso keeps only a weak reference to a Target, so this one is registered with
            // CBPicassoManager before loading and unregistered in onBitmapFinished once it
            // succeeds or runs out of tries.
            final Target target = new Target() {

                private final Resources mResources = categoryIconImageView.getResources();
                // Decremented on each failure, with a retry while still positive, so 3 allows the
                // first load plus two retries before giving up.
                private int mRetries = 3;

                @Override
                public final void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                    BitmapDrawable categoryIcon = null;
                    synchronized (mCategoriesIcons) {
                        // The bitmap is wrapped with the view's resources and its bounds set to
                        // the bitmap's pixel size, then cached under the URL for every row that
                        // uses the same icon.
                        categoryIcon = new BitmapDrawable(mResources, bitmap);
                        categoryIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        mCategoriesIcons.put(categoryIconUrl, categoryIcon);
                    }
                    // Applied only if the view still carries this URL as its tag; a view rebound
                    // to another icon is left alone, though the cache is filled either way.
                    if (categoryIconUrl.equals(categoryIconImageView.getTag())) {
                        categoryIconImageView.setImageDrawable(categoryIcon);
                    }
                    onBitmapFinished();
                }

                @Override
                public final void onBitmapFailed(final Drawable errorDrawable) {
                    --mRetries;
                    if (mRetries > 0) {
                        // Retries repeat the same transformation so a retried icon matches the
                        // others.
                        RequestCreator retryCreator = mPicasso.load(categoryIconUrl);
                        if (transformation != null) {
                            retryCreator = retryCreator.transform(transformation);
                        }
                        // Reuses this target, so the retry counter carries over to the next
                        // attempt.
                        retryCreator.into(this);
                    } else {
                        onBitmapFinished();
                    }
                }

                private final void onBitmapFinished() {
                    CBPicassoManager.getInstance().unregisterTarget(this);
                }

                // Nothing to prepare: the binder clears the view before it starts any category
                // icon load.
                @Override
                public final void onPrepareLoad(Drawable placeHolderDrawable) {}
            };
            CBPicassoManager.getInstance().registerTarget(target);

            // First attempt; onBitmapFailed builds the same request for each retry.
            RequestCreator requestCreator = mPicasso.load(categoryIconUrl);
            if (transformation != null) {
                requestCreator = requestCreator.transform(transformation);
            }
            requestCreator.into(target);
        }
    }

    //-- public methods -------------------------------------------------------

    public final void setFeedEntriesListener(final FeedEntriesListener feedEntriesListener) {
        // May be called at any time, even after holders exist, because holders reach this field
        // only through the relay; null stops forwarding.
        this.mExternalFeedEntriesListener = feedEntriesListener;
    }

    //-- public interface -----------------------------------------------------

    public interface FeedEntriesListener extends FeedEntryViewHolder.FeedEntryListener, NearbyLocationFeedEntryViewHolder.NearbyLocationFeedEntryListener { }

}

/*
 * Feeds a RecyclerView that shows one collection. Position 0 holds a header row. The parent
 * adapter's location rows follow, shifted down by one. For curated collections with a branding
 * image, a branding row sits at the very end. setCollection must run before any rows appear: it
 * converts the collection's locations to CBLocation, hands them to the parent, decides whether
 * branding is shown and refreshes the list. Taps on the header's add button and on the branding
 * image go from the view holders through one shared internal listener to the Listener set with
 * setListener.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obriro.android.CBLocalizationManager;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBCollection;
import net.obriro.android.api.model.CBCuratedCollection;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.api.model.CBUserCollection;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBImageView;
import net.obriro.sdk.model.CuratedCollection;
import net.obriro.sdk.model.ImageUrls;
import net.obriro.sdk.model.Location;

public final class CollectionDetailsRecyclerAdapter extends LocationsRecyclerAdapter {

    /**
     * Width-to-height ratio for the header image when the collection is an SDK CuratedCollection;
     * every other collection uses the default ratio below.
     */
    private static final float COLLECTION_IMAGE_ASPECT_RATIO_CURATED = 2.13f;

    private static final float COLLECTION_IMAGE_ASPECT_RATIO_DEFAULT = 3.2f;

    /**
     * onCreateViewHolder checks for both custom view types before deferring to the parent, so a
     * parent view type equal to 256 or 512 would be given the wrong holder.
     */
    private static final int VIEW_TYPE_COLLECTION_BRANDING = 512;

    private static final int VIEW_TYPE_COLLECTION_HEADER = 256;

    /**
     * One instance serves both holder kinds. Each callback forwards to the adapter, which passes
     * it on only if a Listener has been set.
     */
    private final ViewHolderListener mViewHolderListener = new ViewHolderListener() {
        @Override
        public void onAddButtonPressed() {
            CollectionDetailsRecyclerAdapter.this.onAddButtonPressed();
        }

        @Override
        public void onBrandingPressed() {
            CollectionDetailsRecyclerAdapter.this.onBrandingPressed();
        }
    };

    /**
     * Null until setCollection receives a collection; while it is null the adapter reports zero
     * rows.
     */
    private CBCollection mCollection;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private Listener mListener;
    private final CBLocalizationManager mLocalizationManager;
    private final Picasso mPicasso;

    /**
     * True only for a CBCuratedCollection whose branding image string is non-empty. It is
     * recomputed on every setCollection call.
     */
    private boolean mShowBranding;

    public CollectionDetailsRecyclerAdapter(Context context) {
        super(context);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPicasso = CBPicassoManager.getInstance().getPicasso();
        mLocalizationManager = CBLocalizationManager.getInstance();
    }

    /**
     * A location that is not already a CBLocation is wrapped, and the wrapper is also written back
     * into the array returned by getLocations, so later reads of that array see CBLocation
     * entries. A null collection or an empty array clears the parent's locations.
     * notifyDataSetChanged runs last so the counts and the branding flag are already updated when
     * the list re-queries.
     */
    public void setCollection(CBCollection collection) {
        mCollection = collection;
        Location[] locations = mCollection != null ? collection.getLocations() : null;
        int locationsCount = ArrayUtil.length(locations);
        if (locationsCount > 0) {
            List<CBLocation> cbLocations = new ArrayList<CBLocation>(locationsCount);
            for (int i = 0; i < locationsCount; i++) {
                Location location = locations[i];
                CBLocation cbLocation;
                if (location instanceof CBLocation) {
                    cbLocation = (CBLocation) location;
                } else {
                    cbLocation = new CBLocation(location);
                }
                locations[i] = cbLocation;
                cbLocations.add(cbLocation);
            }
            setLocations(cbLocations);
        } else {
            setLocations(null);
        }
        mShowBranding = (mCollection instanceof CBCuratedCollection)
                && StringUtil.length(((CBCuratedCollection) mCollection).getBrandingImage()) > 0;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Header plus parent rows plus the optional branding row. For example, 3 locations with
        // branding give 5 rows: header at 0, locations at 1 to 3, branding at 4. Without branding,
        // the last row is a location row.
        return mCollection == null ? 0 : super.getItemCount() + 1 + (mShowBranding ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the branding row only when mShowBranding is set; otherwise it maps
        // to the parent's view type for the shifted index.
        if (position == 0) {
            return VIEW_TYPE_COLLECTION_HEADER;
        } else if (position == getItemCount() - 1) {
            if (mShowBranding) {
                return VIEW_TYPE_COLLECTION_BRANDING;
            } else {
                return super.getItemViewType(position - 1);
            }
        } else {
            return super.getItemViewType(position - 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_COLLECTION_HEADER:
                return onCreateCollectionHeaderViewHolder(parent);

            case VIEW_TYPE_COLLECTION_BRANDING:
                return onCreateCollectionBrandingViewHolder(parent);

            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    private RecyclerView.ViewHolder onCreateCollectionHeaderViewHolder(ViewGroup parent) {
        return new CollectionHeaderViewHolder(mLayoutInflater.inflate(
                R.layout.view_collection_details_header, parent, false), mViewHolderListener);
    }

    private RecyclerView.ViewHolder onCreateCollectionBrandingViewHolder(ViewGroup parent) {
        return new CollectionBrandingViewHolder(mLayoutInflater.inflate(
                R.layout.view_collection_details_branding, parent, false), mViewHolderListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Must mirror getItemViewType position for position, because the casts to the header and
        // branding holders rely on those positions having produced those holder types.
        if (position == 0) {
            onBindCollectionHeaderViewHolder((CollectionHeaderViewHolder) holder);
        } else if (position == getItemCount() - 1) {
            if (mShowBranding) {
                onBindCollectionBrandingViewHolder((CollectionBrandingViewHolder) holder);
            } else {
                super.onBindViewHolder(holder, position - 1);
            }
        } else {
            super.onBindViewHolder(holder, position - 1);
        }
    }

    private void onBindCollectionHeaderViewHolder(CollectionHeaderViewHolder holder) {

        // itemsCount sums coupons and punchcards; for example, 2 coupons and 3 punchcards give 5
        // for the included-offers text.
        String name = mCollection.getName();
        String description = mCollection.getDescription();
        int itemsCount = mCollection.getCouponsCount() + mCollection.getPunchcardsCount();
        ImageUrls imageUrl = mCollection.getImageUrl();

        // Cancelling first stops an earlier load for a recycled holder from landing in this view
        // after the new image or the hidden state has been applied.
        mPicasso.cancelRequest(holder.imageView);
        String croppedImage = imageUrl != null ? imageUrl.getCroppedImage() : null;
        if (StringUtil.length(croppedImage) > 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            // The ratio is chosen by testing the SDK CuratedCollection type, not
            // CBCuratedCollection.
            holder.imageView.setWidthHeightRatio(
                    mCollection instanceof CuratedCollection ?
                            COLLECTION_IMAGE_ASPECT_RATIO_CURATED :
                            COLLECTION_IMAGE_ASPECT_RATIO_DEFAULT);
            mPicasso.load(croppedImage)
                    .noFade()
                    .into(holder.imageView);
        } else {
            // Clearing the drawable keeps a recycled holder from still showing the previous
            // collection's image.
            holder.imageView.setVisibility(View.GONE);
            holder.imageView.setImageDrawable(null);
        }

        holder.nameTextView.setText(name);

        holder.descriptionTextView.setText(description);
        // Visibility is read back from the view's text length, so a null or empty description
        // hides the view.
        holder.descriptionTextView.setVisibility(
                holder.descriptionTextView.length() > 0 ? View.VISIBLE : View.GONE);

        holder.offersCountTextView.setText(itemsCount > 0 ?
                String.format(mContext.getString(R.string.KIncludedOffersFmt), itemsCount) :
                mContext.getString(R.string.KNoOffers));
        // Visibility follows the number of locations, not itemsCount, so with no locations the
        // count text is hidden even though it was set.
        holder.offersCountTextView.setVisibility(
                ArrayUtil.length(mCollection.getLocations()) > 0 ? View.VISIBLE : View.GONE);

        // Subtype binding runs last and sets the expiration, info and add button views that the
        // shared part leaves untouched. A collection of neither subtype keeps whatever those views
        // held from an earlier bind.
        if (mCollection instanceof CBCuratedCollection) {
            onBindCuratedCollectionHeaderViewHolder(holder);
        } else if (mCollection instanceof CBUserCollection) {
            onBindUserCollectionHeaderViewHolder(holder);
        }
    }

    private void onBindCuratedCollectionHeaderViewHolder(CollectionHeaderViewHolder holder) {
        CBCuratedCollection collection = (CBCuratedCollection) mCollection;
        String endDate = collection.getEndDate();

        // With no end date the text is set to null, which the length check below then turns into a
        // hidden view.
        holder.expirationTextView.setText(
                StringUtil.length(endDate) > 0 ?
                        String.format(
                                mContext.getString(R.string.KCollectionActiveUntilFmt),
                                endDate) : null);
        holder.expirationTextView.setVisibility(
                holder.expirationTextView.length() > 0 ? View.VISIBLE : View.GONE);

        holder.infoTextView.setText(collection.getSponsoredBy());
        holder.infoTextView.setVisibility(
                holder.infoTextView.length() > 0 ? View.VISIBLE : View.GONE);

        // Curated collections never show the add button.
        holder.addButton.setVisibility(View.GONE);
    }

    private void onBindUserCollectionHeaderViewHolder(CollectionHeaderViewHolder holder) {
        CBUserCollection collection = (CBUserCollection) mCollection;

        // Formatting uses Locale.US rather than the device locale, while the format string itself
        // comes from the app's resources.
        holder.infoTextView.setText(String.format(
                Locale.US,
                mContext.getString(R.string.KPersonalCollectionCreatedOnFmt),
                collection.getCreatedAt()));
        holder.infoTextView.setVisibility(
                holder.infoTextView.length() > 0 ? View.VISIBLE : View.GONE);

        holder.expirationTextView.setVisibility(View.GONE);

        // The add button appears only when the collection has locations. Its label is fetched from
        // the localization manager only while it is visible, and is cleared otherwise.
        holder.addButton.setVisibility(
                ArrayUtil.length(mCollection.getLocations()) > 0 ? View.VISIBLE : View.GONE);
        holder.addButton.setText(holder.addButton.getVisibility() == View.VISIBLE
                ? mLocalizationManager.getString("collection_details_add_offers_button")
                : null);
    }

    /**
     * Reached only when mShowBranding is true, which at setCollection time required a
     * CBCuratedCollection, so the cast holds for the current collection. An empty URI leaves the
     * image unloaded after the cancel.
     */
    private void onBindCollectionBrandingViewHolder(CollectionBrandingViewHolder holder) {
        CBCuratedCollection collection = (CBCuratedCollection) mCollection;
        mPicasso.cancelRequest(holder.brandingImageView);
        String uri = collection.getBrandingImage();
        if (StringUtil.length(uri) > 0) {
            mPicasso
                    .load(uri)
                    .noFade()
                    .into(holder.brandingImageView);
        }
    }

    private void onAddButtonPressed() {
        if (mListener != null) {
            mListener.onAddButtonPressed();
        }
    }

    private void onBrandingPressed() {
        if (mListener != null) {
            mListener.onBrandingPressed();
        }
    }

    /**
     * Passes the listener to the parent as well as keeping it here for the add and branding
     * callbacks.
     */
    public void setListener(Listener listener) {
        super.setListener(listener);
        mListener = listener;
    }

    public interface Listener extends LocationsRecyclerAdapter.Listener {
        void onAddButtonPressed();

        void onBrandingPressed();
    }

    /**
     * The root view of the inflated branding layout is itself the ImageView, and it forwards taps
     * through the shared listener.
     */
    private static final class CollectionBrandingViewHolder extends RecyclerView.ViewHolder {

        private final ImageView brandingImageView;

        private final Listener mListener;

        interface Listener {
            void onBrandingPressed();
        }

        CollectionBrandingViewHolder(View itemView, Listener listener) {
            super(itemView);
            mListener = listener;
            brandingImageView = (ImageView) itemView;
            brandingImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a view with this id forwards the tap, so a layout root with a different
                    // id would ignore clicks.
                    if (v.getId() == R.id.view_collection_details_branding) {
                        onBrandingPressed();
                    }
                }
            });
        }

        private void onBrandingPressed() {
            if (mListener != null) {
                mListener.onBrandingPressed();
            }
        }
    }

    private static final class CollectionHeaderViewHolder extends RecyclerView.ViewHolder {

        private final Button addButton;
        private final TextView descriptionTextView;
        private final TextView expirationTextView;
        private final CBImageView imageView;
        private final TextView infoTextView;
        private final TextView nameTextView;
        private final TextView offersCountTextView;
        private final Listener mListener;

        interface Listener {
            void onAddButtonPressed();
        }

        /**
         * Looks up each child once. Every id must exist in the header layout with the cast type;
         * otherwise the cast fails, or the click listener setup below fails on a null button.
         */
        public CollectionHeaderViewHolder(View itemView, Listener listener) {
            super(itemView);
            mListener = listener;
            imageView = (CBImageView) itemView.findViewById(R.id.image);
            nameTextView = (TextView) itemView.findViewById(R.id.text_name);
            infoTextView = (TextView) itemView.findViewById(R.id.text_info);
            descriptionTextView = (TextView) itemView.findViewById(R.id.text_description);
            addButton = (Button) itemView.findViewById(R.id.button_add);
            expirationTextView = (TextView) itemView.findViewById(R.id.text_expiration);
            offersCountTextView = (TextView) itemView.findViewById(R.id.text_offers_count);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.button_add) {
                        onAddButtonPressed();
                    }
                }
            });
        }

        private void onAddButtonPressed() {
            if (mListener != null) {
                mListener.onAddButtonPressed();
            }
        }
    }

    /**
     * Joins both holder listener interfaces so that the single mViewHolderListener can be passed
     * to either holder.
     */
    private interface ViewHolderListener extends CollectionHeaderViewHolder.Listener,
            CollectionBrandingViewHolder.Listener {
    }
}

/*
 * Shows a list of CBLocation rows in a RecyclerView, each with offer text, status flags, name,
 * primary tag, validity, distance, a collections button, an optional photo and a row of category
 * icons. setLocations replaces the list and empties both caches. onBindViewHolder builds the
 * formatted text once per location id and reuses it, loads the photo in two stages, and loads
 * category icons through loadCategoryIcon, whose Picasso targets fill a URL-keyed icon cache that
 * later binds read. Clicks travel from LocationViewHolder through mLocationViewHolderListener and
 * the adapter's private forwarders to the Listener given to setListener.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.graphics.picasso.ScaledIconTransformation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.CategoryCouponFilter;
import net.obriro.sdk.model.ImageUrls;

public class LocationsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
   /**
    * Every row has the same view type, chosen from mShowMerchantPhotos; the two values pick the
    * layout with a photo or the one without.
    */
   private static final int VIEW_TYPE_LOCATION = 1;
   private static final int VIEW_TYPE_LOCATION_NO_PHOTO = 2;

   /**
    * Read once in the static block and filled with a float distance in onBindViewHolder.
    */
   private static final String DISTANCE_FORMAT;   
   
   private static final ScaledIconTransformation CATEGORY_ICON_TRANSFORMATION;
   
   
   private final Context mContext;   
   private final LayoutInflater mLayoutInflater;
   private final Picasso mPicasso;   
   private final List<CBLocation> mLocations;
   /**
    * Formatted row text keyed by location id, so rebinding a row skips the HTML conversion and
    * formatting; locations sharing an id share one entry. Emptied by setLocations.
    */
   private final Map<String, LocationDataHolder> mLocationDataHolders;  
   /**
    * Icon drawables keyed by icon URL, written from Picasso target callbacks and read during
    * binding, both inside blocks synchronized on this map. Emptied by setLocations.
    */
   private final Map<String, Drawable> mCategoriesIcons;   
   
   private boolean mShowMerchantPhotos;   
   
   private Listener mListener;

   
   static {
      // Runs when the class is first loaded, so CBApplication.getInstance() must already return
      // the running application at that point.
      Resources res = CBApplication.getInstance().getResources();
      DISTANCE_FORMAT = res.getString(R.string.KDistanceMileShortFmt);
      
      CATEGORY_ICON_TRANSFORMATION = new ScaledIconTransformation(res.getDisplayMetrics());
   }
   
   
   public LocationsRecyclerAdapter(Context context) {
      mContext = context;
      
      mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mPicasso = CBPicassoManager.getInstance().getPicasso();
      mLocations = new ArrayList<>();
      mLocationDataHolders = new HashMap<>();
      mCategoriesIcons = new HashMap<>();
      
      mShowMerchantPhotos = true;
   }
   
   public final boolean isShowMerchantPhotos() {
      return mShowMerchantPhotos;
   }
   
   public final void setShowMerchantPhotos(boolean showMerchantPhotos) {
      mShowMerchantPhotos = showMerchantPhotos;
      // A full refresh makes RecyclerView ask getItemViewType again, so rows are rebuilt from the
      // other layout.
      notifyDataSetChanged();
   }
   
   /**
    * Copies the entries instead of keeping the caller's list. Clearing both caches stops text and
    * icons from an earlier list being reused by id or URL.
    */
   public void setLocations(List<CBLocation> locations) {
      mLocations.clear();
      mLocationDataHolders.clear();
      mCategoriesIcons.clear();
      // A null or empty argument leaves the adapter empty, with a count of zero.
      if (locations != null && locations.size() > 0) {
         mLocations.addAll(locations);
      }
      notifyDataSetChanged();
   }
   
   public final List<CBLocation> getLocations() {
      // Read-only view over the internal list, so it reflects later setLocations calls; writing
      // through it throws UnsupportedOperationException.
      return Collections.unmodifiableList(mLocations);
   }
   
   @Override
   public int getItemCount() {
      return mLocations != null ? mLocations.size() : 0;
   }
   
   @Override
   public int getItemViewType(int position) {
      // The position is ignored, e.g. once photos are turned off every row gets
      // VIEW_TYPE_LOCATION_NO_PHOTO.
      return mShowMerchantPhotos ? VIEW_TYPE_LOCATION : VIEW_TYPE_LOCATION_NO_PHOTO;
   }

   
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Both cases build the same holder class and only the layout differs; binding copes with a
      // layout that has no photo view.
      RecyclerView.ViewHolder holder = null;
      switch (viewType) {
         case VIEW_TYPE_LOCATION: {
            holder = new LocationViewHolder(
               mLayoutInflater.inflate(
                  R.layout.view_list_item_location,
                  parent,
                  false
               ),
               mLocationViewHolderListener
            );
            break;
         }
         case VIEW_TYPE_LOCATION_NO_PHOTO: {
            holder = new LocationViewHolder(
               mLayoutInflater.inflate(
                  R.layout.view_list_item_location_no_photo,
                  parent,
                  false
               ),
               mLocationViewHolderListener
            );
            break;
         }
      }
      return holder;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      LocationViewHolder holder = (LocationViewHolder) viewHolder;
      final CBLocation location = mLocations.get(position);
      
      final String id = location.getId();      
      // A cache hit skips all the text work below; a miss builds the entry and stores it under the
      // id.
      LocationDataHolder ld = mLocationDataHolders.get(id);
      if (ld == null) {
         ld = new LocationDataHolder();
         
         String discount = location.getOffer();
         // Offer and expiry strings are kept as HTML-converted text; a null source stays null and
         // later clears its text view.
         ld.discount = discount != null ? CompatUtils.Html.fromHtml(discount) : null;
         
         // The list name is preferred; the plain name is used only when getListName returns null.
         ld.locationName = location.getListName() != null 
            ? location.getListName() 
            : location.getName();
         
         ld.tag = location.getPrimaryTag();
         
         String validity = location.getExpirationDate();
         ld.validity = validity != null ? CompatUtils.Html.fromHtml(validity) : null;
         
         // Distance is shown only for retail locations with a real value; for non-retail locations
         // or NaN it stays null and the distance view is emptied. Locale.US keeps a period as the
         // decimal separator whatever the device locale.
         String distance = null;
         if (location.isRetail()) {
            final float d = location.getDistance();
            if (!Float.isNaN(d)) {
               distance = String.format(Locale.US, DISTANCE_FORMAT, d);
            }
         }
         ld.distance = distance;
         
         mLocationDataHolders.put(id, ld);
      }
      
      // The whole discount block, including the new, expiring, popular and online flags inside it,
      // is hidden when the offer text is null or empty.
      holder.discountContainer.setVisibility(ld.discount != null && ld.discount.length() > 0 
         ? View.VISIBLE 
         : View.GONE
      );
      holder.newIconImageView.setVisibility(location.isNew() ? View.VISIBLE : View.GONE);
      holder.expiringIconImageView.setVisibility(location.isExpiring() ? View.VISIBLE : View.GONE);
      holder.popularIconImageView.setVisibility(location.isPopular() ? View.VISIBLE : View.GONE);
      holder.onlineIconImageView.setVisibility(location.isOnline() ? View.VISIBLE : View.GONE);
      holder.discountTextView.setText(ld.discount);
      holder.locationNameTextView.setText(ld.locationName);
      holder.tagTextView.setText(ld.tag);
      holder.tagTextView.setTag(location);
      holder.validityTextView.setText(ld.validity);
      holder.distanceTextView.setText(ld.distance);
      
      holder.collectionsButton.setTag(location);
      // One or more user collections switches the button to the "on" icon with the orange
      // background; none gives the "off" icon with the gray one.
      final boolean collected = ArrayUtil.length(location.getUserCollections()) > 0;
      holder.collectionsButton.setImageResource(collected 
         ? R.drawable.icon_fab_collections_on 
         : R.drawable.icon_fab_collections_off
      );
      holder.collectionsButton.setBackgroundResource(collected 
         ? R.drawable.selector_background_fab_orange 
         : R.drawable.selector_background_fab_gray
      );
      
      
      // Only runs when the inflated layout has a visible photo view, so the no-photo layout skips
      // photo loading.
      if (holder.locationImageView != null && holder.locationImageView.getVisibility() == View.VISIBLE) {
         // Cancelling the earlier request and clearing the drawable stops a recycled holder from
         // showing, or later receiving, the previous row's photo.
         mPicasso.cancelRequest(holder.locationImageView);
         holder.locationImageView.setImageDrawable(null);
         
         ImageUrls photoUrls;
         
         // The first entry of the photos array wins, with getPhotoUrl as the fallback when the
         // array is empty; if both are missing the view stays cleared.
         final ImageUrls[] photos = location.getPhotos();
         if (ArrayUtil.length(photos) > 0) {
            photoUrls = photos[0];
         } else {
            photoUrls = location.getPhotoUrl();
         }
         
         if (photoUrls != null) {
            // The bind position is kept on the view so the thumbnail callback can compare it with
            // the holder's current position.
            holder.locationImageView.setTag(position);
            
            // Two-stage load: the blurred image appears first, then the cropped image replaces it
            // with the blurred drawable as placeholder, so the view does not go blank between
            // stages.
            final String thumbUrl = photoUrls.getBlurredImage(),
                  photoUrl = photoUrls.getCroppedImage();
            
            if (thumbUrl != null && thumbUrl.length() > 0) {
               mPicasso.load(thumbUrl).noFade().into(holder.locationImageView, new Callback() {
                  @Override
                  public void onSuccess() {
                     // check that we are still showing the same view
                     final int p = holder.getAdapterPosition();
                     // The cropped photo is requested when the holder has no adapter position or
                     // its current position equals the one stored at bind time; if the positions
                     // differ, no request is made.
                     if (p == RecyclerView.NO_POSITION || p == (Integer) holder.locationImageView.getTag()) {
                        mPicasso
                           .load(photoUrl) 
                           .noFade()
                           .placeholder(holder.locationImageView.getDrawable())
                           .into(holder.locationImageView);
                     }
                  }
   
                  // If the thumbnail fails, the cropped photo is still requested.
                  @Override
                  public void onError() {
                     onSuccess();
                  }
               });
            } else {
               // With no blurred URL the cropped image is loaded at once; its placeholder is the
               // view's current drawable, which is null after the clear above.
               mPicasso
                  .load(photoUrl)
                  .noFade()
                  .placeholder(holder.locationImageView.getDrawable())
                  .into(holder.locationImageView);
            }
         }
      }
      
      final CategoryCouponFilter[] categories = location.getCategories();
      final int categoryCount = categories != null ? categories.length : 0;
      if (categoryCount > 0) {
         holder.categoryIconsContainer.setVisibility(View.VISIBLE);
         
         // Children are added until there is one per category but are never removed, and spare
         // ones stay hidden. E.g. 2 children and 4 categories adds 2; 5 children and 3 categories
         // leaves children 3 and 4 GONE.
         int iconCount = holder.categoryIconsContainer.getChildCount();
         int diff = categoryCount - iconCount;
         if (diff > 0) {
            for (int i = 0; i < diff; i++) {
               holder.categoryIconsContainer.addView(
                  mLayoutInflater.inflate(
                     R.layout.view_image_location_category, 
                     holder.categoryIconsContainer, 
                     false
                  )
               );
            }
            iconCount += diff;
         }
         
         for (int i = 0; i < iconCount; i++) {
            final ImageView ci = (ImageView) holder.categoryIconsContainer.getChildAt(i);
            // Each child starts hidden and is shown only when its category is non-null and has a
            // non-empty icon URL, so the other slots take no space.
            ci.setVisibility(View.GONE);
            
            if (i < categoryCount) {
               String categoryIconUrl = null;
               final CategoryCouponFilter cc = categories[i];
               if (cc != null) {
                  categoryIconUrl = cc.getIconUrl();
               }
               if (StringUtil.length(categoryIconUrl) > 0) {
                  synchronized(mCategoriesIcons) {
                     ci.setVisibility(View.VISIBLE);
                     // The URL tag lets a later-finishing load check that this view still wants
                     // that icon. A cached drawable is set at once; otherwise the view is cleared
                     // and a load starts. Every bind that misses the cache starts its own load,
                     // since entries are added only on success.
                     ci.setTag(categoryIconUrl);
                     Drawable d = mCategoriesIcons.get(categoryIconUrl);
                     if (d == null) {
                        ci.setImageDrawable(null);
                        loadCategoryIcon(ci, categoryIconUrl, CATEGORY_ICON_TRANSFORMATION);
                     } else {
                        ci.setImageDrawable(d);
                     }
                  }
               }
            }
         }
      } else {
         holder.categoryIconsContainer.setVisibility(View.GONE);
      }
      
      // Stored last for the click handlers; locationIndex is the position at bind time.
      holder.location = location;
      holder.locationIndex = position;
   }

   /**
    * Loads a category icon through a Picasso Target instead of straight into the view, so the
    * bitmap can be cached by URL for other rows. A null or empty URL does nothing. The target is
    * registered with CBPicassoManager before the request and unregistered once a load succeeds or
    * the retries run out.
    */
   private final void loadCategoryIcon(final ImageView categoryIconImageView, final String categoryIconUrl, Transformation transformation) {
      if (categoryIconUrl != null && categoryIconUrl.length() != 0) {
         final Target target = new Target() {         
            private final Resources mResources = categoryIconImageView.getResources();
            // The first failure drops this to 2 and retries, the second to 1 and retries, the
            // third to 0 and stops, so at most three attempts are made.
            private int mRetries = 3;
            
            @Override
            public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
               BitmapDrawable icon;
               synchronized (mCategoriesIcons) {
                  icon = new BitmapDrawable(mResources, bitmap);
                  
                  icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                  mCategoriesIcons.put(categoryIconUrl, icon);
               }
               // The view may have been rebound to another icon while loading, so the drawable is
               // applied only if the tag still holds this URL; it is cached either way.
               if (categoryIconUrl.equals(categoryIconImageView.getTag())) {
                  categoryIconImageView.setImageDrawable(icon);
               }

               onBitmapFinished();
            }
   
            @Override
            public final void onPrepareLoad(Drawable placeHolderDrawable) {
               
            }
   
            @Override
            public final void onBitmapFailed(Drawable errorDrawable) {
               if (--mRetries > 0) {
                  RequestCreator retryCreator = mPicasso.load(categoryIconUrl);
                  if (transformation != null) {
                     retryCreator = retryCreator.transform(transformation);
                  }
                  // Retries reuse this target, so the counter and the registration carry over.
                  retryCreator.into(this);
               } else {
                  onBitmapFinished();
               }
            }
            
            private final void onBitmapFinished() {
               CBPicassoManager.getInstance().unregisterTarget(this);
            }
   
         };
         CBPicassoManager.getInstance().registerTarget(target);
         
         RequestCreator requestCreator = mPicasso.load(categoryIconUrl);
         if (transformation != null) {
            requestCreator = requestCreator.transform(transformation);
         }
         requestCreator.into(target);
      }
   }
   
   /**
    * Forwarders used by mLocationViewHolderListener; with no listener set, clicks are dropped.
    */
   private final void onLocationClicked(View view, CBLocation location, int locationIndex) {
      if (mListener != null) {
         mListener.onLocationClicked(view, location, locationIndex);
      }
   }
   
   private final void onTagClicked(TextView view, CBLocation location, int locationIndex, String tag) {
      if (mListener != null) {
         mListener.onTagClicked(view, location, locationIndex, tag);
      }
   }
   
   private final void onLocationCollectionsClicked(ImageButton button, CBLocation location, int locationIndex) {
      if (mListener != null) {
         mListener.onLocationCollectionsClicked(button, location, locationIndex);
      }
   }
   
   public final void setListener(Listener listener) {
      mListener = listener;
   }
   
   /**
    * As an instance field it is set before onCreateViewHolder can hand it to any holder.
    */
   private final LocationViewHolder.Listener mLocationViewHolderListener = new LocationViewHolder.Listener() {
      @Override
      public final void onLocationClicked(View view, CBLocation location, int locationIndex) {
         LocationsRecyclerAdapter.this.onLocationClicked(view, location, locationIndex);
      }

      @Override
      public final void onTagClicked(TextView view, CBLocation location, int locationIndex, String tag) {
         LocationsRecyclerAdapter.this.onTagClicked(view, location, locationIndex, tag);
      }

      @Override
      public final void onLocationCollectionsClicked(ImageButton button, CBLocation location, int locationIndex) {
         LocationsRecyclerAdapter.this.onLocationCollectionsClicked(button, location, locationIndex);
      }
   };
   
   
   /**
    * Callbacks for taps on a row, its primary tag or its collections button; locationIndex is the
    * adapter position when the row was last bound.
    */
   public interface Listener {
      public void onLocationClicked(View view, CBLocation location, int locationIndex);
      
      public void onTagClicked(TextView view, CBLocation location, int locationIndex, String tag);
      
      public void onLocationCollectionsClicked(ImageButton button, CBLocation location, int locationIndex);
   }
   
   /**
    * Formatted text for one location, built once per id in onBindViewHolder; any field may be
    * null, which clears its view.
    */
   private static final class LocationDataHolder {
      private CharSequence discount;
      private CharSequence locationName;
      private CharSequence tag;
      private CharSequence validity;
      private CharSequence distance;
   }

   /**
    * Finds the row's views once and turns clicks into Listener calls using the location and
    * position stored at the last bind.
    */
   private static final class LocationViewHolder extends RecyclerView.ViewHolder {
      private final View locationView;
      
      private final ImageView locationImageView;
      
      private final ViewGroup discountContainer;
      private final ImageView newIconImageView;
      private final ImageView expiringIconImageView;
      private final ImageView popularIconImageView;
      private final ImageView onlineIconImageView;
      private final TextView discountTextView;

      private final TextView locationNameTextView;
      private final ViewGroup categoryIconsContainer;
      
      private final TextView tagTextView;
      
      private final TextView validityTextView;
      
      private final TextView distanceTextView;

      private final ImageButton collectionsButton;

      private final Listener mListener;
      
      private CBLocation location;   
      private int locationIndex;

      
      LocationViewHolder(View view, Listener listener) {
         super(view);
         
         locationView = view;

         // May be null; onBindViewHolder checks for it before loading a photo.
         locationImageView = (ImageView) view.findViewById(R.id.image_location);
         
         discountContainer = (ViewGroup) view.findViewById(R.id.container_discount);
         // The four flag icons and the offer text are looked up inside the discount container, so
         // both row layouts need that container.
         newIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_new);
         expiringIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_expiring);
         popularIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_popular);
         onlineIconImageView = (ImageView) discountContainer.findViewById(R.id.icon_online);
         discountTextView = (TextView) discountContainer.findViewById(R.id.text_discount);

         locationNameTextView = (TextView) view.findViewById(R.id.text_name);
         categoryIconsContainer = (ViewGroup) view.findViewById(R.id.container_category_icons);
         tagTextView = (TextView) view.findViewById(R.id.text_tag);         
         validityTextView = (TextView) view.findViewById(R.id.text_validity);
         distanceTextView = (TextView) view.findViewById(R.id.text_distance);
         
         collectionsButton = (ImageButton) view.findViewById(R.id.button_collections);
         
         final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               switch(v.getId()) {
                  // The row root must carry one of these two ids for a tap on the row to reach
                  // onLocationClicked; clicks from views with any other id are ignored.
                  case R.id.view_list_item_location: {
                     onLocationClicked();
                     break;
                  }
                  case R.id.view_list_item_location_no_photo: {
                     onLocationClicked();
                     break;
                  }
                  case R.id.text_tag: {
                     onTagClicked();
                     break;
                  }
                  case R.id.button_collections: {
                     onLocationCollectionsClicked();
                     break;
                  }
               }
            }
         };
         
         view.setOnClickListener(onClickListener);
         tagTextView.setOnClickListener(onClickListener);
         collectionsButton.setOnClickListener(onClickListener);
         
         mListener = listener;
      }
      
      private final void onLocationClicked() {
         if (mListener != null) {
            mListener.onLocationClicked(locationView, location, locationIndex);
         }
      }
      
      private final void onTagClicked() {
         if (mListener != null) {
            // The tag passed on is read fresh from the bound location, not from the cached text.
            mListener.onTagClicked(tagTextView, location, locationIndex, location.getPrimaryTag());
         }
      }

      private final void onLocationCollectionsClicked() {
         if (mListener != null) {
            mListener.onLocationCollectionsClicked(collectionsButton, location, locationIndex);
         }
      }
      
      
      public interface Listener {
         public void onLocationClicked(View view, CBLocation location, int locationIndex);
         
         public void onTagClicked(TextView view, CBLocation location, int locationIndex, String tag);
         
         public void onLocationCollectionsClicked(ImageButton button, CBLocation location, int locationIndex);
      }
   }

}
